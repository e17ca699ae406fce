// Stand-in for AdMob's banner view (com.google.android.gms.ads.AdView): loads a plain placeholder at once.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize = AdSize.a;
    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** Shows the placeholder, then tells the listener, as a loaded ad does. */
    public void loadAd(AdRequest request) {
        removeAllViews();
        int height = adSize.height < 0 ? ViewGroup.LayoutParams.WRAP_CONTENT
                : (int) (adSize.height * getResources().getDisplayMetrics().density);
        addView(Placeholder.view(getContext()), new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        // onAdLoaded always follows, and the request is ignored; AdMob loads over the network and
        // can report onAdFailedToLoad, which never happens here.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }
        });
    }

    /** resume */
    public void b() {
    }

    /** pause */
    public void c() {
    }

    /** destroy */
    public void e() {
        listener = null;
        removeAllViews();
    }
}
