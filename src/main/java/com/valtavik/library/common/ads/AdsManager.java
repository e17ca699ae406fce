/*
 * Static facade over one AdsHandler and one AdsConfig, both set by the first start call. It
 * forwards activity lifecycle events and ad requests, and it refuses loads, creation and
 * interstitials while the paused flag set by notifyActivityPause is up. It keeps timestamps that
 * callers read to throttle banners, refreshes and interstitials, with -1 meaning "never", so the
 * first request is always due. Launch and interstitial counters and the last interstitial time are
 * saved to the default shared preferences on stop and after createAds, and restoreCounters loads
 * them again. All state is static and unsynchronized.
 */
package com.valtavik.library.common.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AdsManager {

	// Paramètres --------------------------------------------

	public static boolean disableNpa = false;

	// Min delay between two interstitial (milliS) 
	private static final long INTERSTITIAL_DELAY = 240 * 1000; // 4 x 60 x 1000 

	// Min delay between reload bannuer
	private static final long BANNER_RELAOD_DELAY = 20 * 1000;

	// ----------------------------------------------------------

	private static AdsConfig config;

	/**
	 * The value -1 means "never", and every isXxxDue check treats it as immediately due.
	 */
	private static long lastInterstitialTime = -1;
	private static long lastLoadTime = -1;
	private static long lastBannerTime = -1;
	/**
	 * Holds one last-shown time per low-priority ad name; canShowLowPriority checks all entries,
	 * not just the named one.
	 */
	private static final Map<String, Long> lowPriorityTimes = new HashMap<>();
	/**
	 * Set by notifyActivityPause and cleared by notifyActivityStart and notifyActivityResume;
	 * while it is set, loads, creation and all interstitials are refused.
	 */
	private static boolean paused = false;

	private static AdsHandler adManager = null;
	private static List<Destroyable> destroyables = new ArrayList<>();

	private static int launchCounter = 0;
	private static int interstitialCounter = 0;

	private static boolean testMode = false;
	private static boolean adsDisabled = false;

	/**
	 * The first config and the first handler win, and later calls with different ones are ignored;
	 * initApp runs only when a handler is installed.
	 */
	public static void start(Application application, AdsHandler ads, AdsConfig adsConfig) {
		if (config == null) {
			config = adsConfig;
		}
		if (adManager == null) {
			adManager = ads;
			ads.initApp(application);
		}
	}

	public static void incrementLaunchCounter() {
		launchCounter++;
	}

	public static void incrementInterstitialCounter() {
		interstitialCounter++;
	}

	public static int getLaunchCounter() {
		return launchCounter;
	}

	public static int getInterstitialCounter() {
		return interstitialCounter;
	}

	public static long getLastInterstitialTime() {
		return lastInterstitialTime;
	}

	public static void markInterstitialShown() {
		lastInterstitialTime = System.currentTimeMillis();
	}

	public static void markLowPriorityShown(String ad) {
		lowPriorityTimes.put(ad, System.currentTimeMillis());
	}

	public static void markBannerShown() {
		lastBannerTime = System.currentTimeMillis();
	}

	public static long getLastBannerTime() {
		return lastBannerTime;
	}

	/**
	 * Returns true after more than 20 s, for example 21000 ms after markBannerShown.
	 */
	public static boolean isBannerReloadDue() {
		return lastBannerTime == -1 || System.currentTimeMillis() - lastBannerTime > BANNER_RELAOD_DELAY;
	}

	public static boolean isInterstitialDue() {
		return lastInterstitialTime == -1 || (System.currentTimeMillis() - lastInterstitialTime > INTERSTITIAL_DELAY);
	}

	/**
	 * There are two rules: any low-priority ad shown in the last 4 minutes blocks every
	 * low-priority ad, and this ad must also be more than 13 minutes (3 × 240000 + 60000 = 780000
	 * ms) past its own last showing. For example, if "A" was shown 5 minutes ago and nothing else
	 * was shown since, the first rule passes, but 5 < 13, so the result is false.
	 */
	public static boolean canShowLowPriority(String ad) {
		Long last = lowPriorityTimes.get(ad);
		long lastTime = last != null ? last : -1;
		long now = System.currentTimeMillis();
		long otherLast = -1;
		for (Long time : lowPriorityTimes.values()) {
			if (time != null) {
				otherLast = time;
				if (otherLast != -1 && now - otherLast < INTERSTITIAL_DELAY) {
					return false;
				}
			}
		}
		long delay = INTERSTITIAL_DELAY * 3 + 60 * 1000;
		return lastTime == -1 || now - lastTime > delay;
	}

	public static boolean hasInternet(Activity context) {
		boolean internet = false;
		// A missing ConnectivityManager or any other exception is logged and treated as offline.
		try {
			ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			final NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
			internet = activeNetwork != null && activeNetwork.isConnected();
		} catch (Exception e) {
			Log.e("Ads", "Cannot check internet connectivity", e);
		}
		return internet;
	}

	public static boolean hasAds() {
		if (adManager == null) {
			Log.w("Ads", "No ad manager  (hasAds) !!");
			return false;
		}
		return adManager.hasAds();
	}

	public static void checkConsent(Activity context, ConsentCallback callback, boolean withAdFree,
			boolean userConsent) {
		if (adManager == null) {
			Log.w("Ads", "No ad manager  (checkConsentInformation) !!");
			return;
		}
		adManager.checkConsentInformation(context, callback, withAdFree, userConsent);
	}

	public static void setTestMode(boolean mode) {
		testMode = mode;
	}

	public static boolean isTestMode() {
		return testMode;
	}

	public static float getAdHeight(Activity context) {
		if (adManager == null) {
			Log.w("Ads", "No ad manager  (getAdHeight) !!");
			return 0f;
		}
		return adManager.getAdHeight(context);
	}

	public static void loadInterstitial(Activity context) {
		if (adsDisabled || paused) {
			return;
		}
		if (adManager == null) {
			Log.w("Ads", "No ad manager (loadInterstitialAds) !!");
		} else {
			adManager.loadInterstitialAds(context, false, null);
		}
	}

	public static boolean isPaused() {
		return paused;
	}

	/**
	 * Only the disabled, null-context and paused guards apply here; the 4-minute spacing is left
	 * to callers that read isInterstitialDue.
	 */
	public static void showInterstitial(Activity context) {
		if (adsDisabled || context == null) {
			return;
		}

		if (paused) {
			return;
		}
		if (adManager == null) {
			Log.w("Ads", "No ad manager (showIntersticialAds) !!");
		} else {
			adManager.showInterstitialAds(context);
		}
	}

	public static boolean showLowPriorityInterstitial(Activity context, String adName) {
		if (adsDisabled || paused) {
			Log.w("Ads", ">>> Dont show low priority interstitial ads - paused : " + paused);
			return false;
		}

		// Check le délai mini
		boolean ok = canShowLowPriority(adName);
		if (!ok) {
			long now = System.currentTimeMillis();
			long lask = getLastLowPriorityTime();
			// The estimate uses the most recent showing of any low-priority ad with the 13-minute
			// delay; if the latest was 600000 ms ago, the wait is 180000 ms, logged as 3 minutes,
			// and integer division rounds down.
			long wait = (INTERSTITIAL_DELAY * 3 + 60 * 1000) - now + lask;
			long waitMinutes = (wait) / (60 * 1000);
			Log.w("Ads", ">>> Dont show low priority interstitial ads " + waitMinutes + " minutes left");
			return false;
		}

		if (adManager == null) {
			Log.w("Ads", "No ad manager (showLowPriorityIntersticialAds) !!");
			return false;
		} else {
			return adManager.showLowPriorityInterstitialAds(context, adName);
		}
	}

	/**
	 * Returns -1 when no low-priority ad has been shown.
	 */
	private static long getLastLowPriorityTime() {
		long otherLast = -1;
		for (Long time : lowPriorityTimes.values()) {
			if (time != null && time > otherLast) {
				otherLast = time;
			}
		}
		return otherLast;
	}

	public static void notifyActivityCreate(Activity context) {
		if (adManager == null) {
			Log.w("Ads", "No ad manager (create) !!");
		} else {
			adManager.onCreateActivity(context);
		}
	}

	public static void notifyActivityStart(Activity context) {
		// Clearing the flag here, as well as in resume, lets loading start again as soon as the
		// activity is visible.
		paused = false;

		if (adManager == null) {
			Log.w("Ads", "No ad manager (start) !!");
		} else {
			adManager.onSartActivity(context);
		}
	}

	public static void notifyActivityStop(Activity context) {
		if (adManager == null) {
			Log.w("Ads", "No ad manager (stop) !!");
		} else {
			// Resetting the banner time makes isBannerReloadDue true when the activity comes back.
			lastBannerTime = -1;
			saveCounters(context);
			adManager.onStopActivity(context);
		}
	}

	public static void notifyActivityPause(Activity context) {
		paused = true;
		if (adManager == null) {
			Log.w("Ads", "No ad manager (pause) !!");
		} else {
			adManager.onPauseActivity(context);
		}
	}

	public static void notifyActivityResume(Activity context) {
		Log.i("Ads", "Resume Ads");

		paused = false;
		if (adManager == null) {
			Log.w("Ads", "No ad manager (resume) !!");
		} else {
			adManager.onResumeActivity(context);
		}
	}

	public static void notifyActivityDestroy(Activity context) {
		if (adManager == null) {
			Log.w("Ads", "No ad manager (destroy) !!");
		} else {
			adManager.onDestroyActivity(context);
		}
	}

	public static void loadAds(Activity context) {
		loadAdsInternal(context, false);
	}

	private static void loadAdsInternal(Activity context, boolean force) {
		if (!hasInternet(context)) {
			Log.e("Ads", ">>> No internet connection (cannot load banner)");
			return;
		}

		// The internet check comes first, so a forced reload while offline leaves lastLoadTime
		// unchanged; once online, the force reset happens even if disabled or paused then refuses
		// the load.
		if (force) {
			lastLoadTime = -1;
		}

		if (adsDisabled) {
			return;
		}
		if (paused) {
			Log.i("Ads", "LoadAds refused because paused");
			return;
		}
		if (adManager == null) {
			Log.w("Ads", "No ad manager (loadAds) !!");
		} else {
			adManager.loadAds(context);
		}
	}

	public static void markRefreshTime() {
		lastLoadTime = System.currentTimeMillis();
	}

	/**
	 * This check uses a 60 s window and isShortRefreshDue uses 10 s; both read the same
	 * markRefreshTime timestamp.
	 */
	public static boolean isRefreshDue() {
		return lastLoadTime == -1 || System.currentTimeMillis() - lastLoadTime >= 60 * 1000;
	}

	public static boolean isShortRefreshDue() {
		return lastLoadTime == -1 || System.currentTimeMillis() - lastLoadTime >= 10 * 1000;
	}

	public static long getLastRefreshTime() {
		return lastLoadTime;
	}

	public static void resetAndReload(Activity context) {
		resetRefreshTime();
		// Clearing the map makes every low-priority ad eligible again, and resetTimers makes the
		// banner and the interstitial due.
		lowPriorityTimes.clear();
		resetTimers();
		loadAdsInternal(context, true);
	}

	public static void resetRefreshTime() {
		Log.i("Ads", "Reset refresh time... ");
		lastLoadTime = -1;
	}

	public static boolean onBackPressed(Activity context) {
		if (adManager != null) {
			return adManager.onBackPressed(context);
		}
		return false;
	}

	@SuppressWarnings("unused")
	public static boolean hasNoNpaChoice(Context context) {
		try {
			final SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(context.getApplicationContext());
			final String useNPA = preferences.getString("useNPA", "-1");
			// The value "-1" means no choice is stored yet; ConsentDialog.storeNpaChoice writes
			// "0" or "1".
			return useNPA.equals("-1");
		} catch (Exception e) {
			Log.e("Ads", "Cannot get NPA param", e);
			return false;
		}
	}

	@SuppressWarnings("unused")
	public static boolean isNonPersonalized(Context context) {
		// disableNpa forces personalized ads whatever was stored; a failure to read the preference
		// also gives false.
		if (disableNpa) {
			return false;
		}
		try {
			final SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(context.getApplicationContext());
			final String useNPA = preferences.getString("useNPA", "-1");
			return useNPA.equals("1");
		} catch (Exception e) {
			Log.e("Ads", "Cannot get NPA param", e);
			return false;
		}
	}

	public static void resetTimers() {
		lastBannerTime = -1;
		lastInterstitialTime = -1;
	}

	public static void addDestroyable(Destroyable element) {
		destroyables.add(element);
	}

	public static void removeDestroyable(Destroyable element) {
		destroyables.remove(element);
	}

	public static void destroyAll(Activity context) {
		if (adManager != null) {
			adManager.destroyAllAds(context);
		}
		// The loop runs over a copy, so a destroy() that calls removeDestroyable does not change
		// the list while it is being iterated.
		Destroyable[] elements = destroyables.toArray(new Destroyable[destroyables.size()]);
		for (Destroyable destroyable : elements) {
			destroyable.destroy();
		}
		destroyables.clear();
		resetRefreshTime();
	}

	public static void restoreCounters(Activity context) {
		SharedPreferences params = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		String version = params.getString("adcode", "");
		launchCounter = params.getInt("LCounter", 0);
		interstitialCounter = params.getInt("ICounter", 0);
		lastInterstitialTime = params.getLong("LSInterst", -1);
		// The handler is initialised after the counters and the last interstitial time are loaded,
		// so its initAds sees the saved values.
		if (adManager != null) {
			adManager.initAds(context);
		}
	}

	private static void saveCounters(Activity context) {
		try {
			SharedPreferences params = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
			SharedPreferences.Editor edit = params.edit();
			edit.putInt("LCounter", launchCounter);
			edit.putInt("ICounter", interstitialCounter);
			edit.putLong("LSInterst", lastInterstitialTime);
			// apply writes in the background; a failure only logs a warning and the counters stay
			// in memory.
			edit.apply();
		} catch (Exception e) {
			Log.w("Ads", "Cannot save counters : " + e.getMessage());
		}
	}

	public static void createAds(Activity activity, ViewGroup viewGroup, ViewGroup.LayoutParams layoutParams) {
		if (paused) {
			Log.i("Ads", "Create refused because paused");
			return;
		}
		if (adManager == null) {
			Log.w("Ads", "No ad manager (createAds-3) !!");
		} else {
			adManager.createAds(activity, viewGroup, layoutParams);
			// The counters are saved after each createAds call, whatever the handler returns.
			saveCounters(activity);
		}
	}

	public static void moveAdsActivity(Activity activity) {
		if (adManager == null) {
			Log.w("Ads", "No ad manager (moveAdsActivity) !!");
		} else {
			adManager.moveAdsActivity(activity);
		}
	}

	public static AdsConfig getConfig() {
		// Before start, each call returns a new empty config, whose ids are "" and whose publisher
		// id is null.
		if (config == null) {
			return new DefaultAdsConfig();
		}
		return config;
	}
}
