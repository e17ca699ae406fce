// Stand-in for Google Play Games' players client (com.google.android.gms.games).
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {
    private final Player player;

    PlayersClient(Player player) {
        this.player = player;
    }

    /** getCurrentPlayer */
    public Task<Player> a() {
        return Tasks.forResult(player);
    }
}
