/*
 * Holds the activity only through a weak reference, so an open dialog does not keep a finished
 * activity alive. A yes click after the activity has been collected just closes the dialog.
 */
package com.valtavik.ta.view.dialog;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.valtavik.library.common.TaskUtils;
import com.valtavik.library.view.ButtonDialog;
import com.valtavik.ta.base.R;
import com.valtavik.ta.util.AsyncTasks;
import com.valtavik.ta.util.ViewUtils;

import java.lang.ref.WeakReference;

/**
 * Asks for confirmation before every statistic is deleted; yes runs the reset in the background,
 * which refreshes the stats screen when done.
 */
public final class ResetStatsDialog extends ButtonDialog {
	private WeakReference<Activity> activityRef;

	public ResetStatsDialog(final Activity activity) {
		super(activity, ViewUtils.getTransparentTheme(), true);
		this.activityRef = new WeakReference<>(activity);
	}

	@Override
	public final void show() {
		setMessage(R.string.pref_ask_reset_stats);
		setYesButton(R.string.yes, null);
		setNoButton(R.string.no, null);
		super.show();
	}

	@Override
	protected final void onYesClick(final View v) {
		// The dialog is closed before the task starts, so it is already gone whether or not the
		// task starts.
		cancel();
		final Activity activity = activityRef.get();
		if (activity != null) {
			try {
				// The task gets the activity so the reset can refresh the stats screen when it
				// finishes.
				TaskUtils.executeTask(new AsyncTasks.ResetStatsTask(activity));
			} catch (Exception ex) {
				// A task that cannot be started is only logged; nothing is reset and the user sees
				// no message.
				Log.e("TAStats", "Cannot execute reset stats task", ex);
			}
		}
	}

	@Override
	protected final void onNoClick(final View v) {
		cancel();
	}
}
