/*
 * Settings page for opponents, loading the opponentsPref group from options_opponents with the
 * pref_opponents_cat string as its title.
 */
package com.valtavik.ta.prefs.fragment;

import com.valtavik.ta.base.R;

/**
 * Options opponents fragment
 *
 */
public class OptionsOpponentsFragment extends BaseOptionsFragment  {

	public OptionsOpponentsFragment() {
		super("opponentsPref", R.xml.options_opponents);
	}

	@Override
	protected final int getTitleResId() {
		return R.string.pref_opponents_cat;
	}
}
