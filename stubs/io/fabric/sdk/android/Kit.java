// Stand-in for Fabric's kit (io.fabric.sdk.android.Kit): a reporting kit started by Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
    protected abstract void onStart();
}
