package com.valtavik.library.debug;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Utility methods to read debug flags from preferences.
 * 
 */
public final class DebugFlags {

	/**
	 * Returns if the debug events flag is set.
	 *
	 * @param context The context.
	 */
	public static boolean isDebugEvents(Context context) {
		return readBooleanPref(context, "debugEvents");
	}

	/**
	 * Returns if the debug XP mode flag is set.
	 *
	 * @param context The context.
	 */
	public static boolean isDebugXpMode(Context context) {
		return readBooleanPref(context, "debugXPMode");
	}

	/**
	 * Returns if the debug ads flag is set.
	 *
	 * @param context The context.
	 */
	public static boolean isDebugAds(Context context) {
		return readBooleanPref(context, "debugAds");
	}

	/**
	 * A null context, missing preferences or an unset key all read as false. A key stored with
	 * another type makes getBoolean throw, which is not caught here.
	 */
	private static boolean readBooleanPref(Context context, String key) {
		if (context == null) {
			return false;
		}
		final SharedPreferences preferences = PreferenceManager
		.getDefaultSharedPreferences(context);
		if (preferences == null) {
			return false;
		}
		return preferences.getBoolean(key, false);
	}
}
