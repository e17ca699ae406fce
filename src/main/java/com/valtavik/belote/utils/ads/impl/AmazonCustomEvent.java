/*
 * Adapts the com.amazon.device.ads SDK in two ways: as a Google Mobile Ads mediation custom event
 * for banners and interstitials, and, through createAdview, as a banner wrapper the app places
 * directly. One instance is the SDK listener for both ad kinds, and callbacks are routed by
 * whether interstitial is non-null, so while one exists every load or failure is handled as an
 * interstitial event. Results are relayed to the mediation banner listener or to
 * customEventInterstitialListener. The instance registers with AdsManager when an interstitial is
 * created and on every successful load; destroy unregisters it and drops the views, listeners and
 * ad manager.
 */
package com.valtavik.belote.utils.ads.impl;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.valtavik.library.common.ads.AdsManager;
import com.valtavik.library.common.ads.Destroyable;
import com.valtavik.library.view.ScreenUtils;
import com.valtavik.library.view.ViewUtils;
import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdTargetingOptions;
import com.amazon.device.ads.InterstitialAd;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

public class AmazonCustomEvent implements IAdViewWrapper, Destroyable, AdListener,
CustomEventBanner, CustomEventInterstitial {

	private static final String TAG = "AdsAmazon";
	private CustomEventBannerListener listener;
	private AdLayout adView;
	/**
	 * Set only for createAdview instances; onAdLoaded uses it solely to hide its imageView.
	 */
	private AndroidAdManager adManager;
	/**
	 * Together with isBannerLoaded, this feeds shouldForceBannerLoad.
	 */
	private boolean isLoading;
	private boolean isBannerLoaded;
	private CustomEventInterstitialListener customEventInterstitialListener;
	private InterstitialAd interstitial;
	/**
	 * Gates showInterstitial. It is set on a load, and cleared on a failure or when a new request
	 * starts.
	 */
	private boolean interstitialLoaded;
	private int numAdLoaded = 0;
	/**
	 * Captured once in createAdview and used by loadAd; the mediation paths query AdsManager on
	 * every request instead.
	 */
	private boolean useNPA;

	public static void init() {
	}

	/**
	 * Google Mobile Ads mediation creates custom events by class name, which needs this public
	 * no-argument constructor.
	 */
	public AmazonCustomEvent() {
	}

	/**
	 * The context argument is not used.
	 */
	private AmazonCustomEvent(Context activity, AdLayout adView, AndroidAdManager adManager) {
		super();
		this.adView = adView;
		this.adManager = adManager;
	}

	public static AmazonCustomEvent createAdview(Activity activity, AndroidAdManager adManager) {
		AdLayout adView = createAmazonAdView(activity);
		AmazonCustomEvent adRef = new AmazonCustomEvent(activity, adView, adManager);
		adView.setListener(adRef);
		adRef.useNPA = AdsManager.isNonPersonalized(activity);
		// These layout params replace the computed height from createAmazonAdView, so that height
		// applies only to mediation banners.
		adView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		adView.setTimeout(8000);
		adView.setVisibility(View.VISIBLE);
		// Applies only from API 12 upward.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			AdmobAdViewWrapper.updateLayerType(adView);
		}
		return adRef;
	}

	/**
	 * numAdLoaded and useNPA survive destroy. Clearing interstitial makes later callbacks on this
	 * instance take the banner branch.
	 */
	@Override
	public void destroy() {
		if (adView != null) {
			adView.setListener(null);
			adView.destroy();
			adView = null;
		}
		this.isBannerLoaded = false;
		this.isLoading = false;
		this.customEventInterstitialListener = null;
		this.interstitial = null;
		this.listener = null;
		this.adManager = null;
		AdsManager.removeDestroyable(this);
	}

	public void createInterstitial(Activity activity) {
		this.interstitial = new InterstitialAd(activity);
		// Times out after 7000 ms, shorter than the 8000 ms banner timeout.
		this.interstitial.setTimeout(7000);
		this.interstitial.setListener(this);
		AdsManager.addDestroyable(this);
	}

	/**
	 * onLoaded is not used; load results arrive only through the SDK listener methods.
	 */
	public void loadInterstitial(Activity activity, Runnable onLoaded) {
		if (this.interstitial == null) {
			this.createInterstitial(activity);
		}

		AdTargetingOptions adOptions = new AdTargetingOptions();
		boolean forceNPA = AdsManager.isNonPersonalized(activity);
		if(!forceNPA) {
			adOptions.setAdvancedOption("aps_gdpr_pub_pref_li", "1");
		}
		this.interstitial.loadAd(adOptions);
	}

	@Override
	public void requestInterstitialAd(Context activity,
			CustomEventInterstitialListener customEventInterstitialListener,
			String param, MediationAdRequest request, Bundle extra) {
		if (this.interstitial != null) {
			// While an earlier interstitial is loading or showing, the request fails through the
			// new request's listener and the earlier ad is kept. Otherwise the earlier ad is detached
			// and dropped.
			if ((this.interstitial.isLoading() || this.interstitial.isShowing())
					&& this.customEventInterstitialListener != null) {
				// Treating the earlier ad as busy also requires a stored listener; with none
				// stored, an ad that is loading or showing is detached and dropped like an idle
				// one. Code 3 goes to the listener passed with this request, not to the stored
				// one.
				customEventInterstitialListener.a(3);
				return;
			} else {
				this.interstitial.setListener(null);
				this.interstitial = null;
			}
		}
		// Any Context that is not an Activity gets code 0 at once, and the stored listener is left
		// unchanged.
		if (activity instanceof Activity) {
			Log.d(TAG, "Request Interstitial Custom AMAZON ad " + activity);
			this.interstitialLoaded = false;
			this.customEventInterstitialListener = customEventInterstitialListener;
			loadInterstitial((Activity) activity, null);
		} else {
			Log.w(TAG, "Cannot load Amazon ad : not an activity " + activity);
			customEventInterstitialListener.a(0);
		}
	}

	@Override
	public void showInterstitial() {
		// Nothing happens until onInterstitialAdLoaded has set the flag; the counter is
		// incremented before showAd.
		if (this.interstitial != null && this.interstitialLoaded) {
			AdsManager.incrementInterstitialCounter();
			this.interstitial.showAd();
			if (this.customEventInterstitialListener != null) {
				Log.d(TAG, "Amazon : show Interstitial");
				this.customEventInterstitialListener.a();
			}
		}
	}

	@Override
	public void requestBannerAd(Context activity,
			CustomEventBannerListener listener, String param, AdSize size,
			MediationAdRequest request, Bundle extra) {
		// Starting with destroy also clears any interstitial and its listener, so this instance's
		// SDK callbacks route to the banner branch.
		destroy();
		if (activity instanceof Activity) {
			Log.d(TAG, "Amazon : Ad requested ");
			this.listener = listener;
			this.adView = createAmazonAdView((Activity) activity);
			this.adView.setListener(this);
			AdTargetingOptions adOptions = new AdTargetingOptions();
			boolean forceNPA = AdsManager.isNonPersonalized(activity);
			if(!forceNPA) {
				adOptions.setAdvancedOption("aps_gdpr_pub_pref_li", "1");
			}
			this.adView.loadAd(adOptions);
			this.isLoading = true;
		} else {
			Log.w(TAG, "Cannot load Amazon ad : not an activity " + activity);
			listener.a(0);
		}
	}

	protected static AdLayout createAmazonAdView(Activity activity) {
		AdLayout adView = new AdLayout(activity);
		// The dp height is cast to int before conversion (65.0F becomes 65); xlarge screens use
		// WRAP_CONTENT instead.
		int height = ViewUtils.dpToPx(activity, (int)getAdHeightImpl(activity));
		if (ScreenUtils.isXLargeScreen(activity)) {
			height = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
		adView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		adView.setTimeout(8000);
		adView.setVisibility(View.VISIBLE);
		return adView;
	}

	@Override
	public void onAdExpanded(Ad ad) {
	}

	/**
	 * Only the interstitial listener is notified; banners ignore collapse and dismiss events.
	 */
	@Override
	public void onAdCollapsed(Ad ad) {
		if (this.customEventInterstitialListener != null) {
			Log.d(TAG, "Amazon : Interstitial ad collapsed");
			this.customEventInterstitialListener.b();
		}
	}

	@Override
	public void onAdDismissed(Ad ad) {
		if (this.customEventInterstitialListener != null) {
			Log.d(TAG, "Amazon : Interstitial ad dismissed");
			this.customEventInterstitialListener.c();
		}
	}

	@Override
	public void onAdFailedToLoad(Ad ad, AdError error) {
		// While an interstitial exists, every failure is treated as an interstitial failure.
		if (this.interstitial != null) {
			this.onInterstitialAdFailedToLoad(ad, error);
			return;
		} else {
			this.isLoading = false;
			this.isBannerLoaded = false;

			Log.d(TAG, "Amazon : AdFailedToLoad " + error.getMessage());
			// Banner failures tear the instance down only when a mediation listener is set, so
			// createAdview banners keep their view and can call loadAd again.
			if (this.listener != null) {
				this.listener.a(3);
				this.destroy();
			}
		}
	}

	public void onInterstitialAdFailedToLoad(Ad ad, AdError error) {
		Log.d(TAG, "Amazon Interstitial : AdFailedToLoad " + error.getMessage());
		if (this.customEventInterstitialListener != null) {
			this.customEventInterstitialListener.a(3);
		}
		this.interstitialLoaded = false;
	}

	@Override
	public void onAdLoaded(Ad ad, AdProperties adProperties) {
		// Registers on every load of either kind; adding the same instance more than once relies
		// on AdsManager's handling.
		AdsManager.addDestroyable(this);
		if (this.interstitial != null) {
			this.onInterstitialAdLoaded(ad, adProperties);
			return;
		} else {
			this.isBannerLoaded = true;
			this.isLoading = false;
			Log.d(TAG, "Amazon : AdLoaded ");
			// Counts loaded banners until resetNumLoadedAds.
			numAdLoaded++;
			AdsManager.incrementLaunchCounter();
			// Hides the adManager's imageView once a real banner is ready.
			if (adManager != null && adManager.imageView != null) {
				adManager.imageView.setVisibility(View.GONE);
			}
			if (this.listener != null) {
				this.listener.a(this.adView);
			}
		}
	}

	private void onInterstitialAdLoaded(Ad ad, AdProperties adProperties) {
		Log.d(TAG, "Amazon Interstitial : AdLoaded ");
		if (this.customEventInterstitialListener != null) {
			this.customEventInterstitialListener.d();
		}
		this.interstitialLoaded = true;
	}

	@Override
	public void onDestroy() {
		this.destroy();
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public boolean isNative() {
		return false;
	}

	@Override
	public boolean canMoveAdView() {
		return true;
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}

	@Override
	public View getView() {
		return adView;
	}

	@Override
	public boolean loadAd() {
		if (adView == null)
			return false;
		isLoading = true;
		AdTargetingOptions adOptions = new AdTargetingOptions();
		if(!useNPA) {
			adOptions.setAdvancedOption("aps_gdpr_pub_pref_li", "1");
		}
		return adView.loadAd(adOptions);
	}

	@Override
	public int getNumLoadedAds() {
		return numAdLoaded;
	}

	@Override
	public void resetNumLoadedAds() {
		numAdLoaded = 0;
	}

	@Override
	public float getAdHeight(Activity activity) {
		return getAdHeightImpl(activity);
	}

	@Override
	public void beforeAdDetachedToParent() {
	}

	/**
	 * Large screens get 65 dp in landscape unless they are xlarge, otherwise 90 dp, and all other
	 * screens get 53 dp; for example, a large non-xlarge tablet in landscape gets 65 and an xlarge
	 * one gets 90.
	 */
	public static float getAdHeightImpl(Activity activity) {

		boolean isLargeScreen = ScreenUtils.isLargeScreenCompat(activity);
		if (isLargeScreen) {
			if (ScreenUtils.isLandscape(activity)
					&& !ScreenUtils.isXLargeScreen(activity)) {
				return 65.0F;
			} else {
				return 90.0F;
			}
		} else {
			return 53.0F;
		}
	}

	@Override
	public void onAdAttachedToParent() {
	}

	@Override
	public boolean shouldForceBannerLoad() {
		// True only when the banner is neither loading nor loaded, as after a failure or after
		// destroy.
		return !this.isLoading && !isBannerLoaded;
	}
}
