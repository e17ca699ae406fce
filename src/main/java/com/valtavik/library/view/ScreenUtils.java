package com.valtavik.library.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

/**
 * A class used for simplifying information about the screen on which we use the application or to adapt
 * the application display with the current screen
 */
public final class ScreenUtils {

	/**
	 * Detect if current screen is extra large
	 *
	 * @param context view context
	 * @return true if the current screen is extra large
	 */
	public static boolean isXLargeScreen(final Context context) {
		return isLayoutSizeAtLeast(context, Configuration.SCREENLAYOUT_SIZE_XLARGE);
	}

	/**
	 * Detect if current screen is large
	 *
	 * @param context view context
	 * @return true if the current screen is large
	 */
	public static boolean isLargeScreen(final Context context) {
		return isLayoutSizeAtLeast(context, Configuration.SCREENLAYOUT_SIZE_LARGE);
	}

	/**
	 * Detect if the device is a tablet: its smallest screen width is at least 600 dp
	 *
	 * @param context view context
	 * @return true if the device is a tablet
	 */
	public static boolean isTablet(final Context context) {
		return context != null && context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	/**
	 * Detect if screen is in landscape mode.
	 *
	 * @param context the context
	 * @return true, if landscape
	 */
	public static boolean isLandscape(final Context context) {
		// The context must not be null here, unlike in the size checks.
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * A null context or a system below API 11 yields false. isLayoutSizeAtLeast also accepts
	 * larger sizes, so isLargeScreen is true on extra-large screens too.
	 */
	private static boolean isLayoutSizeAtLeast(final Context context, final int screenSize) {
		if ((context != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)) {
			return context.getResources().getConfiguration().isLayoutSizeAtLeast(screenSize);
		} else {
			return false;
		}
	}

	/**
	 * Detect if current screen is large
	 *
	 * @param context view context
	 * @return true if the current screen is large
	 */
	public static boolean isLargeScreenCompat(final Context context) {
		// Same check as isLargeScreen.
		return isLayoutSizeAtLeast(context, Configuration.SCREENLAYOUT_SIZE_LARGE);
	}
}
