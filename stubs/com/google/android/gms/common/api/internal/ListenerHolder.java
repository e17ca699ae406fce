// Stand-in for Play services' listener holder (com.google.android.gms.common.api.internal): only its key type is used.
package com.google.android.gms.common.api.internal;

public final class ListenerHolder<L> {
    private ListenerHolder() {
    }

    /** Names a registered listener: the listener and its type. */
    public static final class ListenerKey<L> {
        final L listener;
        final String type;

        ListenerKey(L listener, String type) {
            this.listener = listener;
            this.type = type;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ListenerKey && ((ListenerKey<?>) o).listener == listener && type.equals(((ListenerKey<?>) o).type);
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(listener) * 31 + type.hashCode();
        }
    }
}
