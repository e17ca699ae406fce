/*
 * Manages an Amazon interstitial outside MoPub, behind IInterstitialWrapper. loadInterstitial
 * stores a callback and posts a LoadInterstitialRunnable to the UI thread. That runnable checks
 * the activity and AdsManager state, reuses or recreates the InterstitialAd, and starts a request.
 * The SDK's onAdLoaded then shows the ad at once if a show was asked before it was ready
 * (showNow), or else runs the stored callback. Three flags are shared across these paths:
 * adReceived means a loaded ad is waiting, showNow asks for display on arrival, and shouldReload
 * allows a new request even though an ad is loaded.
 */
package com.valtavik.belote.utils.ads.impl;

import android.app.Activity;
import android.util.Log;

import com.valtavik.library.common.ActionUtils;
import com.valtavik.library.common.ads.AdsManager;
import com.valtavik.library.common.ads.AdsMarker;
import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdTargetingOptions;
import com.amazon.device.ads.InterstitialAd;

import java.lang.ref.WeakReference;

public class AmazonInterstitial implements IInterstitialWrapper, AdListener {

	private static final String TAG = "AdsInterstitialAmazon";

	/**
	 * The activity the current InterstitialAd was built for, held weakly so the wrapper does not
	 * keep a finished activity alive.
	 */
	private WeakReference<Activity> mInterstitialActivityWeakRef;
	private InterstitialAd interstitial;
	private boolean adReceived;
	private boolean showNow;
	private boolean shouldReload;
	
	private Runnable onInterstitialLoaded;

	protected InterstitialAd getInterstitial() {
		return interstitial;
	}

	protected boolean isShouldReload() {
		return shouldReload;
	}

	protected void setShouldReload(boolean shouldReload) {
		this.shouldReload = shouldReload;
	}

	protected void setShowNow(boolean showNow) {
		this.showNow = showNow;
	}

	protected void setAdReceived(boolean received) {
		adReceived = received;
	}

	protected Runnable getOnInterstitialLoaded() {
		return onInterstitialLoaded;
	}

	@Override
	public void createInterstitial(Activity activity) {
		// Each call makes a new ad tied to this activity and sends its callbacks here; adReceived
		// keeps its previous value.
		mInterstitialActivityWeakRef = new WeakReference<Activity>(activity);
		interstitial = new InterstitialAd(activity);
		interstitial.setListener(this);
	}

	@Override
	public void createRewardVideo(Activity activity, AdsMarker adsMarker) {
        // Not implemented
	}

	@Override
	public void loadInterstitial(Activity activity, Runnable onInterstitialLoaded) {
		try {
			// The callback is stored before posting, so both the runnable and onAdLoaded see it.
			this.onInterstitialLoaded = onInterstitialLoaded;
			// runOnUiThread runs the runnable at once when already on the UI thread; otherwise it
			// queues it.
			activity.runOnUiThread(new LoadInterstitialRunnable(this, activity));
		} catch (Exception e) {
			Log.e(TAG, "Cannot load amazon interstitial ads");
		}
	}

	/**
	 * Static, and holding only weak references, so a queued runnable keeps neither the wrapper nor
	 * the activity alive; if either is gone at run time, it just returns.
	 */
	private static class LoadInterstitialRunnable implements Runnable {
		private WeakReference<AmazonInterstitial> interstitialWrapperWeakReference;
		private WeakReference<Activity> activityWeakReference;

		public LoadInterstitialRunnable(AmazonInterstitial interstitial, Activity activity) {
			interstitialWrapperWeakReference = new WeakReference<AmazonInterstitial>(interstitial);
			activityWeakReference = new WeakReference<Activity>(activity);
		}

