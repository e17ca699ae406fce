// Stand-in for Google Play Games' leaderboard score (com.google.android.gms.games.leaderboard): one row of a board.
package com.google.android.gms.games.leaderboard;

import android.net.Uri;

import com.google.android.gms.games.Player;

public interface LeaderboardScore {
    /** getRank */
    long a();

    /** getDisplayRank */
    String b();

    /** getDisplayScore */
    String c();

    /** getRawScore */
    long d();

    /** getTimestampMillis */
    long e();

    /** getScoreHolderDisplayName */
    String f();

    /** getScoreHolderIconImageUri */
    Uri g();

    /** getScoreHolderHiResImageUri */
    Uri h();

    /** getScoreHolder */
    Player i();

    /** getScoreTag */
    String j();

    /** freeze */
    Object k();

    String getScoreHolderHiResImageUrl();

    String getScoreHolderIconImageUrl();
}
