// Stand-in for Google Play Games' leaderboard (com.google.android.gms.games.leaderboard).
package com.google.android.gms.games.leaderboard;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;

public class Leaderboard {
    private final String id;
    private final ArrayList<LeaderboardVariant> variants;

    public Leaderboard(String id, LeaderboardVariant variant) {
        this.id = id;
        this.variants = new ArrayList<>(Collections.singletonList(variant));
    }

    /** getLeaderboardId */
    public String a() {
        return id;
    }

    /** getIconImageUri: boards have no icon on the device. */
    public Uri c() {
        return null;
    }

    /** getVariants */
    public ArrayList<LeaderboardVariant> e() {
        return variants;
    }
}
