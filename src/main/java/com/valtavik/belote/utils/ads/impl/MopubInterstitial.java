/*
 * Wraps a MoPub interstitial so the shared ads layer can create, load and show it for a given
 * activity, tracking readiness across SDK callbacks. loadInterstitial stores a callback and posts
 * LoadInterstitialRunnable to the UI thread; the runnable rebuilds the ad when it belongs to
 * another activity and decides whether to ask the SDK to load. onInterstitialLoaded then either
 * shows the ad at once (when showInterstitial found nothing ready and set showNow) or runs the
 * stored callback. The flags adReceived, shouldReload and showNow are shared by these paths, and
 * destroy releases the ad; reward video, pause and resume do nothing here.
 */
package com.valtavik.belote.utils.ads.impl;

import android.app.Activity;
import android.util.Log;

import com.valtavik.library.common.ActionUtils;
import com.valtavik.library.common.ads.AdsManager;
import com.valtavik.library.common.ads.AdsMarker;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import java.lang.ref.WeakReference;

public class MopubInterstitial implements IInterstitialWrapper, MoPubInterstitial.InterstitialAdListener{

	private static final String TAG = "AdsInterstitialMopub";
	
	MoPubInterstitial interstitial;
	
	/**
	 * Set by onInterstitialLoaded and cleared on every show, load request or destroy;
	 * showInterstitial uses it as a second readiness check when isReady is false.
	 */
	private boolean adReceived;
	
	/**
	 * Set after a show or a failed load, so the runnable requests a fresh ad even if the SDK still
	 * reports one ready.
	 */
	private boolean shouldReload;
	
	/**
	 * Set only by showInterstitial when no ad was ready, so the next load callback shows the ad
	 * directly; the runnable clears it before its own loads.
	 */
	private boolean showNow;
	
	private Runnable onInterstitialLoaded;
	
	/**
	 * Activity the current ad was built for; the runnable compares it with the caller's activity
	 * to decide whether to rebuild.
	 */
	WeakReference<Activity> mInterstitialActivityWeakRef;
	
	protected boolean isShouldReload() {
		return shouldReload;
	}

	protected void setShouldReload(boolean shouldReload) {
		this.shouldReload = shouldReload;
	}

	protected void setShowNow(boolean showNow) {
		this.showNow = showNow;
	}

	protected void setAdReceived(boolean adReceived) {
		this.adReceived = adReceived;
	}

	protected Runnable getOnInterstitialLoaded() {
		return onInterstitialLoaded;
	}
	
	protected MoPubInterstitial getInterstitial() {
		return interstitial;
	}

	@Override
	public void createInterstitial(final Activity activity) {
		// The previous ad is destroyed first so only one SDK instance stays attached to this
		// listener.
		if (interstitial != null) {
			interstitial.destroy();
		}
		mInterstitialActivityWeakRef = new WeakReference<>(activity);
		interstitial = new MoPubInterstitial(activity, AdsManager.getConfig().getConsentUrl(activity));
		interstitial.setInterstitialAdListener(this);
	}

