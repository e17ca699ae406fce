/*
 * Adapter for the theme list that answers ThemeCardAdapter's questions through ThemeActivity. A
 * row counts as selected when its tag equals the stored tableBackTheme setting (green by default),
 * and as available when ThemeActivity.isValidTheme accepts its tag.
 */
package com.valtavik.ta.theme;

import com.valtavik.library.common.AbstractGameActivity;
import com.valtavik.library.common.adapter.ThemeCardAdapter;

import java.util.List;
import java.util.Map;

public final class ThemeListAdapter extends ThemeCardAdapter {

	@Override
	protected final boolean isThemeSelected(AbstractGameActivity act, String tag) {
		ThemeActivity cardBackActivity = (ThemeActivity) act;
		// get the settings
		String selectedTag =  cardBackActivity.getStringSetting("tableBackTheme", "green");
		// A null tag is never selected, even though the setting itself defaults to green.
		return tag != null && tag.equals(selectedTag);
	}

	@Override
	protected final boolean isThemeAvailable(AbstractGameActivity actCardBack, String selectedTag) {
		return ((ThemeActivity)actCardBack).isValidTheme(selectedTag);
	}

	public ThemeListAdapter(ThemeActivity context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}

	/* (non-Javadoc)
	 * @see com.valtavik.library.common.adapter.ThemeCardAdapter#getChoiceLabelRes()
	 */
	@Override
	protected final int getChoiceLabelRes() {
		return ThemeActivity.getCardBackNotAvailableRes();
	}
}
