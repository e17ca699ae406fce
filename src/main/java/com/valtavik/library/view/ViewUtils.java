package com.valtavik.library.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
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
	public static int getColor2(final Context context, final int colorId) {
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
	public static Drawable getDrawable2(final Context context, final int drawableId) {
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

}
