/*
 * Shows the HTML version notes for a language and version from the app assets, and on first real
 * use may chain into an offer to import statistics and settings saved on external storage. The
 * constructor decides whether that flow runs by registering the dialog as its own dismiss
 * listener. onDismiss then opens ImportOptionsDialog or goes straight to the account check.
 * ImportOptionsDialog receives the version dialog as its dismiss listener too, so onDismiss must
 * tell the two dialogs apart.
 */
package com.valtavik.ta.view;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.valtavik.library.common.ActionUtils;
import com.valtavik.library.common.CommonUtils;
import com.valtavik.library.view.ButtonDialog;
import com.valtavik.library.view.HtmlDialog;
import com.valtavik.library.view.ViewUtils;
import com.valtavik.ta.TarotAfricainActivity;
import com.valtavik.ta.base.R;
import com.valtavik.ta.prefs.OptionsPreferences;
import com.valtavik.ta.stats.TAStatsActivity;
import com.valtavik.ta.util.FileUtils;

import java.lang.ref.WeakReference;

/**
 * shows a dialog with the html version notes
 */
public final class VersionDialog extends HtmlDialog implements DialogInterface.OnDismissListener {
	private TarotAfricainActivity activity;
	/**
	 * Whether a stats backup and a saved settings file exist, captured once at construction and
	 * reused on dismissal.
	 */
	private boolean hasStats, hasSettings;

	public VersionDialog(final TarotAfricainActivity activity, final String langueCode, final String version, final boolean fullscreen, final boolean fromMenu) {
		super(activity, buildVersionUrl(langueCode, version), com.valtavik.ta.util.ViewUtils.getFullscreenTheme(fullscreen), activity.getString(R.string.versionDialog, version));
		this.activity = activity;
		this.hasStats = TAStatsActivity.hasBackupFile();
		this.hasSettings = FileUtils.existsOnSdCard("TarotAfricainAndr/preferences/settings.xml");
		// Counts as already imported if the flag is set or the app has any recorded usage.
		final boolean imported = activity.getBooleanSetting("IMPORTED", false) || CommonUtils.getUsageCount((Context) activity) > 0;
		// The chain runs only when opened from the menu, and only if there is something to import
		// or the app was installed less than an hour ago (3600000 ms).
		if(!imported && fromMenu && (hasStats || hasSettings || ActionUtils.getMillisSinceInstall(activity) < 3600000L)) {
			setOnDismissListener(this);
		}
	}

	private static String buildVersionUrl(final String langueCode, final String version) {
		final StringBuilder builder = new StringBuilder("file:///android_asset/");
		builder.append(langueCode).append('/');
		// Keeps only major.minor: language fr with version 3.2.1 gives the asset path
		// fr/3.2/version.html, while 3.2 or 3 are used whole since no second dot exists.
		final int firstDot = version.indexOf('.');
		String partialVersion = version;
		if(firstDot >= 0) {
			final int secondDot = version.indexOf('.', firstDot + 1);
			if(secondDot > 0) {
				partialVersion = version.substring(0, secondDot);
			}
		}
		return builder.append(partialVersion).append("/version.html").toString();
	}

	@Override
	public final void dismiss() {
		// An IllegalArgumentException from the superclass dismissal is logged instead of
		// propagated.
		try {
			super.dismiss();
		} catch(final IllegalArgumentException e) {
			Log.w("VersionDialog", "Error closing version dialog : " + e.getMessage());
		}
	}

	@Override
	public final void onDismiss(final DialogInterface dialog) {
		ViewUtils.clearDialogListeners(dialog);
		// test if the main dialog is involved
		if(dialog == this) {
			// Set before the import offer appears, so the offer is not made again whatever the
			// user answers.
			activity.setBooleanSetting("IMPORTED", true);
			if(hasSettings || hasStats) {
				// Passing this as listener brings the import dialog's dismissal back here, where
				// the identity test ignores it.
				final ImportOptionsDialog importOptions = new ImportOptionsDialog(activity, hasSettings, hasStats, VersionDialog.this);
				importOptions.show();
			} else {
				// Nothing saved to import, as in the recent-install case: continue with the
				// account check directly.
				activity.checkGoogleAccount();
			}
		}
	}

	/**
	 * dialog to propose import options after stats and preferences saved on sdcard
	 * have to wrap the main dialog (this) with listener
	 */
	private static final class ImportOptionsDialog extends ButtonDialog {
		/**
		 * Weak references; the activity work in onYesClick and onNoClick is skipped once the
		 * activity is gone.
		 */
		private WeakReference<TarotAfricainActivity> activityRef;
		private WeakReference<DialogInterface.OnDismissListener> listenerRef;
		/**
		 * Created only in show when both withStats and withPrefs are true, and read only under
		 * that same condition.
		 */
		private RadioButton importBothButton;
		private RadioButton importPrefsButton;
		private RadioButton importStatsButton;
		private boolean withStats, withPrefs;

