/*
 * Contract for the ad backend that AdsManager holds and forwards to: app start-up, activity
 * lifecycle callbacks, banner creation and loading, interstitials, consent checks and cleanup. The
 * pausing and throttling that AdsManager applies happen before these methods are called, not
 * inside this interface.
 */
package com.valtavik.library.common.ads;

import android.app.Activity;
import android.app.Application;
import android.view.ViewGroup;

public interface AdsHandler {

	public void initApp(Application application);

	public void onStopActivity(Activity context);

	public boolean createAds(Activity context, ViewGroup viewGroup, ViewGroup.LayoutParams layoutParams);

	public boolean loadAds(Activity context);

	public void onPauseActivity(Activity context);

	public boolean hasAds();

	public float getAdHeight(Activity activity);

	public void loadInterstitialAds(Activity context, boolean modal, Runnable onClosed);

	public boolean showInterstitialAds(Activity context);

	/**
	 * AdsManager.showLowPriorityInterstitial returns this result to its own caller unchanged,
	 * after it has checked the low-priority delays.
	 */
	public boolean showLowPriorityInterstitialAds(Activity context, String adName);

	public void onResumeActivity(Activity context);

	public void moveAdsActivity(Activity context);

	public void destroyAllAds(Activity context);

	public void initAds(Activity context);
	
	public void onCreateActivity(Activity context);

	public boolean onBackPressed(Activity context);

	/**
	 * AdsManager.checkConsent passes its arguments straight through here, and ConsentCallback
	 * receives the user's choice.
	 */
	public void checkConsentInformation(Activity context, ConsentCallback dialogFactory, boolean withAdFree,
			boolean userConsent);

	public void onSartActivity(Activity context);

	public void onDestroyActivity(Activity context);

}
