package com.valtavik.ta.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.valtavik.ta.base.R;
import com.valtavik.ta.model.Advice;

import java.lang.reflect.Field;

/**
 * This class regroups tools to make view tweaking easier
 * 
 */
public final class ViewUtils {

    /**
     * Log tag used to print some reporting and errors
     */
    private static String logTag = "TAViewUtils";

    /**
     * Get the theme id that support transparent dialog over the current window
     * 
     * @return id of the resource style corresponding to the transparent dialog theme
     */
    public static int getTransparentTheme() {
        // Below API 11 the app's own transparent style is used. From 11 on, the id comes from
        // com.valtavik.library.view.ViewUtils.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return R.style.Theme_Transparent;
        }
        return com.valtavik.library.view.ViewUtils.getTransparentTheme();
    }

    /**
     * Populate view with advices contained in {@link Advice} object
     * 
     * @param context
     *            the activity context used to create view and get desired resources
     * @param contract
     *            the contract to determine advices given
     * @param layout
     *            the layout view to add advices to
     */
    public static void populateAdvice(final Activity context, final Advice contract, final TableLayout layout) {
        if ((contract == null) || (context == null)) {
            return;
        }
        // Each advice entry is an R.string field name, optionally followed by values joined with
        // Advice.separator. For example, "key", sep, "3", sep, "5" gives the key "key" and values
        // ["3", "5"], shown as extra cells after the advice text.
        final int size = contract.getAdviceList().size();
        for (int i = 0; i < size; i++) {
            // The cast sits outside the try, so a non-String entry ends the whole loop with an
            // exception.
            String adviceKey = contract.getAdviceList().get(i);
            String[] values = null;
            if (adviceKey.indexOf(Advice.separator) != -1) {
                values = adviceKey.split(Advice.separator);
                adviceKey = values[0];
                final String[] tempo = new String[values.length - 1];
                for (int j = 1; j < values.length; j++) {
                    tempo[j - 1] = values[j];
                }
                values = tempo;
            }
            try {
                // The key is resolved by reflection on R.string. An unknown name throws, is
                // logged, and only that entry is skipped.
                final Field field = R.string.class.getField(adviceKey);
                if (field != null) {
                    final int resId = ((Integer) field.get(null)).intValue();

                    final TableRow row = new TableRow(context);
                    row.setGravity(Gravity.CENTER_HORIZONTAL);
                    row.setTag("TAScorePanel");
                    // add padding
                    row.setPadding(com.valtavik.library.view.ViewUtils.dpToPx(context, 10), 0, com.valtavik.library.view.ViewUtils.dpToPx(context, 10), 0);
                    TextView tv = new TextView(context);
                    tv.setText(context.getString(resId));
                    com.valtavik.library.view.ViewUtils.setTextAppearanceCompat(tv, R.style.ScorePointsAdvicesStyle);
                    tv.setTextColor(com.valtavik.library.view.ViewUtils.getColorCompat(context, R.color.White));
                    TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                            TableRow.LayoutParams.WRAP_CONTENT);
                    lp.rightMargin = com.valtavik.library.view.ViewUtils.dpToPx(context, 20);
                    tv.setLayoutParams(lp);
                    row.addView(tv);

                    // Value cells use wrap-content sizing with no margin, in the order they
                    // appeared in the entry.
                    if (values != null) {
                        for (final String valStr : values) {
                            final TextView valTV = new TextView(context);
                            valTV.setText(valStr);
                            com.valtavik.library.view.ViewUtils.setTextAppearanceCompat(valTV, R.style.ScorePointsAdvicesStyle);
                            valTV.setTextColor(com.valtavik.library.view.ViewUtils.getColorCompat(context, R.color.White));
                            valTV
                                    .setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                                            TableRow.LayoutParams.WRAP_CONTENT));
                            row.addView(valTV);
                        }
                    }
                    layout.addView(row, new TableLayout.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                            TableRow.LayoutParams.WRAP_CONTENT));
                }
            } catch (final Exception e) {
                Log.e(logTag, "Error getting advice keys", e);
            }
        }
    }

    /**
     * Create an {@link AlertDialog.Builder} instance according to the API version of the device
     * 
     * @param context
     *            the UI context where you want to build the dialog
     * @return the Builder instance corresponding to the API version of the device
     */
    public static AlertDialog.Builder createDialogBuilder(final Activity context) {
        // The AlertDialog.Builder(Context, int) constructor exists only from API 11, so older
        // devices use the one-argument form.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return new AlertDialog.Builder(context);
        }
        return new AlertDialog.Builder(context, getDialogTheme());
    }

    /**
     * Get the theme corresponding to an alert dialog
     * 
     * @return the id of the current theme related to dialog
     */
    public static int getDialogTheme() {
        // Holo dark from API 11, the platform Theme_Dialog before that.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return android.R.style.Theme_Dialog;
        }
        return AlertDialog.THEME_HOLO_DARK;
    }

    /**
     * Get the corresponding theme without title bar considering the API version and whether it is fullscreen
     * 
     * @param fullscreen
     *            use the fullscreen variant or not
     * @return the id of the corresponding theme of the application
     */
    public static int getFullscreenTheme(final boolean fullscreen) {
        // The Holo themes exist from API 11. Older devices get the light no-title-bar equivalents,
        // with or without fullscreen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return fullscreen ? android.R.style.Theme_Light_NoTitleBar_Fullscreen
                    : android.R.style.Theme_Light_NoTitleBar;
        }
        return fullscreen ? android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen
                : android.R.style.Theme_Holo_Light_NoActionBar;
    }
}
