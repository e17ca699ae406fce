/*
 * Connects an activity to Google Play Games and keeps a local SaveData in step with a cloud
 * snapshot, plus achievements, events and leaderboards. The constructor optionally connects and
 * schedules a background load of the local save. onActivityStart attaches the client. A successful
 * sign-in starts SignInThread, which opens the snapshot through loadSnapshot and
 * resolveSnapshotConflict, merges it in onSnapshotReceived, syncs unlocked achievements and
 * replays a pending action. saveState writes an encrypted local copy to preferences and commits
 * the snapshot, while onActivityStop runs SignOutThread to save, detach and sign out. The fields
 * client, initialized, started, snapshot and savedGame are read and written from both the UI
 * thread and these worker threads.
 */
package com.valtavik.library.common.games;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.valtavik.library.common.AbstractGameActivity;
import com.valtavik.library.common.ActionUtils;
import com.valtavik.library.common.R;
import com.valtavik.library.common.WeakActivityTask;
import com.valtavik.library.common.games.GameHelper.Listener;
import com.valtavik.library.common.dialog.account.GoogleAccountDialog;
import com.valtavik.library.debug.DebugFlags;
import com.valtavik.library.view.ButtonDialog;
import com.valtavik.library.view.ViewUtils;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.internal.ListenerHolders;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.multiplayer.InvitationBuffer;
import com.google.android.gms.games.multiplayer.InvitationCallback;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Base class wrapping the Google Play Games services: sign in, achievements,
 * leaderboards, events and saved game snapshots.
 */
public abstract class GameServicesHelper implements Listener {

	/**
	 * Set in onActivityStart and SignInThread and cleared in onActivityStop, so a stop only spawns
	 * SignOutThread after a start.
	 */
	boolean started;
	/**
	 * Guards connect so that only one GameHelper is built; SignOutThread and onActivityDestroyed
	 * reset it so a later connect can build a fresh one.
	 */
	boolean initialized;
	/**
	 * Null until connect succeeds, and set back to null by SignOutThread after signing out.
	 */
	protected GameHelper client;
	/**
	 * Kept so that showSignInDialog can tell whether its previous dialog is still showing.
	 */
	private ButtonDialog askDialog;
	/**
	 * Local progress; onSnapshotReceived drops it for another player and replaces it with the
	 * merged result.
	 */
	private SaveData savedGame;

	/**
	 * Opened lazily by getPreferences.
	 */
	private SharedPreferences prefs;

	/**
	 * Notified from SignInThread and from onSnapshotReceived; setListener ignores null.
	 */
	Listener listener;
	AbstractGameActivity activity;
	/**
	 * True from beginSignIn until onSignInSuccess or onSignInError, which makes onActivityStart
	 * skip attaching meanwhile.
	 */
	private boolean signingIn;
	/**
	 * One-shot listener that SignInThread calls after the next success and then clears.
	 */
	Listener pendingListener;
	
	/**
	 * Consecutive request codes: RC_SIGN_IN 5000, RC_INVITATIONS 5001, RC_LEADERBOARDS 5002,
	 * RC_ACHIEVEMENTS 5003.
	 */
	final int RC_SIGN_IN = 5000;
	final int RC_INVITATIONS = RC_SIGN_IN + 1;
	final int RC_LEADERBOARDS = RC_INVITATIONS + 1;

	final int RC_ACHIEVEMENTS = RC_LEADERBOARDS + 1;

	/**
	 * The snapshot opened by the last loadSnapshot; commitSnapshot clears it in every case, and
	 * SignOutThread discards it if it is still set.
	 */
	Snapshot snapshot;

	/**
	 * When non-null, SignInThread registers it after sign-in and SignOutThread unregisters and
	 * clears it.
	 */
	InvitationCallback invitationCallback;
	/**
	 * Action requested while signed out; SignInThread replays it after sign-in and then clears it,
	 * even on error.
	 */
	ScoreBase pendingAction = null;

	public GameServicesHelper(AbstractGameActivity activity) {
		this.activity = activity;

		// Connects only when the user has opted in; otherwise connect can be triggered later by
		// onActivityStart.
		if (activity.getDefaultPreferences().getBoolean("shouldUseGoogleAccount", false))
			connect(activity);

		// loads the stored game in background
		AbstractGameActivity.executeInBackground(new ReconnectTask(this, activity));
	}

