/*
 * Settings page for social gaming options: the socialPref group from options_social, titled with
 * pref_social_gaming.
 */
package com.valtavik.ta.prefs.fragment;

import com.valtavik.ta.base.R;

/**
 * Options social fragment
 *
 */
public class OptionsSocialFragment extends BaseOptionsFragment  {

	public OptionsSocialFragment() {
		super("socialPref", R.xml.options_social);
	}

	@Override
	protected final int getTitleResId() {
		return R.string.pref_social_gaming;
	}
}
