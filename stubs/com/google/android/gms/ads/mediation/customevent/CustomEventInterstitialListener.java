// Stand-in for AdMob mediation's custom interstitial listener (com.google.android.gms.ads.mediation.customevent).
package com.google.android.gms.ads.mediation.customevent;

public interface CustomEventInterstitialListener {
    /** onAdFailedToLoad */
    void a(int errorCode);

    /** onAdOpened */
    void a();

    /** onAdClosed (collapsed) */
    void b();

    /** onAdClosed (dismissed) */
    void c();

    /** onAdLoaded */
    void d();
}
