// Stand-in for Amazon Mobile Ads' interstitial (com.amazon.device.ads.InterstitialAd): loads at once; shows a full-screen placeholder.
package com.amazon.device.ads;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.Placeholder;

public class InterstitialAd implements Ad {
    private final Context context;
    private AdListener listener;
    private boolean loading, loaded, showing;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    /** Placeholders load at once: nothing to time out. */
    public void setTimeout(int timeout) {
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean loadAd(AdTargetingOptions options) {
        return loadAd();
    }

    public boolean loadAd() {
        if (loading || showing) {
            return false;
        }
        loading = true;
        // Loading never fails here, because onAdLoaded always follows on the main looper; the real
        // SDK loads over the network and can call onAdFailedToLoad instead.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loading = false;
                loaded = true;
                if (listener != null) {
                    listener.onAdLoaded(InterstitialAd.this, new AdProperties());
                }
            }
        });
        return true;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isShowing() {
        return showing;
    }

    public boolean showAd() {
        if (!loaded || showing) {
            return false;
        }
        loaded = false;
        showing = true;
        Placeholder.show(context, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                showing = false;
                if (listener != null) {
                    listener.onAdDismissed(InterstitialAd.this);
                }
            }
        });
        return true;
    }
}
