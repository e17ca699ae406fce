// Stand-in for AdMob's rewarded video (com.google.android.gms.ads.reward): loads at once; a full-screen placeholder that rewards when closed.
// The reward's type and amount are an ad unit's console settings, which the device can't know: a placeholder "reward" x 1.
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.Placeholder;

public final class RewardedVideoAd {
    private final Context context;
    private RewardedVideoAdListener listener;
    private boolean loaded;

    public RewardedVideoAd(Context context) {
        this.context = context;
    }

    /** setRewardedVideoAdListener */
    public void a(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    /** loadAd */
    public void a(String adUnitId, AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (listener != null) {
                    listener.onRewardedVideoAdLoaded();
                }
            }
        });
    }

    /** isLoaded */
    public boolean a() {
        return loaded;
    }

    /** show: the placeholder plays as a whole video once closed */
    public void b() {
        if (!loaded || listener == null) {
            return;
        }
        loaded = false;
        listener.onRewardedVideoAdOpened();
        listener.onRewardedVideoStarted();
        Placeholder.show(context, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                RewardedVideoAdListener l = listener;
                if (l != null) {
                    l.onRewardedVideoCompleted();
                    l.onRewarded(new RewardItem("reward", 1));
                    l.onRewardedVideoAdClosed();
                }
            }
        });
    }

    /** pause */
    public void a(Context context) {
    }

    /** resume */
    public void b(Context context) {
    }

    /** destroy */
    public void c(Context context) {
        listener = null;
        loaded = false;
    }
}
