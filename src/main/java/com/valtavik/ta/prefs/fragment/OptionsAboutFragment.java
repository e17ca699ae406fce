/*
 * Settings page for the about section, loading the aboutPref group from options_about under the
 * pref_about title.
 */
package com.valtavik.ta.prefs.fragment;

import com.valtavik.ta.base.R;

/**
 * Options about fragment
 *
 */
public class OptionsAboutFragment extends BaseOptionsFragment {

	public OptionsAboutFragment() {
		super("aboutPref", R.xml.options_about);
	}

	@Override
	protected final int getTitleResId() {
		return R.string.pref_about;
	}
}
