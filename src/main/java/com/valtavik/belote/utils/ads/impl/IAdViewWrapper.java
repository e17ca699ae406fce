package com.valtavik.belote.utils.ads.impl;

import android.app.Activity;
import android.view.View;

/**
 * Contract for banner wrappers, which can be moved between parent views.
 */
public interface IAdViewWrapper {

	/**
	 * MopubAdViewWrapper uses LARGE_AD_HEIGHT for large or xlarge screens and LARGE_LAND_AD_HEIGHT
	 * for large, non-xlarge landscape screens. AD_HEIGHT covers everything else.
	 */
	final static float LARGE_AD_HEIGHT = 90f;
	final static float LARGE_LAND_AD_HEIGHT = 65f;
	final static float AD_HEIGHT = 53f;

	float getAdHeight(Activity activity);

	View getView();

	/**
	 * Returns true only when a request was started.
	 */
	boolean loadAd();

	/**
	 * Call when the ad view is attached to the parent view.
	 */
	void onAdAttachedToParent();
	
	/**
	 * Call when the ad view is not yet detached to the parent view 
	 * but when a move will occur.
	 */
	void beforeAdDetachedToParent();
	
	/**
	 * Query if this Ad can be moved, for example if, the next move
	 * generate no crash or UI error.
	 * @return true if it's possible to move to another ViewGroup
	 */
	boolean canMoveAdView();

	void pause();

	void resume();

	/**
	 * Number of ads loaded by this view.
	 */
	int getNumLoadedAds();

	/**
	 * Reset the number of ads loaded by this view.
	 */
	void resetNumLoadedAds();

	void destroy();
	
	/**
	 * Indicate if the banner should be loaded now, whatever
	 * the refresh frequency.
	 */
	boolean shouldForceBannerLoad();
	
	/**
	 * True if it's a native ad, false otherwise
	 */
	public boolean isNative();
}
