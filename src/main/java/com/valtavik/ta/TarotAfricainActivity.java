/*
 * Hosts both the home screen and the in-game screen of the card game, swapping between the main
 * and ingame layouts with setContentView. The running game lives in a headless GameFragment found
 * by tag, and the application object holds a TAGameCtrl alongside it that is saved on pause and
 * can be restored on resume. Resuming goes through handleResume, which either resumes the
 * fragment's existing view or posts ResumeGameTask to rebuild one from memory or from the saved
 * game. One tracked dialog (currentDialog plus dialogOpen) blocks start and resume while shown,
 * and sign-in callbacks together with socialStopEnabled decide when achievement features start and
 * stop.
 */
package com.valtavik.ta;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavik.library.common.AbstractGameActivity;
import com.valtavik.library.common.ActionUtils;
import com.valtavik.library.common.TaskUtils;
import com.valtavik.library.common.WeakActivityTask;
import com.valtavik.library.common.ads.AdsManager;
import com.valtavik.library.common.games.ActivityHost;
import com.valtavik.library.common.games.GameHelper;
import com.valtavik.library.common.LocaleUtils;
import com.valtavik.library.view.ViewUtils;
import com.valtavik.ta.base.R;
import com.valtavik.ta.ctrl.PlayerController;
import com.valtavik.ta.ctrl.TAGameCtrl;
import com.valtavik.ta.ctrl.TAPlayerCtrl;
import com.valtavik.ta.ctrl.ai.TAAIPlayerCtrl;
import com.valtavik.ta.leaderboard.TALeaderBoardActivity;
import com.valtavik.ta.model.TAAIConfiguration;
import com.valtavik.ta.model.TAGameRules;
import com.valtavik.ta.model.TAPlayer;
import com.valtavik.ta.prefs.OptionsPreferences;
import com.valtavik.ta.score.GamesHelper;
import com.valtavik.ta.stats.TAStatsActivity;
import com.valtavik.ta.theme.ThemeActivity;
import com.valtavik.ta.util.FeedbackUtils;
import com.valtavik.ta.util.GameContextLoader;
import com.valtavik.ta.util.AsyncTasks.ClearTempFolderTask;
import com.valtavik.ta.util.AsyncTasks.DeleteSavedGameTask;
import com.valtavik.ta.util.AsyncTasks.ForceFinishTask;
import com.valtavik.ta.util.AsyncTasks.SaveGameTask;
import com.valtavik.ta.view.MessageDialog;
import com.valtavik.ta.view.ScorePanel;
import com.valtavik.ta.view.StartGameDialog;
import com.valtavik.ta.view.TAGameView;
import com.valtavik.ta.view.VersionDialog;
import com.valtavik.ta.view.WarnGameStartedDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The main activity.
 */
public class TarotAfricainActivity extends TAAbstractActivity implements DialogInterface.OnDismissListener, GameHelper.Listener, ActivityHost {

	/** The score menu id. */
	private static int scoreMenuId = 999;

	/**
	 * Tint applied to the games-menu icon by updateSocialButtons while the player is not signed
	 * in; it is cleared once signed in.
	 */
	private static int menuIconColor = Color.parseColor("#AAAAAA");
	
	/** The dialog open. */
	private boolean dialogOpen = false;

	/** The current dialog. */
	private Dialog currentDialog = null;

	/** Whether social features are stopped in onStop. */
	private boolean socialStopEnabled = true;

	/**
	 * Compared with the StartGameDialog simple name in onResume; when equal, the start dialog is
	 * reopened and the field is cleared.
	 */
	private String pendingOrigin;

	/**
	 * Guards onResume against re-entering handleResume; it is reset right after the call returns.
	 */
	private boolean resuming;
	
	/**
	 * Set in onCreate; most methods dereference it without a null check, so they rely on onCreate
	 * having run.
	 */
	private GameFragment gameFragment;
	
	/** Connects to the google account. */
	private GoogleConnectTask googleCallback = new GoogleConnectTask(this);

	/**
	 * Holds the activity weakly so a pending sign-in callback does not keep a destroyed activity
	 * alive; when run it connects achievements, registers the activity as their listener, then
	 * starts them for this activity.
	 */
	public static final class GoogleConnectTask implements Runnable {
		
		private WeakReference<TarotAfricainActivity> activityRef;
		
