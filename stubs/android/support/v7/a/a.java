// Stand-in for appcompat's minified R (android.support.v7.a.a): hands on to the real appcompat R values.
package android.support.v7.a;

import android.support.v7.appcompat.R;

public final class a {
    private a() {
    }

    /** R.styleable */
    public static final class j {
        /** ColorStateListItem */
        public static final int[] aD = R.styleable.ColorStateListItem;
        /** ColorStateListItem_android_color */
        public static final int aE = R.styleable.ColorStateListItem_android_color;
        /** ColorStateListItem_android_alpha */
        public static final int aF = R.styleable.ColorStateListItem_android_alpha;
        /** ColorStateListItem_alpha */
        public static final int aG = R.styleable.ColorStateListItem_alpha;
    }

    /** R.attr */
    public static final class a_2 {
        /** alpha */
        public static final int p = R.attr.alpha;
    }
}
