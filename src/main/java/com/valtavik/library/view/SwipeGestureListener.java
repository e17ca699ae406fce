/*
 * Turns a view's touch events into horizontal swipe callbacks. A down event stores the start
 * point, and each move measures start minus current position, converts it through ViewUtils.dpToPx
 * and hands it to swipe. swipe calls onSwipe once the horizontal distance passes a threshold that
 * depends on screen size. After a swipe the start point is zeroed and swipeDone is set, so the
 * rest of that gesture fires nothing more. Subclasses override the protected hooks to change
 * thresholds, restrict start points or react to ongoing moves and plain releases.
 */
package com.valtavik.library.view;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;

/**
 * Touch listener detecting horizontal swipe gestures.
 */
public abstract class SwipeGestureListener implements View.OnTouchListener {

	private float downX, downY, upX, upY;
	/**
	 * Set when a swipe fired in the current gesture and cleared on the next down; it stops onUp
	 * and a second swipe on release.
	 */
	private boolean swipeDone;

	/**
	 * Callback when swipe gesture is triggered.
	 *
	 * @param rightSwipe true for a right-to-left swipe, false for a left-to-right swipe
	 */
	protected abstract void onSwipe(boolean rightSwipe);

	/*
	 * (non-Javadoc)
	 *
	 * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		try {

			switch (event.getAction()) {

				// Breaking here falls through to the code after the switch, which records the
				// start point and returns true so the rest of the gesture keeps reaching this
				// listener.
				case MotionEvent.ACTION_DOWN:
					break;

				case MotionEvent.ACTION_UP:
					if (!swipeDone) {
						// Release gets its own check only when a subclass allows it, and then with
						// half the move threshold.
						if (allowToSwipeOnUp()) {
							upX = event.getX();
							upY = event.getY();
							if (swipe(view, convertDistance(view.getContext(), (int) downX - upX), convertDistance(view.getContext(),
									(int) (downY - upY)), getMinimumDistanceToSwipeOnUp(view.getContext()))) {
								return true;
							}
						}
						if (!swipeDone) {
							onUp();
						}
					}
					return false;

				case MotionEvent.ACTION_MOVE:
					// A zeroed start point means no gesture is recorded or cleanValues already
					// ended one, so moves are ignored.
					if (((downX != 0) || (downY != 0))) {
						upX = event.getX();
						upY = event.getY();
						// A positive distance means the finger moved left or up from where it went
						// down.
						float distanceX = convertDistance(view.getContext(), (downX - upX));
						float distanceY = convertDistance(view.getContext(), (downY - upY));
						if (swipe(view, distanceX, distanceY, getMinimumDistanceToSwipe(view.getContext()))) {
							return true;
						}
						currentlySwiping(event.getRawX(), distanceX, event.getRawY(), distanceY);
					}
					return false;

				default:
					return false;
			}
		} catch (Exception e) {
			Log.e("GestureListener", " Error in gesture listener", e);
			return false;
		}
		// Touch down: record the starting point
		try {
			swipeDone = false;
			downX = event.getX();
			downY = event.getY();
		} catch (Exception ignore) {
		}
		return true;
	}

	/**
	 * The value is truncated to int before going through ViewUtils.dpToPx.
	 */
	protected float convertDistance(final Context context, final float dpValue) {
		return ViewUtils.dpToPx(context, (int) dpValue);
	}

	/**
	 * Fires only if |distanceX| exceeds minSwipeDistance, |distanceY| stays under 300 and the
	 * start point is allowed. The sign of distanceX picks the direction.
	 */
	protected boolean swipe(View view, float distanceX, float distanceY, int minSwipeDistance) {
		if ((view instanceof ListView) || (view instanceof ScrollView)) {
			// User is scrolling, not swiping
			if (Math.abs(distanceY) > (0.75 * Math.abs(distanceX))) {
				// For example, distanceX 100 with distanceY 80 returns here, because 80 is more
				// than 75 and counts as a scroll.
				return false;
			}
		}
		// Horizontal swiping?
		if ((Math.abs(distanceX) > minSwipeDistance) && (Math.abs(distanceY) < 300) && isAllowedStartingPoint(downX, downY)) {
			// User swiped horizontally, not vertically
			if (distanceX < 0) {
				// Left-to-right
				cleanValues();
				swipeDone = true;
				onSwipe(false);
				return true;
			} else if (distanceX > 0) {
				// Right-to-left
				cleanValues();
				swipeDone = true;
				onSwipe(true);
				return true;
			}
		}
		return false;
	}

	protected boolean allowToSwipeOnUp() {
		return false;
	}

	protected int getMinimumDistanceToSwipe(final Context context) {
		// Avoid to swipe with small move when not on large screen
		if (ScreenUtils.isLargeScreen(context)) {
			return ViewUtils.dpToPx(context, 70);
		} else {
			return ViewUtils.dpToPx(context, 35);
		}
	}

	protected int getMinimumDistanceToSwipeOnUp(final Context context) {
		return getMinimumDistanceToSwipe(context) / 2;
	}

	protected boolean isAllowedStartingPoint(final float downX, final float downY) {
		return true;
	}

	protected void currentlySwiping(float x, float distanceX, float y, float distanceY) {
	}

	protected void onUp() {
	}

	private void cleanValues() {
		upX = upY = downX = downY = 0;
	}
}
