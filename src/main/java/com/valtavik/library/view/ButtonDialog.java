package com.valtavik.library.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtavik.library.common.R;

/**
 * A class that displays a window with up to three buttons, above a game layout
 */
public class ButtonDialog extends Dialog implements View.OnClickListener {

	private CharSequence message;
	private CharSequence title;
	private View.OnClickListener yesListener;
	private View.OnClickListener noListener;
	private View.OnClickListener neutralListener;
	private View customView;
	private boolean hasNeutralButton;
	private boolean hasNoButton = true;
	private boolean fullWidth;
	private int messageColor;

	/**
	 * Creates a new button dialog
	 * 
	 * @param context the context of the dialog
	 * @param theme the theme of the dialog
	 * @param fullscreen whether the dialog window is shown fullscreen
	 */
	public ButtonDialog(final Context context, final int theme, final boolean fullscreen) {
		super(context, theme);

		// Remove window header
		if (PreferenceManager.getDefaultSharedPreferences(this.getContext().getApplicationContext()).getBoolean("fullscreen", Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT)) {
			this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			if (fullscreen) {
				this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			}
		}

		// Make window transparent
		if (this.getWindow() != null && this.getWindow().getDecorView() != null && this.getWindow().getDecorView().getBackground() != null) {
			// The decor background is made fully transparent so only the layout's own
			// dialog_background, set in show(), is visible.
			this.getWindow().getDecorView().getBackground().setAlpha(0);
		}

		// resize the dialog when the keyboard is shown
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// NOT_TOUCH_MODAL passes touches outside the dialog to the windows behind it.
		// WATCH_OUTSIDE_TOUCH still reports them to this dialog as ACTION_OUTSIDE.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

		final WindowManager.LayoutParams lp = this.getWindow().getAttributes();

		// Center the dialog on screen
		lp.gravity = Gravity.CENTER;
		this.getWindow().setGravity(Gravity.CENTER);

		this.getWindow().setAttributes(lp);
		// Content is inflated in the constructor so findViewById in the setters, such as
		// setButtonText, finds the buttons before show().
		this.setContentView(R.layout.alert_dialog);
	}

	public ButtonDialog(final Context context, final int theme) {
		this(context, theme, true);
	}

	@Override
	public void dismiss() {
		try {
			// super.dismiss throws IllegalArgumentException when the window is no longer attached,
			// for example once its activity is gone. The error is logged and swallowed so callers
			// can dismiss at any time.
			super.dismiss();
		} catch (final IllegalArgumentException e) {
			Log.w("GameLib", "Error closing modal dialog : " + e.getMessage());
		}
	}

	/**
	 * Sets that the dialog can use the full width of the screen
	 */
	public final void setFullWidth() {
		this.fullWidth = true;
	}

	/**
	 * Set the dialog message (as CharSequence)
	 * 
	 * @param message the message
	 */
	public final void setMessage(final CharSequence message) {
		this.message = message;
	}

	/**
	 * Set the dialog message (as a resource id)
	 * 
	 * @param message the message as a resource id
	 */
	public final void setMessage(final int message) {
		this.message = getContext().getText(message);
	}

	@Override
	public void setTitle(CharSequence title) {
		this.title = title;
	}

	@Override
	public void setTitle(int titleId) {
		this.title = getContext().getText(titleId);
	}

	@Override
	public void onClick(final View view) {
		final int id = view.getId();

		if (R.id.yesButton == id) {
			this.onYesClick(view);
		} else if (R.id.noButton == id) {
			this.onNoClick(view);
		} else if (R.id.neutralButton == id) {
			this.onNeutralClick(view);
		}
	}

	/**
	 * Called when yes is clicked
	 * 
	 * @param v the button
	 */
	protected void onYesClick(final View v) {
		if (yesListener != null) {
			yesListener.onClick(v);
		}
		this.dismiss();
	}

	/**
	 * Called when no is clicked
	 * 
	 * @param v the button
	 */
	protected void onNoClick(final View v) {
		if (noListener != null) {
			noListener.onClick(v);
		}
		// The no button cancels rather than dismisses, so an OnCancelListener fires for it as well
		// as the dismiss listener. The yes and neutral buttons only dismiss. In every case the
		// caller's listener runs before the dialog closes.
		this.cancel();
	}

	/**
	 * Called when neutral button is clicked
	 * 
	 * @param v the button
	 */
	protected void onNeutralClick(final View v) {
		if (neutralListener != null) {
			neutralListener.onClick(v);
		}
		this.dismiss();
	}

	/**
	 * Sets the custom view to display in the dialog
	 * 
	 * @param view the view
	 */
	public final void setCustomView(final View view) {
		this.customView = view;
	}

	private void setButtonText(final int id, final CharSequence text) {
		final Button b = (Button) this.findViewById(id);
		// Null or empty text keeps the label from the layout, and a missing button is ignored.
		if (b != null && text != null && text.length() > 0) {
			b.setText(text);
		}
	}

	/**
	 * Sets the dialog neutral button text (as CharSequence)
	 * 
	 * @param text the neutral button text
	 */
	public final void setNeutralButton(final CharSequence text) {
		this.setButtonText(R.id.neutralButton, text);
		this.neutralListener = null;
		// The neutral button is shown only because this flag is set, and it then has no listener
		// of its own.
		this.hasNeutralButton = true;
	}

