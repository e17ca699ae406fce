package com.valtavik.library.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Usage figures of the application, kept in its default preferences.
 */
public final class CommonUtils {

    private static int usageCount = -1;

    /**
     * Returns how many earlier sessions (processes) of the application there were: 0 during the
     * whole first session after a fresh install. The first call of a session reads the stored
     * count and stores it again with this session added.
     *
     * @param context any context of the application
     * @return the number of earlier sessions
     */
    public static synchronized int getUsageCount(final Context context) {
        if (usageCount < 0) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            usageCount = prefs.getInt("usageCount", 0);
            prefs.edit().putInt("usageCount", usageCount + 1).apply();
        }
        return usageCount;
    }
}