		/**
		 * the main version dialog is passed by a wraping listener to close it after import options
		 */
		public ImportOptionsDialog(final TarotAfricainActivity activity, final boolean withPrefs, final boolean withStats, final DialogInterface.OnDismissListener wrapListener) {
			super(activity, ViewUtils.getTransparentTheme());
			this.withStats = withStats;
			this.withPrefs = withPrefs;
			this.listenerRef = new WeakReference<>(wrapListener);
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		public final void show() {
			// Not cancelable, so the dialog ends only through yes or no.
			setCancelable(false);
			setOnDismissListener(listenerRef.get());
			setNoButton(R.string.no, null);
			if(withStats && withPrefs) {
				final RadioGroup rGroup = new RadioGroup(getContext());
				rGroup.setOrientation(LinearLayout.VERTICAL);
				final TextView text = new TextView(getContext());
				text.setText(R.string.savedPrefsAndStats);
				text.setTextColor(com.valtavik.library.view.ViewUtils.getColorCompat(getContext(), android.R.color.white));
				ViewUtils.setTextAppearanceCompat(text, R.style.ScoreContentText);
				RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
				params.leftMargin = 15;
				params.topMargin = 10;
				params.bottomMargin = 25;
				rGroup.addView(text, params);
				importBothButton = new RadioButton(getContext());
				importBothButton.setTextColor(com.valtavik.library.view.ViewUtils.getColorCompat(getContext(), android.R.color.white));
				ViewUtils.setTextAppearanceCompat(importBothButton, R.style.ScoreContentText);
				importBothButton.setText(getContext().getText(R.string.importBoth));
				params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
				params.leftMargin = 15;
				rGroup.addView(importBothButton, params);
				// Importing both is the preselected option.
				importBothButton.setChecked(true);
				importPrefsButton = new RadioButton(getContext());
				importPrefsButton.setText(getContext().getText(R.string.importOnlyPreferences));
				importPrefsButton.setTextColor(com.valtavik.library.view.ViewUtils.getColorCompat(getContext(), android.R.color.white));
				ViewUtils.setTextAppearanceCompat(importPrefsButton, R.style.ScoreContentText);
				params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
				params.leftMargin = 15;
				rGroup.addView(importPrefsButton, params);
				importStatsButton = new RadioButton(getContext());
				importStatsButton.setText(getContext().getText(R.string.importOnlyStats));
				importStatsButton.setTextColor(com.valtavik.library.view.ViewUtils.getColorCompat(getContext(), android.R.color.white));
				ViewUtils.setTextAppearanceCompat(importStatsButton, R.style.ScoreContentText);
				params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
				params.leftMargin = 15;
				params.bottomMargin = 15;
				rGroup.addView(importStatsButton, params);
				setCustomView(rGroup);
			} else if(withStats) {
				setMessage(getContext().getText(R.string.savedStats));
			} else {
				setMessage(getContext().getText(R.string.savedPrefs));
			}
			setYesButton(R.string.yes, null);
			super.show();
		}

		@Override
		protected final void onYesClick(final View v) {
			ViewUtils.clearDialogListeners(this);
			final TarotAfricainActivity activity = activityRef.get();
			if(activity != null) {
				if(withStats && withPrefs) {
					// Each import runs when its own option or the both option is checked.
					if(importStatsButton.isChecked() || importBothButton.isChecked()) {
						TAStatsActivity.importStats(activity, false);
					}
					if(importPrefsButton.isChecked() || importBothButton.isChecked()) {
						OptionsPreferences.importPreferences(activity, false);
					}
					activity.setBooleanSetting("IMPORTED", true);
				} else if(withStats) {
					TAStatsActivity.importStats(activity, false);
				} else {
					OptionsPreferences.importPreferences(activity, false);
					// Only the preferences-only path reloads preferences before the restart.
					activity.reloadPreferences();
					activity.setBooleanSetting("IMPORTED", true);
				}
			}
			// The dialog is closed before the activity restarts.
			cancel();
			if(activity != null) {
				activity.restartActivity();
			}
		}

		@Override
		protected final void onNoClick(final View v) {
			ViewUtils.clearDialogListeners(this);
			cancel();
			final TarotAfricainActivity activity = activityRef.get();
			if(activity != null) {
				// Declining skips every import and continues with the account check, as when
				// nothing was saved.
				activity.checkGoogleAccount();
			}
		}
	}
}
