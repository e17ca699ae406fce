/*
 * Applies the stored orientation and fullscreen preferences each time the activity starts, and
 * dismisses any tracked dialog when it pauses. The orientation codes are "1" for portrait, "2" for
 * landscape, and anything else for user rotation.
 */
package com.valtavik.library.common;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.WindowManager;

public class AbstractPreferenceActivity extends PreferenceActivity {


    private boolean rotationLocked;
    /**
     * This dialog is dismissed and dropped on every pause, so it never outlives the visible
     * activity.
     */
    private Dialog dialog;

    protected final void lockRotation() {
        rotationLocked = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        String ret = null;

        SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        ret = pm.getString("orientation", null);


        // With no stored orientation, forceLandscapeOrientation decides. If it is true, "2" is
        // saved, so later starts read it directly. If it is false, "3" is used but not saved, so
        // this check runs again next time.
        if (ret == null) {
            // default orientation
            boolean forceLandscape = pm.getBoolean("forceLandscapeOrientation", false);

            if (forceLandscape) {
                ret = "2";

                SharedPreferences.Editor prefsEdit = pm.edit();
                prefsEdit.putString("orientation", ret);
                prefsEdit.apply();
            } else {
                ret = "3";
            }
        }

        if ("1".equals(ret)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if ("2".equals(ret)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            // Any other value, including the unsaved "3", falls back to user-controlled rotation.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }

        pm = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean fullscreen = pm.getBoolean("fullscreen", false);

        // The window gets either the fullscreen flag or the force-not-fullscreen flag, so one of
        // the two is always set.
        if (fullscreen) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }


    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Errors while dismissing are only logged, and the reference is cleared in every case.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            Log.e("BeloteOptions", "Cannot close dialog", e);
        }
        dialog = null;
    }
}
