// Stand-in for Google Play Games' achievements client (com.google.android.gms.games): keeps achievements on the device.
package com.google.android.gms.games;

import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class AchievementsClient {
    private final SharedPreferences prefs;

    AchievementsClient(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /** getAchievementsIntent */
    public Task<Intent> a() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"));
    }

    /** incrementImmediate: adds the steps; answers whether it is unlocked (step totals live in the Play Console, not here). */
    public Task<Boolean> a(String id, int steps) {
        prefs.edit().putInt("ach_s_" + id, prefs.getInt("ach_s_" + id, 0) + steps).commit();
        return Tasks.forResult(prefs.getBoolean("ach_u_" + id, false));
    }

    /** unlockImmediate */
    public Task<Void> a(String id) {
        prefs.edit().putBoolean("ach_u_" + id, true).commit();
        return Tasks.forResult(null);
    }

    /** load: every achievement this player unlocked or advanced. */
    public Task<AnnotatedData<AchievementBuffer>> b() {
        TreeSet<String> ids = new TreeSet<>();
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith("ach_")) {
                ids.add(key.substring(6));
            }
        }
        List<Achievement> list = new ArrayList<>();
        for (String id : ids) {
            list.add(new Achievement(id, prefs.getBoolean("ach_u_" + id, false) ? Achievement.STATE_UNLOCKED : Achievement.STATE_REVEALED));
        }
        return Tasks.forResult(new AnnotatedData<>(new AchievementBuffer(list)));
    }
}
