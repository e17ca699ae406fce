/*
 * Sets up the application process and its shared services. attachBaseContext installs MultiDex
 * before anything else runs. onCreate then starts the ads layer, turns crash reporting on or off
 * from preferences and version age, and creates a one-thread executor. It also chains an
 * uncaught-exception handler in front of the previous default and tags the crash reporter with
 * service status and locale. Later, onConfigurationChanged forces the app locale back onto each
 * new configuration, and subclasses supply the ads and per-activity helper objects through
 * abstract factories.
 */
package com.valtavik.library.common;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ApplicationErrorReport;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.valtavik.library.common.ads.AdsConfig;
import com.valtavik.library.common.ads.AdsHandler;
import com.valtavik.library.common.ads.AdsManager;
import com.valtavik.library.common.games.GameServicesHelper;
import com.valtavik.library.common.settings.Config;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;

import java.util.Locale;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class AbstractGameApplication extends MultiDexApplication {

    /**
     * Time unit for the executor's keep-alive argument of 1, so one second.
     */
    private static final TimeUnit keepAliveUnit = TimeUnit.SECONDS;

    /**
     * Stays null until onCreate gets past the resources check, so getExecutor returns null before
     * that point.
     */
    private ThreadPoolExecutor executor;
    /**
     * Unbounded queue; with both core and maximum pool size at 1, submitted tasks run one at a
     * time in submission order and never trigger a second thread.
     */
    private final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must run here, before onCreate, so that classes outside the primary dex can be loaded by
        // everything that follows.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        boolean res = true;

        // When there are no resources, the process is killed and res turns false, so none of the
        // setup below runs.
        if (getResources() == null) {
            // Resources are missing while the app is being replaced: kill the process.
            Log.w("GameAPP", "app is replacing...kill");
            int pid = android.os.Process.myPid();
            android.os.Process.killProcess(pid);
            res = false;
        }

        if (res) {
            final String DEBUG_TAG = "GameAPP";

            // The handler comes from createReportConfig and the config from createStatsConfig, so
            // both subclass factories are called here, once per process start.
            AdsManager.start(this, createReportConfig(), createStatsConfig());
            SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(this);
            boolean disableLogin;
            // If there are no preferences, or sendCrashReport is true (its default), reporting
            // stays on only while the last version is at most 30 days old. For example, 30 days
            // keeps it on and 31 turns it off. An explicit false always turns it off.
            if ((pm == null) || pm.getBoolean("sendCrashReport", true)) {
                // On the very first call, the current time is stored as the version timestamp, so
                // a first launch reads 0 days and keeps reporting on.
                long days = ActionUtils.getDaysSinceLastVersion(this);

                Log.d(DEBUG_TAG, ">>>> DEBUG ??? " + false + "   lastversion delay : " + days);

                disableLogin = true;
                if (days <= 30) {
                    disableLogin = false;
                }
            } else {
                disableLogin = true;
            }

            // This flag is passed as the disabled setting of CrashlyticsCore in the Fabric
            // initialisation just below.
            Log.d(DEBUG_TAG, ">>> Disable crash Report : " + disableLogin);

            // init crashlytics
            Fabric.with(this, new Crashlytics.Builder()
                    .core(new CrashlyticsCore.Builder().disabled(disableLogin).build()).build());

            // Core and maximum size are both 1. The keep-alive only applies to threads above the
            // core size, so the single worker is not timed out.
            executor = new ThreadPoolExecutor(1, 1, 1, keepAliveUnit, workQueue);
            try {
                // Loads and initialises AsyncTask on the thread running onCreate. Any failure,
                // including the class being absent, is swallowed.
                Class.forName("android.os.AsyncTask");
            } catch (Throwable ignore) {
                // ignored
            }

            final Thread.UncaughtExceptionHandler defHandler = Thread.getDefaultUncaughtExceptionHandler();
            // The previous default handler is kept inside the new one. Exceptions on threads not
            // named "main" are reported and swallowed, while main-thread crashes are still handed
            // to the previous handler.
            Thread.setDefaultUncaughtExceptionHandler(new ReportingExceptionHandler(defHandler));
            try {
                // Any failure while reading service status or locale is only logged, so startup
                // continues without these crash keys.
                ActionUtils.logCrashKeyValue("PlayServicesVersion",
                        Integer.toString(GameServicesHelper.getPlayServicesStatus()));
                ActionUtils.logCrashKeyValue("Locale", LocaleUtils.getLocale(this).toString());
            } catch (Throwable ignored) {
                Log.e(DEBUG_TAG, "Cannot add playservices version in error reporter");
            }
        }
    }


    public final ThreadPoolExecutor getExecutor() {
        return executor;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Works on a copy, so the Configuration object passed in by the system is left untouched.
        newConfig = new Configuration(newConfig);
        Locale defaultLoc = LocaleUtils.getLocale(this);
        // Acts only when the app locale's language differs from the new configuration's. For
        // example, if the system switches to German while LocaleUtils returns French, the copy is
        // set to French. Matching languages skip the update entirely.
        if ((defaultLoc != null) && (!defaultLoc.getLanguage().equals(newConfig.locale.getLanguage()))) {

            try {
                // API 24 and above use setLocale; older versions assign the public locale field.
                // If setLocale throws, the code falls back to the field.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    newConfig.setLocale(defaultLoc);
                } else {
                    newConfig.locale = defaultLoc;
                }
            } catch (Exception e) {
                Log.e("CompUtils", "Cannot set locale", e);
                newConfig.locale = defaultLoc;
            }

            // Reads the locale back through CompatUtils, so the JVM default matches whatever the
            // copy now holds on either API path.
            Locale.setDefault(CompatUtils.getLocale(newConfig));
            getBaseContext().getResources().updateConfiguration(newConfig, getResources().getDisplayMetrics());
        }
    }


    public abstract AdsConfig createStatsConfig();

    public abstract AdsHandler createReportConfig();

    public abstract Config createActivityHelper(Activity a);

    /**
     * Lazily creates one shared Config and stores it in the static Config.instance. Only the first
     * call's activity is passed to the factory; later calls return the stored object and ignore
     * act.
     */
    public final Config getActivityHelper(Activity act) {

        Config helper = Config.instance;
        if (helper == null) {
            helper = createActivityHelper(act);
            Config.instance = helper;
        }

        return helper;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void registerComponentCallbacks(ComponentCallbacks callback) {
        super.registerComponentCallbacks(callback);
        // Registrations are recorded only in ads test mode; the system registration always happens
        // first.
        if (AdsManager.isTestMode()) {
            CallbackTracker.instance.register(callback);
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void unregisterComponentCallbacks(ComponentCallbacks callback) {
        // The tracker entry is dropped before the system unregistration. As with register, this
        // only happens in test mode.
        if (AdsManager.isTestMode()) {
            CallbackTracker.instance.unregister(callback);
        }
        super.unregisterComponentCallbacks(callback);
    }

    // Keeps where Google ads callbacks were registered.
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private final static class CallbackTracker {

        static CallbackTracker instance = new CallbackTracker();

        /**
         * Weak keys let entries disappear once a callback is garbage collected, so the tracker
         * never keeps callbacks alive. Each value is built from a Throwable and holds the stack at
         * registration time.
         */
        private WeakHashMap<ComponentCallbacks, ApplicationErrorReport.CrashInfo> callbackInfo;

        /**
         * When true, both register and unregister do nothing.
         */
        private boolean disabled = false;

        public CallbackTracker() {
            callbackInfo = new WeakHashMap<ComponentCallbacks, ApplicationErrorReport.CrashInfo>();
        }

        public final void register(ComponentCallbacks callback) {
            // The stack is captured on every call, even when the callback is then filtered out and
            // nothing is stored.
            Throwable t = new Throwable("Callback registered here.");
            ApplicationErrorReport.CrashInfo crashInfo = new ApplicationErrorReport.CrashInfo(t);
            // Only callbacks whose class name starts with the Google Mobile Ads package prefix are
            // stored.
            if (!disabled && callback.getClass().getName().startsWith("com.google.android.gms.ads"))
                callbackInfo.put(callback, crashInfo);
        }

        public final void unregister(ComponentCallbacks callback) {
            if (!disabled)
                callbackInfo.remove(callback);
        }
    }

}