		public GoogleConnectTask(TarotAfricainActivity ta) {
			activityRef = new WeakReference<TarotAfricainActivity>(ta);
		}

		@Override
		public final void run() {
			TarotAfricainActivity ta = activityRef.get();
			// The activity may already be collected, in which case nothing is done.
			if (ta == null) {
				return;
			}
			// Being offline only shows a toast; the connection attempt below still runs.
			if (!ActionUtils.isNetworkAvailable(ta)) { 
				Toast.makeText(ta, R.string.notConnected, Toast.LENGTH_LONG).show();
			}
			ta.getAchievements().connect(ta);
			ta.getAchievements().setListener(ta);
			ta.getAchievements().onActivityStart(ta);
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back in an active game closes the visible score panel by leaving the game, else closes
		// the excuse dialog, else opens it; outside a game it finishes the activity unless a
		// tracked dialog is open.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			TAGameView gameView = gameFragment.getGameView();
			if (gameView != null && gameView.isActive()) {
				ScorePanel scorePanel = gameView.getScorePanel();
				if (scorePanel != null && scorePanel.getVisibility() == View.VISIBLE) {
					try {
						// With no controller, no context or a clean controller the key is consumed
						// and the panel stays, so back does nothing there.
						if (gameView.getGameCtrl() == null 
								|| gameView.getGameCtrl().getGameContext() == null
								|| gameView.getGameCtrl().isClean()) {
							return true;
						}
						gameView.leaveGame(scorePanel.isFromPauseMenu());
					} catch (Exception e) {
						Log.w("TAActivity", "Cannot close score panel");
					}
					// Returned even when leaving threw, so the key never reaches super and
					// finishes the activity by accident.
					return true;
				}
				if (gameView.isExcuseDialogShowing()) {
					gameView.dismissExcuseDialog();
					return true;
				}
				gameView.setActive(true);
				// Marks the view active before showing the excuse dialog with the argument -1.
				gameView.showExcuseDialog(-1);
				return true;
			}
			// Both flags are checked because dismissCurrentDialog and onDismiss clear them
			// separately.
			if (!dialogOpen || currentDialog == null) {
				finish();
				return true;
			}
			// Falls through to super.onKeyDown after dismissing, so the platform's default back
			// handling also runs.
			dismissCurrentDialog();
			break;
		default:
			break;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Used by the score menu's go-home item and by resumeGame's failure path; it pauses any game
	 * view before rebuilding the home layout.
	 */
	public void handleGoBack() {
		if (gameFragment.getGameView() != null) {
			gameFragment.pauseGame(this);
		}
		initViews();
	}

	/**
	 * Dismisses the current dialog.
	 */
	private void dismissCurrentDialog() {
		// Flags are reset here directly rather than left to onDismiss, whose identity check could
		// miss once currentDialog is nulled.
		dialogOpen = false;
		if (currentDialog != null) {
			currentDialog.cancel();
		}
		currentDialog = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Ad consent is checked first, before achievements are initialised for the onStart sign-in
		// check.
		AdsManager.checkConsent(this, new AbstractGameActivity.AdActionListener(this, ActionUtils.getAdlessTaMarketUrl(this)), true, false);
		getTarotApplication().initAchievements(this);
		// Reusing the fragment found by tag after recreation keeps the existing game instead of
		// adding a second fragment.
		gameFragment = (GameFragment) getSupportFragmentManager().findFragmentByTag("gameFragment");
		if (gameFragment == null) {
			gameFragment = new GameFragment();
			getSupportFragmentManager().beginTransaction().add(gameFragment, "gameFragment").commit();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cleared when this activity launched another screen, so achievements stay connected while
		// the child screen is up; onStart and onActivityResult set it back.
		if (!socialStopEnabled) {
			return;
		}
		if (getAchievements() != null) {
			try {
				getAchievements().onActivityStop(this);
			} catch (Exception e) {
				Log.e("TAActivity", "Cannot stop social features");
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			getTarotApplication().releaseAchievements();
			Log.d("TAActivity", ">>>>>>>>>>> DESTROY ALL ADS !! <<<<<<<<<<<<<<");
			AdsManager.destroyAll(this);
			try {
				TaskUtils.executeTask(new ClearTempFolderTask());
			} catch (Exception e) {
				Log.e("TAActivity", "Cannot execute clear temp folder task", e);
			}
			GameFragment.hideCarpetAndMainViews(this);
		} finally {
			// Runs in finally so the application's controller reference is cleared even when a
			// cleanup step throws.
			getTarotApplication().setGameCtrl(null);
		}
	}

	protected final GameFragment getGameFragment() {
		return gameFragment;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stored as true when the in-game layout is not shown; onResume reads it to choose between
		// resuming the game and showing home.
		setBooleanSetting("finished", findViewById(R.id.CarpetView) == null);
		dismissCurrentDialog();
		gameFragment.pauseGame(this);
		// Saves the application's controller after the fragment has paused the game.
		saveGame();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resumes only when the fragment still has a game view and the last pause happened
		// in-game; otherwise the home layout is rebuilt.
		if (gameFragment.getGameView() != null && !getDefaultPreferences().getBoolean("finished", false)) {
			if (!resuming) {
				resuming = true;
				handleResume(null);
				resuming = false;
			}
		} else {
			initViews();
			if (StartGameDialog.class.getSimpleName().equals(pendingOrigin)) {
				showFinishDialog();
				pendingOrigin = null;
			}
		}
		// Loads banner and interstitial ads on a new thread on each resume.
		new Thread(new BackgroundSetupTask(this)).start();
	}

	private void layoutBottomBar() {
		// Without ads the default layout is kept unchanged.
		if (!AdsManager.hasAds()) {
			return;
		}
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		// The button bar is raised by the ad height converted from dp to pixels, and the version
		// label 10 dp higher than that, so neither sits under the ad.
		if (findViewById(R.id.buttonBar) != null) {
			((RelativeLayout.LayoutParams) findViewById(R.id.buttonBar).getLayoutParams()).bottomMargin = ViewUtils.dpToPx(this, (int) AdsManager.getAdHeight(this));
		}
		if (findViewById(R.id.app_version) != null) {
			((RelativeLayout.LayoutParams) findViewById(R.id.app_version).getLayoutParams()).bottomMargin = ViewUtils.dpToPx(this, 10 + (int) AdsManager.getAdHeight(this));
		}
		AdsManager.createAds(this, (ViewGroup) findViewById(R.id.MainContainer), params);
		AdsManager.loadAds(this);
	}

	/**
	 * Show main layout.
	 */
	private void initViews() {
		// Inflates the home layout anew on each call, so every view lookup after it refers to
		// fresh views.
		setContentView(R.layout.main);
		ViewUtils.setStatusBarColor(getWindow(), ViewUtils.getColorCompat(this, com.valtavik.ta.base.R.color.GreenStatusColor));
		getWindow().setBackgroundDrawable(null);
		updateResumeButton();
		((TextView) findViewById(R.id.app_version)).setText(ActionUtils.getVersionName(this));
		checkVersionChanged();
		updateSocialButtons();
		View startButton = findViewById(R.id.StartButton);
		startButton.requestFocus();
		layoutBottomBar();
		getTracker();
	}

	private void updateResumeButton() {
		Button resumeButton = (Button) findViewById(R.id.Resume);
		if (resumeButton != null) {
			resumeButton.setText(R.string.backTogame);
			TAGameView gameView = gameFragment.getGameView();
			// Because && binds tighter than ||, the button shows when the live controller is not
			// clean, or when there is no game view but a saved game exists; the in-game flag is
			// set as a side effect.
			if (gameView != null && gameView.getGameCtrl() != null && !gameView.getGameCtrl().isClean() 
					|| (gameView == null && GameContextLoader.hasSavedGame(this))) {
				getTarotApplication().setInGame(true);
				resumeButton.setVisibility(View.VISIBLE);
			} else {
				resumeButton.setVisibility(View.GONE);
			}
		}
	}

	private void showGameLayout() {
		// Inflates the in-game layout only when it is not already shown, so repeated resumes do
		// not reset the carpet view.
		if (findViewById(R.id.CarpetView) == null) {
			setContentView(R.layout.ingame);
			getWindow().setBackgroundDrawable(null);
		}
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// Stops onStop from shutting down achievements while the launched activity is in front.
		socialStopEnabled = false;
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public void startActivity(Intent intent) {
		socialStopEnabled = false;
		super.startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		socialStopEnabled = true;
		super.onActivityResult(requestCode, resultCode, intent);

		// For request code 100 the sign-in state is reconciled with the shouldUseGoogleAccount
		// setting: sign in when wanted and neither signed in nor signing in and Play services
		// exist, sign out when signed in but not wanted.
		switch (requestCode) {
		case 100:
			if (!getAchievements().isSignedIn() && !getAchievements().isSigningIn() 
					&& getBooleanSetting("shouldUseGoogleAccount", false) 
					&& GamesHelper.isPlayServicesAvailable(this)) {
				googleCallback.run();
			} else if (getAchievements().isSignedIn() 
					&& !getBooleanSetting("shouldUseGoogleAccount", false)) {
				try {
					getAchievements().signOut();
					Toast.makeText(this, "Disconnected from google account", Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					Log.e("TAActivity", "Cannot stop achievement helper", e);
				}
			}
			// Reopens the start dialog when the returning screen was opened from StartGameDialog,
			// as named by the originExtra extra.
			if (intent != null && StartGameDialog.class.getSimpleName().equals(intent.getStringExtra("originExtra"))) {
				showFinishDialog();
				pendingOrigin = null;
			}
			break;
		}
	}

	/**
	 * Ad loading task holding the activity weakly; started on a background thread from onResume.
	 */
	private static final class BackgroundSetupTask extends WeakActivityTask<Activity> {
		
		BackgroundSetupTask(Activity activity) {
			super(activity);
		}

		@Override
		protected final void runOnActivity(Activity activity) {
			AdsManager.loadAds(activity);
			AdsManager.loadInterstitial(activity);
		}
		
	};
	
	/**
	 * Handle show stats.
	 * 
	 * @param view
	 *            the view
	 */
	public void handleShowStats(View view) {
		try {
			// Ads are moved over to the next activity before it is started.
			AdsManager.moveAdsActivity(this);
			startActivity(new Intent(this, TAStatsActivity.class));
		} catch (Exception e) {
			Log.e("TAActivity", "Cannot show stats", e);
		}
	}

	/**
	 * Handle share.
	 * 
	 * @param view
	 *            the view
	 */
	public void handleShare(View view) {
		// Drops the share menu under the share button, shifted up by 8 dp.
		getShareMenu().showAsDropDown(findViewById(R.id.share), 0, -ViewUtils.dpToPx(this, 8));
	}

	/**
	 * Handle start.
	 * 
	 * @param view
	 *            the view
	 */
	public void handleStart(View view) {
		// Taps are ignored while a tracked dialog is open.
		if (dialogOpen) {
			return;
		}
		// With the warning enabled (the default), an unfinished game shows WarnGameStartedDialog
		// instead of the start dialog; a finished one whose controller the application still holds
		// is force-finished first.
		if (getBooleanSetting("warnGameStartedDialog", true)) {
			TAGameCtrl gameCtrl;
			// The view's controller is preferred; the application's is used only when no game view
			// exists.
			if (gameFragment.getGameView() != null) {
				gameCtrl = gameFragment.getGameView().getGameCtrl();
			} else {
				gameCtrl = getTarotApplication().getGameCtrl();
			}
			if (gameCtrl != null && !gameCtrl.getGameContext().isFinished()) {
				try {
					dialogOpen = true;
					currentDialog = new WarnGameStartedDialog(this, gameCtrl);
					currentDialog.setOnDismissListener(this);
					currentDialog.show();
				} catch (Exception e) {
					Log.e("TAActivity", "Cannot open warn dialog", e);
				}
				return;
			} else if (gameCtrl != null && getTarotApplication().getGameCtrl() != null) {
				try {
					TaskUtils.executeTask(new ForceFinishTask(), this, getTarotApplication().getGameCtrl());
				} catch (Exception e) {
					Log.e("TAActivity", "Cannot execute force finish task", e);
				}
			}
		}
		// Reached when the warning is disabled, no game exists, or the game was finished.
		showFinishDialog();
	}

	/**
	 * Opens StartGameDialog and tracks it as the current dialog so onDismiss can clear the flags.
	 */
	public final void showFinishDialog() {
		dialogOpen = true;
		currentDialog = new StartGameDialog(this);
		currentDialog.setOnDismissListener(this);
		currentDialog.show();
	}

	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnDismissListener#onDismiss(android.content.DialogInterface)
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		ViewUtils.clearDialogListeners(dialog);
		// Only the current dialog clears the tracking, so a late dismiss of an older dialog cannot
		// reset the state of a newer one.
		if (dialog == currentDialog) {
			currentDialog = null;
			dialogOpen = false;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		checkGoogleAccount();
		socialStopEnabled = true;
	}

	/**
	 * On unsupported devices nothing happens. A player not opted in who has not declined being
	 * asked gets the sign-in dialog, but only once IMPORTED is true and no dialog shows; every
	 * other case, including opted-out players who declined asking, starts achievements.
	 */
	public final void checkGoogleAccount() {
		if (!ActionUtils.isSupportedDevice(this)) {
			return;
		}
		if (!getBooleanSetting("shouldUseGoogleAccount", false) && getBooleanSetting("askShouldUseGoogleAccount", true)) {
			if (getBooleanSetting("IMPORTED", false) && !isDialogShowing()) {
				GamesHelper achievements = getAchievements();
				int messageId = R.string.askSigninGoogleAccountWithoutOnlineMessage;
				achievements.showSignInDialog(false, googleCallback);
			}
		} else if (getAchievements() != null) {
			getAchievements().setListener(this);
			getAchievements().onActivityStart(this);
		}
	}

	/**
	 * Start game.
	 * 
	 * @param gameRules
	 *            the game rules
	 */
	public final void startNewGame(TAGameRules gameRules) {
		// Tracking is cleared without cancelling, so any open dialog is left to close itself.
		this.currentDialog = null;
		dialogOpen = false;

		List<PlayerController> ctrlList = new ArrayList<PlayerController>();
		// Seats the human as ID0, followed by three AI players ID1 to ID3.
		TAPlayer player0 = new TAPlayer("ID0", "Human");
		ctrlList.add(new TAPlayerCtrl(player0, gameRules, R.string.aPlayer));
		for (int i = 1; i <= 3; i++) {
			String id = "ID" + i;
			TAPlayer currentIAPlayer = new TAPlayer(id, "Bot" + i);
			// Reads AI configurations at indices 1 to 3, so the rules' list needs at least four
			// entries; index 0 is not used here.
			TAAIConfiguration aiConfig = gameRules.getPlayersAIConfigurations().get(i);
			int name = i == 1 ? R.string.aBot1 : i == 2 ? R.string.aBot2 : R.string.aBot3;
			ctrlList.add(new TAAIPlayerCtrl(currentIAPlayer, gameRules, aiConfig, name));
		}
		TAGameCtrl gameCtrl = new TAGameCtrl();
		// The game id is the current time in milliseconds, as a string.
		gameCtrl.startGame(Long.toString(System.currentTimeMillis()), gameRules, ctrlList);
		// The same controller goes to the application, for saving, and to the new view built on
		// the fragment.
		getTarotApplication().setGameCtrl(gameCtrl);
		gameFragment.setGameView(this, new TAGameView(gameFragment, gameCtrl));
		showGameLayout();
		gameFragment.getGameView().start();
		setLongSetting("CtrlTs", -1L);
	}

	/**
	 * Handle resume.
	 * 
	 * @param view
	 *            the view
	 */
	public void handleResume(View view) {
		// Blocked while a tracked dialog is open, including when called from onResume.
		if (dialogOpen) {
			return;
		}
		// show the loading state...
		try {
			// Buttons are disabled only when the home layout is showing, as a loading state.
			if (findViewById(R.id.StartButton) != null) {
				findViewById(R.id.StartButton).setEnabled(false);
				findViewById(R.id.Resume).setEnabled(false);
				findViewById(R.id.Stats).setEnabled(false);
			}
		} catch (Exception e) {
			Log.e("TAActivity", "Cannot update buttons state", e);
		}
		TAGameView gameView = gameFragment.getGameView();
		// onResume calls this with a null view only when a game view exists, so this cast only
		// sees the Resume button.
		if (gameView == null) {
			((Button) view).setText(R.string.loading);
			// Defers rebuilding the game to a later UI-thread message.
			getUiHandler().post(new ResumeGameTask(this));
			return;
		}
		// A playable game is paused before it is resumed.
		if (gameView.isPlayable() && gameView.getGameCtrl() != null) {
			gameFragment.pauseGame(this);
		}
		resumeGame();
	}

	/**
	 * Rebuilds a game view from the application's controller or, failing that, from the saved
	 * game, then resumes it or falls back to home.
	 */
	private static final class ResumeGameTask extends WeakActivityTask {
		
		ResumeGameTask(TarotAfricainActivity activity) {
			super(activity);
		}
		
		@Override
		protected final boolean skipWhenFinishing() {
			return true;
		};

		@Override
		protected final void runOnActivity(Activity activity) {
			TarotAfricainActivity ta = (TarotAfricainActivity) activity;
			// Stops when a game is already shown or built, for example after a second posted task.
			if (ta.findViewById(R.id.CarpetView) != null || ta.getGameView() != null) {
				return;
			}
			GameFragment gameFragment = ta.getGameFragment();
			TAGameView gameView = gameFragment.getGameView();
			if (ta.getTarotApplication().getGameCtrl() != null) {
				gameFragment.setGameCtrl(ta.getTarotApplication().getGameCtrl());
			}
			TAGameCtrl gameCtrl = gameFragment.getGameCtrl();
			// The saved game is loaded only when neither the fragment nor an existing view holds a
			// controller.
			if (gameCtrl == null && (gameView == null || gameView.getGameCtrl() == null)) {
				gameCtrl = GameContextLoader.loadGameCtrl(ta);
				if (gameCtrl != null) {
					// A controller with fewer than four player controllers is logged silently but
					// still used.
					if (gameCtrl.getCtrlList().size() < 4) {
						ActionUtils.logException(new Exception("[SILENT] GAME CTRL Readen : not enough playerCtrl..."));
					}
					gameFragment.setGameCtrl(gameCtrl);
				}
			}
			if (gameCtrl != null) {
				try {
					// A saved game without an initial version is discarded: controllers cleared,
					// in-game flag reset, saved game deleted, and a centred toast shown.
					if (!gameCtrl.hasInitialVersion()) {
						gameFragment.setGameCtrl((TAGameCtrl) null);
						ta.getTarotApplication().setGameCtrl(null);
						ta.getTarotApplication().setInGame(false);
						try {
							TaskUtils.executeTask(new DeleteSavedGameTask(ta));
						} catch (Exception e) {
							Log.e("TAActivity", "Cannot execute remove saved game", e);
						}
						Toast toast = Toast.makeText(ta, R.string.cannotResumePreviousVersionGame, Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					} else {
						ta.getTarotApplication().setGameCtrl(gameCtrl);
					}
				} catch (Exception e) {
					Log.e("TAActivity", "Error in check saved game version", e);
					// On error only the fragment's controller is dropped; the application's is
					// left as set.
					gameFragment.setGameCtrl((TAGameCtrl) null);
				}
			}
			if (ta.getGameView() == null && ta.getGameCtrl() != null) {
				gameFragment.setGameView(ta, new TAGameView(gameFragment, ta.getGameCtrl()));
			}
			if (ta.getGameView() == null) {
				ta.initViews();
			} else {
				// The new view already holds the controller, so the fragment's copy is cleared
				// before resuming.
				gameFragment.setGameCtrl((TAGameCtrl) null);
				ta.resumeGame();
			}
		}
		
	};

	/**
	 * Returns the fragment's controller, which can differ from the application's; null before
	 * onCreate.
	 */
	public final TAGameCtrl getGameCtrl() {
		if (gameFragment != null) {
			return gameFragment.getGameCtrl();
		}
		return null;
	}

	protected final void resumeGame() {
		showGameLayout();
		try {
			gameFragment.resumeGame(this);
		} catch (Exception e) {
			// A failed resume drops the controller and view and returns to home instead of leaving
			// a broken game screen.
			Log.e("TAActivity", "Cannot resume game", e);
			ActionUtils.logException(e);
			gameFragment.setGameCtrl((TAGameCtrl) null);
			gameFragment.releaseGameView(this);
			handleGoBack();
		}
	}

	public final void sendErrorReport() {
		// Requires a game view; it is reached from the score menu.
		FeedbackUtils.showCommentDialog(this, gameFragment.getGameView().getGameCtrl());
	}

	public final TAGameView getGameView() {
		return gameFragment.getGameView();
	}

	/** Method received when user click on BET button. */
	public void handleBet(View view) {
		TAGameView gameView = gameFragment.getGameView();
		if (gameView != null && gameView.isPlayable()) {
			gameView.handleBet(view);
		}
	}

	/** Method received when user click on HELP button. */
	public void handleHelp(View view) {
		String language = LocaleUtils.getDeviceLanguage();
		String title = getString(R.string.helpDialog, getString(R.string.app_name));
		// The help page is read from an asset folder named after the device language.
		showDialog(new MessageDialog(this, "file:///android_asset/help/" + language + "/index.html", title, getBooleanSetting("fullscreen", false)));
	}

	/** Method received when user click on HELP2PLAY button. */
	public void handleHelpToPlay(View view) {
		TAGameView gameView = gameFragment.getGameView();
		if (gameView != null && gameView.isPlayable()) {
			gameView.handleHelpToPlay(view);
		}
	}

	/**
	 * save game performed in background
	 */
	private synchronized void saveGame() {
		// Saves the application's controller, not the view's; the method is synchronized on the
		// activity.
		TAGameCtrl gameCtrl = getTarotApplication().getGameCtrl();
		if (gameCtrl != null) {
			try {
				boolean saveInDb =  getBooleanSetting("ShouldSaveInDB", true);
				// The third argument is false here and true in saveRestorePoint, their only
				// difference in the task call.
				TaskUtils.executeTask(new SaveGameTask(this, gameCtrl, false, saveInDb), this, gameCtrl);
			} catch (Exception e) {
				Log.e("TAActivity", "Cannot execute save game task", e);
			}
		}
	}

	public final void saveRestorePoint() {
		TAGameView gameView = gameFragment.getGameView();
		// Only a view controller that is not clean is saved.
		if (gameView != null && gameView.getGameCtrl() != null && !gameView.getGameCtrl().isClean()) {
			TAGameCtrl gameCtrl = gameView.getGameCtrl();
			try {
				boolean saveInDb =  getBooleanSetting("ShouldSaveInDB", true);
				TaskUtils.executeTask(new SaveGameTask(this, gameCtrl, true, saveInDb), this, gameCtrl);
			} catch (Exception e) {
				Log.e("TAActivity", "Cannot execute save restore point", e);
			}
		}
	}

	public final void stopGame() {
		if (gameFragment.getGameView() != null) {
			gameFragment.getGameView().showPausedScore();
		}
	}

	public void handleScoreMenuMore(View view) {
		// Passes scoreMenuId so addMenuItems builds the score-panel entries.
		handleMenuMore(view, scoreMenuId, R.color.ScorePanelColor);
	}

	/**
	 * @param menuLayout
	 *            the menu layout
	 * @param menu
	 *            the menu
	 */
	@Override
	protected final void addMenuItems(LinearLayout menuLayout, int menu) {
		// Other menu ids add nothing; the report-error item takes initial focus.
		if (menu == scoreMenuId) {
			TextView errorView = createShareItem(R.string.report_error, new ReportErrorTask(this));
			errorView.setFocusable(true);
			errorView.requestFocus();
			menuLayout.addView(errorView);
			TextView optionView = createShareItem(R.string.options, new OptionsTask(this));
			optionView.setFocusable(true);
			menuLayout.addView(optionView);
			TextView goHomeView = createShareItem(R.string.goToHome, new GoBackTask(this));
			goHomeView.setFocusable(true);
			menuLayout.addView(goHomeView);
		}
	}

	@Override
	protected void handleVersion(boolean illegal) {
		String language = LocaleUtils.getDeviceLanguage();
		String version = ActionUtils.getVersionName(this);
		// The illegal flag is passed through to VersionDialog.
		showDialog(new VersionDialog(this, language, version, getBooleanSetting("fullscreen", false), illegal));
	}

	public void handleVersion(View view) {
		handleVersion(false);
	}

	@Override
	public final void onSignInError() {
		TAGameView gameView = gameFragment.getGameView();
		if (gameView != null) {
			ScorePanel currentScoreView = gameView.getScorePanel();
			// The visible score panel is notified through onStoredDataReceived even on a sign-in
			// error.
			if (currentScoreView != null && currentScoreView.isShown()) {
				currentScoreView.onStoredDataReceived();
			}
		}
	}

	@Override
	public final void onSignInFailed() {
		GamesHelper achievements = getAchievements();
		if (achievements != null) {
			// Not signed in and not opted in shows the sign-in dialog; otherwise, even when not
			// signed in, achievements are shown.
			if (!achievements.isSignedIn() && !getBooleanSetting("shouldUseGoogleAccount", false)) {
				int messageId = R.string.askSigninGoogleAccountWithoutOnlineMessage;
				achievements.showSignInDialog(true, googleCallback);
			} else {
				getTracker();
				achievements.showAchievements(this);
			}
		}
	}

	@Override
	public final void onSignInSucceeded() {
		GamesHelper achievements = getAchievements();
		if (achievements != null) {
			// Same test as in onSignInFailed, but the other branch opens the leaderboard screen.
			if (!achievements.isSignedIn() && !getBooleanSetting("shouldUseGoogleAccount", false)) {
				int messageId = R.string.askSigninGoogleAccountWithoutOnlineMessage;
				achievements.showSignInDialog(true, googleCallback);
			} else {
				getTracker();
				startActivity(new Intent(this, TALeaderBoardActivity.class));
			}
		}
	}

	public void handleGAppsMenu(View view) {
		getGappsMenu(this).showAsDropDown(findViewById(R.id.gappsMenuIcon), 0, -ViewUtils.dpToPx(this, 8));
	}

	public void handleTheme(View view) {
		try {
			AdsManager.moveAdsActivity(this);
			startActivity(new Intent(this, ThemeActivity.class));
		} catch (Exception e) {
			Log.e("TAActivity", "Cannot show Theme", e);
		}
	}

	/**
	 * Score-menu action holding the activity weakly; it opens options.
	 */
	private static final class OptionsTask extends WeakActivityTask {
		
		OptionsTask(TarotAfricainActivity activity) {
			super(activity);
		}
		
		@Override
		protected final void runOnActivity(Activity activity) {
			((TarotAfricainActivity) activity).handleOptions(null);
		}
		
	};
	
	/**
	 * Score-menu action that returns home through handleGoBack.
	 */
	private static final class GoBackTask extends WeakActivityTask {
		
		GoBackTask(TarotAfricainActivity activity) {
			super(activity);
		}
		
		@Override
		protected final void runOnActivity(Activity activity) {
			((TarotAfricainActivity) activity).handleGoBack();
		}
		
	};
	
	/**
	 * Score-menu action that opens the error report dialog.
	 */
	private static final class ReportErrorTask extends WeakActivityTask {
		
		ReportErrorTask(TarotAfricainActivity activity) {
			super(activity);
		}
		
		@Override
		protected final void runOnActivity(Activity activity) {
			((TarotAfricainActivity) activity).sendErrorReport();
		}
		
	};
	
	private void updateSocialButtons() {
		try {
			// Unsupported devices hide the icon; any exception, such as a missing icon in the
			// current layout, is only logged.
			if (!ActionUtils.isSupportedDevice(this)) {
				findViewById(R.id.gappsMenuIcon).setVisibility(View.GONE);
			} else if (getAchievements().isSignedIn()) {
				ViewUtils.clearImageTint((ImageView) findViewById(R.id.gappsMenuIcon));
			} else {
				ViewUtils.setImageTint((ImageView) findViewById(R.id.gappsMenuIcon), menuIconColor);
			}
		} catch (Exception e) {
			Log.w("TAActivity", "Error managing social buttons", e);
		}
	}
	
	/**
	 * Skipped when the activity is finishing, since it only updates views.
	 */
	private static final class UpdateSocialButtonsTask extends WeakActivityTask {
		
		UpdateSocialButtonsTask(TarotAfricainActivity activity) {
			super(activity);
		}
		
		@Override
		protected final boolean skipWhenFinishing() {
			return true;
		};
		
		@Override
		protected final void runOnActivity(Activity activity) {
			((TarotAfricainActivity) activity).updateSocialButtons();
		}
		
	};
	
	@Override
	public final void onSignInSuccess() {
		// Posted to the UI thread because updateSocialButtons touches views.
		runOnUiThread(new UpdateSocialButtonsTask(this));
	}

	public void handleOptions(View view) {
		// Both extra arguments are passed as null.
		OptionsPreferences.openOptionsScreen(this, null, null);
	}

	@Override
	public final AbstractGameActivity getActivity() {
		return this;
	}

}
