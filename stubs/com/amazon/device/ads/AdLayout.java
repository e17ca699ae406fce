// Stand-in for Amazon Mobile Ads' banner (com.amazon.device.ads.AdLayout): loads a plain placeholder at once.
package com.amazon.device.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.Placeholder;

public class AdLayout extends FrameLayout implements Ad {
    private AdListener listener;

    public AdLayout(Activity activity) {
        super(activity);
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    /** Placeholders load at once: nothing to time out. */
    public void setTimeout(int timeout) {
    }

    /** Shows the placeholder, then tells the listener, as a loaded ad does. */
    public boolean loadAd(AdTargetingOptions options) {
        removeAllViews();
        addView(Placeholder.view(getContext()), new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdLoaded(AdLayout.this, new AdProperties());
                }
            }
        });
        return true;
    }

    public void destroy() {
        listener = null;
        removeAllViews();
    }
}
