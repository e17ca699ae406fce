package com.valtavik.library.common;

import android.annotation.SuppressLint;
import android.util.Log;

/**
 * Reports exceptions of ads threads silently and hands crashes of the main thread
 * to the default handler.
 */
public final class ReportingExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler defaultHandler;

    public ReportingExceptionHandler(final Thread.UncaughtExceptionHandler defHandler) {
        super();
        defaultHandler = defHandler;
    }

    @Override
    @SuppressLint("DefaultLocale")
    public final void uncaughtException(final Thread thread, final Throwable ex) {

        // Any thread not named "main" returns here, so its exception never reaches the default
        // handler. The three matched kinds are reported as ads errors; all others are logged and
        // reported with the thread's name.
        if (!"main".equals(thread.getName())) {
            // this thread may be ads thread
            if ((ex.getMessage() != null) && (ex.getMessage().contains("Chartboost"))) {
                Log.w("ADMOB", "Chartboost error", ex);
                ActionUtils.logException(new Exception("[SILENT] Chartboost error : " + ex.getMessage(), ex));
            } else if (thread.getName().toLowerCase().startsWith("adworker")) {
                Log.w("ADMOB", "AdWorker thread thrown an exception.", ex);
                ActionUtils.logException(new Exception("[SILENT] admob error", ex));
            } else if (isAmazonException(ex)) {
                Log.w("AMAZON", "Amazon ADS thrown an exception.", ex);
                ActionUtils.logException(new Exception("[SILENT] Amazon error : ", ex));
            } else {
                Log.w("ErrorHandler", "Thread " + thread.getName() + " thrown an exception.", ex);
                ActionUtils.logException(new Exception("[SILENT] " + thread.getName() + " error", ex));
            }


            return;
        }

        // With no previous handler, the exception is rethrown wrapped in a RuntimeException.
        if (defaultHandler == null) {
            throw new RuntimeException("No default uncaught exception handler.", ex);
        }
        // log thread name
        try {
            // Logs the name of the thread running this handler, which can differ from the thread
            // argument.
            ActionUtils.logCrashKeyValue("THREAD NAME", Thread.currentThread().getName());
        } catch (Exception e) {
            // Ignore
        }
        defaultHandler.uncaughtException(thread, ex);
    }

    private static boolean isAmazonException(Throwable ex) {
        boolean ret = false;

        // look for Amazon ads classes at the top of the stack
        if (ex.getStackTrace() != null) {
            // Only the top three frames are checked. On a shorter trace each missing frame throws,
            // and that error is caught and logged.
            for (int i = 0; i < 3; i++) {
                try {
                    StackTraceElement elem = ex.getStackTrace()[i];

                    if (elem.getClassName().startsWith("com.amazon.device.ads")) {
                        ret = true;
                        break;
                    }

                } catch (Throwable t) {
                    Log.w("ErrorHandler", "Cannot get stack element", t);
                }
            }
        }

        return ret;
    }
}
