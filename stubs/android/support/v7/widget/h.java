// Stand-in for appcompat's minified drawable manager name (android.support.v7.widget.h): hands on to the real AppCompatDrawableManager.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class h {
    private static final h INSTANCE = new h();

    private h() {
    }

    /** get */
    public static h a() {
        return INSTANCE;
    }

    /** getDrawable */
    public Drawable a(Context context, int resId) {
        return AppCompatDrawableManager.get().getDrawable(context, resId);
    }
}
