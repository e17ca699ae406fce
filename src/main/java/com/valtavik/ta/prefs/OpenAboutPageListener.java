/*
 * Handles a click on a preference by opening OptionsActivityCompatibility for the about page. The
 * page key and its XML layout resource id are passed as intent extras.
 */
package com.valtavik.ta.prefs;

import android.content.Intent;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;

import com.valtavik.ta.base.R;

final class OpenAboutPageListener implements OnPreferenceClickListener {

    /**
     * Label : [aboutPref]
     */
    final PreferenceActivity activity;

    OpenAboutPageListener(PreferenceActivity preferenceactivity){
        super();
        activity = preferenceactivity;
    }

    public boolean onPreferenceClick(final Preference preference)
    {
        // The application context builds the explicit intent, but the stored activity starts it.
        final Intent intent = new Intent(activity.getApplicationContext(), OptionsActivityCompatibility.class);
        intent.putExtra("subScreen", "aboutPref");
        intent.putExtra("subScreenLayout", R.xml.options_about);
        activity.startActivity(intent);
        // Returning true tells the preference framework the click was handled.
        return true;
    }
}
