/*
 * Shared base for the settings pages hosted by OptionsActivityWithFragment: a subclass passes its
 * preference group key and XML layout to the constructor and supplies a title resource. onCreate
 * loads the layout, hands the keyed group to OptionsPreferences for configuration and writes
 * "Options / <page title>" into the host's top bar when that bar exists. onDestroy clears the name
 * and locale listeners on the same group.
 */
package com.valtavik.ta.prefs.fragment;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.widget.TextView;

import com.valtavik.library.common.AbstractOptionsActivityWithFragment;
import com.valtavik.library.common.R;
import com.valtavik.ta.prefs.OptionsActivityWithFragment;
import com.valtavik.ta.prefs.OptionsPreferences;

/**
 * Base options fragment
 *
 */
@TargetApi(11)
public abstract class BaseOptionsFragment extends PreferenceFragment {
	
	private String prefKey;
	private int xmlResId;
	
	public BaseOptionsFragment(String key, int xmlResId) {
		this.prefKey = key;
		this.xmlResId  = xmlResId;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(xmlResId);
		PreferenceGroup prefGroup = (PreferenceGroup) findPreference(prefKey);
		// The host activity must be an OptionsActivityWithFragment, or this cast throws
		// ClassCastException.
		OptionsPreferences.configurePreferenceGroup((OptionsActivityWithFragment) getActivity(), prefGroup);
		
		// set title
		final AbstractOptionsActivityWithFragment act = (OptionsActivityWithFragment) getActivity();
		final int titleRes = getTitleResId();
	    final TextView bar = (TextView) act.findViewById(R.id.topBarText);
	    if (bar != null) {
	        bar.setText(act.getText(R.string.options) + " / " + act.getText(titleRes));
	    }
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		PreferenceGroup prefGroup = (PreferenceGroup) findPreference(prefKey);
		OptionsPreferences.clearNameAndLocaleListeners(prefGroup);
	}
	
	protected abstract int getTitleResId();
}
