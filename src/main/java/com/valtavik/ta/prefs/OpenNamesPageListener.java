/*
 * Handles a click on a preference by opening OptionsActivityCompatibility for the names page. The
 * key "namesPref" is paired with the options_player_names layout, whose name differs from the key.
 */
package com.valtavik.ta.prefs;

import android.content.Intent;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;

import com.valtavik.ta.base.R;

final class OpenNamesPageListener implements OnPreferenceClickListener {

    /**
     * Label : [namesPref]
     */
    final PreferenceActivity activity;

    OpenNamesPageListener(PreferenceActivity preferenceactivity){
        super();
        activity = preferenceactivity;
    }

    public boolean onPreferenceClick(final Preference preference)
    {
        final Intent intent = new Intent(activity.getApplicationContext(), OptionsActivityCompatibility.class);
        intent.putExtra("subScreen", "namesPref");
        intent.putExtra("subScreenLayout", R.xml.options_player_names);
        activity.startActivity(intent);
        // Returning true reports the click as handled to the preference framework.
        return true;
    }
}
