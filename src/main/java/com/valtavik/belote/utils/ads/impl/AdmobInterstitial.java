/*
 * Wraps one Google Mobile Ads interstitial and one rewarded video for an activity, and acts as the
 * listener for both. loadInterstitial stores a callback and posts LoadInterstitialRunnable to the
 * UI thread. The runnable rebuilds the interstitial when it is missing or tied to another
 * activity, runs the callback when an ad is already loaded, and otherwise sends a new request,
 * subject to AdsManager's reload timing. onAdLoaded then either shows the ad right away, when
 * showInterstitial asked for that through showNow, or runs the callback once. The flags
 * shouldReload, adReceived and showNow are shared between the runnable, the show methods and the
 * listener callbacks, and every create path registers this object with AdsManager as a Destroyable
 * that destroy() removes.
 */
package com.valtavik.belote.utils.ads.impl;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valtavik.library.common.ActionUtils;
import com.valtavik.library.common.ads.AdsManager;
import com.valtavik.library.common.ads.AdsMarker;
import com.valtavik.library.common.ads.Destroyable;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.lang.ref.WeakReference;

public class AdmobInterstitial extends AdListener implements IInterstitialWrapper, Destroyable, RewardedVideoAdListener {

	private static final String TAG = "AdsInterstitialAdmob";
	/**
	 * Set after every show and after a failed load, so the runnable sends a new request even while
	 * the current instance still reports itself loaded.
	 */
	private boolean shouldReload;
	/**
	 * Set in onAdLoaded and cleared when a new request goes out, when showInterstitial's fallback
	 * path shows the ad, or when the interstitial is destroyed.
	 */
	private boolean adReceived;
	/**
	 * Set only by showInterstitial when it had to send its own request; it makes onAdLoaded show
	 * the ad instead of running the callback.
	 */
	private boolean showNow;
	/**
	 * When true, getIntersticialKey picks the banner id from the config as the interstitial's ad
	 * unit.
	 */
	boolean videoless;
	private Runnable onInterstitialLoaded;
	InterstitialAd interstitial;
	/**
	 * Shared by both ads: the runnable compares it with its own activity, and destroyRewardVideoAd
	 * reads it to pass the activity on.
	 */
	WeakReference<Activity> mInterstitialActivityWeakRef;
	private RewardedVideoAd videoAd;
	private AdsMarker ownRewardVideoListener;

	@Override
	public void createInterstitial(Activity activity) {
		// Rebuilding keeps the pending callback, because destroy() clears onInterstitialLoaded;
		// without this, a rebuild from the runnable would lose the callback that loadInterstitial
		// just stored.
		if (interstitial != null) {
			Runnable pendingOnLoaded = onInterstitialLoaded;
			destroy();
			onInterstitialLoaded = pendingOnLoaded;
		}

		mInterstitialActivityWeakRef = new WeakReference<>(activity);

		interstitial = new InterstitialAd(activity);
		String profileString = getIntersticialKey(activity);
		interstitial.a(profileString);
		interstitial.a((AdListener) this);
		// destroy() above unregistered this object, so it registers again here.
		AdsManager.addDestroyable(this);
	}

	@Override
	public void createRewardVideo(final Activity activity, final AdsMarker rewardListener) {
		if(videoAd != null) {
			videoAd.c(activity);
		}
		// The activity reference is overwritten, so a later runnable for another activity treats
		// the current interstitial as foreign.
		this.ownRewardVideoListener = rewardListener;
		mInterstitialActivityWeakRef = new WeakReference<>(activity);
		videoAd = MobileAds.a(activity);
		videoAd.a(this);
		// Same non-personalized handling as the interstitial requests: an "npa"="1" extra is
		// passed through AdMobAdapter.
		boolean isNonPersonalized = AdsManager.isNonPersonalized(activity);
		Bundle bundle = new Bundle();
		if(isNonPersonalized) {
			bundle.putString("npa", "1");
		}
		AdRequest request = new AdRequest.Builder()
				.a(AdMobAdapter.class, bundle)
				.a();
		videoAd.a(AdsManager.getConfig().getAppId(), request);
		AdsManager.addDestroyable(this);
	}

	@Override
	public void updateIntersticial(Activity activity, boolean videoless) {
		// Acts only on a change. Switching to videoless always rebuilds, so the banner-id key
		// takes effect; switching back rebuilds only when no interstitial exists (for example,
		// true to false with an instance present keeps that instance).
		if (this.videoless != videoless) {
			this.videoless = videoless;
			if (interstitial == null || videoless) {
				createInterstitial(activity);
			}
		}
	}

	/**
	 * Holds both objects weakly, so a queued runnable keeps neither alive; if either has been
	 * collected, run does nothing.
	 */
	private static class LoadInterstitialRunnable implements Runnable {

