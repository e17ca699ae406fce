/*
 * Wraps a MoPub banner view behind IAdViewWrapper and listens to its own load results.
 * createAdview builds the view with auto-refresh off, so each ad comes only from an explicit
 * loadAd. onBannerLoaded and onBannerFailed update the loaded and loading flags read by
 * shouldForceBannerLoad, plus the counters kept here. Repeated failures before any ad has loaded
 * can make AndroidAdManager replace this view with another ad system. The manager's imageView is
 * shown or hidden as ads fail or arrive, and destroy releases the view and both references.
 */
package com.valtavik.belote.utils.ads.impl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.valtavik.library.common.ads.AdsManager;
import com.valtavik.library.view.ScreenUtils;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

public class MopubAdViewWrapper implements IAdViewWrapper,
		MoPubView.BannerAdListener {

	private static final String TAG = "AdsMopub";

	private MoPubView adview;
	/**
	 * The owner of this banner; the callbacks use its imageView and changeAdSystem.
	 */
	private AndroidAdManager adManager;

	private Activity activity;
	
	private int numAdLoaded = 0;
	/**
	 * Counts consecutive NO_FILL errors; any successful load resets it to zero.
	 */
	private int noFillCounter = 0;

	private MopubAdViewWrapper(Activity activity, MoPubView view,
			AndroidAdManager adManager) {

		this.adview = view;
		this.adManager = adManager;
		this.activity = activity;

	}
	
	private void increaseNotFillCounter() {
		noFillCounter++;
	}

	public static MopubAdViewWrapper createAdview(Activity activity,
			AndroidAdManager adManager) {

		// Create a new Mopub ad View
		MoPubView view = new MoPubView(activity);
		// The ad unit id is read from the config's localized text under the "backup" key.
		view.setAdUnitId(AdsManager.getConfig().getLocalizedText(activity, "backup"));
		// With auto-refresh off, a new ad is requested only when loadAd is called.
		view.setAutorefreshEnabled(false);
		view.setVisibility(View.VISIBLE);

		MopubAdViewWrapper wrapper = new MopubAdViewWrapper(activity, view,
				adManager);

		// The listener is set after the wrapper exists, because the wrapper is the listener.
		view.setBannerAdListener(wrapper);

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			AdmobAdViewWrapper.updateLayerType(view);
		}

		return wrapper;
	}

	@Override
	public int getNumLoadedAds() {
		return numAdLoaded;
	}

	@Override
	public void resetNumLoadedAds() {
		numAdLoaded = 0;
	}

	@SuppressLint("CommitPrefEdits")
	@Override
	public void destroy() {
		if (adview != null) {
			// The listener is removed before destroy, so tearing down the view calls none of the
			// callbacks here.
			adview.setBannerAdListener(null);
			adview.destroy();
			adview = null;
		}

        isBannerLoaded = false;
        isLoading = false;
		adManager = null;
		activity = null;
	}

	@Override
	public float getAdHeight(Activity activity) {
		return MopubAdViewWrapper.getAdHeightImpl(activity);
	}

	/**
	 * Static, so callers can size the space before any wrapper exists. Example: a large but not
	 * extra-large screen in landscape gets 65; other large screens get 90; all others get 53.
	 */
	public static float getAdHeightImpl(Activity activity) {
		if (ScreenUtils.isLargeScreenCompat(activity)) {
			if (ScreenUtils.isLandscape(activity)
					&& !ScreenUtils.isXLargeScreen(activity)) {
				return LARGE_LAND_AD_HEIGHT;
			} else {
				return LARGE_AD_HEIGHT;
			}
		} else {
			return AD_HEIGHT;
		}
	}

	@Override
	public View getView() {
		return adview;
	}

	private boolean isBannerLoaded;
    private boolean isLoading;

	@Override
	public boolean loadAd() {

		if (adview == null) {
			return false;
		}

		// isLoading is set only if loadAd returns without throwing; on an exception both flags
		// stay as they were and false is returned.
		try {
			adview.loadAd();
            isLoading = true;
			return true;
		} catch (Exception e) {
			Log.e(TAG, "Cannot load mopub ad", e);
		}

		return false;
	}

	@Override
	public void onBannerLoaded(MoPubView adView) {
		Log.d(TAG, "Mopub Ad received");
		numAdLoaded++;
		noFillCounter = 0;
        isBannerLoaded = true;
        isLoading = false;
		AdsManager.incrementLaunchCounter();

		// A loaded ad hides the manager's placeholder image.
		if (adManager.imageView != null) {
			adManager.imageView.setVisibility(View.GONE);
		}

	}

	@Override
	public void onBannerFailed(MoPubView adView, MoPubErrorCode error) {
		Log.d(TAG, "Mopub Ad error : " + error);
        AdsManager.resetRefreshTime();
        isBannerLoaded = false;
        isLoading = false;

		Log.d(TAG, "Mopub No ads to show : " + error);

		// The image view is shown only while this view has never loaded an ad.
		if (numAdLoaded == 0 && adManager != null && adManager.imageView != null) {
			adManager.imageView.setVisibility(View.VISIBLE);
		}

		if (MoPubErrorCode.NO_FILL.equals(error)) {
			increaseNotFillCounter();
			Log.d(TAG, "Increase Mopub no fill : " + noFillCounter);
		}

		// The system switches only if no ad has ever loaded and the error is not invalid state,
		// unspecified or network no-fill. A plain NO_FILL counts only from the fifth one: the
		// fourth leaves noFillCounter at 4 and stays, and the fifth reaches 5 and switches.
		if (!MoPubErrorCode.NETWORK_INVALID_STATE.equals(error)
				&& numAdLoaded == 0
				&& !MoPubErrorCode.UNSPECIFIED.equals(error)
				&& !MoPubErrorCode.NETWORK_NO_FILL.equals(error)
				&& (!MoPubErrorCode.NO_FILL.equals(error) || (noFillCounter >= 5))
				) {
			if (adManager != null) {
				Log.d(TAG, "Changing adview system from MOPUB , error : "
						+ error);
				// This view's parent and layout params are passed so the replacement can take its
				// place.
				adManager.changeAdSystem(activity,
						"mopub",
						(ViewGroup) adview.getParent(), adview.getLayoutParams());
			}
		}
	}

	@Override
	public void onBannerClicked(MoPubView adView) {
		// Nothing to do
	}

	@Override
	public void onBannerExpanded(MoPubView adView) {
		// Nothing to do
	}

	@Override
	public void onBannerCollapsed(MoPubView adView) {
		// Nothing to do

	}

	@Override
	public void pause() {
		// Nothing to do
	}

	@Override
	public void resume() {
		// Nothing to do
	}

	@Override
	public boolean shouldForceBannerLoad() {
		// True only when neither a loaded ad nor a pending request is recorded, for example before
		// the first loadAd or after a failure.
		return !this.isBannerLoaded && !this.isLoading;
	}

	@Override
	public void onAdAttachedToParent() {
		Log.d(TAG, "Mopub Ad onAdAttachedToParent");
	}

	@Override
	public void beforeAdDetachedToParent() {
		Log.d(TAG, "Mopub Ad beforeAdDetachedToParent");
	}

	@Override
	public boolean canMoveAdView() {
		return true;
	}

	@Override
	public boolean isNative() {
		return false;
	}
}
