/*
 * Chooses the app's language: it limits the device language to French or English, and it reads a
 * "locale" preference that falls back to the device default.
 */
package com.valtavik.library.common;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.Locale;

@SuppressWarnings("deprecation")
public final class LocaleUtils {

	public static String getDeviceLanguage() {
		String language = java.util.Locale.getDefault().getLanguage().toLowerCase(java.util.Locale.getDefault());
		// Any device language other than "fr" or "en" is reported as "en".
		if (("fr".equals(language)) || ("en".equals(language))) {
			return language;
		}
		return "en";
	}

	public static Locale getLocale(Context context) {
		// The default "-" matches neither branch, so when no preference is stored the result is
		// Locale.getDefault().
		String language = PreferenceManager.getDefaultSharedPreferences(context).getString("locale", "-");
		if ("fr".equals(language)) {
			return Locale.FRENCH;
		}
		if ("en".equals(language)) {
			return Locale.ENGLISH;
		}
		return Locale.getDefault();
	}
}