		private WeakReference<AdmobInterstitial> admobInterstitialWeakReference;

		private WeakReference<Activity> activityWeakReference;

		LoadInterstitialRunnable(AdmobInterstitial adView, Activity activity) {
			this.admobInterstitialWeakReference = new WeakReference<AdmobInterstitial>(adView);
			this.activityWeakReference = new WeakReference<Activity>(activity);
		}

		@Override
		public void run() {
			final Activity activity = activityWeakReference.get();
			if(activity == null) {
				return;
			}
			final AdmobInterstitial interstitialWrapper = admobInterstitialWeakReference.get();
			if(interstitialWrapper == null) {
				return;
			}

			// A paused AdsManager or a destroyed activity stops the run before any flag or request
			// changes.
			if (AdsManager.isPaused()) {
				Log.d(TAG, "Interstitial : Ad Utils paused");
				return;
			}
			if (ActionUtils.isActivityDestroyed(activity)) {
				Log.d(TAG, "Interstitial : Cannot load interstitial, activity destroyed");
				return;
			}
			InterstitialAd interstitial = interstitialWrapper.interstitial;

			// An interstitial built for a different activity is treated as absent, so the null
			// branch below rebuilds it for this activity.
			if(interstitialWrapper.mInterstitialActivityWeakRef != null && interstitialWrapper.mInterstitialActivityWeakRef.get() != activity) {
				Log.d(TAG, "Interstitial : Loaded for another activity, should reload...");
				interstitial = null;
			}

			// When an ad is already loaded and a callback is waiting, the callback runs at once
			// and no request is sent.
			if (interstitial != null && interstitial.b() && interstitialWrapper.getOnInterstitialLoaded() != null) {
				interstitialWrapper.getOnInterstitialLoaded().run();
			} else {
				// A freshly built instance is requested without the timing gate; an existing one
				// needs AdsManager.isBannerReloadDue, and the log prints the elapsed milliseconds
				// divided by 1000 (45000 ms shows as "45s").
				if (interstitial == null) {
					interstitialWrapper.createInterstitial(activity);
					interstitial = interstitialWrapper.getInterstitial();
				} else {
					if (!AdsManager.isBannerReloadDue()) {
						Log.d(TAG, "Should not load admob interstitial : "
								+ (System.currentTimeMillis() - AdsManager
								.getLastBannerTime()) / 1000 + "s");
						return;
					}
				}
				if (interstitialWrapper.isShouldReload() || !interstitialWrapper.isLoaded()) {

					// showNow is cleared so that onAdLoaded runs the callback rather than showing
					// the ad.
					interstitialWrapper.setShowNow(false);
					interstitialWrapper.setShouldReload(false);

					try {
						boolean isNonPersonalized = AdsManager.isNonPersonalized(activity);
						Bundle bundle = new Bundle();
						if(isNonPersonalized) {
							bundle.putString("npa", "1");
						}
						AdRequest request = new AdRequest.Builder()
								.a(AdMobAdapter.class, bundle)
								.a();
						interstitial.a(request);
						interstitialWrapper.setAdReceived(false);
						AdsManager.markBannerShown();
						Log.d(TAG, "Ask load admob interstitial");
					} catch (Throwable throwable) {
						Log.e(TAG, "Error loading interstitial ads", throwable);
					}
				} else {
					Log.d(TAG, "Should not reload admob interstitial");
				}
			}
		}

	}

	/**
	 * Uses the banner id when videoless is set, when the API level is below 17, or when the
	 * preference "IsVideoLessInt" is true. It falls back to the interstitial id when that result
	 * is null or blank, or when the lookup throws; for example, videoless false on API 21 with no
	 * preference gives the interstitial id.
	 */
	private String getIntersticialKey(Activity activity) {
		String interstitialKey = null;
		try {
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
			if (videoless
					|| Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1
					|| (prefs != null && prefs.getBoolean("IsVideoLessInt", false))) {
				ActionUtils.logCrashLines("Videoless Interstitial");
				interstitialKey = AdsManager.getConfig().getBannerId();
			}
		} catch (Throwable e) {
			Log.e(TAG, "CANNOT GET VIDEOLESS INSTERSTICIAL KEY", e);
		}
		if (interstitialKey == null || "".equals(interstitialKey.trim())) {
			ActionUtils.logCrashLines("Classic Interstitial");
			interstitialKey = AdsManager.getConfig().getInterstitialId();
		}
		return interstitialKey;
	}

	/**
	 * @return the interstitial
	 */
	protected InterstitialAd getInterstitial() {
		return interstitial;
	}

	@Override
	public boolean isLoaded() {
		return this.interstitial != null && this.interstitial.b();
	}

