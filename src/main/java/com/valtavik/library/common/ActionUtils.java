/*
 * Static helpers shared by the games. They log to the crash reporter, build store and asset URLs,
 * launch share and email intents, and check device, network and activity state. Install and
 * version timestamps live in default shared preferences: getInstallTime writes both keys on first
 * use, and getDaysSinceLastVersion reads the version key. Most failures are caught and logged, and
 * a fallback value is returned instead of an exception.
 */
package com.valtavik.library.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.valtavik.library.common.games.GameServicesHelper;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.plus.PlusShare;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("DefaultLocale")
public final class ActionUtils {

    /**
     * A public, mutable list seeded with five package-name fragments in the static block below.
     */
    public static List<String> sharePackages = new ArrayList<String>();

    static {
        sharePackages.add("facebook");
        sharePackages.add("com.google.android.libraries.social.gateway.gatewayactivity");
        sharePackages.add("com.google.android.apps.plus");
        sharePackages.add("twitter");
        sharePackages.add("mail");
    }

    public static String getPolicyUrl(String policy) {
        return "file:///android_asset/policy/" + policy + "/policy.html";
    }

    public static void logCrashData(final String key, final String data) {
        if (data != null) {
            // Splits on newlines and passes each line with the same key to Crashlytics.a. A
            // failure on one line is logged and the loop continues with the next; null data does
            // nothing.
            for (String line : data.split("\n")) {
                try {
                    Crashlytics.a(key, line);
                } catch (Exception e) {
                    Log.e("BelAU", "Cannot log crash data for crashLitics", e);
                }
            }
        }
    }

    /**
     * Retrieve the current application name.
     *
     * @param con the context
     * @return the application label
     */
    public static String getAppName(final Context con) {
        String name = null;

        final ApplicationInfo ai = con.getApplicationInfo();
        final int stringId = ai.labelRes;

        // Check if label is defined, otherwise we retrieve it from
        // the non-localize one
        if (stringId == 0) {
            name = ai.nonLocalizedLabel.toString();
        } else {
            name = con.getString(stringId);
        }

        return name;
    }

    public static void logCrashLines(final String data) {
        if (data != null) {
            for (String line : data.split("\n")) {
                try {
                    Crashlytics.a(line);
                } catch (Exception e) {
                    Log.e("BelAU", "Cannot log crash data for crashLitics", e);
                }
            }
        }
    }

    public static void logCrashKeyValue(final String key, final String value) {
        // A null value is skipped; any exception from the reporter is logged instead of being
        // thrown.
        if (value != null) {
            try {
                Crashlytics.b(key, value);
            } catch (Exception e) {
                Log.e("BelAU", "Cannot log crash data for  crashLitics", e);
            }
        }
    }

    public static void logException(Throwable e) {
        // Writes to Logcat first, so the error is visible even if the crash reporter call fails.
        Log.e("Error", e.getMessage(), e);
        try {
            Crashlytics.logException(e);
        } catch (Exception ex) {
            Log.e("BelAU", "Cannot log crash data for firebase", ex);
        }
    }

    public static String getBeloteMarketUrl(Context context) {
        // The result is ignored here, and each market getter returns its fixed URL whatever the
        // context.
        checkGameApplication(context);

        String ret = "market://details?id=com.valtavik.adless.belote";

        return ret;
    }

    public static String getTaMarketUrl(Context context) {
        checkGameApplication(context);

        String ret = "market://details?id=com.valtavik.ta";

        return ret;
    }

    public static String getAdlessTaMarketUrl(Context context) {
        checkGameApplication(context);

        String ret = "market://details?id=com.valtavik.adless.ta";

        return ret;
    }

    public static String getSolitaireMarketUrl(Context context) {
        checkGameApplication(context);

        String ret = "market://details?id=com.valtavik.solitaire";

        return ret;
    }

    public static String getPresidentMarketUrl(Context context) {
        checkGameApplication(context);

        String ret = "market://details?id=com.valtavik.president";

        return ret;
    }

