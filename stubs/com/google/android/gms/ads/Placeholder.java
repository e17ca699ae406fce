// Part of the ad stand-ins (AdMob, Amazon, MoPub): the plain placeholder shown in place of an ad.
package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public final class Placeholder {
    private Placeholder() {
    }

    public static TextView view(Context context) {
        TextView view = new TextView(context);
        view.setText("Ad");
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(Color.LTGRAY);
        view.setTextColor(Color.DKGRAY);
        return view;
    }

    /** A full-screen placeholder ad, shown in its own activity; a tap closes it, then onClosed runs. */
    public static void show(Context context, DialogInterface.OnDismissListener onClosed) {
        AdActivity.pendingOnClosed = onClosed;
        Intent intent = new Intent(context, AdActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
