// Stand-in for Google Play Games' achievement buffer (com.google.android.gms.games.achievement).
package com.google.android.gms.games.achievement;

import java.util.List;

public class AchievementBuffer {
    private final List<Achievement> achievements;

    public AchievementBuffer(List<Achievement> achievements) {
        this.achievements = achievements;
    }

    /** getCount */
    public int a() {
        return achievements.size();
    }

    public Achievement get(int index) {
        return achievements.get(index);
    }

    /** release */
    public void w_() {
    }
}
