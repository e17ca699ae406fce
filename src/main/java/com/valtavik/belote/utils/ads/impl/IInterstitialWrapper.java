/*
 * Declares the operations the ad code uses to create, load, show, pause and release an
 * interstitial or reward video for an activity, with readiness reported through isLoaded and a
 * load callback.
 */
package com.valtavik.belote.utils.ads.impl;

import android.app.Activity;

import com.valtavik.library.common.ads.AdsMarker;

public interface IInterstitialWrapper {

	void createInterstitial(Activity activity);

	void createRewardVideo(Activity activity, AdsMarker adsMarker);

	void loadInterstitial(Activity activity,
			Runnable onAdLoadedRunnable);

	void cleanOnInterstitialLoadedListener();

	void updateIntersticial(Activity activity,
			boolean loadOnly);

	boolean isLoaded();

	boolean showInterstitial(Activity activity);

    boolean showLowPriorityInterstitialAds(Activity activity,
			String adsType);

	void showRewardVideo(Activity activity);

	void destroy(Activity activity, boolean pauseCall);

    void pause(Activity activity);

    void resume(Activity activity);
}
