/*
 * Settings page for general options: loads the generalPref group from options_general and titles
 * it with pref_general.
 */
package com.valtavik.ta.prefs.fragment;

import com.valtavik.ta.base.R;

/**
 * Options general fragment
 *
 */
public class OptionsGeneralFragment extends BaseOptionsFragment {

	public OptionsGeneralFragment() {
		super("generalPref", R.xml.options_general);
	}

	@Override
	protected final int getTitleResId() {
		return R.string.pref_general;
	}
}
