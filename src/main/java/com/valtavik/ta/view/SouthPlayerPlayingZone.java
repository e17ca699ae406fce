/*
 * A FrameLayout whose touch dispatch catches Exceptions, though not Errors, logs them, and reports
 * the event as unhandled. The constructors mirror the framework's; the four-argument one needs API
 * 21, as its TargetApi annotation marks.
 */
package com.valtavik.ta.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * The playing zone for the south player.
 */
public class SouthPlayerPlayingZone extends FrameLayout {

    public SouthPlayerPlayingZone(Context context) {
        super(context);
    }

    public SouthPlayerPlayingZone(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SouthPlayerPlayingZone(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SouthPlayerPlayingZone(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            return super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            Log.w("SouthPlayerPlayingZone", "Error during dispatchTouchEvent", e);
            // Returning false tells the parent the event was not consumed, so the gesture
            // continues without this zone.
            return false;
        }
    }

}