	/**
	 * @return the shouldReload
	 */
	protected boolean isShouldReload() {
		return shouldReload;
	}

	/**
	 * @param shouldReload the shouldReload to set
	 */
	protected void setShouldReload(boolean shouldReload) {
		this.shouldReload = shouldReload;
	}

	/**
	 * @param showNow the showNow to set
	 */
	protected void setShowNow(boolean showNow) {
		this.showNow = showNow;
	}

	/**
	 * @param adReceived the adReceived to set
	 */
	protected void setAdReceived(boolean adReceived) {
		this.adReceived = adReceived;
	}

	/**
	 * @return the onInterstitialLoaded
	 */
	protected Runnable getOnInterstitialLoaded() {
		return onInterstitialLoaded;
	}

	@Override
	public void showRewardVideo(Activity activity) {
		// The activity argument is not used; the video is shown only when one exists and its a()
		// returns true.
		if(videoAd != null && videoAd.a()) {
			videoAd.b();
		}
	}

	@Override
	public void onRewardedVideoAdLoaded() {
		Log.d(TAG, "Reward : onRewardedVideoAdLoaded");
	}

	@Override
	public void onRewardedVideoAdOpened() {
		Log.d(TAG, "Reward : onRewardedVideoAdOpened");
	}

	@Override
	public void onRewardedVideoStarted() {
		Log.d(TAG, "Reward : onRewardedVideoStarted");
	}

	/**
	 * Both closing and rewarding drop the video, so each reward needs a new createRewardVideo; if
	 * both callbacks fire, the second call finds videoAd null.
	 */
	@Override
	public void onRewardedVideoAdClosed() {
		Log.d(TAG, "Reward : onRewardedVideoAdClosed");
		destroyRewardVideoAd();
	}

	@Override
	public void onRewarded(RewardItem rewardItem) {
		Log.d(TAG, "Rewarded " + rewardItem.toString() + rewardItem.a() + "  amount: " +
				rewardItem.b());
		destroyRewardVideoAd();
	}

	@Override
	public void onRewardedVideoAdLeftApplication() {
		Log.d(TAG, "Reward : onRewardedVideoAdLeftApplication");
	}

	@Override
	public void onRewardedVideoAdFailedToLoad(int i) {
		Log.d(TAG, "Reward : Cannot load reward video, activity destroyed : " + i);
	}

	@Override
	public void onRewardedVideoCompleted() {

	}

	@Override
	public void loadInterstitial(Activity activity, Runnable onInterstitialLoaded) {
		try {
			// The callback is stored before posting, so both the runnable and a later onAdLoaded
			// see it.
			this.onInterstitialLoaded = onInterstitialLoaded;
			activity.runOnUiThread(new LoadInterstitialRunnable(this, activity));
		} catch (Exception e) {
			Log.e("InterstitialAds", "Cannot load admob interstitial ads");
		}
	}

	@Override
	public boolean showInterstitial(final Activity activity) {
		// A loaded ad is shown directly and sets shouldReload. Otherwise the method builds an
		// instance if none exists, tries c() when an ad was received, sends its own request with
		// showNow set when online, and returns false in every case where nothing was shown.
		if (isLoaded()) {
			setShouldReload(true);
			AdsManager.incrementInterstitialCounter();
			this.interstitial.c();
			AdsManager.markInterstitialShown();
			return true;
		} else {
			if(interstitial == null && activity != null) {
				this.createInterstitial(activity);
			}
			if (this.interstitial != null) {
				// When a() returns null, the key from getIntersticialKey is passed to a(String)
				// again before use.
				if(interstitial.a() == null) {
					String profileString = getIntersticialKey(activity);
					interstitial.a(profileString);
				}
				if (adReceived) {
					AdsManager.incrementInterstitialCounter();
					setShouldReload(true);
					try {
						this.interstitial.c();
						AdsManager.markInterstitialShown();
						adReceived = false;
						return true;
					} catch (IllegalStateException e) {
						ActionUtils.logException(new Exception("[SILENT] Cannot show insterstitial Ad... "
								+ " - Videoless : " + videoless + " - AdUnit : " + interstitial.a(),
								e));
					}
				} else if (!AdsManager.hasInternet(activity)) {
					Log.e("Ads", ">>> No internet connection (cannot load interstitial)");
				} else {
					// The ad is shown later, by onAdLoaded, when this request completes.
					showNow = true;
					Bundle bundle = new Bundle();
					if (AdsManager.isNonPersonalized(activity)) {
						bundle.putString("npa", "1");
					}
					AdRequest.Builder builder = new AdRequest.Builder().a(AdMobAdapter.class, bundle);
					AdRequest request = builder.a();
					try {
						interstitial.a(request);
					} catch (Throwable throwable) {
						Log.e(TAG, "Cannot load interstitial", throwable);
					}
					adReceived = false;
				}
			}
			return false;
		}
	}

