// Stand-in for Crashlytics (com.crashlytics.android): crash reports, logs and keys go to the Android log.
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";
    private final CrashlyticsCore core;

    Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    /** Logs uncaught exceptions before the platform handles them, unless disabled. */
    @Override
    protected void onStart() {
        if (core != null && core.isDisabled()) {
            return;
        }
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                Log.e(TAG, "Crash in " + thread.getName(), e);
                if (previous != null) {
                    previous.uncaughtException(thread, e);
                }
            }
        });
    }

    /** log with a key */
    public static void a(String key, String message) {
        Log.i(TAG, key + ": " + message);
    }

    /** log */
    public static void a(String message) {
        Log.i(TAG, message);
    }

    /** setString */
    public static void b(String key, String value) {
        Log.i(TAG, key + " = " + value);
    }

    public static void logException(Throwable throwable) {
        // This only writes a warning to the Android log, while Crashlytics records a non-fatal
        // report and uploads it.
        Log.w(TAG, "Non-fatal", throwable);
    }

    public static class Builder {
        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core);
        }
    }
}
