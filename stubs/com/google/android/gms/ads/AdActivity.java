// Part of the ad stand-ins (AdMob, Amazon, MoPub): the screen a full-screen placeholder ad is shown in,
// as the ad SDKs show theirs in an activity of their own. A tap closes it; then the ad's closed listener runs.
package com.google.android.gms.ads;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

public final class AdActivity extends Activity {
    static DialogInterface.OnDismissListener pendingOnClosed;
    private DialogInterface.OnDismissListener onClosed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onClosed = pendingOnClosed;
        pendingOnClosed = null;
        View view = Placeholder.view(this);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setContentView(view);
    }

    /** Closed by a tap or Back: the ad's closed listener runs once. */
    @Override
    public void finish() {
        super.finish();
        if (onClosed != null) {
            DialogInterface.OnDismissListener listener = onClosed;
            onClosed = null;
            listener.onDismiss(null);
        }
    }
}
