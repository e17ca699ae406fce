// Stand-in for Google Play Games' score buffer (com.google.android.gms.games.leaderboard): the player's row when it has a score.
package com.google.android.gms.games.leaderboard;

import android.net.Uri;

import com.google.android.gms.games.Player;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LeaderboardScoreBuffer implements Iterable<LeaderboardScore> {
    private final List<LeaderboardScore> scores = new ArrayList<>();

    public LeaderboardScoreBuffer(LeaderboardVariant variant, Player holder, int maxResults) {
        // Holds at most one row, the player's own, and none without a score or when maxResults is
        // below 1; Play Games fills it with many players' rows.
        if (variant.d() >= 0 && maxResults > 0) {
            scores.add(new Row(variant, holder));
        }
    }

    @Override
    public Iterator<LeaderboardScore> iterator() {
        return scores.iterator();
    }

    private static final class Row implements LeaderboardScore {
        private final LeaderboardVariant v;
        private final Player holder;

        Row(LeaderboardVariant v, Player holder) {
            this.v = v;
            this.holder = holder;
        }

        public long a() { return v.f(); }
        public String b() { return v.g(); }
        public String c() { return v.e(); }
        public long d() { return v.d(); }
        public long e() { return v.timestamp(); }
        public String f() { return holder.b(); }
        public Uri g() { return holder.f(); }
        public Uri h() { return holder.f(); }
        public Player i() { return holder; }
        public String j() { return v.h(); }
        public Object k() { return this; }
        public String getScoreHolderHiResImageUrl() { return null; }
        public String getScoreHolderIconImageUrl() { return null; }
    }
}
