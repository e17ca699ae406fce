/*
 * Hosts the settings on the fragment-based preference API. onBuildHeaders fills the category
 * headers from preference_headers, and the base activity receives the fragment classes it may show
 * through getFragmentClasses. When the window has no custom top bar yet, onCreate hides the
 * platform title and inserts an inflated header showing the options title, with this activity as
 * the click listener on its icon. Any originExtra passed in is echoed back as the result, and a
 * fragment named in EXTRA_SHOW_FRAGMENT is opened directly on API 11 and above.
 */
package com.valtavik.ta.prefs;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.valtavik.library.common.AbstractOptionsActivityWithFragment;
import com.valtavik.library.common.R;
import com.valtavik.library.common.ads.AdsManager;
import com.valtavik.library.debug.DebugFlags;
import com.valtavik.ta.prefs.fragment.OptionsAboutFragment;
import com.valtavik.ta.prefs.fragment.OptionsGeneralFragment;
import com.valtavik.ta.prefs.fragment.OptionsIHMFragment;
import com.valtavik.ta.prefs.fragment.OptionsNamesFragment;
import com.valtavik.ta.prefs.fragment.OptionsOpponentsFragment;
import com.valtavik.ta.prefs.fragment.OptionsRulesFragment;
import com.valtavik.ta.prefs.fragment.OptionsSocialFragment;

import java.util.List;

public class OptionsActivityWithFragment extends AbstractOptionsActivityWithFragment {
	
	/**
	 * Fragment classes returned by getFragmentClasses; every class listed extends
	 * BaseOptionsFragment and so loads its own preference key and layout.
	 */
	private static Class<?>[] fragmentClasses = {
		OptionsAboutFragment.class,
		OptionsGeneralFragment.class,
		OptionsIHMFragment.class,
		OptionsNamesFragment.class,
		OptionsOpponentsFragment.class,
		OptionsOpponentsFragment.class,
		OptionsSocialFragment.class,
		OptionsRulesFragment.class
	};
	
	@Override
	protected final Class<?>[] getFragmentClasses() {
		return fragmentClasses;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		DebugFlags.isDebugAds(this);
		AdsManager.restoreCounters(this);
		
		// The header is only built when no view with the top-bar icon id is present yet, so a
		// window that already has one is left as it is.
		if (findViewById(R.id.topBarIconContainer) == null) {
			// Hiding the platform title can fail, for instance when no view has android.R.id.title
			// and findViewById yields null; the failure is only logged and the header is still
			// added.
			try {
				findViewById(android.R.id.title).setVisibility(View.GONE);
			} catch(Exception exc) {
				Log.w("Options", "Cannot hide prefs title bar : " + exc.getMessage());
			}
			
			if (getWindow().getDecorView().getRootView() instanceof ViewGroup) {
				ViewGroup rootView = (ViewGroup) getWindow().getDecorView().getRootView();
				// The header goes into the first child of the decor view, and only when that child
				// is a LinearLayout or RelativeLayout, the two cases whose placement is handled
				// below.
				if (rootView.getChildCount() > 0 && rootView.getChildAt(0) instanceof ViewGroup) {
					ViewGroup parentRootView = (ViewGroup) rootView.getChildAt(0);
					if ((parentRootView instanceof LinearLayout || parentRootView instanceof RelativeLayout)) {
						// we show the title bar and we add the close listener
						View prefTopView = getWindow().getLayoutInflater().inflate(R.layout.pref_layout_fragment_header, parentRootView ,false);
						((TextView)prefTopView.findViewById(R.id.topBarText)).setText(getString(R.string.optionsLabel, getString(R.string.app_name)));
						prefTopView.findViewById(R.id.topBarIconContainer).setOnClickListener(this);
						
						// In a RelativeLayout the header is pinned to the top at the action-bar
						// height, and the first existing child is placed below the view with id
						// prefsTopBar so the two do not overlap; in a LinearLayout, inserting at
						// index 0 puts it above the content.
						if (parentRootView instanceof RelativeLayout) {
							LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.action_bar_default_height));
							params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
							// align the first fragment view below the topBar
							if (parentRootView.getChildCount() > 0) {
								LayoutParams oldParams = (LayoutParams) parentRootView.getChildAt(0).getLayoutParams();
								if (oldParams != null) {
									oldParams.addRule(RelativeLayout.BELOW, R.id.prefsTopBar);
									parentRootView.getChildAt(0).setLayoutParams(oldParams);
								}
							}
							parentRootView.addView(prefTopView, params);
						} else {
							parentRootView.addView(prefTopView, 0);
						}
						
					}
				}
			}
		}
		
		// Echoing originExtra in a RESULT_OK result lets the caller that started this screen get
		// its origin value back once the activity finishes.
		String originExtra = getIntent().getStringExtra("originExtra");
		if (originExtra != null) {
			Intent returnIntent = new Intent();
			returnIntent.putExtra("originExtra", originExtra);
			setResult(RESULT_OK, returnIntent);
		}
		
		// Fragments and switchToHeader need API 11, hence the version check before opening the
		// requested page with its optional argument bundle.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && getIntent().getStringExtra(EXTRA_SHOW_FRAGMENT) != null) {
        	showRequestedFragment();
		}
	}
	
	/**
	 * Shows the page named by EXTRA_SHOW_FRAGMENT, with its arguments.
	 */
	@TargetApi(11)
	private void showRequestedFragment() {
		switchToHeader(getIntent().getStringExtra(EXTRA_SHOW_FRAGMENT), getIntent().getBundleExtra(EXTRA_SHOW_FRAGMENT_ARGUMENTS));
	}

	@TargetApi(11)
	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		return super.onCreateView(parent, name, context, attrs);
	}

	/**
	 * The top bar's back action closes the whole options activity.
	 */
	@Override
	public void handleGoBack(View view) {
		finish();
	}
	
	/**
	 * Fills target with the category headers declared in the preference_headers XML of the base
	 * package.
	 */
	@TargetApi(11)
	@Override
	public void onBuildHeaders(List<PreferenceActivity.Header> target) {
		// load the ressource for the headers
		loadHeadersFromResource(com.valtavik.ta.base.R.xml.preference_headers, target);
	}
}
