/*
 * Non-cancelable consent dialog that offers personalized ads, non-personalized ads and,
 * optionally, an ad-free version. The constructor sets up the window and inflates the layout, and
 * show() wires the buttons each time the dialog is shown. An ad choice writes "0" or "1" to the
 * "useNPA" preference, shows a thanks toast, calls the matching ConsentCallback method and
 * dismisses; the ad-free button only calls back and dismisses. The back key counts as choosing
 * personalized ads.
 */
package com.valtavik.library.common.ads;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.valtavik.library.common.R;
import com.valtavik.library.common.prefs.AdsConsentPrefs;
import com.valtavik.library.view.ViewUtils;

public final class ConsentDialog extends Dialog
		implements OnCancelListener, OnKeyListener, View.OnClickListener {

	private ConsentCallback listener;
	private boolean withAdFree;

	public ConsentDialog(Context context, boolean isWithAdFree, ConsentCallback l) {
		super(context, ViewUtils.getDialogTheme());

		SharedPreferences params = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
		// The "fullscreen" preference decides whether the title bar is removed; its default is
		// true on every API level above 4.
		boolean fullscreen = params.getBoolean("fullscreen", Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT);
		if (fullscreen) {
			// requestFeature has to run before setContentView, which comes at the end of the
			// constructor.
			getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		}
		if (getWindow() != null && getWindow().getDecorView() != null
				&& getWindow().getDecorView().getBackground() != null) {
			// A transparent decor background leaves only the dialog_background drawable that
			// show() sets on windowContent visible.
			getWindow().getDecorView().getBackground().setAlpha(0);
		}

		// Back and outside touches do not cancel the dialog; the back key is handled instead in
		// onKey.
		setCancelable(false);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// With NOT_TOUCH_MODAL, touches outside the dialog go to the windows behind it, and
		// WATCH_OUTSIDE_TOUCH still reports them to the dialog.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
		WindowManager.LayoutParams params1 = getWindow().getAttributes();
		params1.gravity = Gravity.CENTER;
		getWindow().setGravity(Gravity.CENTER);

		getWindow().setAttributes(params1);

		this.listener = l;
		this.withAdFree = isWithAdFree;

		setContentView(R.layout.ad_consent_form_dialog);
	}

	@Override
	public void dismiss() {
		// An IllegalArgumentException from dismissing is logged instead of thrown, so the choice
		// handlers can call dismiss without guarding it.
		try {
			super.dismiss();
		} catch (IllegalArgumentException e) {
			Log.w("ValtavikLib", "Error closing consent ads dialog : " + e.getMessage());
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		Log.d("ConsentDlg", ">>> DIALOG CANCELLED");
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (R.id.relevantAdsButton == id) {
			chooseRelevantAds();
		} else if (R.id.lessRelevantAdsButton == id) {
			// Non-personalized is stored as "1", which AdsManager.isNonPersonalized reads as true.
			applyChoice("1");
			listener.useNPA();
			dismiss();
		} else if (R.id.adsFreeButton == id) {
			// The ad-free choice stores no preference and shows no toast, so hasNoNpaChoice stays
			// true until an ad choice is made.
			this.listener.useAdFreeVersion();
			dismiss();
		} else if (R.id.privacyMessage == id) {
			// The dialog stays open while the privacy policy is shown.
			AdsConsentPrefs.showPrivacyPolicy(getContext());
		}
	}

	private void chooseRelevantAds() {
		applyChoice("0");
		this.listener.dontUseNPA();
		dismiss();
	}

	private void applyChoice(String choice) {
		storeNpaChoice(getContext(), choice);
		showThanksToast();
		Log.d("ConsentDlg", ">>> SET USE NPA ADS / " + choice);
	}

	/**
	 * Public so the same "useNPA" value can be written without the dialog; apply saves in the
	 * background.
	 */
	public static void storeNpaChoice(Context context, String choice) {
		final Editor edit = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
		edit.putString("useNPA", choice);
		edit.apply();
	}

	private void showThanksToast() {
		Toast.makeText(getContext(), R.string.consent_choice_done, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void show() {
		setOnCancelListener(this);
		setOnKeyListener(this);

		// The buttons are found and wired here, after the constructor has inflated the layout, and
		// they are wired again on each show.
		findViewById(R.id.windowContent).setBackgroundResource(R.drawable.dialog_background);
		Button button = (Button) findViewById(R.id.relevantAdsButton);
		button.setBackgroundResource(R.drawable.grey_button_selector);
		button.setOnClickListener(this);
		button = (Button) findViewById(R.id.lessRelevantAdsButton);
		button.setBackgroundResource(R.drawable.grey_button_selector);
		button.setOnClickListener(this);
		button = (Button) findViewById(R.id.adsFreeButton);
		// When hidden with GONE, the ad-free button takes no space and has no listener.
		if (!this.withAdFree) {
			button.setVisibility(View.GONE);
		} else {
			button.setBackgroundResource(R.drawable.grey_button_selector);
			button.setOnClickListener(this);
		}

		findViewById(R.id.privacyMessage).setOnClickListener(this);

		MarginLayoutParams params = ((MarginLayoutParams) findViewById(R.id.windowContent).getLayoutParams());
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		int marigins = getContext().getResources().getDimensionPixelSize(R.dimen.alert_dialog_margin);
		// Margins are set only when the dimension is positive; otherwise the layout's own margins
		// stay.
		if (marigins > 0) {
			params.leftMargin = marigins;
			params.rightMargin = marigins;
		}
		android.view.WindowManager.LayoutParams params2 = getWindow().getAttributes();
		params2.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(params2);

		super.show();
	}

	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back records the personalized choice; the method returns false, so the event is not
			// marked as consumed.
			chooseRelevantAds();
		}
		return false;
	}
}
