/*
 * A RelativeLayout that catches any Throwable raised while drawing or dispatching touches to its
 * children. It logs the error as a warning instead of letting it propagate. A failed draw leaves
 * that frame partly drawn, and a failed touch dispatch reports the event as not handled.
 */
package com.valtavik.ta.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class CarpetView extends RelativeLayout {

    public CarpetView(Context context) {
        super(context);
    }

    public CarpetView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CarpetView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only delegates to the framework, so children are drawn as usual.
     */
    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        return super.drawChild(canvas, child, drawingTime);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        try {
            super.dispatchDraw(canvas);
        } catch (Throwable t) {
            Log.w("TACarpetView", "Error drawing child", t);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            return super.dispatchTouchEvent(ev);
        } catch (Throwable t) {
            Log.w("TACarpetView", "Error during dispatchTouchEvent", t);
        }
        // Reached only after a caught error, so the event counts as not consumed.
        return false;
    }

}
