/*
 * Moves a view along a quadratic Bézier curve from its own position to a fixed pixel offset.
 * initialize works out the start, end and a randomly placed control point, and each frame
 * applyTransformation turns the animation progress into a point on that curve. initialize must run
 * before the first frame, because the three points stay null until then. Each curve bends one of
 * two ways, chosen at random, so repeated runs do not all follow the same path.
 */
package com.valtavik.library.view.bezier;

import android.graphics.Matrix;
import android.graphics.Point;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.util.Random;

public final class RandomBezierAnimation extends Animation {
	private final int fromYType;
	private final float fromYValue;
	private final int fromXType;
	private final float fromXValue;
	private int toYType;
	private float toYValue;
	private int toXType;
	private float toXValue;

	/**
	 * Set only in initialize, in pixels relative to the view's own position; read on every frame.
	 */
	private Point endPoint;
	private Point startPoint;
	private Point controlPoint;

	private float offsetX;
	private float offsetY;

	/**
	 * Shared by every instance; one boolean per initialize call picks which way the curve bends.
	 */
	private static Random random = new Random();

	/**
	 * Duration is in milliseconds. The start is the view's own position (0 relative to self) and
	 * the end is x,y taken as absolute pixels.
	 */
	public RandomBezierAnimation(final long duration,
			final float x, final float y) {
		super();
		this.setDuration(duration);
		fromXValue = 0.0f;
		toXValue = x;
		fromXType = RELATIVE_TO_SELF;
		toXType = ABSOLUTE;
		fromYType = RELATIVE_TO_SELF;
		fromYValue = 0.0f;
		toYType = ABSOLUTE;
		toYValue = y;
	}

	/**
	 * Evaluates one axis of the curve at time t. For example, start 0, control 20, end 100 at t =
	 * 0.5 gives 0.25*0 + 0.5*20 + 0.25*100 = 35.
	 */
	private static long interpolateBezier(final float interpolatedTime,
			final float start, final float control, final float end) {

		final float complement = 1.0f - interpolatedTime;

		final double startDistance = Math.pow(complement, 2.0)
				* start;
		final double controlDistance = 2.0f
				* (1.0f - interpolatedTime) * interpolatedTime
				* control;
		final double endDistance = Math.pow(interpolatedTime, 2.0)
				* end;

		// Rounds to a whole pixel so the view lands on exact pixel positions.
		return Math.round(startDistance + controlDistance + endDistance);
	}

	@Override
	protected final void applyTransformation(final float interpolatedTime,
			final Transformation t) {

		// (1 - t)^2 * A + 2 * t * (1 - t) * B + t^2 * C
		final float bezierX = interpolateBezier(interpolatedTime, startPoint.x,
				controlPoint.x, endPoint.x);
		final float bezierY = interpolateBezier(interpolatedTime, startPoint.y,
				controlPoint.y, endPoint.y);
		final Matrix matrix = t.getMatrix();
		// setTranslate replaces the whole matrix, so each frame places the view at its curve point
		// rather than adding to the last frame's move.
		matrix.setTranslate(bezierX, bezierY);
	}

	@Override
	public final void initialize(final int width, final int height,
			final int parentWidth, final int parentHeight) {

		super.initialize(width, height, parentWidth, parentHeight);
		final float fromX = resolveSize(fromXType, fromXValue, width,
				parentWidth);
		final float toX = offsetX != 0.0f ? offsetX + fromX : resolveSize(
				toXType, toXValue, width, parentWidth);
		final float fromY = resolveSize(fromYType, fromYValue, width,
				parentWidth);
		final float toY = offsetY != 0.0f ? offsetY + fromY : resolveSize(
				toYType, toYValue, width, parentWidth);

		final float control_y1;
		final float control_x1;
		// For a move from (0,0) to (100,50), the first branch puts the control point at (20,40)
		// and the second at (80,10), so the curve bends to one side of the straight line or the
		// other.
		if (random.nextBoolean()) {
			control_y1 = (toY - fromY) * 4.0f / 5.0f;
			control_x1 = (toX - fromX) * 1.0f / 5.0f;
		} else {
			control_y1 = (toY - fromY) * 1.0f / 5.0f;
			control_x1 = (toX - fromX) * 4.0f / 5.0f;
		}
		final float controlY = fromY + control_y1;
		final float controlX = fromX + control_x1;
		// Truncation to int drops any fractional pixel from the resolved sizes.
		startPoint = new Point((int) fromX, (int) fromY);
		endPoint = new Point((int) toX, (int) toY);
		controlPoint = new Point((int) controlX, (int) controlY);
	}
}
