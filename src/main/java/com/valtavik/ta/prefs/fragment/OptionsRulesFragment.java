/*
 * Settings page for the game rules, loading the rulesPref group from options_rules, titled by
 * pref_rules_cat.
 */
package com.valtavik.ta.prefs.fragment;

import com.valtavik.ta.base.R;

/**
 * Options rules fragment
 *
 */
public class OptionsRulesFragment extends BaseOptionsFragment  {

	public OptionsRulesFragment() {
		super("rulesPref", R.xml.options_rules);
	}

	@Override
	protected final int getTitleResId() {
		return R.string.pref_rules_cat;
	}
}
