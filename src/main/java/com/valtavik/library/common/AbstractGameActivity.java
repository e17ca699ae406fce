package com.valtavik.library.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.SparseArrayCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valtavik.library.RequestCallback;
import com.valtavik.library.common.ads.AdsManager;
import com.valtavik.library.common.ads.ConsentCallback;
import com.valtavik.library.common.games.ActivityHost;
import com.valtavik.library.common.games.GDriveAdapter;
import com.valtavik.library.view.ScreenUtils;
import com.valtavik.library.view.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * 
 * Base game activity with shared helpers for preferences, popups, dialogs
 * and ads.
 */
@SuppressLint("CommitPrefEdits")
public abstract class AbstractGameActivity extends FragmentActivity implements RequestCallback {

	/**
	 * Weak so a tracked advertising-identifier connection is not kept alive by this activity.
	 */
	private WeakReference<ServiceConnection> adServiceConnectionRef;
	
	/**
	 * Request code to adapter; entries leave in completeRequest, and all are dropped in onDestroy.
	 */
	private SparseArrayCompat<GDriveAdapter> activityResultHandlers = new SparseArrayCompat<GDriveAdapter>(3);
	
	/**
	 * Open popups keyed by code ("MENU", "SHARE", "GAPPS"); PopupDismissListener removes an entry
	 * when its popup is dismissed.
	 */
	private Map<String, PopupWindow> popupWindows = new HashMap<String, PopupWindow>();
	
	/**
	 * Filled lazily by getDefaultPreferences, replaced by reloadPreferences and dropped in
	 * onDestroy.
	 */
	private SharedPreferences preferences;
	
	private Handler handler;
	
	private Dialog dialog;
	
