/*
 * Base for every game screen. On create it removes the window title. On start it applies the saved
 * language, fullscreen and orientation settings. It reports each lifecycle step to AdsManager.
 * Preferences are cached in a field that onStop clears. The statistics and save-game databases
 * open lazily and are closed or released on demand. Process-wide state, such as the achievements
 * helper and the tracker, is reached by casting the application context to
 * AbstractTarotAfricainApplication, so the app's Application class must extend it.
 */
package com.valtavik.ta;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.valtavik.library.common.ActionUtils;
import com.valtavik.library.common.AbstractGameActivity;
import com.valtavik.library.common.TaskUtils;
import com.valtavik.library.common.ads.AdsManager;
import com.valtavik.library.common.settings.Config;
import com.valtavik.ta.db.GameSaveDatabase;
import com.valtavik.ta.model.TAGameListener;
import com.valtavik.ta.score.GamesHelper;
import com.valtavik.ta.stats.StatsDbAdapter;
import com.valtavik.ta.util.FeedbackUtils;
import com.valtavik.ta.util.ServerLog;

import java.util.Locale;

public abstract class TAAbstractActivity extends AbstractGameActivity {
	// preferences
	private SharedPreferences prefs;

	// statistics
	private StatsDbAdapter statsDb;
	private GameSaveDatabase gameDb;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// No title for this project, drawable in background
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setBackgroundDrawable(null);
		ServerLog.enabled = false;
		AdsManager.restoreCounters(this);
		AdsManager.notifyActivityCreate(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getTracker().enable();
		AdsManager.notifyActivityPause(this);
		AdsManager.moveAdsActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AdsManager.notifyActivityDestroy(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AdsManager.notifyActivityResume(this);
		getTracker().disable();
	}

	@Override
	public final void restartActivity() {
		// Ad refresh timing is reset before the activity is recreated, so the new instance starts
		// with a fresh interval.
		AdsManager.resetRefreshTime();
		super.restartActivity();
	}

	@Override
	protected void onStart() {
		super.onStart();

		final SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		final Configuration config = getBaseContext().getResources()
				.getConfiguration();

		// Only "fr" or "en" force a language; the default "-" or any other value falls back to the
		// device locale.
		final String lang = pref.getString("locale", "-");
		Locale locale;
		if ("fr".equals(lang)) {
			locale = Locale.FRENCH;
		} else if ("en".equals(lang)) {
			locale = Locale.ENGLISH;
		} else {
			locale = Locale.getDefault();
		}

		// Resources are only updated when the language differs. Country variants are ignored,
		// because only getLanguage is compared.
		if (locale != null && !config.locale.getLanguage().equals(locale.getLanguage())) {
			Locale.setDefault(locale);
			config.locale = locale;
			getBaseContext()
					.getResources()
					.updateConfiguration(config,
							getBaseContext().getResources().getDisplayMetrics());
		}

		AdsManager.notifyActivityStart(this);
		if (getBooleanSetting("fullscreen", false)) {
			this.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			this.getWindow()
					.setFlags(
							WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
		applyOrientationPreference();
	}

	@Override
	protected void onStop() {
		super.onStop();
		AdsManager.notifyActivityStop(this);
		// Dropping the cached preferences makes the next read fetch them again. The stats database
		// closes in the background so onStop does not wait on disk work.
		prefs = null;
		closeStatsDb(true);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The games helper takes the result of its sign-in screen; other codes are left alone.
		if (getAchievements() != null) {
			getAchievements().onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Unlike getDefaultPreferences, this always fetches the preferences again and replaces the
	 * cache.
	 */
	@Override
	public final SharedPreferences reloadPreferences() {
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		return prefs;
	}

	@Override
	public final SharedPreferences getDefaultPreferences() {
		if (prefs == null) {
			prefs = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
		}
		return prefs;
	}

	@Override
	public final boolean getBooleanSetting(final String key,
			final boolean defaultValue) {
		return getDefaultPreferences().getBoolean(key, defaultValue);
	}

	@Override
	public final String getStringSetting(final String key,
			final String defaultValue) {
		return getDefaultPreferences().getString(key, defaultValue);
	}

	@Override
	public final int getIntSetting(final String key, final int defaultValue) {
		// SharedPreferences throws when the key holds another type; the default is returned
		// instead.
		try {
			return getDefaultPreferences().getInt(key, defaultValue);
		} catch ( final Exception cce) {
			return defaultValue;
		}
	}

	@Override
	public final long getLongSetting(final String key) {
		try {
			// -1 marks both a missing key and a value stored under another type.
			return getDefaultPreferences().getLong(key, -1);
		} catch ( final Exception cce) {
			return -1L;
		}
	}

	@Override
	public final void setIntSetting(final String key, final int value) {
		// apply updates the in-memory values at once and writes to disk in the background, so
		// later reads see the new value straight away.
		final Editor editor = getDefaultPreferences().edit();
		editor.putInt(key, value);
		editor.apply();
	}

	@Override
	public final void setLongSetting(final String key, final long value) {
		final Editor editor = getDefaultPreferences().edit();
		editor.putLong(key, value);
		editor.apply();
	}

	@Override
	public final void setBooleanSetting(final String key, final boolean value) {
		final Editor editor = getDefaultPreferences().edit();
		editor.putBoolean(key, value);
		editor.apply();
	}

	@Override
	public final void setStringSetting(final String key, final String value) {
		final Editor editor = getDefaultPreferences().edit();
		editor.putString(key, value);
		editor.apply();
	}

	public final AbstractTarotAfricainApplication getTarotApplication() {
		return (AbstractTarotAfricainApplication) super.getApplicationContext();
	}

	/**
	 * Synchronized with closeStatsDb, so an open and a close cannot interleave on the same field.
	 */
	public final synchronized TAGameListener getStatsDb() {
		if (statsDb == null) {
			statsDb = new StatsDbAdapter(this);
		}
		return statsDb;
	}

	public final synchronized void closeStatsDb(final boolean async) {
		if (statsDb != null) {
			// The field is cleared right after the close task is handed over, so a following
			// getStatsDb opens a new adapter while the old one closes. If the task cannot be
			// submitted, that is logged and the reference is dropped anyway.
			if (async) {
				try {
					TaskUtils
							.executeTaskWithExecutor(
									((AbstractTarotAfricainApplication) super
											.getApplicationContext()).getExecutor(),
									new StatsDbAdapter.CloseDbTask(statsDb));
				} catch (Exception e) {
					Log.e("AbstractGameActivity",
							"Cannot execute close db helper", e);
				}
			} else {
				statsDb.closeDatabase();
			}
			statsDb = null;
		}
	}

	/**
	 * Creates the shared helper on first use with this activity; still returns null if creating it
	 * failed.
	 */
	public final GamesHelper getAchievements() {
		if (((AbstractTarotAfricainApplication) super.getApplicationContext())
				.getAchievements() == null) {
			((AbstractTarotAfricainApplication) super.getApplicationContext())
					.initAchievements(this);
		}
		return ((AbstractTarotAfricainApplication) super.getApplicationContext())
				.getAchievements();
	}

	public final synchronized GameSaveDatabase getGameDb() {
		if (gameDb == null) {
			gameDb = new GameSaveDatabase(this);
		}
		return gameDb;
	}

	/**
	 * Closes at once on the calling thread, unlike the optional background close of the stats
	 * database.
	 */
	public final synchronized void releaseGameDb() {
		if (gameDb != null) {
			gameDb.closeDatabase();
			gameDb = null;
		}
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public final CharSequence getGameTitle() {
		// Builds the text from device details rather than a fixed title; 1000 is only the starting
		// buffer capacity.
		final StringBuilder gameTitle = new StringBuilder(1000);
		FeedbackUtils.appendDeviceInfo(this, gameTitle);
		return gameTitle;
	}

	@Override
	protected void handleVersion(final boolean rated) {
		// nothing for this one
	}

	/**
	 * Returns the application's tracking helper for this activity.
	 */
	public final Config getTracker() {
		return ((AbstractTarotAfricainApplication) super.getApplicationContext())
				.getActivityHelper(this);
	}

	@Override
	protected final String getRateUrl() {
		// The store page address is built from this app's package name after the application
		// check.
		ActionUtils.checkGameApplication(this);
		return "market://details?id=" + getApplication().getPackageName();
	}

	@Override
	protected final String getPrimaryUrl() {
		return "https://www.facebook.example/pages/game";
	}

	@Override
	protected final String getSecondaryUrl() {
		return "https://plus.google.example/posts";
	}
}
