/*
 * Writes lines such as "BelServer | time | message" to standard output, with the time in French
 * medium format. Setting the public enabled flag to false silences both methods.
 */
package com.valtavik.ta.util;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public final class ServerLog {

	public static boolean enabled = true;

    private static DateFormat timeFormat;
	
	static {
        timeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.FRENCH);
	}

    /**
     * DateFormat is not thread-safe, so formatting with the shared instance is synchronized.
     */
    private static synchronized String formatNow() {
        return timeFormat.format(new Date());
    }
	
	public static void log(final String message) {
        if (!enabled) {
            return;
        }
        System.out.println("BelServer | " + formatNow() + " | " + message);
        System.out.flush();
    }

    public static void logError(final String message, final Throwable throwable) {
        if (!enabled) {
            return;
        }
        System.out.println("BelServer | " + formatNow() + " | " + message);
        // The stack trace goes to standard error, while the message line goes to standard output.
        throwable.printStackTrace();
        System.out.flush();
    }

}
