// Stand-in for AdMob's ad size (com.google.android.gms.ads.AdSize), in dp.
package com.google.android.gms.ads;

public final class AdSize {
    /** BANNER */
    public static final AdSize a = new AdSize(320, 50);

    final int width, height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
