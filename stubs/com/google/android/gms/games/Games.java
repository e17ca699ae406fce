// Stand-in for Google Play Games (com.google.android.gms.games): keeps the signed-in player's data on the device.
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class Games {
    private Games() {
    }

    /** getAchievementsClient */
    public static AchievementsClient a(Activity activity, GoogleSignInAccount account) {
        return new AchievementsClient(prefs(activity, account));
    }

    /** getEventsClient */
    public static EventsClient b(Activity activity, GoogleSignInAccount account) {
        return new EventsClient(prefs(activity, account));
    }

    /** getLeaderboardsClient */
    public static LeaderboardsClient c(Activity activity, GoogleSignInAccount account) {
        return new LeaderboardsClient(prefs(activity, account), player(account));
    }

    /** getInvitationsClient */
    public static InvitationsClient d(Activity activity, GoogleSignInAccount account) {
        // The activity and account are ignored here, as for the real-time and games clients,
        // unlike Play Games, whose clients act for the given account.
        return new InvitationsClient();
    }

    /** getRealTimeMultiplayerClient */
    public static RealTimeMultiplayerClient e(Activity activity, GoogleSignInAccount account) {
        return new RealTimeMultiplayerClient();
    }

    /** getPlayersClient */
    public static PlayersClient f(Activity activity, GoogleSignInAccount account) {
        return new PlayersClient(player(account));
    }

    /** getSnapshotsClient */
    public static SnapshotsClient g(Activity activity, GoogleSignInAccount account) {
        return new SnapshotsClient(activity, account.a(), prefs(activity, account));
    }

    /** getGamesClient */
    public static GamesClient h(Activity activity, GoogleSignInAccount account) {
        return new GamesClient();
    }

    static SharedPreferences prefs(Context context, GoogleSignInAccount account) {
        return context.getSharedPreferences("gms_games_" + account.a(), Context.MODE_PRIVATE);
    }

    static Player player(GoogleSignInAccount account) {
        return new Player(account.a(), account.getDisplayName());
    }
}
