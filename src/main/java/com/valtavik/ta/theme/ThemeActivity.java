/*
 * Lets the player pick the table theme, and maps a theme name to its drawable and color resources.
 * The static getters reflect on R.drawable for a name such as foldback_blue, treating green as the
 * unsuffixed default and falling back to that default when no themed drawable exists. onStart
 * builds the screen: it fills a list from the tableBackTheme title and value arrays, posts a
 * delayed task that highlights the stored choice, and adds an ad banner when ads are on. A click
 * on a known theme saves it in the tableBackTheme setting and moves the highlight. The back key
 * sets finishRequested, which makes onStart skip setup and onResume finish once an interstitial
 * shown on the way out is closed.
 */
package com.valtavik.ta.theme;

import android.app.Activity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.valtavik.library.common.WeakActivityTask;
import com.valtavik.library.common.ads.AdsManager;
import com.valtavik.library.common.adapter.ThemeCardAdapter;
import com.valtavik.library.view.ScreenUtils;
import com.valtavik.library.view.ViewUtils;
import com.valtavik.ta.TAAbstractActivity;
import com.valtavik.ta.base.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThemeActivity extends TAAbstractActivity implements AdapterView.OnItemClickListener {

	/**
	 * Set by handleGoBack; once true, onStart skips building the screen and onResume finishes the
	 * activity.
	 */
	private boolean finishRequested;
    /**
     * Tag of the theme row currently highlighted, so highlightTheme can clear it before marking
     * another.
     */
    private String selectedTag;
	
	/**
	 * Example: blue asks for table_background_blue, then table_background if that field is
	 * missing; green and null ask for table_background directly.
	 */
	public static int getTableBackgroundRes(String theme) {
		if ("green".equals(theme)) {
			theme = null;
		}
		// default table background
		return getThemeDrawableRes("table_background", theme);
	}
	
	/**
	 * Only blue and brown have their own color; any other value, null included, gets the green
	 * status color.
	 */
	public static int getStatusBarColorRes(String theme) {
		if ("blue".equals(theme)) {
			return R.color.BlueStatusBarColor;
		} else if ("brown".equals(theme)) {
			return R.color.BrownStatusBarColor;
		} else {
			return R.color.GreenStatusColor;
		}
	
	}
	
	/**
	 * Builds the field name drawableName or drawableName_theme and reads its int id from
	 * R.drawable by reflection. Any failure is logged; when a theme was set, the loop runs once
	 * more with theme cleared, so a missing themed drawable falls back to the default one. If the
	 * default name also fails, theme is already null, the loop ends and -1 is returned. Example:
	 * foldback with brown tries foldback_brown, then foldback.
	 */
	private static int getThemeDrawableRes(String drawableName, String theme) {
		boolean backOnDefaultTheme;
		do {
			backOnDefaultTheme = false;
			try {
				// first try signature drawableName / theme
				StringBuilder themeBgRes = new StringBuilder(50);
				themeBgRes.append(drawableName);
				if (theme != null) {
					// adding specific theme color
					themeBgRes.append("_").append(theme);
				}
				// get the backgound ref
				return R.drawable.class.getField(themeBgRes.toString()).getInt(null);
			} catch (Throwable t) {
				// this is not a theme drawable
				Log.w("GameUtils", "Cannot get reflected drawable as string " + drawableName + " (theme : " + theme + ")");
				if (theme != null) {
					theme = null;
					backOnDefaultTheme = true;
				}
			}
		} while(backOnDefaultTheme);
		
		return -1;
	}

	/**
	 * Rebuilds the list and its adapter from the current setting, which also posts a new highlight
	 * of the stored theme.
	 */
	public final void refreshTheme() {
		populateThemeList();
	}
	
	public static int getFoldbackRes(String theme) {
		if ("green".equals(theme)) {
			theme = null;
		}
		return getThemeDrawableRes("foldback", theme);
	}
	
	public static int getOpponentZoneBackRes(String theme) {
		if ("green".equals(theme)) {
			theme = null;
		}
		return getThemeDrawableRes("opponent_zone_back", theme);
	}
	
	public static int getArrowLeftTopRes(String theme) {
		if ("green".equals(theme)) {
			theme = null;
		}
		return getThemeDrawableRes("arrow_left_top", theme);
	}
	
	public static int getArrowLeftBottomRes(String theme) {
		if ("green".equals(theme)) {
			theme = null;
		}
		return getThemeDrawableRes("arrow_left_bottom", theme);
	}
	
	public static int getArrowRightTopRes(String theme) {
		if ("green".equals(theme)) {
			theme = null;
		}
		return getThemeDrawableRes("arrow_right_top", theme);
	}
	
	public static int getArrowRightBottomRes(String theme) {
		if ("green".equals(theme)) {
			theme = null;
		}
		return getThemeDrawableRes("arrow_right_bottom", theme);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Once a back press has started the exit, the screen is not rebuilt when the activity
		// returns to the foreground.
		if (!finishRequested) {
			
			// apply the orientation preference
			applyOrientationPreference();
			
			getAchievements().onActivityStart((Activity) this);
			
			// load an interstitial
			AdsManager.loadInterstitial(this);
			
			// pre-init tracker
			getTracker();
			
			// populateThemeList and the ad code look up views from this layout, so it must be set
			// before them.
			setContentView(R.layout.theme);
			
			// fix status bar color
			ViewUtils.setStatusBarColor(getWindow(), ViewUtils.getColorCompat(this, R.color.AppearanceStatusBarColor));
			
			populateThemeList();

			if (AdsManager.hasAds()) {
				// The banner is added in portrait or on a large screen; in landscape on a smaller
				// screen only loadAds runs. The list's bottom margin is set to the ad height so
				// the bottom-aligned banner does not cover the last rows.
				if (!ScreenUtils.isLandscape(this) || ScreenUtils.isLargeScreen(this)) {
					LayoutParams adsParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(this, (int) AdsManager.getAdHeight(this)));
					adsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
					adsParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
					
					AdsManager.createAds(this, (ViewGroup) findViewById(R.id.ThemeContainer), adsParams);
					((LayoutParams) findViewById(R.id.themeTableList).getLayoutParams()).bottomMargin = ViewUtils.dpToPx(this, (int) AdsManager.getAdHeight(this));
				}
				AdsManager.loadAds(this);
			}
		}
	}

	private void populateThemeList() {
		// Titles and values come from two parallel arrays; pairing stops at the shorter one, so
		// any extra entry in the longer array is left out.
		String[] themeTitleList = getResources().getStringArray(R.array.tableBackTheme);
		String[] theamValueList = getResources().getStringArray(R.array.tableBackThemeValues);
		
		// get the settings
		String tableBackTheme = getStringSetting("tableBackTheme", "green");
		
		List<Map<String, Object>> cardsBack = new ArrayList<Map<String, Object>>();
		
		final int min = Math.min(themeTitleList.length, theamValueList.length);
		// card backs management
		for (int i = 0; i < min; i++) {
			Map<String, Object> themeMap = new HashMap<String, Object>();
			// The icon is stored as the decimal text of the drawable id from
			// getTableBackgroundRes, which is -1 when no drawable is found.
			themeMap.put("themeBackIcon", Integer.toString(getTableBackgroundRes(theamValueList[i])));
			themeMap.put("themeTitleText", themeTitleList[i]);
			themeMap.put("tag", theamValueList[i]);
			cardsBack.add(themeMap);
		}
		
		// create the adapter for the theme list
		ThemeListAdapter themeTableListAdapter = new ThemeListAdapter(this, cardsBack, R.layout.theme_table_item, new String[]{"themeBackIcon", "themeTitleText"}, new int[]{R.id.themeBackIcon, R.id.themeTitleText});
		ListView themeTableList = (ListView) findViewById(R.id.themeTableList);
		themeTableList.setAdapter(themeTableListAdapter);
		// Clicks come back to onItemClick. The stored theme is then highlighted by a task posted
		// with a 200 ms delay, since highlightTheme finds the row by its tag and changes nothing
		// while no such row exists.
		themeTableList.setOnItemClickListener(this);
		
		// select the table
		getUiHandler().postDelayed(new SelectThemeAction(this, R.id.themeTableList, tableBackTheme), 200);
	}
	
	protected static int getCardBackNotAvailableRes() {
		return R.string.cardBackNotAvailable;
	}

	/**
	 * Null is rejected first; otherwise the tag must appear in tableBackThemeValues.
	 */
	protected final boolean isValidTheme(String selectedTag) {
		return selectedTag != null && isKnownTheme(selectedTag);
	}
	
	/**
	 * Verify whether the theme selections array is known or not
	 * @param selectedTag the theme to verify
	 * @return true is the theme is a known one, else false
	 */
	private boolean isKnownTheme(String selectedTag) {
		String[] themeList = getResources().getStringArray(R.array.tableBackThemeValues);
		for (String theme : themeList) {
			if (theme.equals(selectedTag)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Highlights the given theme in the list and remembers it as the selected one
	 * @param listResId the resource id of the theme list
	 * @param inSelectedTag the tag of the theme to highlight
	 */
	private void highlightTheme(int listResId, String inSelectedTag) {
		final ListView list = (ListView) findViewById(listResId);
		// Nothing happens when the list is missing, hidden, or holds no row tagged inSelectedTag;
		// selectedTag then keeps its previous value.
		if (list != null && list.getVisibility() == View.VISIBLE) {
			View selectedBack = list.findViewWithTag(inSelectedTag);
			if (selectedBack != null) {
				// The old selection is cleared through the adapter before the new row is scrolled
				// to and marked.
				if (this.selectedTag != null) {
					// there is a former selected card back - deselect it and select the new one
					((ThemeCardAdapter) list.getAdapter()).updateCardState(list.findViewWithTag(this.selectedTag), false, false);
				}
				list.setSelection(list.getPositionForView(selectedBack));
				((ThemeCardAdapter) list.getAdapter()).updateCardState(selectedBack, true, false);
				this.selectedTag = inSelectedTag;
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is routed through handleGoBack so that an interstitial can be shown before the
		// activity exits.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			handleGoBack(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reached when coming back from an interstitial opened by handleGoBack; the deferred
		// finish happens here.
		if (finishRequested) {
			finish();
		}
	}

	/**
	 * finishRequested is set first so a later onStart or onResume knows the user is leaving.
	 * showLowPriorityInterstitial is only tried when AdsManager.onBackPressed returns false; if it
	 * then reports true and ads are on, the method returns and finishing waits for onResume or
	 * closeAutoInterstitial. In every other case the activity finishes at once.
	 */
	public void handleGoBack(View view) {
		finishRequested = true;
		// try to show an interstitial for back pressed
		if (!AdsManager.onBackPressed(this) && AdsManager.showLowPriorityInterstitial(this, "THEME") && AdsManager.hasAds()) {
			return;
		} else {
			// there is no interstitial to show
			finish();
		}
	}

	@Override
	public void closeAutoInterstitial(View view) {
		// launch the original menu
		super.closeAutoInterstitial(view);
		finish();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (this.getAchievements() != null) {
			this.getAchievements().onActivityStop(this);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.getAchievements() != null) {
			this.getAchievements().onActivityDestroyed(this);
		}
		ViewUtils.clearView(findViewById(R.id.ThemeContainer));
	}

	/* (non-Javadoc)
	 * @see com.valtavik.ta.TAAbstractActivity#addMenuItems(android.widget.LinearLayout, int)
	 */
	@Override
	protected final void addMenuItems(final LinearLayout menuContainer, int lineFeedResId) {
		// The only menu entry resets the theme; it is built by createShareItem with the
		// pref_reset_theme label.
		menuContainer.addView(createShareItem(R.string.pref_reset_theme, new ResetThemeAction(this)));
	}

	/**
	 * Handles a click in a theme list
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The clicked row's tag holds the theme value; clicks from another list, or with an
		// unknown tag, are ignored before anything is saved.
		String inSelectedTag = (String) view.getTag();
		final boolean isTable = parent.getId() == R.id.themeTableList;
		if (!((isTable && isKnownTheme(inSelectedTag)))) {
			return;
		}
		if (parent.getId() == R.id.themeTableList) {
			setStringSetting("tableBackTheme", inSelectedTag);
		}
		highlightTheme(parent.getId(), inSelectedTag);
	}

	/**
	 * Menu action that writes green back into tableBackTheme and rebuilds the list, so the default
	 * theme is highlighted again.
	 */
	private static final class ResetThemeAction extends WeakActivityTask {

		/* (non-Javadoc)
		 * @see com.valtavik.library.common.WeakActivityTask#runOnActivity(android.app.Activity)
		 */
		@Override
		protected final void runOnActivity(Activity act) {
			// reset the theme to default one
			final ThemeActivity activity = (ThemeActivity) act;
			activity.setStringSetting("tableBackTheme", "green");
			activity.refreshTheme();
		}

		ResetThemeAction(ThemeActivity activity) {
			super(activity);
		}
	}
	
	/**
	 * Delayed task posted by populateThemeList that highlights a theme by its tag in the given
	 * list.
	 */
	private static final class SelectThemeAction extends WeakActivityTask {

		@Override
		protected final void runOnActivity(Activity act) {
			// select the back
			((ThemeActivity) act).highlightTheme(listResId, selectedTag);
		}
		
		private int listResId;
		private String selectedTag;

		SelectThemeAction(ThemeActivity activity, int listResId, String selectedTag) {
			super(activity);
			this.selectedTag = selectedTag;
			this.listResId = listResId;
		}
	}
}
