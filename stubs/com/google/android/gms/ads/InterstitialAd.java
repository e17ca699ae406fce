// Stand-in for AdMob's interstitial (com.google.android.gms.ads.InterstitialAd): loads at once; shows a full-screen placeholder.
package com.google.android.gms.ads;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
    private final Context context;
    private String adUnitId;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    /** setAdUnitId */
    public void a(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** setAdListener */
    public void a(AdListener listener) {
        this.listener = listener;
    }

    /** loadAd */
    public void a(AdRequest request) {
        // The request and the ad unit id are ignored, and loading always succeeds, whereas AdMob
        // can report onAdFailedToLoad.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }
        });
    }

    /** getAdUnitId */
    public String a() {
        return adUnitId;
    }

    /** isLoaded */
    public boolean b() {
        return loaded;
    }

    /** show */
    public void c() {
        if (!loaded) {
            return;
        }
        loaded = false;
        Placeholder.show(context, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (listener != null) {
                    listener.onAdClosed();
                }
            }
        });
    }
}
