// Stand-in for Google Play Games' achievement (com.google.android.gms.games.achievement).
package com.google.android.gms.games.achievement;

public class Achievement {
    public static final int STATE_UNLOCKED = 0, STATE_REVEALED = 1;
    private final String id;
    private final int state;

    public Achievement(String id, int state) {
        this.id = id;
        this.state = state;
    }

    /** getAchievementId */
    public String a() {
        return id;
    }

    /** getState */
    public int j() {
        return state;
    }
}
