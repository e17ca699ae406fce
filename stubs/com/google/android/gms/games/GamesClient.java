// Stand-in for Google Play Games' games client (com.google.android.gms.games).
package com.google.android.gms.games;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GamesClient {
    GamesClient() {
    }

    /** getActivationHint: the game is never started from an invitation here, so there is no hint. */
    public Task<Bundle> a() {
        return Tasks.forResult(null);
    }

    public Task<Intent> getSettingsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_SETTINGS"));
    }
}
