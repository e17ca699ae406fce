/*
 * Lets the player email a comment with game and device details attached. showCommentDialog opens a
 * dialog with a four-line text field, and its Email button runs SendCommentListener. On a click,
 * the listener dismisses the dialog and, for non-empty text, builds a send intent. The intent's
 * body is the comment, then the game context description, then points info, then the block from
 * appendDeviceInfo. appendDeviceInfo reads the version helpers and, on its first call, stores a
 * first-use timestamp in the default shared preferences. The listener holds only weak references
 * and does nothing if the activity or controller has been collected.
 */
package com.valtavik.ta.util;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.valtavik.library.common.ads.AdsManager;
import com.valtavik.library.view.ButtonDialog;
import com.valtavik.ta.base.R;
import com.valtavik.ta.ctrl.TAGameCtrl;

import java.lang.ref.WeakReference;

/**
 * Utility class used to build the feedback process
 */
public final class FeedbackUtils {

    /***
     * Display the dialog in order to send a comment to the application provider by email
     * 
     * @param activity
     *            the associated activity which called this method
     * @param ctrl
     *            the current game controller of the application
     */
    public static void showCommentDialog(final Activity activity, final TAGameCtrl ctrl) {
        // The theme comes from this package's ViewUtils, which picks the app's own transparent
        // style below API 11 and the library's style from 11 on.
        final ButtonDialog dialog = new ButtonDialog(activity, ViewUtils.getTransparentTheme(), false);
        dialog.setTitle(R.string.addCommentTitle);
        dialog.setMessage(R.string.addCommentMessage);
        final EditText input = new EditText(activity);
        input.setLines(4);
        // Top gravity starts the text at the top of the four-line box instead of its vertical
        // centre.
        input.setGravity(Gravity.TOP);
        dialog.setCustomView(input);
        // The dialog and the input are handed to the listener so it can dismiss the dialog and
        // read the typed text itself when Email is pressed.
        dialog.setYesButton(R.string.email, new SendCommentListener(activity, dialog, input, ctrl));
        dialog.setNoButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
                // Cancel only dismisses the dialog; the typed text is dropped and nothing is sent.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Create all device info needed for debug/bug/comments
     * 
     * @param activity
     *            the associated activity of the application
     * @param builder
     *            the string builder where you are adding the info
     */
    public static void appendDeviceInfo(final Activity activity, final StringBuilder builder) {
        // The dashed separators before and after this block set the device details apart from the
        // comment and game text above them.
        builder.append("\n\n-------------------------------------------------\n\n");
        builder.append(activity.getString(R.string.app_name));
        builder.append(" - ");
        builder.append(getVersionName(activity));
        // The header line ends up as, e.g., "AppName - 1.2.1_B530 -- a&b--", where a and b are the
        // interstitial and launch counters from AdsManager.
        builder.append("_B");
        builder.append(getVersionCode(activity));
        builder.append(" -- ");
        builder.append(AdsManager.getInterstitialCounter());
        builder.append("&");
        builder.append(AdsManager.getLaunchCounter());
        builder.append("--\n");
        builder.append("Android version : ").append(Build.VERSION.SDK_INT).append("\n");
        builder.append("Version release : ").append(Build.VERSION.RELEASE).append("\n");
        builder.append("Manufacturer : ").append(Build.MANUFACTURER).append("\n");
        builder.append("Device : ").append(Build.DEVICE).append(" -\n");
        builder.append("Model : ").append(Build.MODEL).append("\n");
        builder.append("Long : ");
        // get install value from SharedPreferences
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity
                .getApplicationContext());
        // The default -1 marks "not yet stored": the first call saves the current time, and later
        // calls read back that same value, so every report from one install carries the same
        // number.
        long installValue = pref.getLong("installValue", -1L);
        if (installValue == -1L) {
            installValue = System.currentTimeMillis();
            final SharedPreferences.Editor editor = pref.edit();
            editor.putLong("installValue", installValue);
            // commit writes synchronously, so the value is on disk before the rest of the report
            // is built.
            editor.commit();
        }
        builder.append(installValue).append("\n");
        final Display display = activity.getWindowManager().getDefaultDisplay();
        // The display size comes from the library ViewUtils, while the density lines below come from a
        // separate DisplayMetrics read of the same display.
        final Point point = com.valtavik.library.view.ViewUtils.getDisplaySize(display);
        // write Build ID
        builder.append("P-ID : ").append(Build.ID).append("\n");
        // Width and height come from the library display size, e.g. "Display : 1080x1920".
        builder.append("Display : ").append(point.x).append("x").append(point.y).append("\n");
        final DisplayMetrics metrics = new DisplayMetrics();
        // getMetrics fills the empty DisplayMetrics object in place; only density and densityDpi
        // are written out.
        display.getMetrics(metrics);
        builder.append("Density ").append(metrics.density).append("\n");
        builder.append("Density dpi ").append(metrics.densityDpi).append("\n");
        builder.append("\n\n-------------------------------------------------\n");
    }

