/*
 * Handles a click on a preference by opening OptionsActivityCompatibility for the general page.
 * The key "generalPref" and the options_general layout id are passed as intent extras.
 */
package com.valtavik.ta.prefs;

import android.content.Intent;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;

import com.valtavik.ta.base.R;

final class OpenGeneralPageListener implements OnPreferenceClickListener {

    /**
     * Label : [generalPref]
     */
    final PreferenceActivity activity;

    OpenGeneralPageListener(PreferenceActivity preferenceactivity){
        super();
        activity = preferenceactivity;
    }

    public boolean onPreferenceClick(final Preference preference)
    {
        final Intent intent = new Intent(activity.getApplicationContext(), OptionsActivityCompatibility.class);
        // The key and layout id are paired per listener; each listener differs from the others
        // only in this pair.
        intent.putExtra("subScreen", "generalPref");
        intent.putExtra("subScreenLayout", R.xml.options_general);
        activity.startActivity(intent);
        return true;
    }
}
