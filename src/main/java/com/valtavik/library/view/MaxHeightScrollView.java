package com.valtavik.library.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.valtavik.library.common.R;

/**
 * ScrollView that can't be more than a determinate height
 */
public class MaxHeightScrollView extends ScrollView {

    /**
     * This fallback is in raw pixels, not dp, since getDimensionPixelSize returns its default
     * unchanged.
     */
    private final int defaultMaxHeight = 200;
    /**
     * Stays 0 when attributes are not read (edit mode or null attrs), which limits the measured
     * height to 0 px.
     */
    private int maxHeight;

    /**
     * Instantiates a new max height scroll view.
     *
     * @param context the context
     * @param attrs   the attrs
     */
    public MaxHeightScrollView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            readAttributes(context, attrs);
        }
    }

    /**
     * Instantiates a new max height scroll view.
     *
     * @param context  the context
     * @param attrs    the attrs
     * @param defStyle the def style
     */
    public MaxHeightScrollView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            readAttributes(context, attrs);
        }
    }

    private void readAttributes(final Context context, final AttributeSet attrs) {
        if (attrs != null) {
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightScrollView);
            maxHeight = a.getDimensionPixelSize(R.styleable.MaxHeightScrollView_maxHeight, defaultMaxHeight);
            // The TypedArray goes back to the pool and must not be read after this.
            a.recycle();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.ScrollView#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Overwrite the value of heightMeasureSpec so this view can't be
        // greater than the given max height

        // AT_MOST to be sure it won't use full height if possible

        final int heightSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);

        // The parent's height spec is replaced, not narrowed. With maxHeight 200 the view may take
        // up to 200 px whether the parent offers 500 or 100.
        super.onMeasure(widthMeasureSpec, heightSpec);
    }
}