    /**
     * Get our version name of the application
     * 
     * @param activity
     *            the associated activity of the application
     * @return the version (e.g. 1.2.1) of the application
     */
    public static String getVersionName(final Activity activity) {
        String version = "";
        try {
            // Flag 0 asks for the basic package info only, which is enough for versionName.
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // On failure the empty string is returned, so the device header shows nothing between
            // " - " and "_B".
            Log.e("Belote", "Cannot get application version : " + e.getMessage());
        }
        return version;
    }

    /**
     * Get the version code of the application
     * 
     * @param activity
     *            the associated activity of the application
     * @return the version code (e.g. 530) of the application
     */
    public static int getVersionCode(final Activity activity) {
        // -1 is returned when the lookup fails, which shows up as "_B-1" in the device header.
        int version = -1;
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            version = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Belote", "Cannot get application version : " + e.getMessage());
        }
        return version;
    }

    /**
     * Click handler for the Email button; it builds and launches the feedback mail from the
     * dialog's text.
     */
    private final static class SendCommentListener implements View.OnClickListener {
        private WeakReference<Activity> activityRef;
        private WeakReference<TAGameCtrl> ctrlRef;
        private WeakReference<EditText> textRef;
        private WeakReference<ButtonDialog> dialogRef;

        public SendCommentListener(final Activity activity, final ButtonDialog dialog, final EditText text,
                final TAGameCtrl ctrl) {
            super();
            this.activityRef = new WeakReference<Activity>(activity);
            this.ctrlRef = new WeakReference<TAGameCtrl>(ctrl);
            this.textRef = new WeakReference<EditText>(text);
            this.dialogRef = new WeakReference<ButtonDialog>(dialog);
        }

        @Override
        public final void onClick(final View v) {
            // If the activity or the controller is gone, the click returns at once and leaves the
            // dialog open.
            final Activity activity = this.activityRef.get();
            final TAGameCtrl ctrl = this.ctrlRef.get();
            if ((ctrl == null) || (activity == null)) {
                return;
            }
            final EditText text = this.textRef.get();
            final ButtonDialog dialog = this.dialogRef.get();
            // The dialog is dismissed before the text is read; the EditText still holds its
            // content after dismissal.
            if (dialog != null) {
                dialog.dismiss();
            }
            if (text != null) {
                final String s = text.getText().toString();
                // Empty text shows a toast and no mail is started.
                if (TextUtils.isEmpty(text.getText())) {
                    Toast.makeText(activity, activity.getString(R.string.messageNotSentBecauseEmpty),
                            Toast.LENGTH_SHORT).show();
                } else {
                    // One timestamp feeds both the subject and the game context description, so a
                    // received mail can be matched to its attached game dump.
                    final long timestamp = System.currentTimeMillis();
                    final Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("plain/text");
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@mail.example" });
                    intent.putExtra(Intent.EXTRA_SUBJECT, (CharSequence) new StringBuilder(20).append(
                            activity.getString(R.string.app_name)).append(" - ").append(timestamp));
                    // Starting capacity for the body, which holds the comment, the game dump, the
                    // points info and the device block.
                    final StringBuilder builder = new StringBuilder(10000);
                    builder.append(activity.getString(R.string.addComment)).append("\n");
                    builder.append(s).append("\n\n");
                    // Body order: the comment, then the game context description, then points info
                    // for that context, then device info.
                    ctrl.getGameContext().describe(timestamp, builder);
                    ctrl.getPointManager().appendPointsInfo(builder, ctrl.getGameContext());
                    builder.append("\n");
                    appendDeviceInfo(activity, builder);
                    intent.putExtra(Intent.EXTRA_TEXT, (CharSequence) builder);
                    // NEW_TASK starts the mail app in its own task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The chooser lets the user pick which app sends the mail, with a title from
                    // resources.
                    activity.startActivity(Intent.createChooser(intent, activity
                            .getString(R.string.pref_debug_send_mail)));
                }
            }
        }
    }
}
