// Stand-in for Google Play Games' events client (com.google.android.gms.games): counts events on the device.
package com.google.android.gms.games;

import android.content.SharedPreferences;

public class EventsClient {
    private final SharedPreferences prefs;

    EventsClient(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /** increment by one */
    public void a(String eventId) {
        prefs.edit().putLong("ev_" + eventId, prefs.getLong("ev_" + eventId, 0) + 1).commit();
    }
}
