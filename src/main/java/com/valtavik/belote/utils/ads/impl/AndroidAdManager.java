/*
 * Shows banner, interstitial and reward video ads in Android activities, choosing among four ad
 * systems by a string key held in currentAdSystem. Each activity gets one banner wrapper, stored
 * in a map keyed by the activity's hash code, and a house image banner placed next to it that
 * opens a URL when tapped. initAds reads the saved ad system and flags from default shared
 * preferences and, at most every 12 hours, asks a server for a new choice on a background thread;
 * the reply is applied on the main thread, and saveAdSystem writes the values back on pause, stop
 * and full destroy. All interstitial and reward video calls go through one lazily created wrapper
 * whose type depends on currentAdSystem. Banner and interstitial loads wait until the consent
 * check sets hasConsentFormResponse.
 */
package com.valtavik.belote.utils.ads.impl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.valtavik.library.common.AbstractGameActivity;
import com.valtavik.library.common.ads.AdsManager;
import com.valtavik.library.common.ads.AdsHandler;
import com.valtavik.library.common.ads.ConsentCallback;
import com.valtavik.library.common.ads.ConsentDialog;
import com.valtavik.library.common.ads.AdsMarker;
import com.valtavik.library.common.ActionUtils;
import com.valtavik.library.common.CompatUtils;
import com.valtavik.library.resources.ResourceIds;
import com.valtavik.library.view.ScreenUtils;
import com.valtavik.library.view.ViewUtils;
import com.amazon.device.ads.AdRegistration;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.MobileAds;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.privacy.PersonalInfoManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Serves the shared ads layer through AdsHandler and also acts as the click listener of the house
 * image banner.
 */
public class AndroidAdManager implements View.OnClickListener, AdsHandler {

    private static final String SERVER_URL = "http://ads.cardgame.example/";
    private static final String AD_SYSTEM_PATH = "adsystem";

    static final String AD_SYSTEM_MOPUB = "mopub";
    static final String AD_SYSTEM_AMAZON = "amazon";
    static final String AD_SYSTEM_ADINCUBE = "adincube";
    static final String AD_SYSTEM_ADMOB = "admob";

    static final String AD_BLOCKER_PREF = "ablck";
    static final String USE_CB_PREF = "useCB";

    /**
     * Twelve hours in milliseconds: 1000 * 3600 * 12 = 43,200,000.
     */
    private static final long MINIMUM_AD_SYSTEM_CHECK = 1000L * 3600 * 12;

    /**
     * Ad system keys accepted from the forced preference and from the server reply; any other
     * value is ignored.
     */
    static final List<String> allowedAdSystems = new ArrayList<>();

    static {
        allowedAdSystems.add(AD_SYSTEM_MOPUB);
        allowedAdSystems.add(AD_SYSTEM_AMAZON);
        allowedAdSystems.add(AD_SYSTEM_ADINCUBE);
        allowedAdSystems.add(AD_SYSTEM_ADMOB);
    }

    /**
     * Shared by all instances; getHandler() creates it lazily and destroyAllAds clears it.
     */
    private static Handler handler;

    /**
     * startingAdSystem is what gets saved as AD_SYSTEM, while currentAdSystem can move away from
     * it when changeAdSystem rotates, so a rotation is not saved.
     */
    String startingAdSystem;
    String currentAdSystem;
    private String currentInterstitialAdSystem;
    int appVersion;
    String appPackName;
    /**
     * Set when the forcedAdSystem preference names an allowed system; it then blocks the online
     * check, rotation and saving.
     */
    private boolean isForcedAdSystem;
    private boolean isAmazonAd;

    /**
     * One banner wrapper per activity, keyed by getActivityKey.
     */
    private Map<String, IAdViewWrapper> adViewMap = new HashMap<>();
    /**
     * A movable banner taken off an activity by moveAdsActivity; the next actuallyCreateAds for an
     * activity without its own banner adopts it.
     */
    private IAdViewWrapper savedAdView;

    boolean forceClean;
    /**
     * Stays false until the consent check answers or fails; until then loadAds and
     * loadInterstitialAds send no load request.
     */
    boolean hasConsentFormResponse;
    private boolean hasAdBlocker;
    boolean useCB;
    ImageView imageView;
    /**
     * Created on first use from the ad system current at that time; it is only rebuilt after
     * destroyAllAds sets it back to null.
     */
    private IInterstitialWrapper intersticialAdapter;
    /**
     * Only the first loadAds call may make the image banner visible.
     */
    private boolean firstTime = true;
    /**
     * Counts rotations in changeAdSystem, which stops rotating once the count passes 4.
     */
    private int numAdSystemChange = 0;
    /**
     * -1 means no online check has been recorded yet, so initAds will run one.
     */
    long lastAdSystemCheck = -1;

    public boolean hasAdBlocker() {
        return hasAdBlocker;
    }

    /**
     * Returns null when the activity has no banner; the activity must not be null because its hash
     * code is the key.
     */
    private IAdViewWrapper getAdView(Activity activity) {
        String key = getActivityKey(activity);
        return adViewMap.get(key);
    }

