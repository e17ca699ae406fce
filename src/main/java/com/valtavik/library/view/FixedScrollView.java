package com.valtavik.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.valtavik.library.common.ActionUtils;

/**
 * ScrollView that catches exceptions thrown while handling or dispatching touch events,
 * so that the application won't crash because of them.
 */
public class FixedScrollView extends ScrollView {

	/**
	 * Instantiates a new fixed scroll view.
	 *
	 * @param context the context
	 */
	public FixedScrollView(final Context context) {
		super(context);
	}

	/**
	 * Instantiates a new fixed scroll view.
	 *
	 * @param context the context
	 * @param attrs   the attrs
	 */
	public FixedScrollView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Instantiates a new fixed scroll view.
	 *
	 * @param context  the context
	 * @param attrs    the attrs
	 * @param defStyle the def style
	 */
	public FixedScrollView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent ev) {
		// An exception from the scroll handling is logged at debug level, and the event is
		// reported as not consumed.
		try {
			return super.onTouchEvent(ev);
		} catch (final Exception ignore) {
			Log.d(FixedScrollView.class.getSimpleName(), "TouchEvent error : " + ignore.getClass() + " -- " + ignore.getMessage());
			return false;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Exceptions anywhere in dispatch, children included, are logged and passed to
		// ActionUtils.logException wrapped with a "[SILENT]" prefix. The event then counts as not handled.
		try {
			return super.dispatchTouchEvent(ev);
		} catch (final Exception e) {
			Log.e(FixedScrollView.class.getSimpleName(), "Cannot dispatch touch event on scroll view", e);
			ActionUtils.logException(new Exception("[SILENT] Cannot dispatch touch event on scroll view", e));
			return false;
		}
	}
}