	private ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Schedule a set of instructions for background processing.
	 * 
	 * @param instructions
	 *            the instructions to execute.
	 */
	public static void executeInBackground(final Runnable instructions) {
		// Before ICE_CREAM_SANDWICH each call starts its own thread; later versions share the
		// AsyncTask pool.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			final Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
			executor.execute(instructions);
		} else {
			new Thread(instructions).start();
		}
	}
	
	/**
	 * Invoked when a request starts; keeps its result handler until completeRequest.
	 */
	@Override
	public final void startRequest(final int requestCode, final GDriveAdapter handler) {
		activityResultHandlers.put(requestCode, handler);
	}

	/**
	 * Invoked when a request is done; releases its result handler.
	 * 
	 * @param requestCode
	 *            the request id identification
	 */
	@Override
	public final void completeRequest(final int requestCode) {
		// Unknown codes are ignored; the entry is removed before the adapter is cleared.
		final GDriveAdapter adapter = activityResultHandlers.get(requestCode);
		if (adapter != null) {
			activityResultHandlers.remove(requestCode);
			adapter.clearAdapter();
		}
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    	final GDriveAdapter adapter = activityResultHandlers.get(requestCode);
    	// Falls back to the default handling when no adapter is registered or the adapter does not
    	// consume the result.
    	if (adapter == null || !adapter.onActivityResult(requestCode, resultCode)) {
    		super.onActivityResult(requestCode, resultCode, data);
    	}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Popups, dialog and progress dialog are closed on every pause.
		dismissAllPopups();
		dismissDialog();
		dismissProgressIfNotShowing();
	}

	@Override
	protected void onResume() {
		try {
			// Crash-log failures are swallowed so they cannot prevent resume.
			ActionUtils.logCrashKeyValue("CurrentActivity", getClass().getSimpleName());
		} catch (Exception e) {
			Log.e("AbstractGameActivity", "Cannot put Crash data");
		}
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		preferences = null;
		if (activityResultHandlers != null) {
			activityResultHandlers.clear();
		}
		if (findViewById(R.id.topBarIconContainer) != null) {
			findViewById(R.id.topBarIconContainer).setOnClickListener(null);
		}
	}

	@Override
	public boolean bindService(Intent service, ServiceConnection conn, int flags) {
		
		// Remembers the connection to the advertising-identifier service so unbindService can
		// clear it.
		if (service != null && service.getAction() != null && service.getAction().startsWith("com.google.android.gms.ads.identifier")) {
			adServiceConnectionRef = new WeakReference<ServiceConnection>(conn);
		}
		
		return super.bindService(service, conn, flags);
	}
	
	@Override
	public void unbindService(ServiceConnection conn) {
		
		if (adServiceConnectionRef != null && adServiceConnectionRef.get() == conn) {
			adServiceConnectionRef.clear();
		}
		
		super.unbindService(conn);
	}

	@Override
	public void unregisterReceiver(BroadcastReceiver receiver) {
		try {
			super.unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
			
			String className = null;
			// Rethrows unless the receiver class comes from one of the listed packages; a null
			// receiver always rethrows.
			if (receiver == null || ((className = receiver.getClass().getName()) != null && !(className.startsWith("com.google.android.gms.common") ||
					className.startsWith("android.webkit") 
					|| className.startsWith("android.widget.ZoomButtons")))) {
				// only receivers from the packages above may fail silently
				throw e;
			}
			Log.e("AbstractGameActivity", "[SILENT] Cannot unregister receiver : " + receiver, e);
		} 
		
	}
	
	/**
	 * Reload preference to current values. Reset the cached preferences.
	 */
	public SharedPreferences reloadPreferences() {
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    
		return preferences;
	}

	/**
	 * Returns the default shared preferences.
	 * 
	 * @return the cached default preferences, loaded on first use.
	 */
	public SharedPreferences getDefaultPreferences() {
		if(preferences == null) {
			preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		}
		return preferences;

	}
	
	/**
	 * Apply orientation preferences to current activity. If orientation is not specified, use forceLandscapeOrientation 
	 * preferences.
	 * 
	 */
	public final void applyOrientationPreference() {
		// Reads preferences directly, not the cached instance. "1" is portrait, "2" landscape,
		// anything else follows the user.
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String orientationPref = preferences.getString("orientation", null);
		
		if (orientationPref == null) {
			// Only the forced landscape default is saved, so later calls no longer consult the
			// flag; the "3" default is not saved.
			if (preferences.getBoolean("forceLandscapeOrientation", false)) {
				// force landscape orientation
				orientationPref = "2";
				
				// save default value
				final SharedPreferences.Editor editor = preferences.edit();
				editor.putString("orientation", orientationPref);
				editor.apply();
				
			} else {
				orientationPref = "3";			
			}
		}
		if ("1".equals(orientationPref)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if ("2".equals(orientationPref)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		}
	}
	
	/**
	 * Lookup the value of a boolean preference.
	 * 
	 * @param key
	 *            the key to use for lookup.
	 * @param def
	 *            the default value.
	 * @return the value
	 */
	public boolean getBooleanSetting(final String key, final boolean def) {
		return getDefaultPreferences().getBoolean(key, def);
	}

	/**
	 * Lookup the value of a string preference.
	 * 
	 * @param key
	 *            the key to use for lookup.
	 * @param def
	 *            the default value.
	 * @return the value
	 */
	public String getStringSetting(final String key, final String def) {
		return getDefaultPreferences().getString(key, def);
	}

	/**
	 * Lookup the value of an integer preference.
	 * 
	 * @param key
	 *            the key to use for lookup.
	 * @param def
	 *            the default value.
	 * @return the value
	 */
	public int getIntSetting(final String key, final int def) {
		// getInt throws if the key holds another type; the default is returned then.
		try {
			return getDefaultPreferences().getInt(key, def);
		} catch (final Exception e) {
			// NOPMD
			return def;
		}
	}

	/**
	 * Lookup the value of a long preference.
	 * 
	 * @param key
	 *            the key to use for lookup.
	 * @return the value
	 */
	public long getLongSetting(final String key) {
		// -1 is returned both for a missing key and a wrong type.
		try {
			return getDefaultPreferences().getLong(key, -1);
		} catch (final Exception e) {
			// NOPMD
			return -1;
		}
	}
	
	/**
	 * Lookup the value of a string preference as an integer. If the conversion
	 * fails, tries an integer preference, then returns the default value.
	 * 
	 * @param key
	 *            the key to use for lookup.
	 * @param defaultValue
	 *            the default value.
	 * @return the value
	 */
	public final int getIntPreferenceSafe(final String key, final int defaultValue) {
		return parseIntPreference(getDefaultPreferences(), key, defaultValue);
	}
	
	/**
	 * Stored "12" gives 12; stored int 5 makes getString throw, then getInt gives 5; stored "abc"
	 * fails parsing, getInt throws on the string, and defaultValue is returned.
	 */
	private static int parseIntPreference(final SharedPreferences preferences, final String key,
			final int defaultValue) {
		int result;
		try {
			result = Integer.parseInt(preferences.getString(key, Integer.toString(defaultValue)));
		} catch (final Exception e) {
			try {
				// Try as an integer preference
				result = preferences.getInt(key, defaultValue);
			} catch (final Exception e2) {
				// NOPMD
				result = defaultValue;
			}
		}
		return result;
	}
	
	/**
	 * Sets an integer value setting.
	 * @param key the key to set
	 * @param value the value to set
	 */
	public void setIntSetting(final String key, final int value) {
		// apply updates memory at once and writes to disk asynchronously.
		final SharedPreferences.Editor editor = getDefaultPreferences().edit();
		editor.putInt(key, value);
		editor.apply();
	}

	/**
	 * Set a long value setting.
	 *
	 * @param key The key to set
	 * @param value the value to set
	 */
	public void setLongSetting(final String key, final long value) {
		final SharedPreferences.Editor editor = getDefaultPreferences().edit();
		editor.putLong(key, value);
		editor.apply();
	}

	/**
	 * Sets a boolean value setting.
	 *
	 * @param key the key to set
	 * @param value the value to set
	 */
	public void setBooleanSetting(final String key, final boolean value) {
		final SharedPreferences.Editor editor = getDefaultPreferences().edit();
		editor.putBoolean(key, value);
		editor.apply();
	}

	/**
	 * Sets a string value setting.
	 *
	 * @param key the key to set
	 * @param value the value to set
	 */
	public void setStringSetting(final String key, final String value) {
		final SharedPreferences.Editor editor = getDefaultPreferences().edit();
		editor.putString(key, value);
		editor.apply();
	}

	/**
	 * @return a handler as attached to the window decorator.
	 */
	public final Handler getUiHandler() {
		// Prefers the decor view's handler; before the view is attached it is null and a Handler
		// on the calling thread's looper is created and cached.
		if (handler == null) {
			handler = getWindow().getDecorView().getHandler();
			if (handler == null) {
				handler = new Handler();
			}
		}
		return handler;
	}

	/**
	 * Show a simple progress dialog with no progress bar, unless one is
	 * already shown. 
	 * 
	 * The dialog is dismissed when the activity pauses.  
	 * 
	 * @param messageResId
	 *            the message for the dialog
	 */

	public final void showProgressDialog(final int messageResId) {

		final CharSequence message = getText(messageResId);

		// A second call while one is held does nothing; its message is not applied.
		if(this.progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(message);
			progressDialog.setCancelable(true);
			progressDialog.show();
		}

	}

	public final void hideProgressDialog(){
		dismissProgressIfNotShowing();
	}

	private void dismissProgressIfNotShowing() {
		// The reference is kept when the activity is finishing.
		if (progressDialog != null && !CompatUtils.isActivityFinished(this)) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	/**
	 * Handle show more menu.
	 * 
	 * @param anchor the view that the PopupWindow will be displayed below
	 */
	public void handleMenuMore(final View anchor) {
		handleMenuMore(anchor, 0);
	}
	
	/**
	 * Handle show more menu.
	 * 
	 * @param anchor the view that the PopupWindow will be displayed below
	 * @param menuId the menuId
	 */
	public void handleMenuMore(final View anchor, final int menuId) {
		
		handleMenuMore(anchor, menuId, android.R.color.background_dark /*menuBackgroundColorId*/);
	}
	
	/**
	 * Handle show more menu.
	 * 
	 * @param anchor the view that the PopupWindow will be displayed below
	 * @param menuId the menuId
	 * @param menuBackgroundColorId the menuBackgroundColorId
	 */
	protected void handleMenuMore(final View anchor, final int menuId, final int menuBackgroundColorId) {
		final PopupWindow actionWindow = createMenuPopup(this, menuId, menuBackgroundColorId);
		
		registerPopup(actionWindow, "MENU");
		// Drop-down is lifted 10dp over the anchor.
		actionWindow.showAsDropDown(anchor, 0, -ViewUtils.dpToPx(this, 10));
	}

	/**
	 * Gets the "share" top popup
	 * @return the PopupWindow corresponding to the "share" popup menu
	 */
	protected final PopupWindow getShareMenu() {
		// Created once and reused while registered.
		PopupWindow shareMenu = this.popupWindows.get("SHARE");
		if(shareMenu == null) {
			shareMenu = ViewUtils.createShareMenu(this);
			this.registerPopup(shareMenu, "SHARE");
		}
		return shareMenu;
	}
	
	/**
	 * Gets the "game services" top popup menu.
	 * @return the popup window corresponding to the "game services" top popup
	 * menu
	 */
	protected final PopupWindow getGappsMenu(final ActivityHost activity) {
		PopupWindow gappsMenu = this.popupWindows.get("GAPPS");
		if(gappsMenu == null) {
			gappsMenu = ViewUtils.createGameMenu(activity);
			this.registerPopup(gappsMenu, "GAPPS");
		}
		return gappsMenu;
	}
	
	protected final Map<String, PopupWindow> getPopupWindows() {
		return this.popupWindows;
	}
	
	protected final void registerPopup(final PopupWindow popupMenu, final String code) {
		// When the code is already registered, the old popup is dismissed and removed, and
		// popupMenu is neither stored nor given a dismiss listener.
		final PopupWindow oldPopup =  this.popupWindows.get(code);
		if(oldPopup != null) {
			oldPopup.dismiss();
			this.popupWindows.remove(code);
		} else {
			this.popupWindows.put(code, popupMenu);
			popupMenu.setOnDismissListener(new PopupDismissListener(this, code));
		}
	}
	
	/**
	 * @param activity the activity the popup belongs to
	 * @param menuId the menuId
	 * @param menuBackgroundColorId the menu background color resource
	 */
	public final PopupWindow createMenuPopup(final Activity activity, final int menuId, final int menuBackgroundColorId) {
		final PopupWindow actionWindow = new PopupWindow(activity);
		
		actionWindow.setFocusable(true);
		
		actionWindow.setBackgroundDrawable(ViewUtils.getDrawableCompat(activity, R.drawable.menu_dropdown_panel));
		final LinearLayout list = new LinearLayout(activity);
		list.setBackgroundColor(ViewUtils.getColorCompat(activity, menuBackgroundColorId));
		list.setOrientation(LinearLayout.VERTICAL);
		// 20dp right padding only on landscape screens that are not large.
		final int rightPadding = ScreenUtils.isLandscape(this) && ! ScreenUtils.isLargeScreen(this) ? ViewUtils.dpToPx(this, 20) : 0;
		list.setPadding(0, 0, rightPadding, LayoutParams.WRAP_CONTENT);

		addMenuItems(list, menuId);
		actionWindow.setOutsideTouchable(true);
		actionWindow.setContentView(list);
		actionWindow.setWidth(LayoutParams.WRAP_CONTENT);
		actionWindow.setHeight(LayoutParams.WRAP_CONTENT);
		actionWindow.update();
		
		return actionWindow;
	}

	/**
	 * Hook for subclasses to add items to the menu list.
	 */
	protected void addMenuItems(final LinearLayout list, final int showHighscore) {
	}

	public final TextView createShareItem(final int textId, final Runnable r) {
		final CharSequence text = getText(textId);
		final TextView textLink = (TextView) getLayoutInflater().inflate(R.layout.sharelistitem, null);
		textLink.setFocusable(true);
		textLink.setClickable(true);
		textLink.setOnClickListener(new ShareItemClickListener(this, r));
		textLink.setText(text);
		return textLink;
	}
	
	/**
	 * closes all active menu popups.
	 */
	public final void dismissAllPopups() {
		try {
			// Iterates over a copy because dismiss fires PopupDismissListener, which removes from
			// the map during the loop.
			final List<PopupWindow> existingPopupWindows = new ArrayList<PopupWindow>(this.popupWindows.values());
			
			for (PopupWindow popup : existingPopupWindows) {
				// Catch possible errors
				try {
					popup.dismiss();
				} catch (Exception e) {// NOPMD
				}
			}
			this.popupWindows.clear();
		} catch(Exception e) {
			Log.w("AbstractGameActivity", "Cannot clean popups");
		}
	}
	
	/**
	 * shows a dialog, closing the previous one if any.
	 * 
	 * @param dialog
	 *            the dialog which we need to show.
	 */
	public final void showDialog(final Dialog dialog) {
		// Only one dialog is tracked; the previous one is dismissed first.
		if (this.dialog != null) {
			dismissDialog();
		}
    	this.dialog = dialog;
		ActionUtils.logCrashKeyValue("CurrentExtDialog", dialog.getClass().getName());

		this.dialog.show();
	}
    
    private void dismissDialog() {
		try {
			if (this.dialog != null) {
				this.dialog.dismiss();
				ActionUtils.logCrashKeyValue("CloseExtDialog", this.dialog.getClass().getName());
			}
		} catch (Exception e) {// NOPMD
			Log.w("AbstractGameActivity", "Cannot close dialog : " + e.getMessage());
		}
		// Reference dropped even when dismiss threw.
		this.dialog = null;
	}

    /**
     * Checks if a dialog is showing.
     * 
     * @return true if a dialog is showing
     */
    protected final boolean isDialogShowing() {
		return this.dialog != null && this.dialog.isShowing() && this.dialog.isShowing();
	}

	
	/**
	 * Handles menu share, like, tweet or rate actions.
	 *
	 * @param action
	 *            the selected action.
	 */
	public final void handleMenuAction(final int action) {
		if (action == ViewUtils.ACTION_FACEBOOK) {
			ActionUtils.openMarket(this, getPrimaryUrl());
		} else if (action == ViewUtils.ACTION_TWITTER) {
			ActionUtils.openMarket(this, "https://twitter.com/ExampleStudio");
		} else if (action == ViewUtils.ACTION_GPLUS) {
			ActionUtils.openMarket(this, getSecondaryUrl());
		} else if (action == ViewUtils.ACTION_RATE) {
			ActionUtils.openMarket(this, getRateUrl());
			// Marked rated as soon as the market opens, without confirmation.
			setBooleanSetting("checkGameRated_", true);
		}
	}

	
	public void closeAutoInterstitial(View button) {
		
		try {
			// The button's parent is the interstitial container, removed from its own parent.
			View interstitialContainer = (View) button.getParent();			
			
			ViewGroup parent = (ViewGroup) button.getParent().getParent();
			if (parent != null) {
				parent.removeView(interstitialContainer);
			}
			
		} catch (Exception e) {
			Log.e("Ads", "Cannot close Auto Interstitial", e);
		}
	}

	/**
	 * Checks if the version number has changed, in which case a new version
	 * dialog will be shown to the user.
	 * 
	 * @return true if the version did change
	 */
	protected final boolean checkVersionChanged() {
		final SharedPreferences preferences = getDefaultPreferences();
		final String oldVersion = preferences.getString("version", null);

		final String version = ActionUtils.getVersionName(this);
		
		// Requires a non-null version name and more than one day since install; before that the
		// version is not stored, so a later call can still report the change.
		if (version != null && !version.equals(oldVersion)
				&& ActionUtils.getDaysSinceInstall(this) > 1) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("version", version);
			editor.putLong("lastVersionTS", System.currentTimeMillis());
			editor.apply();
			handleVersion(true);
			return true;
		}
		return false;
	}

	/**
	 * Restart the activity as if the screen orientation changed.
	 */
	public void restartActivity() {
		this.recreate();
	}

	/**
	 * Weak reference so a listener held by a view does not keep the activity alive.
	 */
	private final static class ShareItemClickListener implements View.OnClickListener {
		private Runnable action;
		private WeakReference<AbstractGameActivity> activityRef;

		public ShareItemClickListener(final AbstractGameActivity activity, final Runnable r) {
			this.action = r;
			this.activityRef = new WeakReference<AbstractGameActivity>(activity);
		}

		@Override
		public final void onClick(final View view) {
			AbstractGameActivity activity = this.activityRef.get();
			if(activity != null) {
				activity.dismissAllPopups();
				action.run();
			}
		}
	}

	private static final class PopupDismissListener implements PopupWindow.OnDismissListener {
		private WeakReference<AbstractGameActivity> activityRef;
		private String code;

		public PopupDismissListener(final AbstractGameActivity activity, final String code) {
			this.activityRef = new WeakReference<AbstractGameActivity>(activity);
			this.code = code;
		}

		@Override
		public final void onDismiss() {
			final AbstractGameActivity activity = this.activityRef.get();
			if (activity != null) {
				activity.getPopupWindows().remove(this.code);
			}
		}
	}

	public final static class AdActionListener implements ConsentCallback {
		
		private WeakReference<Activity> activityRef;

		private String url;
		
		public AdActionListener(Activity activity, String url) {
			this.activityRef = new WeakReference<Activity>(activity);
			this.url = url;
		}
		
		@Override
		public final void useAdFreeVersion() {
			Activity callbackActivity = this.activityRef.get(); 
			if (callbackActivity != null) {
				final Intent googleLinkIntent = new Intent("android.intent.action.VIEW",
						Uri.parse(url));
				// Opens the URL in a new task, then finishes this activity.
				googleLinkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				callbackActivity.startActivity(googleLinkIntent);
				callbackActivity.finish();
			}
		}

		/**
		 * Both consent choices reset and reload ads the same way.
		 */
		@Override
		public final void useNPA() {
			final Activity callbackActivity = this.activityRef.get();
			if (callbackActivity != null) {
				AdsManager.resetAndReload(callbackActivity);
			}
		}

		@Override
		public final void dontUseNPA() {
			final Activity callbackActivity = this.activityRef.get();
			if (callbackActivity != null) {
				AdsManager.resetAndReload(callbackActivity);
			}
		}
	}

	protected abstract void handleVersion(final boolean versionChanged);

	
	protected abstract String getPrimaryUrl();

	protected abstract String getSecondaryUrl();

	protected abstract String getRateUrl();

	/**
	 * Returns the games's title.
	 * 
	 * @return the game's title.
	 */
	public abstract CharSequence getGameTitle();

}