	/**
	 * Sets the dialog yes button text (as a resource id) with a listener
	 * 
	 * @param yes the yes button text
	 * @param listener the listener
	 */
	public final void setYesButton(final int yes, final View.OnClickListener listener) {
		this.setButtonText(R.id.yesButton, this.getContext().getString(yes));
		this.yesListener = listener;
	}

	/**
	 * Sets the dialog yes button text (as CharSequence)
	 * 
	 * @param yes the yes button text
	 */
	public final void setYesButton(final CharSequence yes) {
		this.setButtonText(R.id.yesButton, yes);
		this.yesListener = null;
	}

	/**
	 * Sets the dialog no button text (as a resource id) with a listener
	 * 
	 * @param no the no button text
	 * @param listener the listener
	 */
	public final void setNoButton(final int no, final View.OnClickListener listener) {
		this.setButtonText(R.id.noButton, this.getContext().getString(no));
		this.noListener = listener;
	}

	@Override
	public void show() {
		// Stored settings are applied to the inflated views here, just before display, so values
		// changed after show() take effect only on the next show().
		final CharSequence message = this.message;
		final boolean noButton = this.hasNoButton;
		final boolean neutralButton = this.hasNeutralButton;

		if (this.title == null) {
			this.findViewById(R.id.windowTitle).setVisibility(View.GONE);
			this.findViewById(R.id.windowTitleSeparator).setVisibility(View.GONE);
		} else {
			final TextView titleTxt = (TextView) this.findViewById(R.id.windowTitle);
			titleTxt.setText(title);
		}

		if (message == null) {
			this.findViewById(R.id.message).setVisibility(View.GONE);
		} else {
			final TextView tv = (TextView) this.findViewById(R.id.message);
			tv.setText(message);
			// A zero value skips this step. The value is passed to setTextAppearanceCompat as a
			// text appearance.
			if (this.messageColor != 0) {
				ViewUtils.setTextAppearanceCompat((TextView) findViewById(R.id.message), messageColor);
			}
		}

		this.findViewById(R.id.windowContent).setBackgroundResource(R.drawable.dialog_background);
		final LinearLayout buttons = (LinearLayout) this.findViewById(R.id.buttonBar);

		// Set the button handler
		this.findViewById(R.id.yesButton).setOnClickListener(this);
		this.findViewById(R.id.yesButton).setBackgroundResource(R.drawable.grey_button_selector);

		// Each hidden button takes 1 off the button bar's weight sum so the remaining buttons fill
		// the bar. For example, a sum of 3 with the neutral button hidden becomes 2, and with the
		// no button also hidden becomes 1.
		if (!neutralButton) {
			if (this.findViewById(R.id.neutralButton).getVisibility() != View.GONE) {
				buttons.setWeightSum(buttons.getWeightSum() - 1.0f);
			}
			this.findViewById(R.id.neutralButton).setVisibility(View.GONE);
		} else {
			this.findViewById(R.id.neutralButton).setOnClickListener(this);
			this.findViewById(R.id.neutralButton).setBackgroundResource(R.drawable.grey_button_selector);
		}

		if (!noButton) {
			if (this.findViewById(R.id.noButton).getVisibility() != View.GONE) {
				buttons.setWeightSum(buttons.getWeightSum() - 1.0f);
			}
			this.findViewById(R.id.noButton).setVisibility(View.GONE);
		} else {
			this.findViewById(R.id.noButton).setOnClickListener(this);
			this.findViewById(R.id.noButton).setBackgroundResource(R.drawable.grey_button_selector);
		}

		if (customView != null) {
			final LinearLayout container = (LinearLayout) this.findViewById(R.id.alertDialogContainter);
			final View contentView = customView;
			if (contentView.getParent() instanceof ViewGroup) {
				((ViewGroup) contentView.getParent()).removeView(contentView);
			}
			container.addView(contentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}

		// Full width widens both the content view and the window to match the parent, with
		// alert_dialog_margin on each side when that margin is positive.
		if (this.fullWidth) {
			final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) this.findViewById(R.id.windowContent).getLayoutParams();
			layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;

			final int margin = this.getContext().getResources().getDimensionPixelSize(R.dimen.alert_dialog_margin);
			if (margin > 0) {
				layoutParams.leftMargin = margin;
				layoutParams.rightMargin = margin;
			}

			final WindowManager.LayoutParams params = this.getWindow().getAttributes();
			params.width = WindowManager.LayoutParams.MATCH_PARENT;
			this.getWindow().setAttributes(params);
		}

		// The parent show runs last so every view is configured before the first draw.
		super.show();
	}

	/**
	 * Clears the listeners of the dialog
	 */
	public final void clearListeners() {
		// Dropping the click listeners and stored callbacks stops the buttons and the dialog from
		// keeping the caller's listeners alive. ViewUtils.clearDialogListeners calls this.
		this.findViewById(R.id.neutralButton).setOnClickListener(null);
		this.neutralListener = null;
		this.findViewById(R.id.noButton).setOnClickListener(null);
		this.noListener = null;
		this.findViewById(R.id.yesButton).setOnClickListener(null);
		this.yesListener = null;
	}

}
