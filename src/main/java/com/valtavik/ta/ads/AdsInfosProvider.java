/*
 * Supplies fixed string identifiers to the shared ads provider base class. Most of them are
 * constants. The consent and localized-text lookups choose between identifiers by screen size and
 * variant name, and the banner lookup returns null.
 */
package com.valtavik.ta.ads;

import android.content.Context;

import com.valtavik.belote.utils.ads.impl.AbstractAdsCustomInfosProvider;
import com.valtavik.library.view.ScreenUtils;
import com.valtavik.ta.R;

public final class AdsInfosProvider extends AbstractAdsCustomInfosProvider {

	@Override
	public String getNativeId() {
		return "YOUR_ADMOB_APP_ID";
	}
	
	@Override
	public String getInterstitialId() {
		return "YOUR_ADMOB_INTERSTITIAL_ID";
	}
	
	@Override
	public String getTermsUrl() {
		return "YOUR_ADMOB_AD_UNIT_ID_1";
	}

	@Override
	public String getAppId() {
		return "YOUR_ADMOB_AD_UNIT_ID_2";
	}

	@Override
	public String getBannerId() {
		return null;
	}

	@Override
	public String getPrivacyPolicyUrl() {
		return "YOUR_AD_UNIT_ID";
	}

	@Override
	public int getMinVersion() {
		// Returns the id of a drawable resource.
		return R.drawable.adpres;
	}

	@Override
	public String getConsentUrl(Context context) {
		// Picks the large-screen identifier when ScreenUtils reports a large screen, otherwise the
		// default one.
		if (ScreenUtils.isLargeScreenCompat(context)) {
			return "YOUR_LARGE_SCREEN_AD_UNIT_ID_2";
		}
		
		return "YOUR_DEFAULT_AD_UNIT_ID_2";
	}

	@Override
	public String getLocalizedText(Context context, String variantId) {
		// Named variants win over screen size: "LowValue" and "backup" get their own identifiers
		// on any screen. Any other variant, including null since equals is called on the literal,
		// falls through to the screen-size check.
		if ("LowValue".equals(variantId)) {
			return "YOUR_LOW_VALUE_AD_UNIT_ID";
		} else if ("backup".equals(variantId)) {
			return "YOUR_BACKUP_AD_UNIT_ID";
		} else if (ScreenUtils.isLargeScreenCompat(context)) {
			return "YOUR_LARGE_SCREEN_AD_UNIT_ID";
		}
		
		return "YOUR_DEFAULT_AD_UNIT_ID";
	}
	
}