	@Override
	public boolean showLowPriorityInterstitialAds(Activity activity, String trackingString) {
		Log.d(TAG, "Show low priority interstitial (loaded : "
				+ (interstitial != null && interstitial.b()) + ")");
		// Shows only an already loaded ad and records it with markLowPriorityShown instead of
		// markInterstitialShown. shouldReload and that mark happen before the try, so they stand
		// even if c() throws.
		if (interstitial != null && interstitial.b()) {
			setShouldReload(true);
			AdsManager.markLowPriorityShown(trackingString);
			try {
				AdsManager.incrementInterstitialCounter();
				interstitial.c();
				return true;
			} catch (Throwable throwable) {
				Log.e(TAG, "Cannot show interstitial", throwable);
			}
		}
		return false;
	}

	@Override
	public void destroy(Activity activity, boolean destroyNativeAdsInstance) {
		// Destroys unless an interstitial built for another, still referenced activity exists and
		// destroyNativeAdsInstance is false; in that case the other activity's ad survives.
		if(destroyNativeAdsInstance || interstitial == null || mInterstitialActivityWeakRef == null
				|| mInterstitialActivityWeakRef.get() == activity) {
			destroy();
		}
	}

	@Override
	public void destroy() {
		Log.d(TAG, "Destroy admob interstitial");
		destroyInterstitial();

		// The reward video must be dropped before the activity reference is cleared below, because
		// destroyRewardVideoAd reads that reference to pass the activity to c().
		destroyRewardVideoAd();

		if(mInterstitialActivityWeakRef != null) {
			mInterstitialActivityWeakRef.clear();
		}

		AdsManager.removeDestroyable(this);
	}

	/**
	 * Drops the interstitial, its pending callback and its flags; the reward video, the activity
	 * reference and the registration stay.
	 */
	private void destroyInterstitial() {
		onInterstitialLoaded = null;
		if (interstitial != null) {
			interstitial.a((AdListener) null);
			interstitial = null;
		}
		adReceived = false;
		showNow = false;
	}

	/**
	 * The activity is passed to c() only while it is still alive; videoAd and the reward listener
	 * are dropped in every case.
	 */
	private void destroyRewardVideoAd() {
		Log.d(TAG, ">>> Destroy admob reward video");
		if(videoAd != null) {
			final Activity activity = mInterstitialActivityWeakRef.get();
			if(activity != null) {
				videoAd.c(activity);
			}
			videoAd = null;
		}
		this.ownRewardVideoListener = null;
	}

	@Override
	public void cleanOnInterstitialLoadedListener() {
		Log.d(TAG, "Clean insterstitial listener");
		// A later onAdLoaded or runnable then finds no callback to run.
		onInterstitialLoaded = null;
	}

	@Override
	public void pause(Activity activity) {
		// Only the rewarded video follows activity pause and resume; the interstitial is
		// untouched.
		if(videoAd != null) {
			videoAd.a(activity);
		}
	}

	@Override
	public void resume(Activity activity) {
		if(videoAd != null) {
			videoAd.b(activity);
		}
	}

	@Override
	public void onAdFailedToLoad(int errorCode) {
		Log.d(TAG, "Interstitial admob ad failed");
		// showNow and the callback are left as they are, so a later successful load still shows
		// the ad or runs the callback.
		this.setShouldReload(true);
	}

	@Override
	public void onAdClosed() {
		super.onAdClosed();
		// A closed interstitial is discarded, keeping any loaded reward video, so the next load
		// builds a fresh instance in the runnable's null branch.
		if (videoAd != null) {
			destroyInterstitial();
		} else {
			// With no reward video to keep, the full destroy also clears the activity reference
			// and unregisters from AdsManager.
			destroy();
		}
	}

	@Override
	public void onAdLoaded() {
		Log.d(TAG, "Interstitial admob ad recieved (shownow : " + showNow
				+ " runnable : " + (onInterstitialLoaded != null) + " interstitial : " + interstitial + ")");
		// Callbacks that arrive after the instance was dropped are ignored. showNow takes priority
		// over the callback, and the callback runs at most once before being cleared; showNow
		// itself is reset only by the runnable or destroyInterstitial.
		if (interstitial != null) {
			adReceived = true;
			if (showNow) {
				setShouldReload(true);
				AdsManager.incrementInterstitialCounter();
				interstitial.c();
				AdsManager.markInterstitialShown();
			} else if (onInterstitialLoaded != null) {
				onInterstitialLoaded.run();
				onInterstitialLoaded = null;
			}
		}
	}
}
