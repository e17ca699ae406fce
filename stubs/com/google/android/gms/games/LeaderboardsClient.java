// Stand-in for Google Play Games' leaderboards client (com.google.android.gms.games): keeps the player's best score per board on the device.
package com.google.android.gms.games;

import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class LeaderboardsClient {
    private final SharedPreferences prefs;
    private final Player player;

    LeaderboardsClient(SharedPreferences prefs, Player player) {
        this.prefs = prefs;
        this.player = player;
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS"));
    }

    /** submitScore */
    public void a(String leaderboardId, long score) {
        a(leaderboardId, score, null);
    }

    /** submitScore with a tag: a score only counts when it beats the player's best. */
    public void a(String leaderboardId, long score, String tag) {
        // Any higher score replaces the kept one and a lower one is dropped, and scores stay in
        // this device's preferences; Play Games sends them to its server, where a board can also
        // rank lower scores first.
        if (!prefs.contains("lb_" + leaderboardId) || score > prefs.getLong("lb_" + leaderboardId, 0)) {
            prefs.edit().putLong("lb_" + leaderboardId, score).putString("lb_tag_" + leaderboardId, tag)
                    .putLong("lb_time_" + leaderboardId, System.currentTimeMillis()).commit();
        }
    }

    /** loadTopScores: the board's kept scores, best first (on the device: the player's own best). */
    public Task<AnnotatedData<LeaderboardScores>> loadTopScores(String leaderboardId, int maxResults) {
        boolean scored = prefs.contains("lb_" + leaderboardId);
        // Rank is 1 whenever a score is kept, since this player's score is the only one stored;
        // Play Games returns the top scores of all players.
        LeaderboardVariant variant = new LeaderboardVariant(0, scored ? prefs.getLong("lb_" + leaderboardId, 0) : -1,
                scored ? 1 : -1, prefs.getString("lb_tag_" + leaderboardId, null),
                prefs.getLong("lb_time_" + leaderboardId, 0), scored ? 1 : 0);
        return Tasks.forResult(new AnnotatedData<>(new LeaderboardScores(new Leaderboard(leaderboardId, variant),
                new LeaderboardScoreBuffer(variant, player, maxResults))));
    }

    public static class LeaderboardScores {
        private final Leaderboard leaderboard;
        private final LeaderboardScoreBuffer scores;

        LeaderboardScores(Leaderboard leaderboard, LeaderboardScoreBuffer scores) {
            this.leaderboard = leaderboard;
            this.scores = scores;
        }

        /** getLeaderboard */
        public Leaderboard a() {
            return leaderboard;
        }

        /** getScores */
        public LeaderboardScoreBuffer c() {
            return scores;
        }

        /** release */
        public void w_() {
        }
    }
}