	/**
	 * Lazily opens the private "GApiUtils" preferences. On first use it copies lastPlayerId,
	 * leaderBoardKey and the save string over from the default preferences, guarded by the
	 * "socialIMp" flag so the copy happens once.
	 */
	protected final SharedPreferences getPreferences() {
		if (this.prefs == null && activity != null) {

			// Assigned before the migration so that the nested getPreferences() call below returns
			// this instance instead of re-entering the migration.
			prefs = activity.getSharedPreferences("GApiUtils", Activity.MODE_PRIVATE);

			// Move the stored values out of the default preferences
			if (activity != null) {
				SharedPreferences outPrefs = getPreferences();
				SharedPreferences defaultPrefs = activity.getDefaultPreferences();
				if (outPrefs != null && defaultPrefs != null) {
					// Only logs the size of each matching key; nothing is written in this loop.
					for (String key : defaultPrefs.getAll().keySet()) {
						if (key.contains("leaderBoardKey")) {
							System.out.println(">>>> Existing " + key + " ( Size : " + defaultPrefs.getString(key, "").length() + " )");
						}
					}
					// "socialIMp" marks the migration as done, so later process starts skip it.
					if (!outPrefs.getBoolean("socialIMp", false)) {
						SharedPreferences.Editor editor = outPrefs.edit();
						editor.putString("lastPlayerId", defaultPrefs.getString("lastPlayerId", null));
						Log.d("GoogleAPI", ">>> INIT COMP LAST_PLAYER_ID : " + defaultPrefs.getString("lastPlayerId", null));
						editor.putString("leaderBoardKey", defaultPrefs.getString("leaderBoardKey", null));
						Log.d("GoogleAPI", ">>> INIT COMP LEADERBOARD_KEY : " + defaultPrefs.getString("leaderBoardKey", null));
						// The key is built from the default preferences, so it matches the key the
						// save was stored under before the move. For example, lastPlayerId "p1"
						// gives "p1_leaderBoardKey" while signed out.
						String key = getSaveKey(activity.getDefaultPreferences());
						editor.putString(key, defaultPrefs.getString(key, null));
						Log.d("GoogleAPI", ">>> INIT COMP SaVE (key : " + key + ") : " + defaultPrefs.getString(key, null));

						editor.putBoolean("socialIMp", true);
						editor.apply();

						// Prevent restoring old Savedata
						SharedPreferences.Editor editor2 = defaultPrefs.edit();
						// The old copy is removed so that it cannot later be restored over newer
						// data.
						editor2.remove(key);
						editor2.apply();
					}
				}
			}
		}
		return prefs;
	}

	protected final void setSavedGame(SaveData savedGame) {
		this.savedGame = savedGame;
	}

	public final boolean isSigningIn() {
		return signingIn;
	}

	/**
	 * A null argument is ignored, so removeListener is the only way to clear the listener.
	 */
	public final void setListener(Listener listener) {
		if (listener != null) {
			this.listener = listener;
		}
	}

	/**
	 * Clears only when the same instance is registered, so a stale owner cannot remove a newer
	 * listener.
	 */
	public final void removeListener(Listener listener) {
		if (this.listener == listener) {
			this.listener = null;
		}
	}

	public static boolean isPlayServicesAvailable(Activity activity) {
		if (activity == null) {
			return false;
		}
		// Any result other than SUCCESS, such as missing or outdated services, counts as
		// unavailable.
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
	}

	/**
	 * Returns the client library's version-code constant rather than the device's services status;
	 * any Throwable while reading it yields -1.
	 */
	public static int getPlayServicesStatus() {
		try {
			return GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;
		} catch (Throwable e) {
			return -1;
		}
	}

	/**
	 * Creates the game helper and starts signing in, if play services are
	 * available and the helper is not initialized yet.
	 */
	public final void connect(AbstractGameActivity activity) {
		// Availability is checked against the stored this.activity, while the helper is built with
		// the argument. initialized is raised before construction, so a nested call skips.
		if (isPlayServicesAvailable(this.activity) && !initialized) {
			initialized = true;
			client = new GameHelper(activity, this);
			client.signIn(activity);
		} else {
			Log.d("GoogleAPI", ">>> CAnnot init helper : Playservice available : " + isPlayServicesAvailable(this.activity) + " -- initialized : " + initialized);
		}
	}

	public final void onActivityStart(final Activity activity) {
		// The client is null, or already started, signing in, signed in or pending. With no client
		// and the opt-in set, it connects and carries on to attach. Signed in, it only marks
		// started. Otherwise it returns without attaching.
		if (client == null || (started || signingIn || client.isSignedIn() || client.signInPending)) {
			if (client == null || !client.isSignedIn()) {
				if (client == null && activity instanceof AbstractGameActivity && ((AbstractGameActivity) activity).getDefaultPreferences().getBoolean("shouldUseGoogleAccount", false)) {
					connect(this.activity);
					if (client == null) {
						return;
					}
				} else {
					return;
				}
			} else {
				started = true;
				return;
			}
		}

		started = true;
		// Attach when already connected once or when the network is available
		if ((this.activity != null && this.activity.getBooleanSetting("firstConnected", false)) || ActionUtils.isNetworkAvailable(activity)) {
			client.attach(activity);
		}
		Log.d("GoogleAPI", ">>> GamesClient started");

	}