	@Override
	public void loadInterstitial(final Activity activity, final Runnable onInterstitialLoaded) {
		try {
			this.onInterstitialLoaded = onInterstitialLoaded;
			// Any exception while posting is only logged, and the stored callback is kept.
			activity.runOnUiThread(new LoadInterstitialRunnable(this, activity));
		} catch (Exception e) {
			Log.e(TAG, "Cannot load mopub interstitial ads");
		}
	}
	
	
	@Override
	public boolean showInterstitial(final Activity activity) {
		// show interstitial ad without call onInterstitialLoaded runnable, return true if ad shown
		// (if ad displayed, returns true, else, will display interstitial on load)
		try {
			// A ready ad is counted, shown and marked, and shouldReload is set so the next load
			// fetches a new one.
			if (interstitial != null && interstitial.isReady()) {
				shouldReload = true;
				AdsManager.incrementInterstitialCounter();
				interstitial.show();
				AdsManager.markInterstitialShown();
				adReceived = false;
				return true;
			} else {
				// With a null activity and no ad, nothing is created and the method returns false.
				if (interstitial == null && activity != null) {
					createInterstitial(activity);
				}
				if (interstitial != null) {
					if (adReceived) {
						shouldReload = true;
						
						AdsManager.incrementInterstitialCounter();
						interstitial.show();
						AdsManager.markInterstitialShown();
						adReceived = false;
						
						return true;
					} else {
						
						// Nothing to show yet: a load is requested with showNow set so
						// onInterstitialLoaded shows the ad later, while this call still returns
						// false.
						shouldReload = false;
						showNow = true;
						interstitial.load();
						adReceived = false;
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Cannot show interstitial", e);
		}
		
		return false;
	}
	
	@Override
	public boolean showLowPriorityInterstitialAds(final Activity activity, String lowPriorityMarker) {
		// Shows only an ad that is already ready and never starts a load; it marks the
		// low-priority marker instead of calling markInterstitialShown.
		if (interstitial != null && interstitial.isReady()) {
			shouldReload = true;
			AdsManager.markLowPriorityShown(lowPriorityMarker);
			AdsManager.incrementInterstitialCounter();
			interstitial.show();
			adReceived = false;
			
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Holds the wrapper and activity weakly so a queued post does not keep either alive after they
	 * are gone.
	 */
	private static class LoadInterstitialRunnable implements Runnable {

		private WeakReference<MopubInterstitial> interstitialWrapperWeakReference;
		private WeakReference<Activity> activityWeakReference;
		
		public LoadInterstitialRunnable(MopubInterstitial interstitialWrapper, Activity activity) {
			super();
			this.interstitialWrapperWeakReference = new WeakReference<>(interstitialWrapper);
			this.activityWeakReference = new WeakReference<>(activity);
		}

		@Override
		public void run() {
			Activity activity = activityWeakReference.get();
			if (activity == null) {
				return;
			}
			MopubInterstitial interstitialWrapper = interstitialWrapperWeakReference.get();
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
			MoPubInterstitial interstitial = interstitialWrapper.interstitial;
			// Clearing the local reference sends the code below down the create path, rebuilding
			// the ad for this activity.
			if (interstitialWrapper.mInterstitialActivityWeakRef != null && 
					interstitialWrapper.mInterstitialActivityWeakRef.get() != activity) {
				// should reload interstitial for another activity 
				Log.d(TAG, "Interstitial : Loaded for another activity, should reload...");
				interstitial = null;
			} 
			// A ready ad with a waiting callback only runs the callback; no load is requested.
			if (interstitial != null && interstitialWrapper.isLoaded() && interstitialWrapper.getOnInterstitialLoaded() != null) {
				interstitialWrapper.getOnInterstitialLoaded().run();
				return;
			}
			
			boolean shouldLoadInterstitial;
			if (interstitial == null) {
				interstitialWrapper.createInterstitial(activity);
				interstitial = interstitialWrapper.getInterstitial();
		        
        		shouldLoadInterstitial = true;
				
			} else if (AdsManager.isBannerReloadDue()) {
			
        		shouldLoadInterstitial = true;
				
			} else {
				Log.d(TAG, "Should not load mopub interstitial");
				return;
			}
			
			// This replaces the value chosen above. Example: a newly created ad is not ready, so
			// it loads; an existing ready ad with shouldReload false is skipped even though a
			// reload was due.
			if (interstitialWrapper.isShouldReload() || !interstitialWrapper.isLoaded()) {
				shouldLoadInterstitial = true;
			} else {
				shouldLoadInterstitial = false;
			}
			
			if (shouldLoadInterstitial) {
				// Clearing showNow keeps an earlier showInterstitial request from making this load
				// pop up immediately.
				interstitialWrapper.setShowNow(false);
				interstitialWrapper.setShouldReload(false);
				interstitial.load();
				interstitialWrapper.setAdReceived(false);
				AdsManager.markBannerShown();
				Log.d(TAG, "Ask load mopub interstitial");
			} else {
				Log.d(TAG, "Should not reload mopub interstitial");
			}
		}
	}
	
	@Override
	public void updateIntersticial(Activity activity, boolean forceReload) {
	}

	@Override
	public void destroy(Activity activity, boolean stopRewardVideo) {
		this.onInterstitialLoaded = null;
		// The ad is torn down only when it belongs to this activity or stopRewardVideo forces it;
		// the listener is removed first so no SDK callback reaches the destroyed instance.
		if (interstitial != null && (interstitial.getActivity() == activity || stopRewardVideo)) {
			// clean interstitial only if it belongs to activity or if forced
				interstitial.setInterstitialAdListener(null);
				interstitial.destroy();
				interstitial = null;
				adReceived = false;
		}
		
	}

	
	@Override
	public void pause(Activity activity) {
	}

	@Override
	public void resume(Activity activity) {
	}
	
	
	@Override
	public void onInterstitialClicked(MoPubInterstitial interstitial) {
	}

	@Override
	public void onInterstitialDismissed(MoPubInterstitial interstitial) {
		Log.d(TAG, "Interstitial mopub ad received");
	}

	@Override
	public void cleanOnInterstitialLoadedListener() {
		Log.d(TAG, " cleanOnInterstitialLoadedListener");
		this.onInterstitialLoaded = null;
	}

	@Override
	public boolean isLoaded() {
		return interstitial != null && interstitial.isReady();
	}

	@Override
	public void createRewardVideo(Activity activity, AdsMarker adsMarker) {
		// nothing
	}
	
	@Override
	public void showRewardVideo(Activity activity) {
		// nothing
	}

	@Override
	public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
		Log.d(TAG, "Interstitial mopub ad failed : " + errorCode);
		// Marks a reload so the next runnable pass retries the load.
		shouldReload = true;
	}

	@Override
	public void onInterstitialLoaded(MoPubInterstitial interstitial) {
		Log.d(TAG, "Interstitial mopub ad received");
		    // A load callback arriving after destroy cleared the field is ignored.
		    if (this.interstitial != null) {
		    	adReceived = true;
		    	if (showNow) {
		    		shouldReload = true;
					AdsManager.incrementInterstitialCounter();
					this.interstitial.show();
					adReceived = false;
					AdsManager.markInterstitialShown();
		    	} else {
		    		if (onInterstitialLoaded != null) {
		    			onInterstitialLoaded.run();
		    		}
		    	}
		    }
	}

	@Override
	public void onInterstitialShown(MoPubInterstitial interstitial) {
		Log.d(TAG, "Interstitial mopub shown");
	}




}
