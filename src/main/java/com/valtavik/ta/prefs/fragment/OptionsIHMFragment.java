/*
 * Settings page built from the ihmPref group of options_ihm, titled with the pref_ihm_cat string.
 */
package com.valtavik.ta.prefs.fragment;

import com.valtavik.ta.base.R;

/**
 * Options ihm fragment
 *
 */
public class OptionsIHMFragment extends BaseOptionsFragment  {

	public OptionsIHMFragment() {
		super("ihmPref", R.xml.options_ihm);
	}

	@Override
	protected final int getTitleResId() {
		return R.string.pref_ihm_cat;
	}
}
