/*
 * Adapts an Amazon AdLayout banner so MoPub mediation can load it as a custom banner event.
 * loadBanner builds and configures the view, makes this object its listener and starts the
 * request. The Amazon callbacks then report success or no-fill to the stored MoPub listener.
 * destroy runs through MoPub's onInvalidate or after a failed load; it releases the view and drops
 * the listener, so later callbacks reach nothing.
 */
package com.valtavik.belote.utils.ads.impl;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.valtavik.library.common.ads.AdsManager;
import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.mopub.mobileads.CustomEventBanner;
import com.mopub.mobileads.MoPubErrorCode;

import java.util.Map;

public class AmazonCustomEventForMopub extends CustomEventBanner
		implements AdListener {

	private static final String TAG = "AdsAmazon";

	private AdLayout adView;
	private CustomEventBannerListener listener;

	@Override
	protected void loadBanner(Context context,
			CustomEventBannerListener listener,
			Map<String, Object> localExtras, Map<String, String> serverExtras) {

		// AdLayout is built from an Activity, so any other Context fails at once with
		// NETWORK_INVALID_STATE and no view is created.
		if (context instanceof Activity) {
			Log.d(TAG, "Request Amazon for mopub");
			AdRegistration.setAppKey(AdsManager.getConfig().getPrivacyPolicyUrl());
			adView = AmazonCustomEventForMopub.createAmazonAdView((Activity) context);

			// Stored before loadAd so that the load callbacks can reach MoPub.
			this.listener = listener;

			adView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT));
			adView.setTimeout(0);
			adView.setVisibility(View.VISIBLE);
			adView.setListener(this);

            AdTargetingOptions adOptions = new AdTargetingOptions();
            // The targeting option is added only when the user has not chosen non-personalized
            // ads; otherwise the request uses default options.
            if (!AdsManager.isNonPersonalized(context)) {
                adOptions.setAdvancedOption("aps_gdpr_pub_pref_li", "1");
            }
            adView.loadAd(adOptions);

			// The layer type is changed only above Honeycomb, through a helper shared with the
			// other banner wrappers.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
				AdmobAdViewWrapper.updateLayerType(adView);
			}

		} else {
			// Failed
			listener.onBannerFailed(MoPubErrorCode.NETWORK_INVALID_STATE);
		}

	}

	/**
	 * Builds a full-width, content-height layout with the timeout and visibility that loadBanner
	 * also sets; no listener is attached here.
	 */
	protected static AdLayout createAmazonAdView(Activity activity) {
		AdLayout adView = new AdLayout(activity);
		adView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		adView.setTimeout(0);
		adView.setVisibility(View.VISIBLE);

		return adView;
	}

	@Override
	protected void onInvalidate() {
		destroy();
	}

	public void destroy() {
		if (adView != null) {
			adView.destroy();
		}
		// Once the listener is cleared, any callback that arrives after destroy is only logged and
		// reaches nothing in MoPub.
		listener = null;
	}

	@Override
	public void onAdFailedToLoad(Ad ad, AdError error) {
		Log.d(TAG, "Amazon for mopub : AdFailedToLoad " + error.getMessage());
		if (listener != null) {
			// MoPub gets NETWORK_NO_FILL whatever Amazon error occurred, and the failed view is
			// then destroyed.
			listener.onBannerFailed(MoPubErrorCode.NETWORK_NO_FILL);
		}
		destroy();
	}

	@Override
	public void onAdLoaded(Ad ad, AdProperties adProperties) {
		// The launch is counted before MoPub is told, and the AdLayout itself is passed on as the
		// banner view.
		AdsManager.incrementLaunchCounter();
		Log.d(TAG, "Amazon for mopub : AdLoaded ");

		if (listener != null) {
			listener.onBannerLoaded(adView);
		}
	}

	@Override
	public void onAdCollapsed(Ad ad) {
		// Nothing to do

	}

	@Override
	public void onAdDismissed(Ad ad) {
		// Nothing to do

	}

	@Override
	public void onAdExpanded(Ad ad) {
		// Nothing to do

	}
}