    /**
     * Pauses the banner but leaves it attached and in the map.
     */
    public void cleanAds(Activity activity) {
        IAdViewWrapper adViewWrapper = getAdView(activity);
        if (adViewWrapper != null) {
            cleanAdView(adViewWrapper);
        }
    }

    private void cleanAdView(IAdViewWrapper adViewWrapper) {
        if (adViewWrapper == null) {
            return;
        }
        adViewWrapper.pause();
    }

    public String getCurrentAdSystem() {
        return currentAdSystem;
    }

    /**
     * True when the banner's view, or any view below it, is a class from the Amazon ads package.
     */
    public boolean isAmazonAds(Activity activity) {
        IAdViewWrapper view = getAdView(activity);
        if (view != null && view.getView() != null) {
            return checkAmazonView(view.getView());
        }
        return false;
    }

    public boolean isNative(Activity activity) {
        return false;
    }

    /**
     * Depth-first walk over the view tree that returns on the first class name containing the
     * Amazon package name.
     */
    private boolean checkAmazonView(View view) {
        if (view.getClass().getName().contains("com.amazon.device")) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup wrapper = (ViewGroup) view;
            int count = wrapper.getChildCount();
            for (int i = 0; i < count; i++) {
                boolean returnValue = checkAmazonView(wrapper.getChildAt(i));
                if (returnValue) {
                    return returnValue;
                }
            }
        }
        return false;
    }

    public boolean showMoreAppsAds(Activity activity) {
        return false;
    }

    /**
     * Returns false when the interstitial is not yet due; otherwise asks the wrapper, and
     * showAutoInterstitial, which always returns false here, is the fallback, so a declined show
     * gives false.
     */
    @Override
    public boolean showInterstitialAds(Activity activity) {
        if (!AdsManager.isInterstitialDue()) {
            Log.w("Ads", "Don't show interstitial. Last time : " + new Date(
                    AdsManager.getLastInterstitialTime()));
            return false;
        }
        if (intersticialAdapter == null) {
            intersticialAdapter = createInterstitialAdapter(activity);
        }
        if (!intersticialAdapter.showInterstitial(activity)) {
            return showAutoInterstitial(activity);
        } else {
            ActionUtils
                    .logCrashLines("showInterstitial (System : " + getCurrentAdSystem() + ")");
            return true;
        }
    }

    @Override
    public boolean showLowPriorityInterstitialAds(Activity activity, String eventName) {
        if (!AdsManager.canShowLowPriority(eventName)) {
            Log.w("Ads", "Don't show low priority interstitial.");
            return false;
        }
        if (intersticialAdapter == null) {
            intersticialAdapter = createInterstitialAdapter(activity);
        }
        boolean returnValue = intersticialAdapter.showLowPriorityInterstitialAds(activity, eventName);
        if (returnValue) {
            return returnValue;
        }
        return showAutoInterstitial(activity);
    }

    /**
     * Creates the interstitial through the wrapper without loading it and without the consent
     * check.
     */
    public void createInterstitialAds(Activity activity) {
        if (intersticialAdapter == null) {
            intersticialAdapter = createInterstitialAdapter(activity);
        }
        intersticialAdapter.createInterstitial(activity);
    }

    public void loadMoreAppsAds(Activity activity) {

    }

    /**
     * The due-time check only blocks when a listener is given, so a preload without a listener
     * always goes on. The wrapper is updated, with showingCall negated, before the consent check,
     * and the actual load only happens once consent has answered.
     */
    @Override
    public void loadInterstitialAds(Activity activity, boolean showingCall,
            final Runnable onLoadListener) {
        if (activity == null) {
            Log.w("Ads", ">>> No activity");
            return;
        }
        if (!AdsManager.isInterstitialDue() && onLoadListener != null) {
            Log.w("Ads", ">>> Don't load interstitial. Time : " +
                    ((System.currentTimeMillis() - new Date(
                            AdsManager.getLastInterstitialTime()).getTime()) / 1000) + " sec");
            return;
        }
        if (!AdsManager.hasInternet(activity)) {
            Log.e("Ads", ">>> No internet connection (cannot load interstitial)");
            return;
        }
        if (intersticialAdapter == null) {
            intersticialAdapter = createInterstitialAdapter(activity);
        }
        intersticialAdapter.updateIntersticial(activity, !showingCall);
        if (hasConsentFormResponse) {
            intersticialAdapter.loadInterstitial(activity, onLoadListener);
        }
    }

    /**
     * Reward video loading needs an activity and internet but, unlike banners and interstitials,
     * does not wait for the consent answer.
     */
    public void loadRewardVideoAds(Activity activity, AdsMarker adsMarker) {
        if (activity == null) {
            Log.w("Ads", ">>> No activity");
            return;
        }
        if (!AdsManager.hasInternet(activity)) {
            Log.e("Ads", ">>> No internet connection");
            return;
        }
        if (intersticialAdapter == null) {
            intersticialAdapter = createInterstitialAdapter(activity);
        }
        intersticialAdapter.createRewardVideo(activity, adsMarker);
    }

    public void showRewardVideoAds(Activity activity) {
        if (activity == null) {
            Log.w("Ads", ">>> No activity");
            return;
        }
        if (intersticialAdapter == null) {
            intersticialAdapter = createInterstitialAdapter(activity);
        }
        intersticialAdapter.showRewardVideo(activity);
    }

    /**
     * No-op when no interstitial wrapper has been created yet.
     */
    public void cleanOnInterstitialLoadedListener() {
        if (intersticialAdapter != null) {
            intersticialAdapter.cleanOnInterstitialLoadedListener();
        }
    }

    /**
     * Amazon gets AmazonInterstitial; if that constructor throws, the code falls through. AdMob is
     * used for a null system, SDK levels below 17, and any system other than MoPub, including
     * Amazon after a failure. MoPub is used only for MoPub on SDK 17 or newer, or when creating
     * the AdMob wrapper throws. Example: "adincube" leads to AdmobInterstitial.
     */
    private IInterstitialWrapper createInterstitialAdapter(Activity activity) {
        if (AD_SYSTEM_AMAZON.equals(currentAdSystem)) {
            try {
                return new AmazonInterstitial();
            } catch (Throwable e) {
                Log.e("Ads", "Cannot create amazon intertitial adview", e);
            }

        }

        if ((currentAdSystem == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || (
                !AD_SYSTEM_MOPUB.equals(currentAdSystem)))) {
            try {
                return new AdmobInterstitial();
            } catch (Throwable e) {
                Log.e("Ads", "Cannot create admob intertitial adview", e);
            }

        }

        return new MopubInterstitial();

    }

    /**
     * Runs on activity stop. It destroys and unmaps only this activity's banner and detaches the
     * image banner but keeps it for reuse; the interstitial is destroyed with false and its
     * reference kept.
     */
    private void destroyAds(Activity activity) {
        try {
            Log.i("Ads", "Destroy ads for " + activity.getClass().getSimpleName());
            IAdViewWrapper adView = getAdView(activity);
            if (adView != null) {
                deattachAdviewParent(adView.getView());
                adView.destroy();
                adViewMap.remove(getActivityKey(activity));
                // Settings are saved only when this activity had a banner.
                saveAdSystem(activity);
            }
            if (imageView != null) {
                deattachAdviewParent(imageView);
            }
            if (intersticialAdapter != null) {
                intersticialAdapter.destroy(activity,false);
            }

        } catch (Exception e) {
            Log.e("Ads", "Destroy ads error", e);
        }
    }

    /**
     * Writes the starting system, not the current one, together with the check timestamp and
     * flags. It is skipped while a system is forced, so the forced key never ends up in AD_SYSTEM.
     * apply() writes asynchronously.
     */
    @SuppressLint("CommitPrefEdits")
    private void saveAdSystem(Activity activity) {
        try {
            if (!isForcedAdSystem) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit();
                editor.putString("AD_SYSTEM", startingAdSystem);
                editor.putLong("AD_SYSTEM_TS", lastAdSystemCheck);
                editor.putBoolean("AD_FORCE_CLEAN", forceClean);
                editor.putBoolean(AD_BLOCKER_PREF, hasAdBlocker);
                editor.putBoolean(USE_CB_PREF, useCB);
                editor.putBoolean("DONT_USE_NPA", AdsManager.disableNpa);
                editor.apply();
            }
        } catch (Exception e) {
            Log.w("Ads", "Cannot save adSystem : " + e.getMessage());
        }
    }

    @Override
    public void destroyAllAds(Activity activity) {

        try {
            this.handler = null;
            if (savedAdView != null) {
                try {
                    savedAdView.destroy();
                    savedAdView = null;
                } catch (Exception e) {
                    Log.e("Ads", "destroyAllAds error", e);
                }

            }

            Collection<IAdViewWrapper> adViewWrappers = adViewMap.values();
            for (IAdViewWrapper adViewWrapper : adViewWrappers) {
                try {
                    if (adViewWrapper != null) {
                        try {
                            if (activity != null) {
                                // If the view or its parent is null, the exception is logged and
                                // destroy() still runs below.
                                ViewGroup parent = (ViewGroup) adViewWrapper.getView().getParent();
                                parent.removeView(adViewWrapper.getView());
                            }
                        } catch (Exception e) {
                            Log.w("Ads",
                                    "Cannot remove adview from parent on destroy : " + e.getMessage());
                        }
                        adViewWrapper.destroy();
                    }
                } catch (Exception e) {
                    Log.e("Ads", "Cannot destroy adview", e);
                }

            }
            adViewMap.clear();
            if (imageView != null) {
                deattachAdviewParent(imageView);
                imageView.setOnClickListener(null);
                imageView = null;
            }
            if (intersticialAdapter != null) {
                intersticialAdapter.destroy(activity,true);
                intersticialAdapter = null;
            }
            saveAdSystem(activity);
        } catch (Exception e) {
            Log.e("Ads", "destroyAllAds error", e);
        }

    }


    @Override
    public float getAdHeight(Activity activity) {
        if (!shouldShowAds(activity)) {
            return 0f;
        }
        IAdViewWrapper view = getAdView(activity);
        if (view != null) {
            return view.getAdHeight(activity);
        }
        float factor = getWrapperStaticHeight(activity);
        if (factor != 0f) {
            return factor;
        }

        if (ScreenUtils.isLargeScreenCompat(activity)) {
            if (ScreenUtils.isLandscape(activity) && !ScreenUtils.isXLargeScreen(activity)) {
                return 65;
            }
            return 90;
        } else {
            return 53;
        }
    }

    /**
     * Always true, so the zero height in getAdHeight is never returned.
     */
    private boolean shouldShowAds(Activity activity) {
        return true;
    }

    /**
     * Always false, so interstitial callers get no fallback ad.
     */
    private boolean showAutoInterstitial(Activity activity) {
        return false;
    }

    @Override
    public boolean hasAds() {
        return true;
    }

    /**
     * 0 means the current system has no fixed height (Amazon, AdInCube or null), and getAdHeight
     * then uses its defaults.
     */
    private float getWrapperStaticHeight(Activity activity) {
        if (currentAdSystem == null) {
            return 0f;
        }
        if (AD_SYSTEM_ADMOB.equals(currentAdSystem)) {
            return AdmobAdViewWrapper.getAdHeightImpl(activity);
        } else if (AD_SYSTEM_MOPUB.equals(currentAdSystem)) {
            return MopubAdViewWrapper.getAdHeightImpl(activity);
        }
        return 0f;
    }

    @Override
    public void initApp(final Application application) {
        MobileAds.initialize(application.getApplicationContext(),
                AdsManager.getConfig().getNativeId());

        try {
            AdRegistration.setAppKey(AdsManager.getConfig().getPrivacyPolicyUrl());
        } catch(Throwable e) {
            Log.e("AdUtils", "Cannot init amazon ads : "+e.getMessage());
            ActionUtils.logException(new Exception("SILENT ERROR", e));
        }
    }

    /**
     * The listener only logs when MoPub finishes initializing.
     */
    private SdkInitializationListener initSdkListener() {
        return new SdkInitializationListener() {
            @Override
            public void onInitializationFinished() {
                Log.d("Ads", ">>> MOPUB initialized");
            }
        };
    }


    @Override
    public void initAds(Activity activity) {
        List<String> testDevices = new ArrayList<String>();
        MoPub.initializeSdk(activity, new SdkConfiguration.Builder(
                AdsManager.getConfig().getLocalizedText(activity, "")).build(), initSdkListener());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        appPackName = activity.getPackageName();
        appVersion = ActionUtils.getVersionCode(activity);
        startingAdSystem = preferences.getString("AD_SYSTEM", AD_SYSTEM_ADMOB);
        forceClean = preferences.getBoolean("AD_FORCE_CLEAN", false);
        AdsManager.disableNpa = preferences.getBoolean("DONT_USE_NPA", false);
        AdsManager.setTestMode(forceClean);
        // max keeps a newer in-memory timestamp, such as one from a check earlier in this process,
        // over the stored one.
        lastAdSystemCheck = Math.max(lastAdSystemCheck,
                preferences.getLong("AD_SYSTEM_TS", -1));
        hasAdBlocker = preferences.getBoolean(AD_BLOCKER_PREF, false);
        useCB = preferences.getBoolean(USE_CB_PREF, false);
        String forcedAdSystem = preferences.getString("forcedAdSystem", "none");
        // "none" is the default and means nothing is forced; a forced value outside
        // allowedAdSystems is ignored.
        if (!"none".equals(forcedAdSystem) && allowedAdSystems.contains(forcedAdSystem)) {
            isForcedAdSystem = true;
            startingAdSystem = forcedAdSystem;
        }
        currentAdSystem = startingAdSystem;
        ActionUtils.logCrashKeyValue("AdSystem", currentAdSystem);
        Log.d("Ads", "Starting AD SYSTEM : " + startingAdSystem);
        if (isForcedAdSystem) {
            Log.d("Ads", "No online check, forced ad system : " + currentAdSystem);
            return;
        }
        // Example: a check 3 hours ago is within the 12-hour window, so nothing is fetched and 9
        // hours remaining is logged.
        if (lastAdSystemCheck != -1 && System
                .currentTimeMillis() - lastAdSystemCheck <= MINIMUM_AD_SYSTEM_CHECK) {
            Log.d("Ads",
                    "No need to check online ad system, still " + ActionUtils.formatDuration(activity,
                            MINIMUM_AD_SYSTEM_CHECK - System
                                    .currentTimeMillis() + lastAdSystemCheck));
            return;
        }

        Log.d("Ads", "Online check launched");
		// The network call runs on a new thread; CheckAdSystemRunnable posts its result back to
		// the main looper.
		new Thread(new CheckAdSystemRunnable(this)).start();
    }

    @Override
    public boolean loadAds(Activity activity) {
        if (activity == null) {
            return false;
        }
        if (imageView != null && firstTime) {
            if (AdsManager.isRefreshDue()) {
                imageView.setVisibility(View.VISIBLE);
            }
        }
        Log.d("Ads", "LoadAds Asked");
        IAdViewWrapper adView = getAdView(activity);
        if (adView == null) {
            Log.d("Ads", "Adview is null !!");
            return false;
        }
        firstTime = false;
        if (hasConsentFormResponse) {
            getHandler(activity).post(new LoadAdViewRunnable(adView));
        }
        return true;
    }

    /**
     * Holds the banner only weakly, so a banner destroyed while the runnable waits in the handler
     * queue is not kept alive; run() then throttles the request.
     */
    private static class LoadAdViewRunnable implements Runnable {

        private WeakReference<IAdViewWrapper> adviewWeakRef;

        LoadAdViewRunnable(IAdViewWrapper adView) {
            adviewWeakRef = new WeakReference<>(adView);
        }

        @Override
        public void run() {
            if(AdsManager.isPaused()) {
                Log.d("Ads", "Ads paused !");
                return;
            }
            IAdViewWrapper adView = adviewWeakRef.get();
            // A banner that asks for a forced load only waits for the short refresh interval; any
            // other banner waits for the normal one.
            if (adView != null && adView.shouldForceBannerLoad()) {
                Log.d("Ads", "LoadAds : Not loaded, may force... " + (
                        (System.currentTimeMillis() - AdsManager.getLastRefreshTime())
                                / 1000) + "s ");
                if (!AdsManager.isShortRefreshDue()) {
                    return;
                }
            } else {
                if (!AdsManager.isRefreshDue()) {
                    Log.d("Ads", "LoadAds refused, not enough time : " + (
                            (System.currentTimeMillis() - AdsManager.getLastRefreshTime())
                                    / 1000) + "s ");
                    return;
                }
            }
            // The refresh time is marked only when loadAd reports that a request went out, so a
            // failed attempt does not restart the timer.
            if (adView != null && adView.loadAd()) {
                Log.d("Ads", "Load ads request sent !");
                AdsManager.markRefreshTime();
            }
        }

    }

    /**
     * Uses the game activity's own UI handler when there is one, otherwise the shared static
     * handler.
     */
    private Handler getHandler(Activity mMainActivity) {
        if (mMainActivity instanceof AbstractGameActivity) {
            return ((AbstractGameActivity) mMainActivity).getUiHandler();
        }
        return getHandler();
    }

    /**
     * new Handler() binds to the calling thread's looper, so the first call must come from a
     * thread with a looper, normally the main thread.
     */
    private Handler getHandler() {
        if (handler == null) {
            handler = new Handler();
        }
        return handler;
    }

    public boolean createAds(Activity activity, ViewGroup viewGroup) {
        return createAds(activity, viewGroup, null);
    }

    @Override
    public boolean createAds(Activity activity, ViewGroup viewGroup,
            ViewGroup.LayoutParams layoutParams) {
        return createAds(activity, viewGroup, layoutParams, 0);
    }

    /**
     * verb is not used; all overloads end in actuallyCreateAds.
     */
    private boolean createAds(Activity activity, ViewGroup viewGroup,
            ViewGroup.LayoutParams layoutParams, int verb) {
        return actuallyCreateAds(activity, viewGroup, layoutParams);
    }

    /**
     * Holds the manager weakly so the background check does not keep it alive. The request carries
     * the app version code, SDK level and package name, and the reply must be a JSON object with
     * an "adsystem" string; any exception (network, parsing, missing key) is logged and leaves all
     * state unchanged.
     */
    private static class CheckAdSystemRunnable implements Runnable {

        private WeakReference<AndroidAdManager> adManagerWeakRef;

        CheckAdSystemRunnable(AndroidAdManager adManager) {
            adManagerWeakRef = new WeakReference<AndroidAdManager>(adManager);
        }

        @Override
        public void run() {
            try {
                AndroidAdManager adManager = adManagerWeakRef.get();
                if (adManager == null) return;
                URL url = new URL(
                        SERVER_URL + AD_SYSTEM_PATH + "?appversion=" + adManager.appVersion +
                                "&version=" + Build.VERSION.SDK_INT + "&app=" + adManager.appPackName);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                StringBuilder adSystemBuffer;
                try {
                    InputStream in = con.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    // available() only sets the initial buffer size; the loop reads until end of
                    // stream.
                    adSystemBuffer = new StringBuilder(in.available());
                    String rcv;
                    // readLine drops line breaks, which does not matter to the JSON parser.
                    while ((rcv = reader.readLine()) != null) {
                        adSystemBuffer.append(rcv);
                    }
                    reader.close();
                } finally {
                    // The connection is released in finally even when reading fails.
                    con.disconnect();
                }
                JSONObject json = new JSONObject(adSystemBuffer.toString());
                String adSystem = json.getString("adsystem");
                // optBoolean returns false when the key is missing, so a reply with only
                // "adsystem" turns forceClean, useNPA and useCB off.
                boolean forceClean = json.optBoolean("forceClean");
                boolean useNPA = json.optBoolean("useNPA");
                Log.d("Ads", "Received Ad-System : " + adSystem + " (use NPA : " + useNPA + ")");
                boolean useCB = json.optBoolean(USE_CB_PREF);
                // The reply is applied on the main thread, where the ads are created and the ad
                // system rotated.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Applied even when the system is rejected below. Example: no "useNPA" key
                        // gives useNPA false, so disableNpa becomes true.
                        AdsManager.disableNpa = !useNPA;
                        // An unknown system leaves lastAdSystemCheck unchanged, so the next
                        // initAds checks again.
                        if (adSystem != null && allowedAdSystems.contains(adSystem)) {
                            adManager.startingAdSystem  = adSystem;
                            adManager.currentAdSystem =adSystem;
                            ActionUtils.logCrashKeyValue("AdSystem", adSystem);
                            // The timestamp is kept in memory and written by the next
                            // saveAdSystem.
                            adManager.lastAdSystemCheck = System.currentTimeMillis();
                            adManager.forceClean = forceClean;
                            adManager.useCB = useCB;
                            AdsManager.setTestMode(forceClean);
                        }
                    }
                });
            } catch (Exception e) {
                Log.e("Ads", "Error checking adSystem : " + e.getMessage(), e);
            }
        }

    }

    /**
     * Builds the path of the bundled privacy policy page for the given language folder in the app
     * assets.
     */
    public static String createPrivacyURL(String language) {
        return "file:///android_asset/policy/" + language + "/policy.html";
    }
    /**
     * Clears the stored NPA choice when there is none, then asks the consent library for an
     * update. When its check passes, a known status without lastChanged marks the response and
     * reloads ads; otherwise the privacy form is shown and its callbacks set the status. When the
     * check fails, or the update request fails, the response is simply marked so that ads can
     * still load.
     */
    @Override
    public void checkConsentInformation(final Activity activity,final ConsentCallback listener,final boolean withAdFree,final boolean lastChanged) {

        // Reset NPA
        if (AdsManager.hasNoNpaChoice(activity)) {
            ConsentDialog.storeNpaChoice(activity,"0");
        }
        ConsentInformation consentInformation = ConsentInformation.getInstance(activity);
        String[] publisherIds = {AdsManager.getConfig().getAdmobPublisherId()};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // User's consent status successfully updated.
                if (ConsentInformation.getInstance(activity).d()) {
                    Log.d("Ads", ">>> ConsentStatus : " + consentStatus.name());
                    // Example: status PERSONALIZED with lastChanged false skips the form; UNKNOWN,
                    // or any status with lastChanged true, shows it.
                    if (!consentStatus.equals(ConsentStatus.UNKNOWN) && !lastChanged) {
                        hasConsentFormResponse = true;
                        AdsManager.resetAndReload(activity);
                        return;
                    }
                    showPrivacyForm(activity, new ConsentCallback() {
                        @Override
                        public void useAdFreeVersion() {
                            if (listener!=null) {
                                listener.useAdFreeVersion();
                            }
                        }

                        @Override
                        public void useNPA() {
                            // Non-personalized choice: revokes MoPub consent and stores
                            // NON_PERSONALIZED before telling the listener.
                            final PersonalInfoManager manager = MoPub.getPersonalInformationManager();
                            if (manager != null ) manager.revokeConsent();

                            hasConsentFormResponse =true;

                            ConsentInformation.getInstance(activity).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                            if (listener!=null) {
                                listener.useNPA();
                            }
                        }

                        @Override
                        public void dontUseNPA() {
                            // Personalized choice: grants MoPub consent and stores PERSONALIZED
                            // before telling the listener.
                            final PersonalInfoManager manager = MoPub.getPersonalInformationManager();
                            if (manager != null) manager.grantConsent();
                            hasConsentFormResponse = true;
                            ConsentInformation.getInstance(activity).setConsentStatus(ConsentStatus.PERSONALIZED);
                            if (listener!=null) {
                                listener.dontUseNPA();
                            }
                        }
                    }, withAdFree);

                } else {
                    hasConsentFormResponse = true;
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
                Log.e("Ads", ">>> ConsentStatus error : " + errorDescription);
                hasConsentFormResponse = true;
            }
        });
    }

    /**
     * Sets the consent status back to UNKNOWN and stores "-1" under useNPA, so the next
     * checkConsentInformation shows the form again; a toast confirms the reset.
     */
    public void removeConsentInformation(final Activity activity) {
        // Reset consent information
        ConsentInformation consentInformation = ConsentInformation.getInstance(activity);
        String[] publisherIds = {AdsManager.getConfig().getAdmobPublisherId()};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // User's consent status successfully updated.
                if (ConsentInformation.getInstance(activity).d()) {
                    ConsentInformation.getInstance(activity).setConsentStatus(ConsentStatus.UNKNOWN);
                    SharedPreferences.Editor edit =  PreferenceManager.getDefaultSharedPreferences(activity)
                            .edit();
                    edit.putString("useNPA", "-1");
                    edit.apply();
                    Toast.makeText(activity, ResourceIds.LayoutIds.consentResetMessage, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
                Log.e("Ads", ">>> ConsentStatus error : " + errorDescription);
            }
        });
    }

    /**
     * When the activity is finishing, no dialog appears and no callback runs, so
     * hasConsentFormResponse keeps its value.
     */
    private void showPrivacyForm(Activity activity, ConsentCallback listener, boolean withAdFree) {
        if (activity.isFinishing() || CompatUtils.isActivityFinished(activity)) {
            return;
        }

        new ConsentDialog(activity, withAdFree, listener).show();
    }

    @Override
    public void onCreateActivity(Activity activity) {

    }

    @Override
    public void onDestroyActivity(Activity activity) {

    }

    @Override
    public void onSartActivity(Activity activity) {

    }

    /**
     * Resumes this activity's banner and the shared interstitial wrapper; errors are logged, not
     * thrown.
     */
    @Override
    public void onResumeActivity(Activity activity) {
        try {
            IAdViewWrapper view = getAdView(activity);
            if (view != null) {
                view.resume();
            }
            if (intersticialAdapter != null) {
                intersticialAdapter.resume(activity);
            }
        } catch (Exception e) {
            Log.e("Ads", "Cannot resume ads : " + e.getMessage());
        }
    }

    @Override
    public void onPauseActivity(Activity activity) {
        try {
            IAdViewWrapper view = getAdView(activity);
            if (view != null) {
                view.pause();
            }
            if (intersticialAdapter != null) {
                intersticialAdapter.pause(activity);
            }
            saveAdSystem(activity);
        } catch (Exception e) {
            Log.e("Ads", "Cannot pause ads : " + e.getMessage());
        }
    }

    @Override
    public void onStopActivity(Activity activity) {
        destroyAds(activity);
    }

    @Override
    public boolean onBackPressed(Activity activity) {
        return activity.findViewById(ResourceIds.DrawableIds.overlayLayout) != null &&
                activity
                        .findViewById(ResourceIds.DrawableIds.overlayCloseButton).performClick();
    }

    /**
     * Creates the image banner once and re-parents it into viewGroup when needed, hiding it once
     * the banner has loaded ads. A saved movable banner is adopted; a banner that cannot move and
     * sits in another parent is destroyed and rebuilt. It always returns true.
     */
    private boolean actuallyCreateAds(Activity activity, ViewGroup viewGroup,
            ViewGroup.LayoutParams layoutParams) {
        IAdViewWrapper adView = getAdView(activity);
        if (imageView == null) {
            imageView = createImageView(activity);
            addAdViewToParent(viewGroup, layoutParams, imageView);
            imageView.setAdjustViewBounds(true);
        } else {
            if (imageView.getParent() != viewGroup) {
                deattachAdviewParent(imageView);
                addAdViewToParent(viewGroup, layoutParams, imageView);
            }
            if (adView != null && adView.getNumLoadedAds() > 0) {
                imageView.setVisibility(View.GONE);
            }
        }

        if (adView == null && savedAdView != null && savedAdView.canMoveAdView()) {
            adView = savedAdView;
            adViewMap.put(getActivityKey(activity), adView);
            savedAdView = null;
        }
        if (adView != null && !adView.canMoveAdView() && adView.getView() != null &&
                adView.getView().getParent() != viewGroup) {
            adView.destroy();
            adViewMap.remove(getActivityKey(activity));
            adView = null;
        }

        if (adView == null) {
            Log.d("Ads", ">>> Create ads with system : " + currentAdSystem);
            // Creation order: Amazon for the Amazon system, then AdMob for any system other than
            // MoPub (also after an Amazon failure), and MoPub last.
            if (AD_SYSTEM_AMAZON.equals(currentAdSystem)) {
                adView = AmazonCustomEvent.createAdview(activity, this);
            }

            if (adView == null && (currentAdSystem == null || !AD_SYSTEM_MOPUB
                    .equals(currentAdSystem))) {
                try {
                    adView = AdmobAdViewWrapper
                            .createAdview(activity, this, AdsManager.getConfig().getTermsUrl(),
                                    (int) getAdHeight(activity));
                } catch (Throwable e) {
                    Log.e("Ads", "Cannot create admob adview", e);
                }

            }
            if (adView == null) {
                // MoPub is the last resort when neither earlier wrapper produced a banner.
                adView = MopubAdViewWrapper.createAdview(activity, this);
            }
            addAdViewToParent(viewGroup, layoutParams, adView.getView());
            adViewMap.put(getActivityKey(activity), adView);
        } else {
            // Moving an existing banner: the wrapper is told before it is detached and after it is
            // attached, then resumed.
            if (adView.getView() != null && adView.getView().getParent() != viewGroup) {
                adView.beforeAdDetachedToParent();
                deattachAdviewParent(adView.getView());
                addAdViewToParent(viewGroup, layoutParams, adView.getView());
                adView.onAdAttachedToParent();
                adView.resume();
            }
        }
        return true;
    }

    /**
     * Skipped when a system is forced. A failure report from a previousAdSystem that is no longer
     * current is ignored. Rotation goes adincube to admob, admob to mopub, mopub to amazon, and
     * anything else to admob. Example from mopub: amazon, admob, mopub, amazon, admob brings the
     * count to 5, and the next call pins AdMob without rebuilding.
     */
    void changeAdSystem(Activity activity, String previousAdSystem, ViewGroup parentView,
            ViewGroup.LayoutParams layoutParams) {
        if (isForcedAdSystem) {
            Log.d("Ads", "Forced ad system, cannot change");
            return;
        }
        if (numAdSystemChange > 4) {
            Log.d("Ads", "Already changed ad system too much time (" + numAdSystemChange + ")");
            currentAdSystem = AD_SYSTEM_ADMOB;
            return;
        }
        if (previousAdSystem != null && !previousAdSystem.equals(currentAdSystem)) {
            return;
        }

        numAdSystemChange++;
        // Rotate to the next ad system
        if (AD_SYSTEM_ADINCUBE.equals(currentAdSystem)) {
            currentAdSystem = AD_SYSTEM_ADMOB;
        } else if (AD_SYSTEM_ADMOB.equals(currentAdSystem)) {
            currentAdSystem = AD_SYSTEM_MOPUB;
        } else if (AD_SYSTEM_MOPUB.equals(currentAdSystem)) {
            currentAdSystem = AD_SYSTEM_AMAZON;
        } else {
            currentAdSystem = AD_SYSTEM_ADMOB;
        }

        Log.d("Ads", "New Ad sytem : " + currentAdSystem);
        ActionUtils.logCrashKeyValue("AdSystem", currentAdSystem);
        // Full teardown comes first, so the rebuilt banner and the next interstitial wrapper both
        // follow the new currentAdSystem.
        destroyAllAds(activity);
        actuallyCreateAds(activity, parentView, layoutParams);
        loadAds(activity);
    }

    /**
     * Also stores the view in the imageView field. The tag keeps the drawable resource id as a
     * decimal string, which onClick parses back.
     */
    private ImageView createImageView(Activity context) {
        imageView = new ImageView(context);
        imageView.setId(ResourceIds.DrawableIds.adBannerImage);
        int resId = AdsManager.getConfig().getMinVersion();
        imageView.setTag(String.format("%d", resId));
        imageView.setImageDrawable(ViewUtils.getDrawableCompat(context, resId));
        imageView.setOnClickListener(this);
        return imageView;
    }

    /**
     * Finds the resource id: 0 for the secondary banner, otherwise the number parsed from the tag,
     * and the configured default if both fail. Example: tag "123" gives 123, while an unparsable
     * tag leaves -1 and falls back. The browser is opened only if some app can handle the URL.
     */
    @Override
    public void onClick(View v) {
        if (v instanceof ImageView && v.getContext() instanceof Activity) {

            int resId = -1;
            Activity activity = (Activity) v.getContext();
            if (v.getId() == ResourceIds.DrawableIds.secondaryBannerImage) {
                AdsManager.getConfig();
                resId = 0;
            } else if (v.getTag() != null) {
                try {
                    resId = Integer.valueOf((String) v.getTag());
                } catch (Exception e) {
                    Log.w("Ads", "Cannot get image banner id from tag");
                }
            }
            if (resId == -1) {
                resId = AdsManager.getConfig().getMinVersion();
            }
            String urlPath = AdsManager.getConfig().getAdlessURL((Activity) v.getContext(), resId);
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlPath));
            browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (browserIntent.resolveActivity(activity.getPackageManager()) != null) {
                browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(browserIntent);
            }
        }
    }

    /**
     * Detaches the view from any parent so it can be added elsewhere; null views and views without
     * a parent are left alone.
     */
    private void deattachAdviewParent(View adView) {
        if (adView == null) {
            return;
        }
        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
    }

    @Override
    public void moveAdsActivity(Activity activity) {
        IAdViewWrapper adView = getAdView(activity);
        if (adView == null || activity == null) {
            return;
        }
        adViewMap.remove(getActivityKey(activity));
        adView.pause();
        deattachAdviewParent(adView.getView());
        if (adView.canMoveAdView()) {
            savedAdView = adView;
        }
    }

    /**
     * The key is the activity's hash code as a string, so the same activity instance always maps
     * to the same banner.
     */
    private String getActivityKey(Activity activity) {
        return Integer.toString(activity.hashCode());
    }

    /**
     * Does nothing without a parent. RelativeLayout params are copied so the caller's object is
     * not changed: the image banner gets wrap width and the ad height converted from dp to px,
     * other views get full width and wrap height. Both are bottom-centered, and the margins are
     * copied by hand.
     */
    private void addAdViewToParent(ViewGroup parentView, ViewGroup.LayoutParams layoutParams,
            View adView) {
        if (parentView == null) {
            return;
        }
        if (layoutParams != null) {
            if (layoutParams instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layoutParams;
                RelativeLayout.LayoutParams newLayoutParams
                        = new RelativeLayout.LayoutParams(layoutParams);
                if (adView instanceof ImageView && parentView.getContext() instanceof Activity) {
                    newLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    newLayoutParams.height = ViewUtils.dpToPx(parentView.getContext(),
                            (int) AdsManager.getAdHeight((Activity) parentView.getContext()));
                } else if (parentView.getContext() instanceof Activity) {
                    newLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    newLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                newLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                newLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

                newLayoutParams.bottomMargin = params.bottomMargin;
                newLayoutParams.topMargin = params.topMargin;
                newLayoutParams.leftMargin = params.leftMargin;
                newLayoutParams.rightMargin = params.rightMargin;
                layoutParams = newLayoutParams;
            }
            parentView.addView(adView, layoutParams);
        } else {
            parentView.addView(adView);
        }

    }

}
