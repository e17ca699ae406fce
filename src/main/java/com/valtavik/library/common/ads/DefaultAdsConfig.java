/*
 * Empty fallback that AdsManager.getConfig returns before start. Every string getter returns ""
 * except getAdmobPublisherId, which returns null, and getMinVersion returns 0, so callers have to
 * handle both an empty string and a null id.
 */
package com.valtavik.library.common.ads;

import android.app.Activity;
import android.content.Context;

public final class DefaultAdsConfig implements AdsConfig {

	public DefaultAdsConfig() {
	}

	@Override
	public String getAppId() {
		return "";
	}

	@Override
	public String getInterstitialId() {
		return "";
	}

	@Override
	public String getBannerId() {
		return "";
	}

	@Override
	public String getTermsUrl() {
		return "";
	}

	@Override
	public String getPrivacyPolicyUrl() {
		return "";
	}

	@Override
	public String getConsentUrl(final Context context) {
		return "";
	}

	@Override
	public int getMinVersion() {
		return 0;
	}

	@Override
	public String getAdmobPublisherId() {
		return null;
	}

	@Override
	public String getLocalizedText(Context context, String key) {
		return "";
	}

	@Override
	public String getAdlessURL(Activity context, int version) {
		return "";
	}

	@Override
	public String getNativeId() {
		return "";
	}
}
