/*
 * Wraps a Google Mobile Ads banner view and serves as its own load listener, counting loaded ads
 * and failures. createAdview builds the view, sizes it for the screen and registers the wrapper as
 * listener. The constructor adds the wrapper to AdsManager's destroyables, and destroy removes it.
 * Failed loads drive a retry and give-up policy: errors are retried up to a limit, and past the
 * error or no-fill limit the manager is asked to replace this ad system. A placeholder image view
 * held by the manager is shown while no ad has loaded and hidden once one arrives.
 */
package com.valtavik.belote.utils.ads.impl;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.valtavik.library.common.ads.AdsManager;
import com.valtavik.library.common.ads.Destroyable;
import com.valtavik.library.resources.ResourceIds;
import com.valtavik.library.view.ScreenUtils;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdmobAdViewWrapper extends AdListener implements IAdViewWrapper, Destroyable {

    private AdView adview;

    private AndroidAdManager adManager;

    private static final String TAG = "AdsAdmob";

    /**
     * Past this many errors, retries stop and the ad system is switched.
     */
    private static final int NUM_ALLOWED_ERRORS = 3;

    /**
     * The switch comes on the fifth no-fill since the last loaded ad, because the check is
     * strictly greater and a successful load resets the count.
     */
    private static final int NUM_ALLOWED_NO_FILL = 4;

    /**
     * Counts successful loads until resetNumLoadedAds; while it is zero, a failure shows the
     * placeholder image.
     */
    private int numAdsLoaded = 0;

    private int noFillCounter = 0;

    private int errorCounter = 0;

    private Activity activity;

    private boolean isPaused;

    private boolean isLoading;

    private boolean isBannerLoaded;

    private AdmobAdViewWrapper(Activity activity, AdView admobAdView, AndroidAdManager adManager) {
        adview = admobAdView;
        this.adManager = adManager;
        this.activity = activity;
        AdsManager.addDestroyable(this);
    }

    private void increaseNotFillCounter() {
        noFillCounter++;
    }

    private void increaseErrorCounter() {
        errorCounter++;
    }

    public static AdmobAdViewWrapper createAdview(Activity activity, AndroidAdManager adManager, String adUnitId,
                                                  final int adHeight) {
        AdView adview = new AdView(activity);
        adview.setId(ResourceIds.DrawableIds.adView);
        adview.setAdUnitId(adUnitId);
        adview.setAdSize(getAdSize(activity));
        adview.setMinimumHeight(adHeight);
        AdmobAdViewWrapper adViewWrapper = new AdmobAdViewWrapper(activity, adview, adManager);
        adview.setAdListener(adViewWrapper);
        // Runs only on API levels above Honeycomb, since setLayerType needs API 11; the view is
        // then drawn in software.
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB) {
            updateLayerType(adview);
        }
        return adViewWrapper;
    }

    @TargetApi(11)
    public static void updateLayerType(View adview) {
        adview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    private static AdSize getAdSize(Activity activity) {

        // Large screens get a full-width size with the height from getAdHeightImpl, unless
        // isKindleFire matches; others use AdSize.a.
        if(ScreenUtils.isLargeScreenCompat(activity) && !isKindleFire()) {
            return new AdSize(ViewGroup.LayoutParams.MATCH_PARENT, (int)getAdHeightImpl(activity));
        }
        return AdSize.a;
    }

    public static boolean isKindleFire() {
        // Matches by manufacturer string and a model that is either one exact name or starts with
        // "KF".
        return Build.MANUFACTURER.equals("Amazon")
                && (Build.MODEL.equals("Kindle Fire") || Build.MODEL.startsWith("KF"));
    }

    @Override
    public float getAdHeight(Activity activity) {
        return getAdHeightImpl(activity);
    }

    public static float getAdHeightImpl(Activity activity) {
        // Returns 53 on screens that are not large, 65 on a large but not extra-large screen in
        // landscape, and 90 otherwise, such as a large portrait screen or an extra-large one in
        // landscape.
        if(ScreenUtils.isLargeScreenCompat(activity)) {
            if(ScreenUtils.isLandscape(activity)&&!ScreenUtils.isXLargeScreen(activity)) {
                return 65;
            }
            return 90;
        }
        return 53;
    }

    @Override
    public int getNumLoadedAds() {
        return numAdsLoaded;
    }

    @Override
    public void resetNumLoadedAds() {
        numAdsLoaded = 0;
    }

    @Override
    public void onAdLoaded() {
        numAdsLoaded++;
        isLoading = false;
        isBannerLoaded = true;
        // A success resets both failure counters, so the limits count only failures since the last
        // loaded ad.
        noFillCounter = 0;
        errorCounter = 0;
        Log.i(TAG, "Ad received");
        AdsManager.incrementLaunchCounter();

        if(adManager.imageView != null) {
            adManager.imageView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAdFailedToLoad(final int errorCode) {
        AdsManager.resetRefreshTime();
        isLoading = false;
        isBannerLoaded = false;

        // After destroy the manager is null, so a late callback stops here once the flags are
        // cleared.
        if(adManager==null) {
            return;
        }

        Log.i(TAG, "No ads to show (error : " + errorCode + ")");

        if(numAdsLoaded==0&&adManager!=null&&adManager.imageView!=null) {
            adManager.imageView.setVisibility(View.VISIBLE);
        }

        if(AdRequest.ERROR_CODE_NO_FILL==errorCode) {
            increaseNotFillCounter();
            Log.i(TAG, "Increase Admob no fill : " + noFillCounter);
        }
        // Internal, network and invalid-request errors retry at once while the counter is at most
        // 3; the fourth such failure skips the retry and reaches the switch below.
        if((errorCode==AdRequest.ERROR_CODE_INTERNAL_ERROR)||(AdRequest.ERROR_CODE_NETWORK_ERROR==errorCode)||(AdRequest.ERROR_CODE_INVALID_REQUEST==errorCode)) {
            increaseErrorCounter();

            Log.i(TAG, "Increase Admob error counter : " + errorCounter);

            if(errorCounter<=NUM_ALLOWED_ERRORS) {
                loadAd();
            }
        }
        if(errorCounter>NUM_ALLOWED_ERRORS||noFillCounter>NUM_ALLOWED_NO_FILL) {
            Log.i(TAG, "Changing adview system from admob");
            if(adManager!=null) {
                // The replacement is passed this view's current parent and layout params.
                adManager.changeAdSystem(activity, "admob", (ViewGroup)adview.getParent(), adview.getLayoutParams());
            }
        }

    }

    @Override
    @SuppressLint("CommitPrefEdits")
    public void destroy() {
        if(this.adview!=null) {
            // The listener is cleared first, so the view sends no callbacks into a wrapper being
            // torn down.
            this.adview.setAdListener((AdListener)null);
            // Teardown failures are logged and ignored; the fields below are cleared either way.
            try {
                this.adview.removeAllViews();
                if(this.adview.getParent()!=null) {
                    ((ViewGroup)this.adview.getParent()).removeView(this.adview);
                }
                this.adview.e();
            } catch (Exception e) {
                Log.e(TAG, "Cannot destroy admob ad view");
            }
            this.adview = null;
        }

        isLoading = false;
        isBannerLoaded = false;

        this.adManager = null;

        activity = null;
        AdsManager.removeDestroyable(this);
    }

    @Override
    public synchronized void pause() {
        // isPaused is set only when a view exists, so resume acts only after a pause that reached
        // a view.
        if(this.adview!=null) {
            this.adview.c();
            isPaused = true;
        }
    }

    @Override
    public void resume() {
        if(isPaused) {
            if(this.adview!=null) {
                this.adview.b();
                isPaused = false;
            }
        }
    }

    @Override
    public View getView() {
        return this.adview;
    }

    @Override
    public boolean loadAd() {
        // With no view, the wrapper is destroyed again and the call reports failure.
        if(this.adview==null) {
            destroy();
            return false;
        }
        try {
            // The extras bundle stays empty unless AdsManager reports non-personalized ads, in
            // which case it carries npa set to 1.
            boolean isNonPersonalized = AdsManager.isNonPersonalized((Context)activity);
            Bundle extras = new Bundle();
            if(isNonPersonalized) {
                extras.putString("npa", "1");
            }
            AdRequest adRequest = new AdRequest.Builder().a(AdMobAdapter.class, extras).a();

            adview.loadAd(adRequest);
            isLoading = true;
        } catch (Throwable t) {
            Log.e(TAG, "Cannot load ad", t);
            return false;
        }

        return true;
    }

    @Override
    public boolean shouldForceBannerLoad() {

        // True only when the wrapper is not paused, no load is in flight and no banner is shown,
        // as after a failed load clears both flags.
        return !isPaused&&!isLoading&&!isBannerLoaded;
    }

    @Override
    public boolean canMoveAdView() {
        return true;
    }

    @Override
    public boolean isNative() {
        return false;
    }

    @Override
    public void beforeAdDetachedToParent() {
    }

    @Override
    public void onAdAttachedToParent() {
    }
}
