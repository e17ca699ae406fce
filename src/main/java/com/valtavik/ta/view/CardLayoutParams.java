/*
 * FrameLayout params with extra public cellRow and cellColumn fields, both 0 by default; this
 * class itself never reads them.
 */
package com.valtavik.ta.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CardLayoutParams extends FrameLayout.LayoutParams {

    public int cellRow = 0;
    public int cellColumn = 0;

    public CardLayoutParams(int width, int height) {
        super(width, height);
    }

    public CardLayoutParams(Context c, AttributeSet attrs) {
        super(c, attrs);
    }

}
