/*
 * Supplies the per-app ad settings: unit ids, publisher id, terms, privacy and consent URLs,
 * localized text and a minimum version. AdsManager keeps one instance, and DefaultAdsConfig is the
 * empty fallback.
 */
package com.valtavik.library.common.ads;

import android.app.Activity;
import android.content.Context;

public interface AdsConfig {

	public String getAppId();

    public String getNativeId();

	public String getInterstitialId();

	public String getBannerId();

	public String getTermsUrl();

	public String getPrivacyPolicyUrl();
	
	public String getAdlessURL(Activity context, int version);

	public String getConsentUrl(final Context context);

	public String getLocalizedText(Context context, String key);

	public int getMinVersion();

	public String getAdmobPublisherId();
}
