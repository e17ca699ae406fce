// Stand-in for MoPub's consent manager (com.mopub.common.privacy): stores the consent in the app's preferences.
package com.mopub.common.privacy;

import android.content.Context;
import android.content.SharedPreferences;

public class PersonalInfoManager {
    private final SharedPreferences prefs;

    public PersonalInfoManager(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("mopub_consent", Context.MODE_PRIVATE);
    }

    public void grantConsent() {
        prefs.edit().putBoolean("consent", true).commit();
    }

    public void revokeConsent() {
        prefs.edit().putBoolean("consent", false).commit();
    }
}
