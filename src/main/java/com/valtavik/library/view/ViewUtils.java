package com.valtavik.library.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valtavik.library.common.AbstractGameActivity;
import com.valtavik.library.common.ActionUtils;
import com.valtavik.library.common.R;
import com.valtavik.library.common.games.ActivityHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The class that stores utility methods for views.
 * Static helpers that use the newer platform call when the SDK allows it. They fall back to the
 * older call below that level, and also when the newer call throws.
 */
public final class ViewUtils {

	/**
	 * Make the view with the given id the next view forward from the specified view.
	 *
	 * @param fromView the from view
	 * @param viewId   the id of the view
	 */
	public static void setNextFocusForward(final View fromView, final int viewId) {
		if (fromView == null) {
			return;
		}
		fromView.setNextFocusForwardId(viewId);
	}

	/**
	 * Sets the text appearance.
	 *
	 * @param textView             the text view
	 * @param styleResourceId the style resource id
	 */
	public static void setTextAppearanceCompat(final TextView textView, final int styleResourceId) {
		if (textView == null) {
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			try {
				textView.setTextAppearance(styleResourceId);
				return;
			} catch (Throwable ignore) {
			}
		}
		// Reached below API 23, or when the single-argument call threw.
		textView.setTextAppearance(textView.getContext(), styleResourceId);
	}

