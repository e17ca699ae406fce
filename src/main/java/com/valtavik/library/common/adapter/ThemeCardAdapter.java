/*
 * Binds theme list rows through SimpleAdapter, then restyles each row from the owning activity's
 * state. getView lets the base class fill the row and tags it with the item's "tag" value. It then
 * asks the subclass hooks whether that theme is selected and available, and calls updateCardState
 * to set the background, enabled state, text colors and summary. Once the activity is gone, rows
 * are returned unstyled.
 */
package com.valtavik.library.common.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.valtavik.library.common.AbstractGameActivity;
import com.valtavik.library.common.R;
import com.valtavik.library.view.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

public abstract class ThemeCardAdapter<E extends AbstractGameActivity> extends SimpleAdapter {
    /**
     * Weak so the adapter does not keep the activity alive; getView and updateCardState both skip
     * styling after it has been collected.
     */
    private WeakReference<E> activityRef;

    // ===========================================================
    // Constructors
    // ===========================================================

    public ThemeCardAdapter(E context, List<? extends Map<String, ?>> data, int resource,
                            String[] from, int[] to) {
        super(context, data, resource, from, to);
        activityRef = new WeakReference<>(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewGroup listItem = (ViewGroup) super.getView(position, convertView, parent);
        E activity = activityRef.get();
        if (activity != null) {
            @SuppressWarnings("unchecked")
            Map<String, String> data = (Map<String, String>) getItem(position);
            String tag = data.get("tag");
            listItem.setTag(tag);
            // The third argument is the negation of isThemeAvailable: a theme reported available
            // arrives as false, so an unselected one ends up enabled with the clickToSelect
            // summary.
            updateCardState(listItem, isThemeSelected(activity, tag),
                    !isThemeAvailable(activity, tag));
        }
        return listItem;
    }

    // ===========================================================
    // Methods
    // ===========================================================
    protected abstract boolean isThemeSelected(E activity, String tag);

    protected abstract boolean isThemeAvailable(E activity, String tag);

    /**
     * Can also restyle a single row outside getView; does nothing for a null row or once the
     * activity is gone.
     */
    public final void updateCardState(View listItem, boolean isSelected, boolean isAvailable) {
        AbstractGameActivity activity = activityRef.get();
        if (listItem != null && activity != null) {
            listItem.getTag();
            boolean isEnabled = false;
            int textColor;
            int summaryColor;
            int summaryTextRes;
            listItem.setSelected(isSelected);
            // A selected card is always disabled and shows currentChoice, whatever the third
            // argument is.
            if (isSelected) {
                isEnabled = false;
                textColor = summaryColor = R.color.ThemeCardSelectedTextColor;
                summaryTextRes = R.string.currentChoice;
                listItem.setBackgroundResource(R.drawable.theme_card_back_selected);
            } else {
                isEnabled = !isAvailable;
                listItem.setBackgroundResource(R.drawable.theme_card_back_selector);
                // A true third argument disables the card and shows getChoiceLabelRes in the
                // disabled color; false leaves it enabled with separate title and summary colors.
                if (isAvailable) {
                    summaryTextRes = getChoiceLabelRes();
                    textColor = summaryColor = R.color.ThemeCardDisabledTextColor;
                } else {
                    summaryTextRes = R.string.clickToSelect;
                    textColor = R.color.ThemeCardTextColor;
                    summaryColor = R.color.ThemeCardSummaryTextColor;
                }
            }
            listItem.setEnabled(isEnabled);
            ((TextView) listItem.findViewById(R.id.themeTitleText)).setTextColor(ViewUtils
                    .getColorCompat(listItem.getContext(), textColor));
            ((TextView) listItem.findViewById(R.id.themeSummaryText)).setTextColor(ViewUtils
                    .getColorCompat(listItem.getContext(), summaryColor));
            ((TextView) listItem.findViewById(R.id.themeSummaryText)).setText(summaryTextRes);
        }
    }

    protected abstract int getChoiceLabelRes();

}
