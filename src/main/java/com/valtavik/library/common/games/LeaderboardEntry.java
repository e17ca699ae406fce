/*
 * Builds a fixed LeaderboardScore from a LeaderboardVariant and an optional Player, copying the
 * variant's values once in the constructor and returning them from the interface methods. Without
 * a player the holder name is "Me" and the image Uri is null. h, k and both image URL accessors
 * always return null.
 */
package com.valtavik.library.common.games;

import android.net.Uri;

import com.google.android.gms.games.Player;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;

public final class LeaderboardEntry implements LeaderboardScore {
    private long rank, rawScore, timestampMillis;
    private String displayRank, displayScore, scoreHolderDisplayName, scoreTag;
    private Player player;

    /**
     * Values are read from data only here, so later changes to data are not seen.
     */
    public LeaderboardEntry(final LeaderboardVariant data, final Player player) {
        rank = data.f();
        displayRank = data.g();
        displayScore = data.e();
        rawScore = data.d();
        // A null player shows as "Me" and leaves i() and g() returning null.
        scoreHolderDisplayName = player == null ? "Me" : player.b();
        scoreTag = data.h();

        this.player = player;
    }

    @Override
    public final long a() {
        return rank;
    }

    @Override
    public final String b() {
        return displayRank;
    }

    @Override
    public final String c() {
        return displayScore;
    }

    @Override
    public final long d() {
        return rawScore;
    }

    @Override
    public final long e() {
        return timestampMillis;
    }

    @Override
    public final String f() {
        return scoreHolderDisplayName;
    }

    @Override
    public final Uri g() {
        return player != null ? player.f() : null;
    }

    @Override
    public final Uri h() {
        return null;
    }

    @Override
    public final Player i() {
        return player;
    }

    @Override
    public final String j() {
        return scoreTag;
    }

    @Override
    public final Object k() {
        return null;
    }

    @Override
    public final String getScoreHolderHiResImageUrl() {
        return null;
    }

    @Override
    public final String getScoreHolderIconImageUrl() {
        return null;
    }
}
