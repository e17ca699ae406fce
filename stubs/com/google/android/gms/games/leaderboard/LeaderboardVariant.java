// Stand-in for Google Play Games' leaderboard variant (com.google.android.gms.games.leaderboard): the player's standing on a board.
package com.google.android.gms.games.leaderboard;

public class LeaderboardVariant {
    private final int timeSpan;
    private final long rawScore, rank, timestamp, numScores;
    private final String tag;

    /** rawScore and rank are -1 when the player has no score. */
    public LeaderboardVariant(int timeSpan, long rawScore, long rank, String tag, long timestamp, long numScores) {
        this.timeSpan = timeSpan;
        this.rawScore = rawScore;
        this.rank = rank;
        this.tag = tag;
        this.timestamp = timestamp;
        this.numScores = numScores;
    }

    /** getTimeSpan */
    public int b() {
        return timeSpan;
    }

    /** getRawPlayerScore */
    public long d() {
        return rawScore;
    }

    /** getDisplayPlayerScore */
    public String e() {
        return rawScore < 0 ? null : String.valueOf(rawScore);
    }

    /** getPlayerRank */
    public long f() {
        return rank;
    }

    /** getDisplayPlayerRank */
    public String g() {
        return rank < 0 ? null : String.valueOf(rank);
    }

    /** getPlayerScoreTag */
    public String h() {
        return tag;
    }

    /** getNumScores */
    public long i() {
        return numScores;
    }

    long timestamp() {
        return timestamp;
    }
}