		public void run() {

			Activity activity = activityWeakReference.get();
			if (activity == null) {
				return;
			}
			AmazonInterstitial interstitialWrapper = interstitialWrapperWeakReference.get();
			if (interstitialWrapper == null) {
				return;
			}

			if (AdsManager.isPaused()) {
				Log.d(TAG, "Interstitial : Ad Utils paused");
				return;
			}

			if (ActionUtils.isActivityDestroyed(activity)) {
				Log.d(TAG, "Interstitial : Cannot load interstitial, activity destroyed");
				return;
			}

			InterstitialAd interstitial = interstitialWrapper.getInterstitial();
			// An ad built for a different activity is treated as absent, so a new one is created
			// below for this activity.
			if (interstitialWrapper.mInterstitialActivityWeakRef != null
					&& interstitialWrapper.mInterstitialActivityWeakRef.get() != activity) {
				Log.d(TAG, "Interstitial : Loaded for another activity, should reload...");
				interstitial = null;
			}

			// If a loaded ad is already waiting, the callback runs right away and no request is
			// made.
			if (interstitial != null && interstitialWrapper.isLoaded()
					&& interstitialWrapper.getOnInterstitialLoaded() != null) {
				interstitialWrapper.getOnInterstitialLoaded().run();
				return;
			}

			// A missing ad is always created and requested; an existing one is requested again
			// only when AdsManager says a reload is due.
			if (interstitial == null) {
				interstitialWrapper.createInterstitial(activity);
				interstitial = interstitialWrapper.getInterstitial();
			} else if (!AdsManager.isBannerReloadDue()) {
				Log.d(TAG, "Should not load amazon interstitial");
				return;
			}

			// Example: after a show, shouldReload is true and adReceived is false, so the load
			// goes on. If a loaded ad has not been shown and shouldReload is false, it stops here.
			if (!interstitialWrapper.isShouldReload() && interstitialWrapper.isLoaded()) {
				Log.d(TAG, "Should not reload amazon interstitial");
				return;
			}

			// With showNow cleared, this background load can only fire the callback, never show
			// the ad by itself.
			interstitialWrapper.setShowNow(false);
			interstitialWrapper.setShouldReload(false);

			AdTargetingOptions adOptions = new AdTargetingOptions();
			if (!AdsManager.isNonPersonalized(activity)) {
				adOptions.setAdvancedOption("aps_gdpr_pub_pref_li", "1");
			}
			interstitial.loadAd(adOptions);

			// Cleared so that isLoaded reports false until onAdLoaded arrives for this request.
			interstitialWrapper.setAdReceived(false);
			AdsManager.markBannerShown();

			Log.d(TAG, "Ask load amazon interstitial");
		}
	}

	@Override
	public boolean showInterstitial(Activity activity) {
		// First path: a ready ad is shown, counted and used up; shouldReload lets the next load
		// ask for a new one.
		if (interstitial != null && isLoaded()) {
			shouldReload = true;
			AdsManager.incrementInterstitialCounter();
			interstitial.showAd();
			AdsManager.markInterstitialShown();
			adReceived = false;
			return true;
		} else if (interstitial == null && activity != null) {
			this.createInterstitial(activity);
		}

		if (interstitial != null) {
			if (adReceived) {
				shouldReload = true;
				AdsManager.incrementInterstitialCounter();
				interstitial.showAd();
				AdsManager.markInterstitialShown();
				adReceived = false;
				return true;
			} else {
				// Not ready yet: a load is started with showNow set, so onAdLoaded shows the ad on
				// arrival. The method returns false because nothing is shown now.
				shouldReload = false;
				showNow = true;
				interstitial.loadAd();
				adReceived = false;
			}
		}

		return false;
	}

    @Override
    public boolean showLowPriorityInterstitialAds(Activity activity, String adsType) {
        // Only an ad that has already arrived is shown; this method never starts a load, and it
        // records the low-priority mark for adsType instead of the interstitial-shown mark.
        if (interstitial != null && adReceived) {
            shouldReload = true;
            AdsManager.markLowPriorityShown(adsType);
            AdsManager.incrementInterstitialCounter();
            interstitial.showAd();
            adReceived = false;
            return true;
        }

        return false;
    }

    @Override
    public void updateIntersticial(Activity activity, boolean force) {
    }

    @Override
    public void destroy(Activity activity, boolean inPause) {
        // The pending callback is dropped. After destroy, isLoaded is false because interstitial
        // is null and adReceived is reset.
        onInterstitialLoaded = null;
        adReceived = false;

        if (interstitial != null) {
            interstitial.setListener(null);
            interstitial = null;
        }
    }

    @Override
    public void pause(Activity activity) {
        // Pausing fully releases the ad and the callback, so the next load creates a new ad.
        this.destroy(activity, true);
    }

    @Override
    public void resume(Activity activity) {
        // Nothing to do
    }

	@Override
	public void cleanOnInterstitialLoadedListener() {
		onInterstitialLoaded = null;
	}

	@Override
	public boolean isLoaded() {
		// True only from onAdLoaded until the next show, load request or destroy.
		return interstitial != null && adReceived;
	}

	@Override
	public void showRewardVideo(Activity activity) {
		// Nothing to do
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

	@Override
	public void onAdFailedToLoad(Ad ad, AdError error) {
		Log.d(TAG, "Interstitial amazon ad failed : " + error.getCode());
		// A failure only lets the next load request again; the callback does not run and
		// adReceived keeps its value.
		shouldReload = true;
	}

	@Override
	public void onAdLoaded(Ad ad, AdProperties props) {

		Log.d(TAG, "Interstitial amazon ad received");
		// Callbacks that arrive after destroy find interstitial null and are ignored.
		if (interstitial != null) {
			adReceived = true;

			// Example: if showInterstitial was called before the load finished, showNow is true
			// and the ad is displayed and used up here. Otherwise the ad stays waiting and the
			// caller's callback runs.
			if (showNow) {
				shouldReload = true;
				AdsManager.incrementInterstitialCounter();
				interstitial.showAd();
				adReceived = false;
				AdsManager.markInterstitialShown();
			} else {
				if (onInterstitialLoaded != null) {
					onInterstitialLoaded.run();
				}
			}
		}
	}

}