    /**
     * Failures return an empty string rather than a URL.
     */
    public static String getAdlessAppUrl(Activity activity) {
        String ret = "";

        try {

            // replace by adless package name
            checkGameApplication(activity);

            String currentPackage = activity.getPackageName();
            StringBuilder adLessPackage = new StringBuilder(20);
            // Every occurrence of the prefix is replaced; for example, com.valtavik.solitaire
            // becomes com.valtavik.adless.solitaire.
            adLessPackage.append(currentPackage.replace("com.valtavik", "com.valtavik.adless"));


            ret = "market://details?id=" + adLessPackage.toString();

        } catch (Exception e) {
            Log.e("ActionUtils", ">>> Error getting adless app url", e);
        }

        return ret;
    }

    public static void openMarket(Activity activity, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // The NEW_TASK flag opens the store in its own task. If no app can handle the URL, a
            // short toast is shown instead of an exception.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.e("ActionUtils", "Cannot go to market", e);
            Toast.makeText(activity, R.string.errorOpeningMarket, Toast.LENGTH_SHORT).show();
        }
    }

    public static void shareByEmail(Activity activity, CharSequence version) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("plain/text");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@games.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, version);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Wraps the intent in a chooser with the resource title, so the user picks a mail app each
        // time.
        activity.startActivity(Intent.createChooser(intent, activity.getText(R.string.pref_debug_send_mail)));
    }

    public static int getDaysSinceInstall(Context con) {
        // Divides elapsed milliseconds by 86,400,000, which fits in an int, then truncates. For
        // example, 36 hours gives 1 day.
        long currentTime = (System.currentTimeMillis() - getInstallTime(con)) / (1000 * 3600 * 24);

        return (int) currentTime;
    }

    public static long getMillisSinceInstall(Context con) {
        return System.currentTimeMillis() - getInstallTime(con);
    }

    public static long getDaysSinceLastVersion(Context con) {
        long currentTime = System.currentTimeMillis();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con.getApplicationContext());

        // A value of -1 means never stored; the current time is written, so the first call returns
        // 0.
        long oldTime = pref.getLong("lastVersionTS", -1);

        if (oldTime == -1) {
            oldTime = System.currentTimeMillis();

            SharedPreferences.Editor prefEdit = pref.edit();
            prefEdit.putLong("lastVersionTS", oldTime);
            prefEdit.apply();
        }

        // Truncated to whole days; for example, 47 hours since the timestamp gives 1.
        return (int) ((currentTime - oldTime) / (1000 * 3600 * 24));
    }


    public static boolean isSupportedDevice(final Activity activity) {

        boolean ret = false;

        try {

            // Requires an API level above Froyo, available Play Services, and a manufacturer
            // string without the excluded name. Any Throwable, for example from a missing services
            // class, yields false.
            ret = Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO;
            ret = ret && GameServicesHelper.isPlayServicesAvailable(activity);

            ret &= !(Build.MANUFACTURER.contains("Amazon"));

        } catch (Throwable t) {
            ret = false;
        }

        return ret;
    }

    public static boolean isNetworkAvailable(final Activity activity) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only Wi-Fi and mobile networks are checked; other network types count as unavailable.
        NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if (wifi != null && wifi.isConnected()) {
            return true;
        } else if (mobile != null && mobile.isConnected()) {
            return true;
        }

        return false;
    }

    public static long getInstallTime(Context con) {
        // Check first run
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con.getApplicationContext());

        long installTime = pref.getLong("installValue", -1);

        // On first use, the install time is also written as the last-version timestamp, so both
        // day counters start at the same point.
        if (installTime == -1) {
            installTime = System.currentTimeMillis();

            SharedPreferences.Editor prefEdit = pref.edit();
            prefEdit.putLong("installValue", installTime);
            prefEdit.putLong("lastVersionTS", installTime);
            prefEdit.apply();
        }

        return installTime;
    }

    /**
     * Returns -1 if the package information cannot be read.
     */
    public static int getVersionCode(Activity activity) {
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            return pInfo.versionCode;
        } catch (Exception e) {
            Log.e("Belote", "Cannot get application version : " + e.getMessage());
        }

        return -1;
    }

    public static String getVersionName(Activity activity) {
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // Returns an empty string on failure instead of null.
            return pInfo.versionName;
        } catch (Exception e) {
            Log.e("Belote", "Cannot get application version : " + e.getMessage());
        }

        return "";
    }

    public static boolean checkGameApplication(Context context) {

        boolean ret = false;

        try {
            // Every path returns false, including the caught-exception path.
            if (context.getApplicationContext() instanceof AbstractGameApplication) {

                context.getApplicationContext();
                return false;
            }
        }catch (Exception ignored){
            ignored.printStackTrace();
        }

        return ret;
    }

    public static String formatDuration(Context context, long duration) {

        StringBuilder builder = new StringBuilder();

        // Worked example: 3,725,000 ms is 3725 s. That is 0 days, then 1 hour leaving 125 s, then
        // 2 minutes leaving 5 s, so the output is 1, 2 and 5 followed by their unit strings. Any
        // milliseconds below one second are dropped.
        int durationInSec = (int) (duration / 1000);
        int nbDay = durationInSec / (24 * 60 * 60);

        if (nbDay > 0) {
            builder.append(nbDay);
            builder.append(context.getString(R.string.statsDays));
            builder.append(" ");

            durationInSec = durationInSec - (nbDay * 24 * 60 * 60);
        }

        int nbHour = durationInSec / (60 * 60);

        if (nbHour > 0) {
            builder.append(nbHour);
            builder.append(context.getString(R.string.statsHours));
            builder.append(" ");

            durationInSec = durationInSec - (nbHour * 60 * 60);
        }
        int nbMinute = durationInSec / 60;

        if (nbMinute > 0) {
            builder.append(nbMinute);
            builder.append(context.getString(R.string.statsMinutes));
            builder.append(" ");

            durationInSec = durationInSec - (nbMinute * 60);
        }


        // Seconds are shown when nonzero, or when there are no days, no hours and no minutes. In
        // that case 0 is shown as 1.
        if ((durationInSec > 0) || (((nbDay + nbHour + nbMinute) == 0))) {
            // This is reached with zero seconds only when days, hours and minutes are all zero, so
            // a duration under one second is shown as 1 second. An exact 1 day shows only the day
            // part.
            if ((((nbHour + nbMinute) == 0) && (durationInSec == 0))) {
                durationInSec = 1;
            }

            builder.append(durationInSec);
            builder.append(context.getString(R.string.statsSeconds));
        }

        return builder.toString();
    }

    private static boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean shareToGooglePlus(Activity activity, CharSequence text, Uri imageURI) {

        boolean ret = false;

        try {
            // Returns false without doing anything if the Plus app package is not installed. Any
            // exception while building or starting the intent is logged and also returns false.
            if (isPackageInstalled("com.google.android.apps.plus", activity)) {

                PlusShare.Builder builder = new PlusShare.Builder(activity);

                // Set text to share.
                builder.setText(text);

                // The intent is taken from the builder before the a calls below are made.
                Intent shareIntent = builder.getIntent();

                if (imageURI != null) {

                    String extension = MimeTypeMap.getFileExtensionFromUrl(imageURI.toString());
                    MimeTypeMap mime = MimeTypeMap.getSingleton();

                    String type = mime.getMimeTypeFromExtension(extension.toLowerCase());

                    // Share the image
                    builder.a("image/*");
                    builder.a(imageURI);

                    System.out.println(">>> FileImage : " + imageURI + "\n -- " + type);
                } else {
                    builder.a("text/plain");
                }

                activity.startActivity(shareIntent);
                ret = true;
            }
        } catch (Exception e) {
            Log.v("ActionUtils", "Exception while sending share data : " + e.getMessage());
        }

        return ret;
    }

    public static boolean hasFacebookShareTarget(Activity activity) {

        boolean facebookFound = false;

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");

        PackageManager packageManager = activity.getPackageManager();
        // Matches activities that accept plain-text ACTION_SEND. Either the package name or the
        // activity class name containing "facebook", lowercased with the app locale, counts as a
        // hit.
        List<ResolveInfo> activityList = packageManager.queryIntentActivities(sharingIntent, 0);
        if (!activityList.isEmpty()) {
            // search for Facebook
            for (final ResolveInfo app : activityList) {
                if ((app.activityInfo.packageName.toLowerCase(LocaleUtils.getLocale(activity))
                        .contains("facebook"))
                        || (app.activityInfo.name.toLowerCase(LocaleUtils.getLocale(activity))
                        .contains("facebook"))) {

                    facebookFound = true;
                    break;
                }
            }
        }

        return facebookFound;
    }

    public static boolean isActivityDestroyed(Activity activity){

        // Below API 17, the destroyed state cannot be queried, so false is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            return activity.isDestroyed();
        }

        return false;
    }
}