	/**
	 * Hands an activity result on to the game helper, which completes an interactive sign-in.
	 * Returns false when the result is not the sign-in's.
	 */
	public final boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// With no client this returns false, so the caller can treat the result as its own.
		return client != null && client.onActivityResult(requestCode, resultCode, data);
	}

	public final void onActivityStop(Activity activity) {
		try {
			// Only the owning activity's stop counts. started is cleared before the thread is
			// spawned, so a repeated stop does not spawn a second one.
			if (activity == this.activity && started) {
				started = false;
				if (client != null) {
					// The save, commit and sign-out run off the calling thread in SignOutThread.
					new SignOutThread(this, activity).start();
				}
			}
		} catch (Exception e) {
			Log.e("GoogleAPI", "Cannot stop google api", e);
		}

	}

	@SuppressLint("CommitPrefEdits")
	protected final void saveState(Activity activity) {
		// save offline data, if any, to disk
		if (this.activity != null && savedGame != null) {

			SharedPreferences.Editor editor = getPreferences().edit();
			// getPlayerId returns null when signed out, so an existing lastPlayerId is kept.
			// "DEFAULT" is written only when the id lookup throws.
			if (getPreferences().getString("lastPlayerId", null) == null || getPlayerIdOrDefault() != null) {
				editor.putString("lastPlayerId", getPlayerIdOrDefault());
			}
			editor.apply();

			try {
				SaveData game = savedGame;
				SharedPreferences outPrefs = getPreferences();
				String key = getSaveKey(getPreferences());
				SharedPreferences.Editor saveEditor = outPrefs.edit();
				System.out.println(">>> SAve prefs to key : " + key + " : " + SaveData.encrypt(game.toString()));
				// The save is encrypted and stored under the per-player key from getSaveKey, using
				// the "GApiUtils" preferences.
				saveEditor.putString(key, SaveData.encrypt(game.toString()));
				saveEditor.apply();
			} catch (Exception e) {
				Log.e("GoogleAPI", "Cannot save JSON : ", e);
			}
		}
		// The local save above happens even without a client, but the snapshot commit needs one.
		if (client == null) {
			return;
		}
		// Only the owning activity commits, which also clears the snapshot field.
		if (this.activity == activity) {
			commitSnapshot();
		}
	}

	/**
	 * Prefers the signed-in player's id, then the stored lastPlayerId, then no prefix. For
	 * example, "p1" gives "p1_leaderBoardKey", and no id at all gives "_leaderBoardKey".
	 */
	protected final String getSaveKey(SharedPreferences prefs) {
		String playerId = null;
		try {
			playerId = getPlayerId();
		} catch (Exception e) {
			Log.w("GoogleAPI", "Cannot get current playerID");
		}
		if (playerId == null) {
			playerId = prefs.getString("lastPlayerId", null);
		}
		return playerId == null ? "_leaderBoardKey" : playerId + "_leaderBoardKey";
	}

	/**
	 * Returns null when signed out, and "DEFAULT" only when getPlayerId throws.
	 */
	private String getPlayerIdOrDefault() {
		String playerId;
		try {
			playerId = getPlayerId();
		} catch (Exception e) {
			Log.d("GoogleAPI", "Cannot get current player id");
			playerId = "DEFAULT";
		}
		return playerId;
	}

	/**
	 * Does nothing and returns false when signed out, leaving the maps untouched. When signed in
	 * it commits the snapshot, unlocks each primary key, increments each tertiary entry by its
	 * value and submits one event per secondary key, whatever that key's count.
	 */
	protected final boolean applyPendingUpdates(ScoreMaps<Boolean, Integer> pendingUpdates) {
		if (isSignedIn()) {
			commitSnapshot();
			if (pendingUpdates.primary != null) {
				for (String key : pendingUpdates.primary.keySet()) {
					unlockAchievement(key);
				}
			}
			if (pendingUpdates.tertiary != null) {
				for (Map.Entry<String, Integer> entry : pendingUpdates.tertiary.entrySet()) {
					incrementAchievement(entry.getKey(), entry.getValue());
				}
			}
			if (pendingUpdates.secondary != null) {
				for (Map.Entry<String, Integer> entry : pendingUpdates.secondary.entrySet()) {
					submitEvent(entry.getKey());
				}
			}
			return true;
		}
		return false;
	}
	/**
	 * Counts under the resource string of the id: a missing key reads as 0, so the first call
	 * stores 1 and the second stores 2.
	 */
	protected final void incrementCounter(Map<String, Integer> pendingUpdates, int pendingEventId) {
		String childTagName = getResourceString(pendingEventId);
		Integer value = pendingUpdates.get(childTagName);
		if (value == null) {
			value = 0;
		}
		pendingUpdates.put(childTagName, value + 1);
	}

	public final void onDestroy() {
		onActivityDestroyed(activity);
	}

	/**
	 * Only the owning activity is torn down. Dropping activity and initialized lets a later
	 * connect build a new helper.
	 */
	public final void onActivityDestroyed(Activity activity) {
		if (this.activity == activity) {
			try {
				if (started) {
					onActivityStop(activity);
				}
			} catch (Exception e) {
				Log.w("GoogleAPI", "Cannot signout : " + e.getMessage());
			}

			System.out.println(">>> Set activity null");
			this.activity = null;
			this.initialized = false;
		}

	}

	/**
	 * Returns true once the request is issued, even if the intent later fails; the screen is
	 * opened with RC_LEADERBOARDS from the success listener.
	 */
	final boolean launchLeaderboards() {
		if (isSignedIn()) {
			client.getLeaderboardsClient().getAllLeaderboardsIntent().addOnSuccessListener(new NavigateToLeaderboardsOnSuccessListener());
			return true;
		}
		return false;
	}

	public final void showAchievements(AbstractGameActivity activity) {
		try {
			// When not signed in, Presets.createRecord() is queued as pendingAction for
			// SignInThread to replay. Sign-in starts only with a network and an existing client;
			// without a network a toast is shown instead.
			if (!launchAchievements()) {
				pendingAction = Presets.createRecord();
				if (ActionUtils.isNetworkAvailable(activity)) {
					if (client != null)
						beginSignIn();
				} else {
					Toast.makeText(activity, R.string.notConnected, Toast.LENGTH_LONG).show();
				}
			}
		} catch (Exception e) {
			Log.e("GoogleAPI", "Cannot show achievements", e);
		}

	}

	/**
	 * Returns null unless a client exists and is signed in; it falls back to the last signed-in
	 * account when client.player is not set.
	 */
	public final String getPlayerId() {
		String playerId = null;
		if (client != null && isSignedIn()) {
			if (client.player != null) {
				playerId = client.player.a();
			} else {
				playerId = GoogleSignIn.getLastSignedInAccount(client.activity).a();
			}
		}
		return playerId;
	}

	/**
	 * May return null even while signed in, if client.player has not been set.
	 */
	public final Player getPlayer() {
		if (client != null && isSignedIn()) {
			return client.player;
		}
		return null;
	}

	final boolean launchAchievements() {
		if (isSignedIn()) {
			// Both listeners are attached: the failure is logged, and on success
			// AchievementsIntentListener opens the screen.
			client.getAchievementsClient().a().addOnFailureListener(new BaseOnFailureListener()).addOnCompleteListener(new AchievementsIntentListener());
			return true;
		}
		return false;
	}

	protected final void submitEvent(String eventId) {
		// Increments event with ID
		try {
			// Events are sent only while signed in and only when isCurrentPlayer accepts the
			// stored save's owner.
			if (isSignedIn() && isCurrentPlayer()) {
				client.getEventsClient().a(eventId);
			}
		} catch (Exception e) {
			Log.e("GoogleAPI", "Cannot submit event", e);
		}

	}

	/**
	 * Sends three submissions: totalScore to prefKey, weekScore to leaderboardKey together with
	 * playerId, and yearScore to weekLeaderboardKey. Any exception is logged.
	 */
	protected final void submitScore(String leaderboardKey, String prefKey, String weekLeaderboardKey, long weekScore, long yearScore, long totalScore, String playerId) {
		try {
			if (isLeaderboardEnabled() && isSignedIn() && isCurrentPlayer()) {
				LeaderboardsClient leaderboard = client.getLeaderboardsClient();
				if (leaderboard != null) {
					leaderboard.a(prefKey, totalScore);
					leaderboard.a(leaderboardKey, weekScore, playerId);
					leaderboard.a(weekLeaderboardKey, yearScore);
				}
			}
		} catch (Exception e) {
			Log.e("GoogleAPI", "Cannot submit score", e);
		}

	}

	/**
	 * True only when a save exists and either has no stored player or matches the current one. For
	 * example, a save stored for "p1" while "p2" is signed in gives false, with a toast in debug
	 * mode. A missing save or a failed check also gives false.
	 */
	private boolean isCurrentPlayer() {
		SaveData game = getSavedGame();
		if (game != null) {
			try {
				String storedPlayerId = game.getPlayerId();
				if (storedPlayerId != null && !game.getPlayerId().equals(getPlayerId())) {
					if (DebugFlags.isDebugXpMode(activity)) {
						// only reported in debug mode
						Toast.makeText(activity, "Not correct user... cannot send score", Toast.LENGTH_SHORT).show();
						ActionUtils.logException(new Exception("[SILENT] Not correct user... cannot send score or increment event"));
					}
				}
				return storedPlayerId == null || game.getPlayerId().equals(getPlayerId());
			} catch (Exception e) {
				Log.w("GoogleAPI", ">> Cannot check is current player");
				return false;
			}
		}
		return false;
	}

	/**
	 * Dereferences activity, so it requires the helper to still be attached.
	 */
	protected final String getResourceString(int resId, Object... formatArgs) {
		return activity.getResources().getString(resId, formatArgs);
	}

	/**
	 * Also dereferences activity without a null check, unlike isAchievementEnabled.
	 */
	protected final boolean isLeaderboardEnabled() {
		return activity.getBooleanSetting("shouldUseGoogleAccount", false) && !activity.getBooleanSetting("disableLeaderboard", false);
	}

	protected final boolean isAchievementEnabled() {
		AbstractGameActivity dummy = activity;
		return dummy != null && dummy.getBooleanSetting("shouldUseGoogleAccount", false) && !dummy.getBooleanSetting("disableAchievement", false);
	}


	protected SaveData getSavedGame() {
		return savedGame;
	}

	/**
	 * Only sign-in is checked here. On success the task's boolean is recorded as the unlocked flag
	 * through onAchievementUpdated.
	 */
	protected final void incrementAchievement(final String achievementId, int steps) {
		try {
			if (isSignedIn()) {
				client.getAchievementsClient().a(achievementId, steps).addOnCompleteListener(new OnCompleteListener<Boolean>() {
					@Override
					public void onComplete(Task<Boolean> task) {
						if (task.isSuccessful()) {
							onAchievementUpdated(achievementId, task.getResult().booleanValue());
						}
					}
				});
			}
		} catch (Exception e) {
			Log.e("GoogleAPI", "incrementAchievement ERROR", e);
		}
	}

	protected final void unlockAchievement(final String achievementId) {
		try {
			// Skips achievements already unlocked in the local save; a null savedGame throws
			// inside the try and is logged.
			if (isAchievementEnabled() && isSignedIn() && !savedGame.isAchievementUnlocked(achievementId)) {
				client.getAchievementsClient().a(achievementId).addOnCompleteListener(new OnCompleteListener<Void>() {
					@Override
					public void onComplete(Task<Void> task) {
						if (task.isSuccessful()) {
							onAchievementUpdated(achievementId, true);
						}
					}
				});
			}
		} catch (Exception e) {
			Log.e("GoogleAPI", "unlockAchievement ERROR", e);
		}
	}

	/**
	 * Only records unlocks, so a false result never clears a stored achievement.
	 */
	public final void onAchievementUpdated(String achievementId, boolean unlocked) {
		if (savedGame == null) {
			return;
		}
		if (unlocked) {
			savedGame.setAchievement(achievementId, true);
		}
	}

	/**
	 * Receives any pending action whose value is neither Presets.one nor Presets.two, and runs on
	 * the SignInThread worker rather than the UI thread.
	 */
	protected abstract void handlePendingAction(ScoreBase action);

	public final void askToSignIn(Runnable onCancelListener) {
		int askSigninGoogleAccountMessage = R.string.askSigninGoogleAccountMessage;
		// Not forced, so the askShouldUseGoogleAccount setting can suppress the dialog.
		showSignInDialog(false,onCancelListener);
	}

	public final void showSignInDialog(boolean force,Runnable onCancelListener) {
		if (!isPlayServicesAvailable(activity)) {
			return;
		}
		// Avoid showing the dialog twice
		if (askDialog == null || !askDialog.isShowing()) {
			// force bypasses the askShouldUseGoogleAccount setting, which defaults to true when
			// unset.
			if (force || activity.getBooleanSetting("askShouldUseGoogleAccount", true)) {
				try {
					askDialog = new GoogleAccountDialog(activity,onCancelListener);
					askDialog.show();
				} catch (Exception e) {
					Log.e("GoogleAPI", "Cannot show ask use google account", e);
				}
			}
		}
	}

	/**
	 * Any Throwable from the client is logged and reported as signed out.
	 */
	public final boolean isSignedIn() {
		if (client == null)
			return false;
		try {
			return client.isSignedIn();
		} catch (Throwable e) {
			Log.e("GoogleAPI", "Unexpected error in isSignedIn", e);
			return false;
		}
	}

	public final void beginSignIn() {
		if (client != null && !client.isSignedIn()) {
			// Raised before connect, so a concurrent onActivityStart does not attach meanwhile.
			signingIn = true;
			try {
				client.connect();
			} catch (Throwable e) {
				Log.e("GoogleAPI", "Unexpected error in beginUserInitiatedSignIn", e);
			}
		}
	}

	@Override
	public final void onSignInSuccess() {
		Log.i("GoogleAPI", ">>> onSignInSucceeded !!");
		signingIn = false;
		if (activity != null) {
			// Resets the failure counter; the follow-up work runs on SignInThread instead of the
			// caller's thread.
			activity.setIntSetting("GAPISigningFailed", 0);
		}
		new SignInThread(this).start();
	}

	/**
	 * Ignored once the activity is gone. The snapshot is kept for a later commit, and the remote
	 * bytes are merged into the local save.
	 */
	final void onSnapshotReceived(Snapshot snapshot) {
		if (activity != null) {
			this.snapshot = snapshot;

			// A save owned by another player is dropped. For example, a stored "p1" while "p2" is
			// signed in falls through to rebuild from preferences.
			if (savedGame != null && savedGame.getPlayerId() != null) {
				try {
					if (!savedGame.getPlayerId().equals(getPlayerId())) {
						savedGame = null;
						Log.i("GoogleAPI", ">>> NOT SAME PLAYER RESET STORED GAME....");
					}
				} catch (Exception e) {
					Log.w("GoogleAPI", ">>> Cannot read current player id", e);
				}
			}
			if (savedGame == null) {
				// Rebuilt under the current player's key, so the merge below always has a local
				// base.
				savedGame = createSavedGame(getPreferences(), getSaveKey(getPreferences()));
			}

			try {
				byte[] mSaveGameData = this.snapshot.b().d();
				System.out.println(">>>> ICI : " + new String(mSaveGameData));
				SaveData remoteGame = parseSavedGame(mSaveGameData);
				// If reading or parsing throws, the local save stays as it was.
				savedGame = savedGame.merge(remoteGame);
			} catch (Exception e) {
				Log.e("GoogleAPI", ">>> Cannot read snapshot content " + e.getMessage());
			}
			try {
				// Stamps the current player, which commitSnapshot and isCurrentPlayer later
				// compare against.
				savedGame.setPlayerId(getPlayerId());
			} catch (Exception e) {
				Log.w("GoogleAPI", ">>> Cannot set current player id", e);
			}
			Log.i("GoogleAPI", ">>> Stored game snapshot received");
			if (listener != null && savedGame != null) {
				listener.onSignInError();
			}
		}
	}

	@Override
	public final void onSignInError() {
		// Only the sign-in state is reset here
		signingIn = false;
	}

	public final void signOut() {
		if (client != null) {
			try {
				client.signOut();
			} catch (Throwable e) {
				Log.e("GoogleAPI", "Unexpected error in signOut", e);
			}
		}
	}

	/**
	 * Holds the helper weakly so the queued task does not keep it alive.
	 */
	private static final class ReconnectTask extends WeakActivityTask {

		private WeakReference<GameServicesHelper> mTaskReference;

		ReconnectTask(GameServicesHelper helper, AbstractGameActivity appActivity) {
			super(appActivity);
			mTaskReference = new WeakReference<GameServicesHelper>(helper);
		}

		@Override
		protected final boolean skipWhenFinishing() {
			return true;
		}

		@Override
		protected final void runOnActivity(Activity activity) {
			AbstractGameActivity appActivity = (AbstractGameActivity) activity;

			GameServicesHelper helper = mTaskReference.get();
			if (helper != null) {
				try {
					// After a 100 ms delay it builds the local save from preferences, but only if
					// none exists yet; an interrupt restores the thread's flag.
					Thread.sleep(100);
					if (helper.getSavedGame() == null)
						helper.setSavedGame(helper.createSavedGame(helper.getPreferences(), helper.getSaveKey(helper.getPreferences())));
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}

	}

	/**
	 * Builds the local save from the preferences entry under key; used by ReconnectTask and
	 * onSnapshotReceived.
	 */
	protected abstract SaveData createSavedGame(SharedPreferences prefs, String key);

	/**
	 * Turns the snapshot's bytes into a SaveData that onSnapshotReceived merges into the local
	 * save.
	 */
	protected abstract SaveData parseSavedGame(byte[] mSaveGameData);

	/**
	 * Weak references let the thread give up when the helper or activity has already been
	 * collected.
	 */
	private static final class SignOutThread extends Thread {

		private WeakReference<GameServicesHelper> mTaskReference;
		private WeakReference<Activity> mActivityReference;

		SignOutThread(GameServicesHelper helper, Activity activity) {
			mTaskReference = new WeakReference<GameServicesHelper>(helper);
			mActivityReference = new WeakReference<Activity>(activity);
		}

		@Override
		public final void run() {
			GameServicesHelper helper = mTaskReference.get();
			Activity activity = mActivityReference.get();
			if (helper == null || activity == null) {
				return;
			}
			try {
				GameHelper gameHelper = helper.client;
				if (gameHelper != null) {
					// The invitation callback is unregistered before detaching and then cleared,
					// so SignInThread registers it afresh next time.
					if (helper.invitationCallback != null) {
						Games.d(activity, GoogleSignIn.getLastSignedInAccount(gameHelper.activity)).a(
								ListenerHolders.createListenerKey(helper.invitationCallback, InvitationCallback.class.getSimpleName()));
						helper.invitationCallback = null;
					}
					// Runs while the client is still signed in. For the owning activity,
					// commitSnapshot clears the snapshot field, so the discard below only happens
					// when no commit was made.
					helper.saveState(activity);

					if (helper.snapshot != null && helper.snapshot.b() != null) {
						Log.d("GoogleAPI", " >>> discardAndClose SNAPSHOT ( " + gameHelper.getSnapshotsClient() + ")");
						gameHelper.getSnapshotsClient().discardAndClose(helper.snapshot);
					}
					gameHelper.detach();
					helper.signOut();
					// Clearing client and initialized lets the next connect build a new
					// GameHelper.
					helper.client = null;
					helper.initialized = false;
				}
			} catch (Exception e) {
				Log.e("GoogleAPI", "Error on stop", e);
			}
		}
	}

	/**
	 * Posted to the UI thread by SignInThread to open the achievements screen.
	 */
	private static final class AchievementsRunnable implements Runnable {
		private WeakReference<GameServicesHelper> mTaskReference;

		AchievementsRunnable(GameServicesHelper helper) {
			mTaskReference = new WeakReference<GameServicesHelper>(helper);
		}

		@Override
		public final void run() {
			GameServicesHelper helper = mTaskReference.get();
			if (helper != null) {
				helper.launchAchievements();
			}
		}
	}

	/**
	 * Posted to the UI thread by SignInThread to open the leaderboards screen.
	 */
	private static final class LeaderboardsRunnable implements Runnable {
		private WeakReference<GameServicesHelper> mTaskReference;

		LeaderboardsRunnable(GameServicesHelper helper) {
			mTaskReference = new WeakReference<GameServicesHelper>(helper);
		}

		@Override
		public final void run() {
			GameServicesHelper helper = mTaskReference.get();
			if (helper != null) {
				helper.launchLeaderboards();
			}
		}
	}

	/**
	 * Runs the post-sign-in work off the UI thread, holding the helper weakly.
	 */
	private static final class SignInThread extends Thread {
		private WeakReference<GameServicesHelper> mTaskReference;

		SignInThread(GameServicesHelper helper) {
			mTaskReference = new WeakReference<GameServicesHelper>(helper);
		}

		@Override
		public final void run() {
			final GameServicesHelper helper = mTaskReference.get();
			if (helper != null) {
				try {
					helper.started = true;

					AbstractGameActivity appActivity = helper.activity;
					// Asynchronous; the snapshot arrives later in onSnapshotReceived.
					helper.loadSnapshot();

					// Lets onActivityStart attach later even without a network.
					appActivity.setBooleanSetting("firstConnected", true);

					if (helper.invitationCallback != null) {
						helper.client.getInvitationsClient().registerInvitationCallback(helper.invitationCallback);
						helper.client.getInvitationsClient().a().addOnCompleteListener(new OnCompleteListener<AnnotatedData<InvitationBuffer>>() {

							@Override
							public void onComplete(Task<AnnotatedData<InvitationBuffer>> task) {
								if (task.isSuccessful()) {
									InvitationBuffer buffer = task.getResult().a();
									Log.d("GoogleAPI", ">>> Invitation (on sign in) : " + buffer.a());
									try {
										if (buffer.a() > 0) {
											buffer.get(0);
										}
									} finally {
										// The buffer is released in the finally block even if
										// reading its first entry throws.
										buffer.w_();
									}
								}
							}
						});
					}

					helper.client.getAchievementsClient().b()
							.addOnCompleteListener(new OnCompleteListener<AnnotatedData<AchievementBuffer>>() {
								@Override
								public void onComplete(Task<AnnotatedData<AchievementBuffer>> task) {
									if (helper != null && task.isSuccessful()) {
										SaveData savedGame = helper.getSavedGame();
										if (savedGame != null) {
											AchievementBuffer achievementBuffer = task.getResult().a();
											if (achievementBuffer != null) {
												try {
													// Local saves gain unlocks for entries that are not
													// yet unlocked and whose j() equals 0. A failing
													// entry is logged and skipped, and the buffer is
													// released in the finally block.
													for (int i = 0, il = achievementBuffer.a(); i < il; i++) {
														try {
															Achievement achievement = achievementBuffer.get(i);
															String achievementId = achievement.a();
															if (!savedGame.isAchievementUnlocked(achievementId) && achievement.j() == 0) {
																savedGame.setAchievement(achievementId, true);
															}
														} catch (Exception e) {
															Log.e("GoogleAPI", "Cannot update achievement : " + String.valueOf(i), e);
														}
													}
												} finally {
													achievementBuffer.w_();
												}
											}
										}
									}
								}
							});

					Log.w("GoogleAPI", "onSignInSucceeded (action :" + helper.pendingAction + ")");
					if (helper.pendingAction != null) {
						// A value equal to Presets.one opens achievements and Presets.two opens
						// leaderboards, both on the UI thread; any other value goes to
						// handlePendingAction.
						if (helper.pendingAction.value == Presets.one) {
							appActivity.runOnUiThread(new AchievementsRunnable(helper));
						} else if (helper.pendingAction.value == Presets.two) {
							appActivity.runOnUiThread(new LeaderboardsRunnable(helper));
						} else {
							helper.handlePendingAction(helper.pendingAction);
						}
					}
					if (helper.listener != null) {
						helper.listener.onSignInSuccess();
					}

					// Called once and then cleared.
					if (helper.pendingListener != null) {
						helper.pendingListener.onSignInSuccess();
						helper.pendingListener = null;
					}
				} catch (Exception e) {
					Log.e("GoogleAPI", "Error on sign in success", e);
				}
				// Cleared even after an exception, so an action is replayed at most once.
				helper.pendingAction = null;
			}
		}
	}

	/**
	 * The snapshot name is the package name when fixLeaderboardId is set, otherwise
	 * getLeaderboardPrefix(), plus "_leaderBoardKey". For example, prefix "quiz" gives
	 * "quiz_leaderBoardKey".
	 */
	protected final void loadSnapshot() {
		if (activity != null && client != null && isSignedIn()) {
			StringBuilder builder = new StringBuilder(30);
			if (activity.getBooleanSetting("fixLeaderboardId", false)) {
				builder.append(activity.getPackageName());
			} else {
				builder.append(getLeaderboardPrefix());
			}
			builder.append("_leaderBoardKey");

			// On failure, "ERROR" is stored and numSnapshotErrors is incremented. The
			// continuation's getResult then rethrows, so onSnapshotReceived is not reached.
			client.getSnapshotsClient().a(builder.toString()).addOnFailureListener(new OnFailureListener() {
				@Override
				public void onFailure(Exception e) {
					Log.e("GoogleAPI", ">>> Error while opening Snapshot.", e);
					if (activity != null) {
						activity.setStringSetting("lastSnapshotResult", "ERROR");
					}
					if (activity != null) {
						int snapshotErrors = activity.getIntSetting("numSnapshotErrors", 0) + 1;
						activity.setIntSetting("numSnapshotErrors", snapshotErrors);
					}
				}
			}).continueWithTask(new ContinuationCallback()).addOnCompleteListener(
					new OnCompleteListener<Snapshot>() {
						@Override
						public void onComplete(Task<Snapshot> task) {
							Log.e("GoogleAPI", ">>> Snapshot correctly restored");
							if (task.isSuccessful()) {
								onSnapshotReceived(task.getResult());
							}
						}
					});
		}
	}

	/**
	 * Writes the save's string bytes into the open snapshot and commits it, only when signed in,
	 * with a save and an activity, and with a matching or unset stored player.
	 */
	protected final void commitSnapshot() {
		AbstractGameActivity appActivity = null;
		try {
			appActivity = activity;
			if (client == null || !isSignedIn()) {
				// not signed in, nothing to commit
			} else if (savedGame != null && appActivity != null) {
				try {
					if (savedGame.getPlayerId() == null || savedGame.getPlayerId().equals(getPlayerId())) {

						System.out.println(">>> ON UI THREAD ? " + ViewUtils.isMainThread());
						byte[] data = savedGame.toString().getBytes();
						SnapshotsClient snapshotsClient = client.getSnapshotsClient();

						// The description records the API level, for example "UPDATED FROM 33".
						SnapshotMetadataChange snapshotMetadataChange = new SnapshotMetadataChange.Builder().setDescription("UPDATED FROM " + Build.VERSION.SDK_INT).build();

						snapshot.b().writeBytes(data);

						snapshotsClient.commitAndClose(snapshot, snapshotMetadataChange).addOnCompleteListener(new OnCompleteListener<SnapshotMetadata>() {
							@Override
							public void onComplete(Task<SnapshotMetadata> task) {
								if (task.isSuccessful()) {
									Log.d("GoogleAPI", ">>> Snapshot sucessfully saved");
								} else {
									Log.e("GoogleAPI", ">>> Cannot save snapshot : ", task.getException());
								}
							}
						});
					} else {
						Log.i("GoogleAPI", ">>> SNAPSHOT WON T BE SAVED, NOT SAME PLAYER ID !!");
					}
				} catch (Exception e) {
					Log.i("GoogleAPI", ">>> Cannot save snapshot : " + e.getMessage());
				}
			}
		} finally {
			// an opened snapshot can only be committed once
			snapshot = null;
		}
	}

	protected final AbstractGameActivity getActivity() {
		return this.activity;
	}

	/**
	 * Supplies the snapshot name prefix unless fixLeaderboardId is set.
	 */
	protected abstract String getLeaderboardPrefix();

	/**
	 * Queues an action that SignInThread replays after the next sign-in.
	 */
	protected final void setPendingAction(ScoreBase pendingAction) {
		this.pendingAction = pendingAction;
	}

	/**
	 * Reads the activity field when the task completes and opens the screen with RC_ACHIEVEMENTS.
	 */
	private final class AchievementsIntentListener implements OnCompleteListener<Intent> {
		@Override
		public final void onComplete(Task<Intent> task) {
			if (task.isSuccessful()) {
				activity.startActivityForResult(task.getResult(), RC_ACHIEVEMENTS);
			} else {
				Log.e("GoogleAPI", "Error", task.getException());
			}
		}
	}

	private static final class BaseOnFailureListener implements OnFailureListener {
		@Override
		public final void onFailure(Exception e) {
			Log.e("GoogleAPI", "Error", e);
		}
	}

	/**
	 * Starts conflict resolution at depth 0; getResult rethrows if opening the snapshot failed.
	 */
	private final class ContinuationCallback implements Continuation<SnapshotsClient.DataOrConflict<Snapshot>, Task<Snapshot>> {
		@Override
		public final Task<Snapshot> then(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) throws Exception {
			return resolveSnapshotConflict(task.getResult(), 0);
		}
	}

	private final class NavigateToLeaderboardsOnSuccessListener implements OnSuccessListener<Intent> {
		@Override
		public final void onSuccess(Intent intent) {
			activity.startActivityForResult(intent, RC_LEADERBOARDS);
		}
	}

	/**
	 * With no conflict, it returns an already completed task. Otherwise it keeps whichever
	 * snapshot has the higher a().i() value, the first one on a tie, and resolves again.
	 */
	final Task<Snapshot> resolveSnapshotConflict(SnapshotsClient.DataOrConflict<Snapshot> mResolvingSnapshot, final int index) {
		if (!mResolvingSnapshot.a()) {
			// No conflict: return the data directly.
			TaskCompletionSource<Snapshot> mGetSnapshotTaskSource = new TaskCompletionSource<Snapshot>();
			mGetSnapshotTaskSource.setResult(mResolvingSnapshot.b());
			return mGetSnapshotTaskSource.getTask();
		}

		// There was a conflict between snapshots having the same name.

		SnapshotsClient.SnapshotConflict mSnapshotConflict = mResolvingSnapshot.c();
		Snapshot mSnapshot = mSnapshotConflict.a();
		Snapshot mConflictSnapshot = mSnapshotConflict.b();

		// Keep the snapshot with the highest metadata value
		Snapshot mResolvedSnapshot = mSnapshot;

		if ((mSnapshot.a().i() < mConflictSnapshot.a().i())) {
			mResolvedSnapshot = mConflictSnapshot;
		}

		// Uses this.activity and the last signed-in account rather than the client's own snapshots
		// client.
		return Games.g(activity, GoogleSignIn.getLastSignedInAccount(activity)).resolveConflict(mSnapshotConflict.c(), mResolvedSnapshot)
				.continueWithTask(new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, Task<Snapshot>>() {
					@Override
					public Task<Snapshot> then(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) throws Exception {
						// Each depth from 0 to 5 calls resolveConflict, and the continuation at
						// depth 5 throws before reading its result, so the returned task fails
						// after the sixth resolution.
						if (index >= 5) {
							throw new Exception("Could not resolve snapshot conflicts");
						}
						// The resolution may raise a new conflict, resolve it again
						return resolveSnapshotConflict(task.getResult(), index + 1);
					}
				});
	}

}
