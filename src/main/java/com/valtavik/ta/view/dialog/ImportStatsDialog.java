package com.valtavik.ta.view.dialog;

import android.app.Activity;
import android.view.View;

import com.valtavik.library.view.ButtonDialog;
import com.valtavik.ta.base.R;
import com.valtavik.ta.stats.TAStatsActivity;
import com.valtavik.ta.util.ViewUtils;

import java.lang.ref.WeakReference;

/**
 * Asks for confirmation before the statistics saved on the SD card replace the current ones; yes
 * imports them and reloads the stats screen.
 */
public final class ImportStatsDialog extends ButtonDialog {
	private WeakReference<Activity> activityRef;

	public ImportStatsDialog(final Activity activity) {
		super(activity, ViewUtils.getTransparentTheme(), true);
		this.activityRef = new WeakReference<>(activity);
	}

	@Override
	public final void show() {
		setMessage(R.string.pref_ask_import_stats);
		setYesButton(R.string.yes, null);
		setNoButton(R.string.no, null);
		super.show();
	}

	@Override
	protected final void onYesClick(final View v) {
		cancel();
		final Activity activity = activityRef.get();
		if (activity != null) {
			// true restarts the stats screen, so the figures are read again.
			TAStatsActivity.importStats(activity, true);
		}
	}

	@Override
	protected final void onNoClick(final View v) {
		cancel();
	}
}
