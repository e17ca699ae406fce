/*
 * Shows a non-cancelable yes/no dialog asking whether to use a Google account, and records the
 * answer in the activity's boolean settings. Both answers set "askShouldUseGoogleAccount" to false
 * and set "shouldUseGoogleAccount" to the choice; only yes runs the supplied callback.
 */
package com.valtavik.library.common.dialog.account;

import android.view.View;

import com.valtavik.library.common.AbstractGameActivity;
import com.valtavik.library.common.R;
import com.valtavik.library.view.ButtonDialog;
import com.valtavik.library.view.ViewUtils;

import java.lang.ref.WeakReference;

public final class GoogleAccountDialog extends ButtonDialog {

    private Runnable onConfirm;
    /**
     * If the activity has been collected, clicks write no settings and skip onConfirm, but the
     * dialog still cancels.
     */
    private WeakReference<AbstractGameActivity> activityRef;

    public GoogleAccountDialog(AbstractGameActivity activity, Runnable onConfirm) {
        super(activity, ViewUtils.getTransparentTheme());
        this.activityRef = new WeakReference<AbstractGameActivity>(activity);
        this.onConfirm = onConfirm;
    }

    @Override
    public final void show() {
        setFullWidth();
        setTitle(R.string.askSigninGoogleAccountTitle);
        setMessage(R.string.askSigninGoogleAccountMessage);
        setCancelable(false);
        setNoButton(R.string.no, null);
        setYesButton(R.string.yes, null);
        setCancelable(false);
        super.show();
    }

    @Override
    protected final void onYesClick(View v) {
        ViewUtils.clearDialogListeners(this);
        AbstractGameActivity activity = activityRef.get();
        if (activity != null) {
            activity.setBooleanSetting("askShouldUseGoogleAccount", false);
            activity.setBooleanSetting("shouldUseGoogleAccount", true);
            // onConfirm is optional; the settings are written first, so the callback already sees
            // shouldUseGoogleAccount as true.
            if (onConfirm != null)
                onConfirm.run();
        }
        cancel();
    }

    @Override
    protected final void onNoClick(View v) {
        AbstractGameActivity activity = activityRef.get();
        if (activity != null) {
            activity.setBooleanSetting("askShouldUseGoogleAccount", false);
            activity.setBooleanSetting("shouldUseGoogleAccount", false);
        }
        cancel();
    }

}
