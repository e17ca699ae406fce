/*
 * Asks for confirmation before a running game is replaced by a new one, with a checkbox to stop
 * showing this warning. Both buttons cancel the dialog, so onCancel runs on yes, no and back
 * presses alike and stores warnGameStartedDialog=false whenever the box is checked. Yes also asks
 * the activity to show its finish dialog.
 */
package com.valtavik.ta.view;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;

import com.valtavik.library.view.ButtonDialog;
import com.valtavik.ta.TarotAfricainActivity;
import com.valtavik.ta.base.R;
import com.valtavik.ta.ctrl.TAGameCtrl;
import com.valtavik.ta.util.ViewUtils;

import java.lang.ref.WeakReference;

/**
 * display a popup to warn that a new game will be started, asking for confirmation
 */
@SuppressLint("CommitPrefEdits")
public final class WarnGameStartedDialog extends ButtonDialog implements DialogInterface.OnCancelListener, View.OnClickListener {
	private CheckBox dontShowAgainBox;
	/**
	 * Held weakly; show adds the message and checkbox only while the controller is still
	 * referenced.
	 */
	private WeakReference<TAGameCtrl> gameCtrlRef;
	private WeakReference<TarotAfricainActivity> activityRef;

	public WarnGameStartedDialog(final TarotAfricainActivity activity, final TAGameCtrl gameCtrl) {
		super(activity, ViewUtils.getTransparentTheme(), true);
		this.gameCtrlRef = new WeakReference<>(gameCtrl);
		this.activityRef = new WeakReference<>(activity);
	}

	@Override
	public final void show() {
		final TAGameCtrl gameCtrl = gameCtrlRef.get();
		if(gameCtrl != null) {
			setMessage(getContext().getString(R.string.warnGameAlreadyStarted));
			dontShowAgainBox = new CheckBox(getContext());
			dontShowAgainBox.setText(R.string.shouldNotShow);
			setCustomView(dontShowAgainBox);
		}
		setYesButton(R.string.yes, null);
		setNoButton(R.string.cancel, null);
		setOnCancelListener(this);
		super.show();
	}

	@Override
	public final void onCancel(final DialogInterface dialog) {
		com.valtavik.library.view.ViewUtils.clearDialogListeners(dialog);
		final TarotAfricainActivity activity = activityRef.get();
		if(activity == null) {
			return;
		}
		// The box is null when show ran without a game controller.
		if(dontShowAgainBox != null && dontShowAgainBox.isChecked()) {
			final SharedPreferences.Editor prefs = activity.getDefaultPreferences().edit();
			prefs.putBoolean("warnGameStartedDialog", false);
			// apply writes the preference asynchronously.
			prefs.apply();
		}
	}

	@Override
	protected final void onYesClick(final View v) {
		// Cancelling routes through onCancel, so the checkbox choice is saved on yes as well.
		cancel();
		final TarotAfricainActivity activity = activityRef.get();
		if(activity != null) {
			activity.showFinishDialog();
		}
	}

	@Override
	protected final void onNoClick(final View v) {
		cancel();
	}
}
