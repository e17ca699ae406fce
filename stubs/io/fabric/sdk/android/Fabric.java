// Stand-in for Fabric (io.fabric.sdk.android.Fabric): starts the kits (crash reports go to the log).
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {
    private Fabric() {
    }

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            kit.onStart();
        }
    }
}
