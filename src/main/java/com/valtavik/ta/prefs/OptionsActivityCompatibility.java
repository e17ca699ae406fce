/*
 * Shows the game's settings through the older preference-activity API, with one activity class
 * serving both the top-level menu and each category page. With no extras it loads the
 * options_compatibility layout and wires each category PreferenceScreen so that a click starts a
 * new instance of this same activity. That instance carries two extras: subScreen, the key of the
 * category's preference group, and subScreenLayout, the XML resource that holds that group. The
 * started instance sees those extras, loads only that layout, and hands the group keyed by
 * subScreen to OptionsPreferences.configurePreferenceGroup for setup.
 */
package com.valtavik.ta.prefs;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;

import com.valtavik.library.common.AbstractPreferenceActivity;
import com.valtavik.library.common.ads.AdsManager;
import com.valtavik.library.debug.DebugFlags;
import com.valtavik.ta.base.R;

/**
 * Options menu
 *
 */
public class OptionsActivityCompatibility extends AbstractPreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		DebugFlags.isDebugAds(this);
		
		AdsManager.restoreCounters(this);
		// Stays null when the intent has no extras or no subScreen string; null selects the
		// top-level menu in the else branch below.
		String subScreen = null;
		
		setTitle(getString(R.string.optionsLabel, getString(R.string.app_name)));
		
		Bundle extras = getIntent().getExtras();
		
		if (extras != null) {
			subScreen = extras.getString("subScreen");
		}
		
		if (subScreen != null) {
			// extras is non-null here because subScreen can only have been set from it; the layout
			// and the key must belong together, since findPreference looks for subScreen among the
			// preferences this layout just added.
			addPreferencesFromResource(extras.getInt("subScreenLayout"));
			PreferenceGroup root = (PreferenceGroup) findPreference(subScreen);
			OptionsPreferences.configurePreferenceGroup(this, root);
		} else {
			// load the settings layout
			addPreferencesFromResource(R.xml.options_compatibility);
			
			// configure custom preferences
			
			((PreferenceScreen) findPreference("rulesPref")).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Opens a fresh instance of this activity on the rules page; the other
					// category listeners below follow the same pattern, each with its own group
					// key and layout resource.
					Intent intent = new Intent(OptionsActivityCompatibility.this, OptionsActivityCompatibility.class);
					intent.putExtra("subScreen", "rulesPref");
					intent.putExtra("subScreenLayout", R.xml.options_rules);
					startActivity(intent);
					return true;
				}
			});
			((PreferenceScreen) findPreference("ihmPref")).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(OptionsActivityCompatibility.this, OptionsActivityCompatibility.class);
					intent.putExtra("subScreen", "ihmPref");
					intent.putExtra("subScreenLayout", R.xml.options_ihm);
					startActivity(intent);
					return true;
				}
			});
			((PreferenceScreen) findPreference("opponentsPref")).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(OptionsActivityCompatibility.this, OptionsActivityCompatibility.class);
					intent.putExtra("subScreen", "opponentsPref");
					intent.putExtra("subScreenLayout", R.xml.options_opponents);
					startActivity(intent);
					return true;
				}
			
			});
			((PreferenceScreen) findPreference("aboutPref")).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(OptionsActivityCompatibility.this, OptionsActivityCompatibility.class);
					intent.putExtra("subScreen", "aboutPref");
					intent.putExtra("subScreenLayout", R.xml.options_about);
					startActivity(intent);
					return true;
				}
			});
			((PreferenceScreen) findPreference("namesPref")).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(OptionsActivityCompatibility.this, OptionsActivityCompatibility.class);
					intent.putExtra("subScreen", "namesPref");
					intent.putExtra("subScreenLayout", R.xml.options_player_names);
					startActivity(intent);
					return true;
				}
			});
			((PreferenceScreen) findPreference("generalPref")).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(OptionsActivityCompatibility.this, OptionsActivityCompatibility.class);
					intent.putExtra("subScreen", "generalPref");
					intent.putExtra("subScreenLayout", R.xml.options_general);
					startActivity(intent);
					return true;
				}
			});
			((PreferenceScreen) findPreference("socialPref")).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(OptionsActivityCompatibility.this, OptionsActivityCompatibility.class);
					intent.putExtra("subScreen", "socialPref");
					intent.putExtra("subScreenLayout", R.xml.options_social);
					startActivity(intent);
					return true;
				}
			});
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs after the superclass teardown; whichever page this instance showed, the group keyed
		// rootPref is passed to OptionsPreferences so its name and locale listeners are cleared.
		PreferenceGroup prefGroup = (PreferenceGroup) findPreference("rootPref");
		OptionsPreferences.clearNameAndLocaleListeners(prefGroup);
	}
}
