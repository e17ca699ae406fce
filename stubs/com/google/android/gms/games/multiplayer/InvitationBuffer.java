// Stand-in for Google Play Games' invitation buffer (com.google.android.gms.games.multiplayer): always empty on a device-only service.
package com.google.android.gms.games.multiplayer;

public class InvitationBuffer {
    /** getCount */
    public int a() {
        return 0;
    }

    public Object get(int index) {
        throw new IndexOutOfBoundsException("No invitation " + index);
    }

    /** release */
    public void w_() {
    }
}
