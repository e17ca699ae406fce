/*
 * Wraps an Amazon InterstitialAd as a MoPub custom interstitial event. loadInterstitial releases
 * any previous ad and creates a new one with this object as its listener. It starts the request
 * and registers with AdsManager so the app can destroy it later. onAdLoaded sets adReceived, which
 * showInterstitial needs before it displays anything. destroy unregisters, detaches the listener
 * and drops the ad, so MoPub hears nothing more.
 */
package com.valtavik.belote.utils.ads.impl;

import android.content.Context;
import android.util.Log;

import com.valtavik.library.common.ads.AdsManager;
import com.valtavik.library.common.ads.Destroyable;
import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.amazon.device.ads.InterstitialAd;
import com.mopub.mobileads.CustomEventInterstitial;
import com.mopub.mobileads.MoPubErrorCode;

import java.util.Map;

public class AmazonCustomEventForMopubInterstitial extends
		CustomEventInterstitial implements Destroyable, AdListener {

	private static final String TAG = "AdsInterstitialAmazon";

	/**
	 * Set by onAdLoaded and cleared by onAdFailedToLoad; while it is false, showInterstitial
	 * displays nothing.
	 */
	private boolean adReceived;

	private InterstitialAd interstitial;

	private CustomEventInterstitialListener listener;

	@Override
	protected void loadInterstitial(Context context,
			CustomEventInterstitialListener listener,
			Map<String, Object> localExtras, Map<String, String> serverExtras) {

		// A second load on the same instance first releases the previous ad and unregisters it, so
		// only one ad is held.
		if (interstitial != null) {
			this.destroy();
		}

		// Any throwable during setup, including one from the SDK, is reported to MoPub as
		// INTERNAL_ERROR instead of propagating.
		try {
			AdRegistration.setAppKey(AdsManager.getConfig().getPrivacyPolicyUrl());

			this.listener = listener;

			Log.d(TAG, "Request Interstitial Custom Amazon (mopub event) ad "
					+ context);
			interstitial = new InterstitialAd(context);

			interstitial.setTimeout(5000);
			interstitial.setListener(this);
			AdTargetingOptions adOptions = new AdTargetingOptions();
			if (!AdsManager.isNonPersonalized(context)) {
				adOptions.setAdvancedOption("aps_gdpr_pub_pref_li", "1");
			}
			interstitial.loadAd(adOptions);

			// Registration happens only after the request has started; if setup throws, it is
			// skipped.
			AdsManager.addDestroyable(this);

		} catch (Throwable e) {
			// Failed
			listener.onInterstitialFailed(MoPubErrorCode.INTERNAL_ERROR);
		}

	}

	@Override
	public void showInterstitial() {
		Log.d(TAG, "Show Amazon interstitial");
		// This is marked even when no ad is ready and nothing is displayed.
		AdsManager.markInterstitialShown();

		// A live ad and a completed load are both required; the counter and MoPub's shown callback
		// follow only a real showAd.
		if (interstitial != null && adReceived) {
			interstitial.showAd();
			AdsManager.incrementInterstitialCounter();
			if (listener != null) {
				listener.onInterstitialShown();
			}
		}

	}

	@Override
	protected void onInvalidate() {
		destroy();
	}

	@Override
	public void destroy() {
		// The listener is cleared first, so nothing reaches MoPub during or after teardown.
		listener = null;

		AdsManager.removeDestroyable(this);

		if (interstitial != null) {
			// Detaching the listener stops late SDK callbacks from changing this object's state.
			interstitial.setListener(null);
			interstitial = null;
		}
	}

	@Override
	public void onAdFailedToLoad(Ad ad, AdError error) {
		Log.d(TAG, "Amazon interstitial (for mopub) failed to load");
        adReceived = false;
        if (listener != null) {
            // Every Amazon failure is reported to MoPub as NETWORK_NO_FILL.
            listener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
        }
	}

	@Override
	public void onAdLoaded(Ad ad, AdProperties adProperties) {
		Log.d(TAG, "Amazon interstitial (for mopub) loaded");
		adReceived = true;
		if (listener != null) {
			listener.onInterstitialLoaded();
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
