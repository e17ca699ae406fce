// Stand-in for Google Play Games' player (com.google.android.gms.games): the signed-in local player.
package com.google.android.gms.games;

import android.net.Uri;

public class Player {
    private final String id, name;

    Player(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /** getPlayerId */
    public String a() {
        return id;
    }

    /** getDisplayName */
    public String b() {
        return name;
    }

    /** getIconImageUri: the local player has no icon. */
    public Uri f() {
        return null;
    }
}