	/**
	 * Compatibility method to obtain a color.
	 * <p/>
	 * Use this method instead of {@link android.content.Context#getResources()} and then Resources.getColor().  // NOSONAR
	 *
	 * @param context the context
	 * @param colorId the color id
	 * @return the color
	 */
	public static int getColorCompat(final Context context, final int colorId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return getColorApi23(context, colorId);
		}
		return getColorLegacy(context, colorId);
	}

	/**
	 * Gets the color (requires api >= 23).
	 *
	 * @param context the context
	 * @param colorId the color id
	 * @return the color
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private static int getColorApi23(final Context context, final int colorId) {
		try {
			return context.getColor(colorId);
		} catch (Throwable ignore) {
			// Any Throwable from Context.getColor is retried through Resources.getColor.
			return getColorLegacy(context, colorId);
		}
	}

	/**
	 * Gets the color (deprecated since api 23).
	 *
	 * @param context the context
	 * @param colorId the color id
	 * @return the color
	 */
	@SuppressWarnings("deprecation")
	private static int getColorLegacy(final Context context, final int colorId) {
		return context.getResources().getColor(colorId);
	}

	/**
	 * Compatibility method to obtain a drawable.
	 * <p/>
	 * Use this method instead of {@link android.content.Context#getResources()} and then Resources.getDrawable(). // NOSONAR
	 *
	 * @param context    the context
	 * @param drawableId the drawable id
	 * @return the drawable
	 */
	public static Drawable getDrawableCompat(final Context context, final int drawableId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return ViewUtils.getDrawableApi23(context, drawableId);
		}
		return getDrawableLegacy(context, drawableId);
	}

	/**
	 * Gets the drawable (requires api >= 23).
	 *
	 * @param context    the context
	 * @param drawableId the drawable id
	 * @return the drawable
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private static Drawable getDrawableApi23(final Context context, final int drawableId) {
		try {
			return context.getDrawable(drawableId);
		} catch (Throwable ignore) {
			// Any Throwable from Context.getDrawable is retried through Resources.getDrawable.
			return getDrawableLegacy(context, drawableId);
		}
	}

	/**
	 * Gets the drawable (deprecated since api 23).
	 *
	 * @param context    the context
	 * @param drawableId the drawable id
	 * @return the drawable
	 */
	@SuppressWarnings("deprecation")
	private static Drawable getDrawableLegacy(final Context context, final int drawableId) {
		return context.getResources().getDrawable(drawableId);
	}

	/**
	 * Sets background of the view (setBackground if API >= 16, then always setBackgroundDrawable).
	 *
	 * @param view     the view
	 * @param drawable the drawable
	 */
	@SuppressWarnings("deprecation")
	public static void setBackground(final View view, final Drawable drawable) {
		if (view == null) {
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			try {
				view.setBackground(drawable);
			} catch (Throwable ignore) {
				setBackgroundDrawableLegacy(view, drawable);
			}
		}
		// Runs on every API level, also after setBackground succeeded, as the method doc states.
		setBackgroundDrawableLegacy(view, drawable);
	}

	/**
	 * Sets the background drawable (deprecated since api 16).
	 *
	 * @param view     the view
	 * @param drawable the drawable
	 */
	private static void setBackgroundDrawableLegacy(final View view, final Drawable drawable) {
		// Called through reflection; a missing method or failed call is only logged.
		invokeMethodQuietly(view, "setBackgroundDrawable", new Class[]{Drawable.class}, new Object[]{drawable});
	}


	/**
	 * Executes the given method
	 *
	 * @param target     the target
	 * @param methodName the method name
	 * @param parameters the parameters
	 * @param values     the values
	 */
	private static void invokeMethodQuietly(final Object target, final String methodName, final Class<?>[] parameters, final Object[] values) {
		try {
			// getMethod finds public methods only, inherited ones included. A null target also
			// ends in the catch, since getClass throws.
			final Method method = target.getClass().getMethod(methodName, parameters);
			method.invoke(target, values);
		} catch (Exception ignore) {
			Log.w("ViewUtils", "Cannot call " + methodName + " on " + target, ignore);
		}
	}

	/**
	 * Compatibility method to obtain the screen size.
	 *
	 * @param display the display
	 * @return the x/y size of the display.
	 */
	public static Point getDisplaySize(final Display display) {
		@SuppressWarnings("deprecation") final int sdkInt = Build.VERSION.SDK_INT;
		if (sdkInt >= Build.VERSION_CODES.JELLY_BEAN) {
			return getDisplaySizeApi16(display);
		}
		return getDisplaySizeLegacy(display);
	}

	/**
	 * Obtain the display size (requires api >= 16).
	 *
	 * @param display the display
	 * @return the display size
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static Point getDisplaySizeApi16(final Display display) {
		try {
			final Point rv = new Point(0, 0);
			// getSize fills the passed point in place.
			display.getSize(rv);
			return rv;
		} catch (Throwable e) {
			return getDisplaySizeLegacy(display);
		}
	}

	/**
	 * Make given view opaque.
	 *
	 * @param view the view
	 */
	public static void makeViewOpaque(final View view) {
		@SuppressWarnings("deprecation") final int sdkInt = Build.VERSION.SDK_INT;
		if (sdkInt >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				// setAlpha exists from API 11; if it throws, the animation below is used instead.
				view.setAlpha(1f);
				return;
			} catch (Throwable t) {
			}
		}

		// Fall back to a zero-duration alpha animation that keeps the view opaque
		final AlphaAnimation anim = new AlphaAnimation((float) 1.0, 1.0f);
		anim.setDuration(0);
		// fillAfter keeps the 1.0 alpha applied after the zero-length animation ends.
		anim.setFillAfter(true);
		view.startAnimation(anim);

	}

	/**
	 * Obtain the display size (deprecated since api 16).
	 *
	 * @param display the display
	 * @return the display size
	 */
	@SuppressWarnings("deprecation")
	private static Point getDisplaySizeLegacy(final Display display) {
		try {
			final Method getWidth = Display.class.getMethod("getWidth");
			final Method getHeight = Display.class.getMethod("getHeight");
			// The legacy getters are called reflectively and their Integer results are unboxed.
			return new Point(((Integer) getWidth.invoke(display)).intValue(), ((Integer) getHeight.invoke(display)).intValue());
		} catch (NoSuchMethodException ignore) {
			// Failures return negative points that encode the cause: -1 method missing, -2 bad
			// argument, -3 no access, -4 the getter threw. A negative x marks failure.
			return new Point(-1, -1);
		} catch (IllegalArgumentException ignore) {
			return new Point(-2, -2);
		} catch (IllegalAccessException ignore) {
			return new Point(-3, -3);
		} catch (InvocationTargetException ignore) {
			return new Point(-4, -4);
		}
	}

	/**
	 * Compatibility method to call Window.setStatusBarColor.
	 * The given method requires API 21+, which will NOT be called on
	 * older systems. This method will do nothing on other
	 * systems.
	 *
	 * @param window the window to manipulate
	 * @param color  color to use for status bar
	 */
	public static void setStatusBarColor(final Window window, final int color) {
		// Does nothing below API 21; a failing call is only logged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			try {
				window.setStatusBarColor(color);
			} catch (Throwable t) {
				Log.e("CompatibilityUtils", "Cannot set status bar color", t);
			}
		}
	}


	/**
	 * These codes are passed to AbstractGameActivity.handleMenuAction by ShareActionListener.
	 */
	public static int ACTION_FACEBOOK = 1;
	public static int ACTION_GPLUS = 2;
	public static int ACTION_RATE = 3;
	public static int ACTION_TWITTER = 4;

	/**
	 * Gets the theme to use for dialogs
	 * 
	 * @return a resource id of the theme to use for dialogs
	 */
	public static int getDialogTheme() {
		int theme;
		// Holo themes exist from API 11 on, and earlier versions fall back to the dialog-based
		// transparent theme.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			theme = R.style.ThemeHoloTransparent;
		} else {
			theme = R.style.ThemeDialogTransparent;
		}
		return theme;
	}

	/**
	 * Gets the theme to use for transparent activities
	 * 
	 * @return a resource id of the theme to use for transparent activities
	 */
	public static int getTransparentTheme() {
		int theme;
		// Follows the same API 11 split as getDialogTheme, but the older fallback is the activity
		// transparent theme.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			theme = R.style.ThemeHoloTransparent;
		} else {
			theme = R.style.Theme_Transparent;
		}
		return theme;
	}

	/**
	 * Returns <code>true</code> if the current thread is the UI thread
	 * 
	 * @return <code>true</code> if the current thread is the UI thread
	 */
	public static boolean isMainThread() {
		// Compares thread identities, so this is true only on the thread that runs the main
		// looper.
		return Looper.getMainLooper().getThread() == Thread.currentThread();
	}

	/**
	 * Sets the visibility of a view
	 * 
	 * @param view the view
	 * @param visibility the visibility to use
	 */
	public static void setViewVisibility(final View view, final int visibility) {
		if (view != null) {
			view.setVisibility(visibility);
		}
	}

	/**
	 * Set the given tint for the image
	 * @param view the image view
	 * @param color the color to use
	 */
	public static void setImageTint(final ImageView view, final int color) {
		if (view != null) {
			// MULTIPLY scales each pixel by the colour, so white areas take the colour and black
			// stays black. invalidate forces a redraw with the new filter.
			view.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
			view.invalidate();
		}
	}

	/**
	 * Clear the tint of an image
	 * @param view the image view
	 */
	public static void clearImageTint(final ImageView view) {
		if (view != null) {
			view.clearColorFilter();
			view.invalidate();
		}
	}

	/**
	 * Clears resources bound to the view (background drawable) 
	 * @param view the view
	 */
	public final static void clearView(final View view) {
		try {
			// Only views that have a parent are touched, and a detached view is left as is. The
			// cast assumes the parent is a ViewGroup. Any exception, including a failed cast, is
			// logged rather than thrown.
			if (view != null && view.getParent() != null) {
				if (view.getBackground() != null) {
					// Clearing the callback stops the drawable from keeping a reference to the
					// view.
					view.getBackground().setCallback(null);
					ViewUtils.setBackground(view, null);
				}
				((ViewGroup)view.getParent()).removeView(view);
			}
		} catch (Exception e) {
			Log.e("ViewUtils", "Cannot clear view " + view, e);
		}
	}

	/**
	 * Clears listeners (and/or resources) grabbed by the dialog
	 * @param dialog the dialog to clear listeners
	 */
	public final static void clearDialogListeners(final DialogInterface dialog) {
		// Each step is guarded by type, and ButtonDialog is a Dialog but not an AlertDialog. Any
		// Throwable is logged and reported through ActionUtils.logException, so this cleanup never
		// throws to its caller.
		try {
			if (dialog instanceof Dialog) {
				((Dialog)dialog).setOnCancelListener(null);
				((Dialog)dialog).setOnDismissListener(null);
			}

			if (dialog instanceof AlertDialog) {
				AlertDialog alert = (AlertDialog)dialog;

				// getButton returns null for a button the alert does not have, so each button is
				// checked before use.
				if (alert.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
					alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(null);
				}
				
				if (alert.getButton(AlertDialog.BUTTON_NEGATIVE) != null) {
					alert.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(null);
				}

				if (alert.getButton(AlertDialog.BUTTON_NEUTRAL) != null) {
					alert.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(null);
				}
			}

			if (dialog instanceof ButtonDialog) {
				final ButtonDialog buttonDialog = (ButtonDialog)dialog;
				buttonDialog.clearListeners();
			}
		} catch (Throwable e) {
			Log.e("ViewUtils", "Cannot clean dialog listeners", e);
			ActionUtils.logException(e);
		}
	}

	/**
	 * Converts a size in dp into pixel
	 * 
	 * @param context the context
	 * @param dp the value in dp
	 * @return the value in pixel
	 */
	public static int dpToPx(final Context context, final int dp) {
		final Resources r = context.getResources();
		// Adding 0.5 before truncating rounds positive results to the nearest pixel. For example,
		// 3 dp at density 1.5 gives 4.5 + 0.5 = 5. Truncation goes toward zero, so -3 dp gives -4.
		return (int)(dp * r.getDisplayMetrics().density  + .5f);
	}

	/**
	 * Gets the height of the screen (in pixel and without the border)
	 * @param context the context
	 * @return the height of the screen
	 */
	@SuppressWarnings("deprecation")
	public static int getScreenHeight(final Context context) {
		// Uses application resources, so the value follows the current configuration and swaps
		// with width on rotation.
		return context.getApplicationContext().getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * Gets the width of the screen (in pixel and without the border)
	 * @param context the context
	 * @return the width of the screen
	 */
	@SuppressWarnings("deprecation")
	public static int getScreenWidth(final Context context) {
		return context.getApplicationContext().getResources().getDisplayMetrics().widthPixels;
	}

	public final static PopupWindow createGameMenu(final ActivityHost host) {
		final AbstractGameActivity context = host.getActivity();
		final PopupWindow popup = new PopupWindow(context);
		popup.setBackgroundDrawable(ViewUtils.getDrawableCompat(context, R.drawable.menu_dropdown_panel));

		final LinearLayout panel = new LinearLayout(context);
		panel.setBackgroundColor(ViewUtils.getColorCompat(context, android.R.color.background_dark));
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setPadding(0,  0,  0,  0);

		final int iconSize = context.getResources().getDimensionPixelSize(R.dimen.share_menu_icon_size);
		
		// Add achievements item
		final TextView achievements = (TextView)context.getLayoutInflater().inflate(R.layout.sharelistitem_withicon, panel, false);
		achievements.setCompoundDrawablePadding(context.getResources().getDimensionPixelSize(R.dimen.menu_item_icon_padding_right));
		achievements.setCompoundDrawablePadding(context.getResources().getDimensionPixelSize(R.dimen.menu_item_icon_padding_right));
		final Drawable achievementDrawable = ViewUtils.getDrawableCompat(context, R.drawable.achievements_icon);
		// setCompoundDrawables uses the drawable's current bounds rather than its intrinsic size,
		// so each icon is sized to share_menu_icon_size before being attached.
		achievementDrawable.setBounds(0, 0, iconSize, iconSize);
		achievements.setCompoundDrawables(achievementDrawable, null, null, null);
		achievements.setText(R.string.achievements);
		achievements.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The host is looked up from the clicked view's context, and nothing happens if
				// that context is not an ActivityHost.
				if (v.getContext() instanceof ActivityHost) {
					((ActivityHost)v.getContext()).onSignInFailed();
				}
			}
		});
		panel.addView(achievements);
		
		// Add leaderboard item
		final TextView leaderboard = (TextView)context.getLayoutInflater().inflate(R.layout.sharelistitem_withicon, panel, false);
		leaderboard.setCompoundDrawablePadding(context.getResources().getDimensionPixelSize(R.dimen.menu_item_icon_padding_right));
		leaderboard.setCompoundDrawablePadding(context.getResources().getDimensionPixelSize(R.dimen.menu_item_icon_padding_right));
		final Drawable leaderboardDrawable = ViewUtils.getDrawableCompat(context, R.drawable.leaderboard_icon);
		leaderboardDrawable.setBounds(0, 0, iconSize, iconSize);
		leaderboard.setCompoundDrawables(leaderboardDrawable, null, null, null);
		leaderboard.setText(R.string.leaderboard);
		leaderboard.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v.getContext() instanceof ActivityHost) {
					((ActivityHost)v.getContext()).onSignInSucceeded();
				}
			}
		});
		panel.addView(leaderboard);

		// Outside touches close the popup. This relies on the background drawable set when the
		// popup was created.
		popup.setOutsideTouchable(true);
		popup.setContentView(panel);
		popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// The popup is only configured and returned here, and the caller decides where to show it.
		popup.update();
		
		return popup;
	}

	public final static PopupWindow createShareMenu(final AbstractGameActivity context) {
		final PopupWindow popup = new PopupWindow(context);
		popup.setBackgroundDrawable(ViewUtils.getDrawableCompat(context, R.drawable.menu_dropdown_panel));

		final LinearLayout panel = new LinearLayout(context);
		panel.setBackgroundColor(ViewUtils.getColorCompat(context, android.R.color.background_dark));
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setPadding(0,  0,  0,  0);

		// Add twitter item
		final TextView twitter = (TextView)context.getLayoutInflater().inflate(R.layout.sharelistitem_withicon, panel, false);
		twitter.setCompoundDrawablePadding(context.getResources().getDimensionPixelSize(R.dimen.menu_item_icon_padding_right));
		final int iconSize = context.getResources().getDimensionPixelSize(R.dimen.share_menu_icon_size);
		// Share items hold the activity only weakly through ShareActionListener, so an open popup
		// does not keep the activity alive.
		twitter.setOnClickListener(new ShareActionListener(context, ACTION_TWITTER));
		twitter.setCompoundDrawablePadding(context.getResources().getDimensionPixelSize(R.dimen.menu_item_icon_padding_right));
		final Drawable twitterDrawable = ViewUtils.getDrawableCompat(context, R.drawable.twitter);
		twitterDrawable.setBounds(0, 0, iconSize, iconSize);
		twitter.setCompoundDrawables(twitterDrawable, null, null, null);
		twitter.setText(R.string.twitter);
		panel.addView(twitter);

		// Add facebook item
		final TextView facebook = (TextView)context.getLayoutInflater().inflate(R.layout.sharelistitem_withicon, panel, false);
		final Drawable facebookDrawable = ViewUtils.getDrawableCompat(context, R.drawable.logo_facebook);
		facebookDrawable.setBounds(0, 0, iconSize, iconSize);
		facebook.setCompoundDrawables(facebookDrawable, null, null, null);
		facebook.setText(R.string.facebook);
		facebook.setOnClickListener(new ShareActionListener(context, ACTION_FACEBOOK));
		panel.addView(facebook);
		
		// Add google plus item
		final TextView gplus = (TextView)context.getLayoutInflater().inflate(R.layout.sharelistitem_withicon, panel, false);
		gplus.setOnClickListener(new ShareActionListener(context, ACTION_GPLUS));
		gplus.setCompoundDrawablePadding(context.getResources().getDimensionPixelSize(R.dimen.menu_item_icon_padding_right));
		final Drawable googlePlusDrawable = ViewUtils.getDrawableCompat(context, R.drawable.logo_gplus);
		googlePlusDrawable.setBounds(0, 0, iconSize, iconSize);
		gplus.setCompoundDrawables(googlePlusDrawable, null, null, null);
		gplus.setText(R.string.gplus);
		panel.addView(gplus);

		// Add mail item
		final TextView contact = (TextView)context.getLayoutInflater().inflate(R.layout.sharelistitem_withicon, panel, false);
		contact.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The mail item does nothing unless the view's context is an AbstractGameActivity,
				// which supplies the game title.
				if (v.getContext() instanceof AbstractGameActivity) {
					ActionUtils.shareByEmail((Activity)v.getContext(), ((AbstractGameActivity)v.getContext()).getGameTitle());
				}
			}
		});
		contact.setCompoundDrawablePadding(context.getResources().getDimensionPixelSize(R.dimen.menu_item_icon_padding_right));
		final Drawable emailDrawable = ViewUtils.getDrawableCompat(context, R.drawable.logo_email);
		emailDrawable.setBounds(0, 0, iconSize, iconSize);
		contact.setCompoundDrawables(emailDrawable, null, null, null);
		contact.setText(R.string.mailToSupport);
		panel.addView(contact);
		
		// Add rate item
		final TextView rate = (TextView)context.getLayoutInflater().inflate(R.layout.sharelistitem_withicon, panel, false);
		rate.setCompoundDrawablePadding(context.getResources().getDimensionPixelSize(R.dimen.menu_item_icon_padding_right));
		final Drawable rateDrawable = ViewUtils.getDrawableCompat(context, R.drawable.ic_launcher);
		rateDrawable.setBounds(0, 0, iconSize, iconSize);
		rate.setCompoundDrawables(rateDrawable, null, null, null);
		rate.setText(R.string.rateGame);
		rate.setOnClickListener(new ShareActionListener(context, ACTION_RATE));
		panel.addView(rate);

		// Add website item
		final TextView website = (TextView)context.getLayoutInflater().inflate(R.layout.sharelistitem_withicon, panel, false);
		website.setCompoundDrawablePadding(context.getResources().getDimensionPixelSize(R.dimen.menu_item_icon_padding_right));
		final Drawable playdrawable = ViewUtils.getDrawableCompat(context, R.drawable.logo_playnywhere_site);
		playdrawable.setBounds(0, 0, iconSize, iconSize);
		website.setCompoundDrawables(playdrawable, null, null, null);
		website.setText(R.string.goToWebSite);
		website.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActionUtils.openMarket((Activity)v.getContext(), "http://www.gamesite.example");
			}
		});
		panel.addView(website);

		popup.setOutsideTouchable(true);
		popup.setContentView(panel);
		popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.update();
		
		return popup;
	}

	/**
	 * Forwards one ACTION_ code to handleMenuAction. If the activity has already been collected,
	 * the click does nothing.
	 */
	private final static class ShareActionListener implements View.OnClickListener {
		private WeakReference<AbstractGameActivity> activityRef;
		private int action;

		public ShareActionListener(final AbstractGameActivity activity, final int action) {
			this.activityRef = new WeakReference<AbstractGameActivity>(activity);
			this.action = action;
		}

		@Override
		public final void onClick(View v) {
			final AbstractGameActivity activity = activityRef.get();
			if (activity != null) {
				activity.handleMenuAction(action);
			}
		}
	}

	/**
	 * Captures the view's drawing cache, optionally overlays credits, and writes it as a PNG to
	 * the given file. Any failure is logged and rethrown as an IOException with a generic message,
	 * and the original cause appears only in the log.
	 */
	public final static void saveViewAsImage(View v, File a, String credits) throws IOException {
		FileOutputStream fos = null;
		try {
			// create a bitmap from the given view v
			v.setDrawingCacheEnabled(true);
			// The cache is copied so the bitmap stays valid after the drawing cache is disabled
			// below.
			Bitmap b = Bitmap.createBitmap(v.getDrawingCache());
			// draw the credits over the image
			if (credits != null) {
				// The credits are drawn in white at alpha 0x44 (about 27% opaque), 17 px text,
				// slanted by a -0.25 skew. The baseline sits 20 px above the bottom edge, 13 px
				// from the left.
				final int color = Color.parseColor("#44FFFFFF");
				final int w = b.getWidth();
				final int h = b.getHeight();
				// The new bitmap has the same size and config as the capture. The capture is drawn
				// first, then the text on top.
				final Bitmap newBitmap = Bitmap.createBitmap(w, h, b.getConfig());  
				final Canvas canvas = new Canvas(newBitmap);  
				canvas.drawBitmap(b, 0, 0, null);  
				final Paint myPaint = new Paint();

				myPaint.setColor(color);
				myPaint.setTextSkewX(-0.25f);
				myPaint.setTextSize(17);
				myPaint.setAntiAlias(true);
				myPaint.setUnderlineText(false);
				canvas.drawText(credits, 13, h - 20, myPaint);  
				b = newBitmap;
			}

			// don't store drawing cache
			v.setDrawingCacheEnabled(false);
			// set delete on Exit
			a.deleteOnExit();
			// write the bitmap in a png file
			fos = new FileOutputStream(a);
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			b.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			fos.close();
			System.out.println(">>> Taille image : " + a.length());
		} catch (Throwable t) {
			Log.e("ViewUtils", "Cannot write image", t);
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					Log.e("ViewUtils", "Cannot close image file", e);
				}
			}
			throw new IOException("Cannot export to file");
		}
	}

	/**
	 * Gets a theme without action bar
	 * @return a theme without actionbar
	 */
	public final static int getNoActionBarTheme() {
		// This is a platform Holo theme, which is available only from API 11.
		return android.R.style.Theme_Holo_Light_NoActionBar;
	}

}
