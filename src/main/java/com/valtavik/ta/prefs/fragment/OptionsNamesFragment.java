/*
 * Settings page for player names, loading the namesPref group from options_player_names under
 * pref_names_category.
 */
package com.valtavik.ta.prefs.fragment;

import com.valtavik.ta.base.R;

/**
 * Options names fragment
 *
 */
public class OptionsNamesFragment extends BaseOptionsFragment {

	public OptionsNamesFragment() {
		super("namesPref", R.xml.options_player_names);
	}

	@Override
	protected final int getTitleResId() {
		return R.string.pref_names_category;
	}
}
