// Stand-in for AdMob mediation's custom banner listener (com.google.android.gms.ads.mediation.customevent).
package com.google.android.gms.ads.mediation.customevent;

import android.view.View;

public interface CustomEventBannerListener {
    /** onAdFailedToLoad */
    void a(int errorCode);

    /** onAdLoaded */
    void a(View view);
}
