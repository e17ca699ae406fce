// Stand-in for Play services' ListenerHolders (com.google.android.gms.common.api.internal): makes listener keys.
package com.google.android.gms.common.api.internal;

public final class ListenerHolders {
    private ListenerHolders() {
    }

    public static <L> ListenerHolder.ListenerKey<L> createListenerKey(L listener, String listenerType) {
        return new ListenerHolder.ListenerKey<L>(listener, listenerType);
    }
}
