/*
 * Static helpers for the ads consent part of a preference screen. One opens the privacy policy in
 * an HTML dialog; the other sets the consent preference's summary from the stored choice and wires
 * its click to the consent flow.
 */
package com.valtavik.library.common.prefs;

import android.app.Activity;
import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceGroup;

import com.valtavik.library.common.ActionUtils;
import com.valtavik.library.common.LocaleUtils;
import com.valtavik.library.common.R;
import com.valtavik.library.common.ads.AdsManager;
import com.valtavik.library.view.HtmlDialog;
import com.valtavik.library.view.ViewUtils;

public final class AdsConsentPrefs {

    public static final void showPrivacyPolicy(Context c) {
        // The policy URL follows the device language, and the dialog is titled with the
        // pref_privacyPolicy string.
        new HtmlDialog(c, ActionUtils.getPolicyUrl(LocaleUtils.getDeviceLanguage()),
                ViewUtils.getNoActionBarTheme(), c.getString(R.string.pref_privacyPolicy)).show();
    }

    /**
     * prefRef must contain "changeAdsUserConsent". "useNPA" is stored as a string: "1" shows
     * non-personalized, "0" personalized, and anything else, including missing, shows unknown.
     */
    public static void setupAdsConsentPreference(final Activity activity, PreferenceGroup prefRef) {
        Preference changeUserConsentPreference = prefRef.findPreference("changeAdsUserConsent");
        String useNPA = changeUserConsentPreference.getSharedPreferences().getString("useNPA", "-1");
        if ("1".equals(useNPA)) {
            changeUserConsentPreference.setSummary(R.string.adUserConsentNonPersonalized);
        } else if ("0".equals(useNPA)) {
            changeUserConsentPreference.setSummary(R.string.adUserConsentPersonalized);
        } else {
            changeUserConsentPreference.setSummary(R.string.adUserConsentUnknown);
        }
        // The summary is set once here; nothing in this method updates it after the consent flow
        // changes "useNPA".
        changeUserConsentPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public final boolean onPreferenceClick(Preference preference) {
                AdsManager.checkConsent(activity, null, false, true);
                // Returning true marks the click as handled, so the preference's default click
                // handling is skipped.
                return true;
            }
        });
    }
}
