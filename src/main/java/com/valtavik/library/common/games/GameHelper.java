/*
 * Drives Google Play Games sign-in for one activity and hands out the game service clients once an
 * account is present. attach or connect starts a silent sign-in, and if that fails a sign-in
 * intent is launched with request code 21002. The host must pass that result back through
 * onActivityResult. Each success path starts an asynchronous player load and then calls the
 * Listener, while signInPending keeps a second silent attempt from starting while one is in
 * flight. The client getters build every client together on first use after sign-in, and signOut
 * and detach drop them again.
 */
package com.valtavik.library.common.games;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.valtavik.library.common.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.EventsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.InvitationsClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.RealTimeMultiplayerClient;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class GameHelper {

    /**
     * Replaced by attach and set to null by detach; every Google call here uses whatever value it
     * holds at that moment.
     */
    Activity activity;
    /**
     * Filled asynchronously by loadPlayer; it keeps its previous value when a load fails.
     */
    Player player;
    Listener listener;
    /**
     * signInPending is set when a silent attempt or an intent starts, and cleared on silent
     * success or in onActivityResult; signOutInProgress blocks repeated sign-outs until the
     * sign-out task completes.
     */
    boolean signInPending, signOutInProgress;
    String pendingMessage = null;
    /**
     * Kept so that a new sign-in toast can cancel the one still showing.
     */
    Toast toast;
    /**
     * These client fields are filled together by initClients and cleared together by clearClients.
     */
    private GamesClient gamesClient;
    private AchievementsClient achievementsClient;
    private LeaderboardsClient leaderboardsClient;
    private InvitationsClient invitationsClient;
    private EventsClient eventsClient;
    private SnapshotsClient snapshotsClient;
    private RealTimeMultiplayerClient realTimeClient;

    /**
     * Only stores its arguments; no sign-in starts until signIn, connect or attach is called.
     */
    public GameHelper(final Activity activity, final Listener listener) {
        this.listener = listener;
        this.activity = activity;
    }

    /**
     * When already signed in, the player is reloaded and the listener told, as after a sign-in.
     */
    public final void signIn(final Activity activity) {
        if (isSignedIn()) {
            Log.i("BasGamHelp", ">>> In setup.... already signed in");
            loadPlayer();
            // loadPlayer returns before the player arrives, so the listener may run while player
            // is still unset or stale.
            if (listener != null) {
                listener.onSignInSuccess();
            }
        } else {
            // Goes straight to the intent and skips the silent attempt.
            startSignInIntent(activity);
        }
    }

    /**
     * Tries a silent sign-in, falling back to the sign-in intent if it fails.
     */
    private void signInSilently() {
        // Returns without effect while signInPending is true, which holds from an intent launch
        // until onActivityResult sees request 21002.
        if (signInPending) {
            return;
        }
        // Built the same way in startSignInIntent and signOut.
        final GoogleSignInOptions opt =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.g)
                        .a(Drive.c).c();
        Log.i("BasGamHelp", ">>> signInSilently....");
        final GoogleSignInClient signInClient = GoogleSignIn.a(activity, opt);
        // Set before the task starts, so a second call made before completion stops at the guard
        // above.
        signInPending = true;
        signInClient.b()
                .addOnCompleteListener(activity, new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(final Task<GoogleSignInAccount> task) {
                        Log.i("BasGamHelp", ">>> Task complete....");
                        if (!task.isSuccessful()) {
                            Log.i("BasGamHelp", ">>> Cannot silent sign in, try with intent");
                            // Player will need to sign-in explicitly using via UI
                            startSignInIntent(activity);
                            return;
                        }
                        // The signed in account is stored in the task's result.
                        final GoogleSignInAccount signedInAccount = task
                                .getResult();
                        // Cleared only on success; the failure branch leaves it set, and
                        // startSignInIntent sets it again.
                        signInPending = false;
                        pendingMessage = null;
                        Log.i("BasGamHelp", ">>> PlayGames signed (silent) in OK ( ID : "
                                + signedInAccount.a() + " )");

                        loadPlayer();

                        if (listener != null) {
                            listener.onSignInSuccess();
                            return;
                        }
                    }
                });
    }

    private void initClients() {
        // With no account nothing is assigned, so every getter keeps returning null.
        final GoogleSignInAccount ga = GoogleSignIn.a(activity);
        if (ga != null) {
            snapshotsClient = Games.g(activity, ga);
            achievementsClient = Games.a(activity, ga);
            leaderboardsClient = Games.c(activity, ga);
            invitationsClient = Games.d(activity, ga);
            eventsClient = Games.b(activity, ga);
            gamesClient = Games.h(activity, ga);

            Games.h(activity, ga).a();

            realTimeClient = Games.e(activity, ga);
        }
    }

    private void clearClients() {
        snapshotsClient = null;
        achievementsClient = null;
        leaderboardsClient = null;
        invitationsClient = null;
        eventsClient = null;
        gamesClient = null;
        realTimeClient = null;
    }

    final void startSignInIntent(final Activity activity) {
        Log.i("BasGamHelp", ">>> Start signin intent");
        final GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.g)
                        .a(Drive.c).c();
        final GoogleSignInClient signInClient = GoogleSignIn.a(activity,
                signInOptions);

        // The host activity's onActivityResult hands this request code on to onActivityResult.
        final Intent intent = signInClient.a();
        activity.startActivityForResult(intent, 21002 /* RC_SIGN_IN */);
        // Marked pending after launching, so signInSilently stays idle until the result comes
        // back.
        signInPending = true;
        // Cancels any earlier sign-in toast so that only one is shown.
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(activity,
                R.string.signinGServices, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Completes the sign-in started by startSignInIntent: the host activity hands on the result of
     * request 21002. Returns false for any other request code.
     */
    public final boolean onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode != 21002) {
            return false;
        }
        // Cleared before the result is checked, so a failed or cancelled intent still lets a later
        // connect or attach try again.
        signInPending = false;
        // The outcome arrives later on this listener; by then the method has already returned
        // true.
        GoogleSignIn.getSignedInAccountFromIntent(data)
                .addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(final Task<GoogleSignInAccount> task) {
                        if (!task.isSuccessful()) {
                            Log.w("BasGamHelp", ">>> Sign in with intent failed (result " + resultCode + ")",
                                    task.getException());
                            // resultCode appears only in the log; success and failure are decided
                            // by the task.
                            if (listener != null) {
                                listener.onSignInError();
                            }
                            return;
                        }
                        pendingMessage = null;
                        Log.i("BasGamHelp", ">>> PlayGames signed (intent) in OK ( ID : "
                                + task.getResult().a() + " )");
                        loadPlayer();
                        if (listener != null) {
                            listener.onSignInSuccess();
                        }
                    }
                });
        return true;
    }

    final void loadPlayer() {
        // Player details are fetched for the current account, and the result lands after
        // loadPlayer has returned.
        Games.f(activity, GoogleSignIn.a(activity)).a()
                .addOnCompleteListener(new OnCompleteListener<Player>() {
                    @Override
                    public void onComplete(final Task<Player> task) {
                        if (task.isSuccessful()) {
                            player = task.getResult();
                            Log.i("BasGamHelp", ">>> Player retrieved : "
                                    + player.b() + " id :  " + player.a());
                        } else {
                            Log.e("BasGamHelp", "Cannot get player infos : ",
                                    task.getException());
                        }
                    }
                });
    }

    public final void signOut() {
        // Does nothing without an activity, when not signed in, or while an earlier sign-out task
        // is still running.
        if (activity == null || !isSignedIn() || signOutInProgress) {
            return;
        }
        signOutInProgress = true;
        final GoogleSignInOptions opt =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.g)
                        .a(Drive.c).c();
        GoogleSignIn.a(activity, opt).c().addOnCompleteListener(activity, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(final Task<Void> task) {
                Log.i("BasGamHelp", ">>> signOut complete");
                signOutInProgress = false;
            }
        });
        Log.i("BasGamHelp", ">>> signOut launched");
        // Clients are dropped at once rather than when the sign-out task completes.
        clearClients();
    }

    public final void connect() {
        signInSilently();
    }

    /**
     * Rebinds to a new activity and immediately tries a silent sign-in there.
     */
    public final void attach(final Activity activity) {
        this.activity = activity;

        signInSilently();
    }

    /**
     * Drops the activity, clients and listener, so callbacks from tasks still running find no
     * listener to notify.
     */
    public final void detach() {
        activity = null;
        clearClients();
        listener = null;
    }

    /**
     * The first getter called while signed in fills every client through initClients; when not
     * signed in each getter returns null.
     */
    public final InvitationsClient getInvitationsClient() {
        if (invitationsClient == null && isSignedIn()) {
            initClients();
        }
        return invitationsClient;
    }

    public final LeaderboardsClient getLeaderboardsClient() {
        if (leaderboardsClient == null && isSignedIn()) {
            initClients();
        }
        return leaderboardsClient;
    }

    public final AchievementsClient getAchievementsClient() {
        if (achievementsClient == null && isSignedIn()) {
            initClients();
        }
        return achievementsClient;
    }

    public final SnapshotsClient getSnapshotsClient() {
        if (snapshotsClient == null && isSignedIn()) {
            initClients();
        }
        return snapshotsClient;
    }

    public final EventsClient getEventsClient() {
        if (eventsClient == null && isSignedIn()) {
            initClients();
        }
        return eventsClient;
    }

    public final GamesClient getGamesClient() {
        if (gamesClient == null && isSignedIn()) {
            initClients();
        }
        return gamesClient;
    }

    public final boolean isSignedIn() {
        // Any exception thrown by the account check is reported as not signed in.
        try {
            return GoogleSignIn.a(activity) != null;
        } catch (final Exception e) {
            return false;
        }
    }

    /**
     * Listener for sign-in success or failure events.
     */
    public interface Listener {

        /**
         * Called when sign-in fails.
         */
        void onSignInError();

        /**
         * Called when sign-in is successful.
         */
        void onSignInSuccess();
    }

}
