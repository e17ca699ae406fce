/*
 * Hides API-level differences for reading a configuration's locale and for checking whether an
 * activity is done, and falls back to the older API on any exception.
 */
package com.valtavik.library.common;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;

import java.util.Locale;

public final class CompatUtils {


    public static Locale getLocale(final Configuration conf) {

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Takes the first entry of the locale list on API 24 and above.
                return conf.getLocales().get(0);
            }
        } catch (Exception e) {
            Log.e("CompUtils", "Cannot get locale", e);
        }

        return conf.locale;
    }

    public static boolean isActivityFinished(final Activity activity) {

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // From API 17, the destroyed state is used; otherwise, or on error, the finishing
                // state is returned.
                return activity.isDestroyed();
            }
        } catch (Exception e) {
            Log.e("CompUtils", "isActivityFinished : ", e);
        }
        return activity.isFinishing();
    }
}
