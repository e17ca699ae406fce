/*
 * Drives a four-seat card game on screen by sitting between a TAGameCtrl, which holds the rules,
 * hands and points, and the activity's views, which show hands, played cards, bets, fold counts,
 * scores and the dealer marker. Each game step is queued on a main-looper Handler as a
 * GAME_MESSAGE whose arg1 names the step, and handleMessage runs it only while the view is
 * playable. A round runs from start or restoreGameView into beginRound, then bets pass seat to
 * seat until every alive player has bet, then startPlaying and repeated SEND_NEXT_PLAYER steps let
 * AI seats play or wait for a human tap. A full fold is handled by advanceTurn, collectFold and
 * scheduleFoldEnd, and the round ends in endRound and the score panel, from which leaveGame starts
 * a new round or closes the game. Seat index 0 of the controller's player list is always the
 * human, and the flags active and canPlay gate the handler loop and human input.
 */
package com.valtavik.ta.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavik.library.common.AbstractGameActivity;
import com.valtavik.library.common.ActionUtils;
import com.valtavik.library.common.TaskUtils;
import com.valtavik.library.common.ads.AdsManager;
import com.valtavik.library.view.ScreenUtils;
import com.valtavik.library.view.SwipeGestureListener;
import com.valtavik.library.view.ViewUtils;
import com.valtavik.library.view.bezier.RandomBezierAnimation;
import com.valtavik.ta.GameFragment;
import com.valtavik.ta.TarotAfricainActivity;
import com.valtavik.ta.base.R;
import com.valtavik.ta.ctrl.PlayerController;
import com.valtavik.ta.ctrl.TAGameCtrl;
import com.valtavik.ta.listener.GameListener;
import com.valtavik.ta.model.AdvicedCardAndRank;
import com.valtavik.ta.model.AdvicedCardAndRankWithPlayer;
import com.valtavik.ta.model.CardAndRank;
import com.valtavik.ta.model.TABetHistory;
import com.valtavik.ta.model.TACard;
import com.valtavik.ta.model.TAGameContext;
import com.valtavik.ta.score.GamesHelper;
import com.valtavik.ta.theme.ThemeActivity;
import com.valtavik.ta.util.PlayerNames;
import com.valtavik.ta.util.AsyncTasks.DeleteSavedGameTask;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Implements Handler.Callback so the handler field delivers every queued step to handleMessage,
 * and AnimationListener so the dealer fade can cancel itself while the game is paused or the score
 * panel is up.
 */
public final class TAGameView implements Handler.Callback, AnimationListener {

	// all actions are sent with the same message code, the action is in arg1
	private final static int GAME_MESSAGE = 9999;

	// sending players actions to the handler to avoid too long view computation
	private final static int SEND_BET_ACTION = 1;

	/**
	 * Runs playNextCard, which lets the next alive player who has no card in the current fold act.
	 */
	private final static int SEND_NEXT_PLAYER = 2;

	/**
	 * Queued once the controller reports the fold complete; handled by advanceTurn(true), which
	 * may animate the cards towards the winner.
	 */
	private final static int SEND_FOLD_END = 3;

	/**
	 * Removes the played-card views from every seat and clears their animations.
	 */
	private final static int SEND_FOLD_ANIMATE_END = 4;

	/**
	 * Runs endRound, which closes the round in the controller and shows the score panel.
	 */
	private final static int SEND_ROUND_END = 5;

	/**
	 * Unlike the other steps, this one carries the speaker's seat index in arg2 and the text in
	 * obj.
	 */
	private final static int PLAYER_SAY = 6;

	/**
	 * Posted by leaveGame when the game is not finished; runs startNewRound.
	 */
	private final static int START_NEW_ROUND = 7;

	/**
	 * Decides after a fold has been cleared whether the round ends, when the human hand is empty,
	 * or the next fold starts.
	 */
	private final static int SEND_FOLD_REENTER = 8;

	/**
	 * Carries a timestamp in obj; the handler acts only if it equals the latest value from
	 * newTimestamp, so an older request is dropped.
	 */
	private final static int BRING_CARDS_FRONT = 9;

	/**
	 * Looked up by reflection once per class load and left null when ImageView has no
	 * setRotation(float); computeCardLayout then falls back to a zero-length RotateAnimation with
	 * fillAfter.
	 */
	private static Method rotationMethod;

	static {
		try {
			rotationMethod = ImageView.class.getMethod("setRotation",
					float.class);
		} catch (NoSuchMethodException e) {
			Log.e("TAGameView", "Cannot set rotation method", e);
		}
	}

	/**
	 * Every game decision goes to this controller; this class only renders its state and orders
	 * the steps in time.
	 */
	private TAGameCtrl gameCtrl;

	/**
	 * Host fragment; getActivity resolves the activity through it on each call, so every view
	 * lookup returns null once the fragment is detached.
	 */
	private Fragment fragment;

	/**
	 * Created lazily by showExcuseDialog and reused; while it is showing, isPlayable is false,
	 * which stops the handler loop and card input.
	 */
	private PauseDialog excuseDialog;

	private Comparator<TACard> cardComparator;

	/**
	 * Set on the table view by applyTableLayout; swipe gestures open, drag or dismiss the pause
	 * dialog.
	 */
	private SwipeGestureListener touchListener;

	/**
	 * Registered with the controller in start and in restoreGameView when not resuming from pause.
	 */
	private GameListener eventListener;

	/**
	 * Cards the human had played when the last fold animation started; beginRound sets it to -1 so
	 * no count matches, and advanceTurn skips the animation when it equals countPlayedCards, so
	 * the same fold is not animated twice.
	 */
	private int playedCount;

	/**
	 * Set by start, restoreGameView and setActive; together with a closed pause dialog it makes
	 * the view playable.
	 */
	private boolean active;

	/**
	 * Human input gate: opened when the hand is laid out for a choice or the bet panel is shown,
	 * and closed as soon as a card or bet is taken, so a double tap acts only once.
	 */
	private boolean canPlay;

	/**
	 * Only reset by setActive.
	 */
	protected boolean cancelled = false;

	/**
	 * Start of the current timed span in ms; 0 means no span is running, which markTurnStart and
	 * accumulateTime both check.
	 */
	private long turnStartTime;

	/**
	 * Cached with slideUpToTopAnimation for the fold counter switch; both are reset before each
	 * reuse and dropped when the view is deactivated.
	 */
	private Animation slideUpAnimation;

	private Animation slideUpToTopAnimation;
	
	/**
	 * Bound to the main looper, so every queued step runs on the UI thread whichever thread
	 * scheduled it.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper(), this);
	
	private long lastTick;
	
	/**
	 * Human card views in their current layout order, rebuilt by layoutPlayerHand and walked by
	 * bringCardsToFront.
	 */
	private List<CardView> cardViews = new LinkedList<CardView>();

	/**
	 * Preloads an interstitial ad and builds the two listeners; the swipe listener holds this view
	 * only through a weak reference.
	 */
	public TAGameView(Fragment totFragment, TAGameCtrl gameCtrl) {
		this.fragment = totFragment;
		this.gameCtrl = gameCtrl;
		AdsManager.loadInterstitial(totFragment.getActivity());
		this.touchListener = new SwipeListener(this);
		eventListener = new GameViewListener(this);
	}

	private Comparator<TACard> getCardComparator() {
		if (cardComparator == null) {
			cardComparator = new CardComparator();
		}
		return cardComparator;
	}

	/**
	 * Queues a step for handleMessage after delay ms: action goes in arg1 as the dispatch key,
	 * arg2 and obj carry its data. All steps share GAME_MESSAGE so setActive can cancel them in
	 * one call.
	 */
	protected final void scheduleMessage(Object obj, int action, int arg2,
			long delay) {
		if (handler != null) {
			Message actionMessage = handler.obtainMessage(
					GAME_MESSAGE, action, arg2, obj);
			handler.sendMessageDelayed(actionMessage, delay);
		}
	}

	/**
	 * Variant for steps that need no data: arg2 is -1 and obj is null.
	 */
	private void scheduleEvent(int nextEvent, long delay) {
		if (handler != null) {
			Message endEvent = handler.obtainMessage(
					GAME_MESSAGE, nextEvent, -1);
			handler.sendMessageDelayed(endEvent, delay);
		}
	}

	/**
	 * Keeps an earlier start if a span is already running, so repeated starts do not lose elapsed
	 * time.
	 */
	private void markTurnStart() {
		if (turnStartTime == 0) {
			turnStartTime = System.currentTimeMillis();
		}
	}

	/**
	 * Fresh-game entry. beginRound runs last, after the controller has its stats database, the
	 * listener and a started round, and after the table layout and touch listener are in place.
	 */
	public final void start() {
		active = true;
		refreshGameState();
		gameCtrl.setDbAdapter(getActivity().getStatsDb());
		gameCtrl.addListener(eventListener);
		gameCtrl.startRound();
		markTurnStart();
		applyTableLayout();
		beginRound();
	}
	
	/**
	 * Reads the tableBackTheme setting, default green, and maps it through ThemeActivity to
	 * drawables for the carpet, fold zone and three opponent zones, plus the status bar colour;
	 * does nothing when the fragment is detached.
	 */
	public final void applyTheme() {
		AbstractGameActivity activity = getActivity();
		if (activity != null) {
			String theme = activity.getStringSetting("tableBackTheme", "green");
			ViewUtils.setBackground(getActivity().findViewById(R.id.CarpetView), 
					ViewUtils.getDrawableCompat(getActivity(), ThemeActivity.getTableBackgroundRes(theme)));
			ViewUtils.setStatusBarColor(activity.getWindow(), ViewUtils.getColorCompat(activity, ThemeActivity.getStatusBarColorRes(theme)));
			ViewUtils.setBackground(findView(R.id.FoldZone), ViewUtils.getDrawableCompat(getActivity(), ThemeActivity.getFoldbackRes(theme)));
			ViewUtils.setBackground(findView(R.id.FirstOpponentCards), ViewUtils.getDrawableCompat(getActivity(), ThemeActivity.getOpponentZoneBackRes(theme)));
			ViewUtils.setBackground(findView(R.id.SecondOpponentCards), ViewUtils.getDrawableCompat(getActivity(), ThemeActivity.getOpponentZoneBackRes(theme)));
			ViewUtils.setBackground(findView(R.id.ThirdOpponentCards), ViewUtils.getDrawableCompat(getActivity(), ThemeActivity.getOpponentZoneBackRes(theme)));
		}
	}

	/**
	 * A first pass finds the best score among all players; a second pass resets every bet and fold
	 * label to "-" and refreshes each score bar, score text and AI name label. The bar maximum is
	 * the rules' target, except in win type 0, where it becomes the best score but at least 5:
	 * with scores 3, 8, 2 and 0 the bars run to 8, and with every score under 5 they run to 5.
	 */
	private void updateScores() {
		int targetPoints = gameCtrl.getGameContext().getGameRules().getNumMaxPointsOrRounds();
		int maxCurrent = 0;
		List<? extends PlayerController> players = gameCtrl.getGameContext().getPlayerCtrlList();
		for (PlayerController playerCtrl : players) {
			int currentPoints = gameCtrl.getPointManager().getPoints(playerCtrl);
			if (currentPoints > maxCurrent) {
				maxCurrent = currentPoints;
			}
		}
		// in the number of rounds mode, the bars are scaled on the best score
		if (gameCtrl.getGameContext().getGameRules().getWinType() == 0) {
			targetPoints = Math.max(5, maxCurrent);
		}
		players = gameCtrl.getGameContext().getPlayerCtrlList();
		for (PlayerController playerCtrl : players) {
			setBetText(playerCtrl, "-");
			setFoldText(playerCtrl, "-", false);

			TAGameCtrl controller = gameCtrl;
			// The same inputs feed pickScoreBackground for both the bar and the text: role from
			// the controller's rule count, the round number, and the player's ranking position
			// from the point manager.
			int role = controller.getRuleCount();
			int round = controller.getGameContext().getNumRound();
			int totalPoints = controller.getPointManager()
					.getPosition(playerCtrl);
			int playerScore = controller.getPointManager()
					.getPoints(playerCtrl);

			ProgressBar scoreBar = getScoreBar(playerCtrl);
			if (scoreBar != null) {
				// Bars show only for alive players and only while the showScoreBars setting is on;
				// other players have their bar zone hidden.
				if (isShowScoreBars() && gameCtrl.getAlivePlayers().contains(playerCtrl)) {
					Context context = scoreBar.getContext();
					scoreBar.setProgressDrawable(ViewUtils.getDrawableCompat(context, 
									pickScoreBackground(role, round, totalPoints, targetPoints, maxCurrent, playerScore, true)));
					View barZone = getScoreBarZone(playerCtrl);
					barZone.setVisibility(View.VISIBLE);
					scoreBar.setVisibility(View.VISIBLE);
					scoreBar.setMax(targetPoints);
					scoreBar.setProgress(playerScore);
				} else {
					View barZone = getScoreBarZone(playerCtrl);
					barZone.setVisibility(View.GONE);
				}
				TextView scoreText = null;
				if (isPlayable()) {
					final ViewGroup playerZone = getPlayerZone(playerCtrl);
					if (playerZone != null) {
						scoreText = (TextView) playerZone.findViewById(R.id.scoreText);
					}
				}
				if (scoreText != null) {
					scoreText.setText(Integer.toString(playerScore));
					int pickScoreBackground = pickScoreBackground(role, round, totalPoints, targetPoints, 
							maxCurrent, playerScore, false);
					ViewUtils.setBackground(scoreText, ViewUtils.getDrawableCompat(getActivity(), pickScoreBackground));
					// White text only on the neutral background, which for text is returned only
					// when no colour rule matched and the score is 0 or below; every coloured
					// background gets black text.
					if (pickScoreBackground == R.drawable.score_text_back) {
						scoreText.setTextColor(ViewUtils.getColorCompat(getActivity(), 
								android.R.color.white));
					} else {
						scoreText.setTextColor(ViewUtils.getColorCompat(getActivity(), 
								android.R.color.black));
					}
				}
			}

			int points = gameCtrl.getPointManager()
					.getPosition(playerCtrl);
			TextView pointsText = null;
			// Only AI seats get the ranking prefix: position 2 gives "2." followed by the name,
			// truncated with size 12 on large screens and 6 otherwise.
			if (isPlayable() && playerCtrl.isAi()) {
				pointsText = (TextView) getPlayerZone(playerCtrl).findViewById(
						R.id.playerName);
			}
			if (pointsText != null) {
				StringBuilder builder = new StringBuilder(15);
				builder.append(Integer.toString(points));
				builder.append(".");

				int playerNameSize = 12;
				if (!ScreenUtils.isLargeScreenCompat(getActivity())) {
					playerNameSize = 6;
				}
				String playerName = PlayerNames.getTruncatedPlayerName(
						getActivity(), playerCtrl, playerNameSize);
				builder.append(playerName);
				pointsText.setText(builder);
			}
		}
	}

	/**
	 * In landscape without alternateLayout, the human's played-card zone is moved to child index 0
	 * of the fold zone. The method also attaches the swipe listener to the table, hides or picks
	 * the fold arrows by layout and theme, and applies the theme.
	 */
	private void applyTableLayout() {
		if (ScreenUtils.isLandscape(getActivity())
				&& !getBooleanSetting("alternateLayout", false)) {
			// swap cards played by enemies and player
			ViewGroup foldZone = (ViewGroup) findView(R.id.FoldZone);
			View playedCard = findView(R.id.PlayerPlayedCard);
			
			// The view is removed first because Android does not let a view that still has a
			// parent be added again.
			foldZone.removeView(playedCard);
			foldZone.addView(playedCard, 0);
		}

		View playZone = findView(R.id.CarpetView);
		playZone.setOnTouchListener(touchListener);
		
		String tableTheme = getActivity().getStringSetting("tableBackTheme", "green");
		if (getBooleanSetting("disableFoldArrows", false)) {
			findView(R.id.foldArrowLeft).setVisibility(View.GONE);
			findView(R.id.foldArrowRight).setVisibility(View.GONE);
		} else {
			if (getBooleanSetting("alternateLayout", false)) {
				ImageView arrowLeft = ((ImageView) findView(R.id.foldArrowLeft));
				arrowLeft.setImageResource(ThemeActivity.getArrowLeftTopRes(tableTheme));
				ImageView arrowRight = ((ImageView) findView(R.id.foldArrowRight));
				arrowRight.setImageResource(ThemeActivity.getArrowRightBottomRes(tableTheme));
			} else {
				ImageView arrowLeft = ((ImageView) findView(R.id.foldArrowLeft));
				arrowLeft.setImageResource(ThemeActivity.getArrowLeftBottomRes(tableTheme));
				ImageView arrowRight = ((ImageView) findView(R.id.foldArrowRight));
				arrowRight.setImageResource(ThemeActivity.getArrowRightTopRes(tableTheme));
			}
		}
		applyTheme();
	}

	/**
	 * Rebuilds the screen from the controller's saved context. When not resuming from pause it
	 * re-registers the listener, resets seat names, reapplies theme, layout and scores, and
	 * redraws the hand and card backs; from pause only score bar visibility is refreshed. It then
	 * resumes the stored state: betting, playing, or otherwise the score panel.
	 */
	public final void restoreGameView(boolean fromPause) {
		active = true;
		TarotAfricainActivity activity = getActivity();
		if (activity == null) {
			return;
		}
		refreshGameState();
		if (!fromPause) {
			gameCtrl.addListener(eventListener);
			markTurnStart();
			// Seat names are fixed by index: 0 is the human, 1 to 3 are the bots.
			gameCtrl.getGameContext().getPlayerCtrlList()
					.get(0).setPlayerName(R.string.aPlayer);
			gameCtrl.getGameContext().getPlayerCtrlList()
					.get(1).setPlayerName(R.string.aBot1);
			gameCtrl.getGameContext().getPlayerCtrlList()
					.get(2).setPlayerName(R.string.aBot2);
			gameCtrl.getGameContext().getPlayerCtrlList()
					.get(3).setPlayerName(R.string.aBot3);
			gameCtrl.setDbAdapter(getActivity().getStatsDb());
			applyTheme();
			updateScores();
			applyTableLayout();
			layoutHand(getHumanPlayer(), !isFolding());
			updateCards();
			showDealer(gameCtrl.getGameContext().getDealer(), false);
			if (getScorePanel() != null) {
				getScorePanel().updateGameView(activity);
			}
			for (PlayerController playerCtrl : gameCtrl.getGameContext().getPlayerCtrlList()) {
				if (playerCtrl.isAi()) {
					View hiddenCardView = getHiddenCard(playerCtrl);
					if (hiddenCardView != null) {
						int hand = playerCtrl.getPlayer().getHand().size();
						if (hand == 0) {
							hiddenCardView.setVisibility(View.INVISIBLE);
						} else {
							hiddenCardView.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		} else {
			for (PlayerController playerCtrl : gameCtrl.getGameContext().getPlayerCtrlList()) {
				View scoreBar = getScoreBar(playerCtrl);
				if (scoreBar != null) {
					scoreBar.setVisibility(isShowScoreBars() ? View.VISIBLE
							: View.GONE);
					((View) scoreBar.getParent())
							.setVisibility(isShowScoreBars() ? View.VISIBLE
									: View.GONE);
				}
			}
		}
		// Bets are replayed in order from the seat after the dealer, so the k-th recorded bet is
		// shown on the k-th alive player after the dealer. betPlayer ends on the last bettor,
		// where scheduleBet continues; with no bets it stays the dealer and the start-of-round
		// flag is set.
		if (gameCtrl.getGameContext().getCurrentState() == TAGameContext.STATE_BETTING) {
			PlayerController betPlayer = gameCtrl.getGameContext().getDealer();
			for (TABetHistory betHistory : gameCtrl.getGameContext().getBetList()) {
				betPlayer = gameCtrl.nextAlivePlayer(betPlayer);
				int betValue = betHistory.getBet();
				setBetText(betPlayer, Integer.toString(betValue));
			}
			scheduleBet(betPlayer, gameCtrl.getGameContext().getBetList().isEmpty(), 0);
		} else if (gameCtrl.getGameContext().getCurrentState() == TAGameContext.STATE_PLAYING) {
			ScorePanel scorePanel = getScorePanel();
			if (scorePanel != null) {
				scorePanel.hide();
			}
			if (isFolding()) {
				layoutHand(getHumanPlayer(), true);
			}
			for (TABetHistory betHistory : gameCtrl.getGameContext().getBetList()) {
				setBetText(gameCtrl.getGameContext().getPlayerCtrl(betHistory.getPlayer()),
						Integer.toString(betHistory.getBet()));
			}
			for (PlayerController playerCtrl : gameCtrl.getGameContext().getAlivePlayerList()) {
				setFoldText(playerCtrl, Integer.toString(gameCtrl.getGameContext().getFoldWon(playerCtrl)), false);
			}
			PlayerController firstPlayer = gameCtrl.getGameContext().getFirstFoldPlayer();
			PlayerController lastPlayer = firstPlayer;
			// An empty fold while the first fold player already holds fewer cards than were dealt
			// means a fold ended but was not yet cleared, so it is finished through advanceTurn;
			// otherwise the fold on the table is redrawn and play continues.
			if (gameCtrl.getGameContext().getFoldWithAdvice().isEmpty() && firstPlayer.getPlayer().getHand().size() < gameCtrl.getGameContext().getNumCardsAtStart()) {
				advanceTurn(fromPause);
			} else {
				clearFoldAnimations();
	
				for (AdvicedCardAndRankWithPlayer aCard : gameCtrl.getGameContext().getFoldWithAdvice()) {
					lastPlayer = aCard.getPlayerCtrl();
					addPlayedCard(lastPlayer, aCard.getCardAndRank());
					if (lastPlayer.isAi()) {
						CardView hiddenCardView = getHiddenCard(lastPlayer);
						if (hiddenCardView != null) {
							hiddenCardView.setHidden(true);
						}
					}
				}
				// An empty hand with an empty fold means every card of the round has been played.
				if (firstPlayer.getPlayer().getHand().isEmpty() && gameCtrl.getGameContext().getFoldWithAdvice().isEmpty()) {
					endRound();
				} else {
					// Play continues after the last card shown; fromBegin is true when no card is
					// on the table yet.
					scheduleNextPlayer(lastPlayer, gameCtrl.getGameContext().getFoldWithAdvice().isEmpty(), 0);
				}
			}
		} else {
			// Any other state shows the score panel, marked as opened from the pause menu when
			// fromPause is true.
			showScorePanel(fromPause, false);
			final ScorePanel scorePanel = (ScorePanel) findView(R.id.scoreView);
			if (scorePanel != null) {
				scorePanel.onResume();
			}
		}
	}

	/**
	 * playedCount -1 re-enables the fold animation for the new round. The last-round toasts appear
	 * only with rule count 0 and 5 cards dealt: with a limit of 10, round 9 warns one before last
	 * and round 10 warns last. Then cards are dealt, the hand is drawn face up unless bets are
	 * blind, card backs and scores are refreshed, and betting starts from the dealer.
	 */
	private void beginRound() {
		playedCount = -1;
		if (gameCtrl.getRuleCount() == 0
				&& gameCtrl.getGameContext().getNumCardsAtStart() == 5) {
			if (gameCtrl.getGameContext().getNumRound() == gameCtrl.getGameContext().getGameRules()
					.getNumMaxPointsOrRounds()) {
				Toast toast = Toast.makeText(getActivity(),
						R.string.lastRound, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} else if (gameCtrl.getGameContext().getNumRound() == gameCtrl
					.getGameContext().getGameRules().getNumMaxPointsOrRounds() - 1) {
				Toast toast = Toast.makeText(getActivity(),
						R.string.oneBeforeLastRound, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
		gameCtrl.dealCards();
		layoutHand(getHumanPlayer(), !isFolding());
		updateCards();
		updateScores();
		scheduleBet(gameCtrl.getGameContext().getDealer(), true, 0);
	}

	/**
	 * True under blind-bet rules; the human hand is then drawn face down until a fold starts from
	 * the beginning in scheduleNextPlayer.
	 */
	private boolean isFolding() {
		return gameCtrl.getGameContext().getGameRules().isBlindBet();
	}

	/**
	 * For each alive AI seat in a one-card deal the single card is shown face up, otherwise the
	 * back is shown; eliminated seats keep their last face. Any seat with an empty hand has its
	 * card hidden.
	 */
	private void updateCards() {
		for (PlayerController playerCtrl : gameCtrl.getGameContext().getPlayerCtrlList()) {
			if (playerCtrl.isAi()) {
				CardView hiddenCardView = getHiddenCard(playerCtrl);
				if (hiddenCardView != null) {
					if (gameCtrl.getAlivePlayers().contains(
							playerCtrl)) {
						if (gameCtrl.getGameContext().getNumCardsAtStart() == 1
								&& !playerCtrl.getPlayer().getHand().isEmpty()) {
							hiddenCardView.setCard(playerCtrl
									.getPlayer().getHand().get(0));
							hiddenCardView.setHidden(false);
						} else {
							hiddenCardView.setHidden(true);
						}
					}
					int hand = playerCtrl.getPlayer()
							.getHand().size();
					if (hand == 0) {
						hiddenCardView.setVisibility(View.INVISIBLE);
					} else {
						hiddenCardView.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}

	/**
	 * Requires both flags; while false, handleMessage drops steps and the label lookups return
	 * null.
	 */
	public final boolean isPlayable() {
		return active && !isExcuseDialogShowing();
	}

	/**
	 * slideOffset -1 comes from a finished upward swipe or a forced leave; positive values come
	 * from an ongoing drag.
	 */
	public final void showExcuseDialog(int slideOffset) {
		if (excuseDialog == null) {
			excuseDialog = new MenuPauseDialog(getActivity(), this);
		}
		if (!excuseDialog.isShowing()) {
			excuseDialog.showAt(slideOffset);
		}
	}

	public final void dismissExcuseDialog() {
		if (excuseDialog != null) {
			excuseDialog.cancel();
		}
	}

	public final boolean isExcuseDialogShowing() {
		return excuseDialog != null && excuseDialog.isShowing();
	}

	/**
	 * Marks the context as betting and queues SEND_BET_ACTION with the index of the player who
	 * just bet, or the dealer at round start, in obj; arg2 1 makes the handler continue after that
	 * player even when it is the dealer.
	 */
	private void scheduleBet(PlayerController playerCtrl, boolean comingFromStartRound,
			int delay) {
		if (comingFromStartRound) {
			showDealer(gameCtrl.getGameContext().getDealer(), true);
		}
		gameCtrl.getGameContext().setCurrentState(TAGameContext.STATE_BETTING);
		scheduleMessage(Integer.valueOf(gameCtrl.indexOfCtrl(playerCtrl)), SEND_BET_ACTION,
				comingFromStartRound ? 1 : 0, delay);
	}

	/**
	 * The delay drops to 0 when the next player is human so the hand is ready at once, and is
	 * halved in one-card deals: at card speed 300 the next AI waits 300 ms, or 150 ms with one
	 * card. With fromBegin under blind bets the hand is first redrawn face up.
	 */
	private void scheduleNextPlayer(PlayerController previousPlayerCtrl,
			boolean fromBegin, int defaultDelay) {
		if (fromBegin && isFolding()) {
			layoutHand(getHumanPlayer(), true);
		}
		int delay = defaultDelay;
		if (!gameCtrl.nextAlivePlayer(previousPlayerCtrl).isAi()) {
			delay = 0;
		}
		if (gameCtrl.getGameContext().getNumCardsAtStart() == 1) {
			delay = delay / 2;
		}
		scheduleEvent(SEND_NEXT_PLAYER, delay);
	}

	/**
	 * The fold holds one card per alive player; once it has that many, only the fold end is
	 * scheduled.
	 */
	private void playNextCard() {
		PlayerController firstPlayer = gameCtrl.getGameContext().getFirstFoldPlayer();
		int foldSize = gameCtrl.getGameContext().getAlivePlayerList().size();
		if (gameCtrl.getGameContext().getFoldWithAdvice().size() < foldSize) {
			LinkedList<AdvicedCardAndRankWithPlayer> currentFold = gameCtrl
					.getGameContext().getFoldWithAdvice();
			PlayerController nextPlayer = null;
			boolean canPlay = false;
			// The first card goes to the stored first fold player; later cards go to the first
			// alive seat after the last player in the fold that has no card in it yet and a
			// non-empty hand, trying at most one full turn of the table.
			if (currentFold.isEmpty()) {
				nextPlayer = gameCtrl.getGameContext().getFirstFoldPlayer();
				canPlay = nextPlayer != null
						&& !nextPlayer.getPlayer().getHand()
								.isEmpty();
			} else {
				nextPlayer = currentFold
						.getLast().getPlayerCtrl();

				int size = gameCtrl.getGameContext().getAlivePlayerList().size();
				for (int i = 0; !canPlay && i < size; i++) {
					nextPlayer = gameCtrl.nextAlivePlayer(nextPlayer);
					boolean hasPlayed = false;
					for (AdvicedCardAndRankWithPlayer aCard : gameCtrl
							.getGameContext().getFoldWithAdvice()) {
						if (aCard.getPlayerCtrl() == nextPlayer) {
							hasPlayed = true;
						}
					}
					canPlay = !hasPlayed
							&& nextPlayer != null
							&& !nextPlayer.getPlayer().getHand()
									.isEmpty();
				}
			}
			if (!canPlay) {
				nextPlayer = null;
			}
			// With no eligible player, diagnostics are logged and the method returns without
			// queuing any step, so the game stops advancing here.
			if (nextPlayer == null) {
				try {
					StringBuilder foldSb = new StringBuilder(100);
					foldSb.append("[SILENT] CANT PLAY, END FOLD (");
					foldSb.append(gameCtrl.getRuleCount());
					foldSb.append(") : \nFold :");
					for (AdvicedCardAndRankWithPlayer aCard : gameCtrl
							.getGameContext().getFoldWithAdvice()) {
						foldSb.append(" ");
						foldSb.append(aCard.getPlayerCtrl()
								.getPlayer().getName());
						foldSb.append(" : ");
						foldSb.append(aCard.getCard());
					}
					ActionUtils.logCrashData("TAGameView",
							foldSb.toString());
					ActionUtils.logException(new Exception(foldSb.toString()));
				} catch (Exception e) {
					Log.e("TAGameView", "Cannot send error !", e);
				}
				if (getActivity().getBooleanSetting(
						"debugEvents", false)) {
					Toast.makeText(getActivity(), "No next player...",
							Toast.LENGTH_SHORT).show();
				}
				return;
			}

			AdvicedCardAndRank advicedCard = null;
			// An AI gets advice from its controller given the first fold player and the fold
			// cards; a human turn lays out the hand for a tap.
			if (nextPlayer.isAi()) {
				try {
					advicedCard = nextPlayer
							.adviseCard(firstPlayer.getPlayer(), gameCtrl
									.getGameContext().getFoldCards());
				} catch (RuntimeException e) {
					StringBuilder foldSb = new StringBuilder(100);
					for (AdvicedCardAndRankWithPlayer aCard : gameCtrl
							.getGameContext().getFoldWithAdvice()) {
						foldSb.append(" ");
						foldSb.append(aCard.getPlayerCtrl()
								.getPlayer().getName());
						foldSb.append(" : ");
						foldSb.append(aCard.getCard());
					}
					foldSb.append("\n NextPlayer : ");
					foldSb.append(nextPlayer.getPlayer().getName());
					ActionUtils.logCrashKeyValue("CurrentFold",
							foldSb.toString());

					StringBuilder handSb = new StringBuilder(100);
					gameCtrl.getGameContext().appendCardCount(handSb);
					ActionUtils.logCrashKeyValue("HandHistory",
							handSb.toString());

					StringBuilder foldHistorySb = new StringBuilder(200);
					gameCtrl.getGameContext().appendFoldHistory(foldHistorySb);
					ActionUtils.logCrashKeyValue("FoldHistory",
							foldHistorySb.toString());
					ActionUtils.logException(new Exception(
							"[SILENT] CAN T PLAY, Runtime Exception : \nFold :"
									+ foldSb.toString()));
					return;
				}
				boolean endOfFold = false;
				if (null != advicedCard) {
					// Ranks 0 and 22 are also announced in a speech bubble.
					if (advicedCard.getRank() == 0 || advicedCard.getRank() == 22) {
						say(nextPlayer, Integer.toString(advicedCard.getRank()));
					}
					addPlayedCard(nextPlayer, advicedCard.getCardAndRank());
					CardView hiddenCard = getHiddenCard(nextPlayer);
					hiddenCard.setHidden(true);
					// playCard returns true when this card completes the fold; the fold end then
					// comes after three card-speed periods so the last card stays visible,
					// otherwise the next player acts after one.
					endOfFold = gameCtrl.playCard(
							nextPlayer, advicedCard);
					if (nextPlayer.getPlayer().getHand()
							.size() == 0) {
						hiddenCard.setVisibility(View.INVISIBLE);
					} else {
						hiddenCard.setVisibility(View.VISIBLE);
					}
				}
				if (!endOfFold) {
					scheduleNextPlayer(nextPlayer, false,
							getCardSpeed());
				} else {
					scheduleEvent(SEND_FOLD_END,
							getCardSpeed() * 3);
				}
			} else {
				// Human turn: layoutPlayerHand makes the cards clickable and opens canPlay; play
				// resumes through onCardClicked.
				layoutPlayerHand();
			}
		} else {
			// Reached when the fold was already full on entry.
			scheduleEvent(SEND_FOLD_END, getCardSpeed() * 2);
		}
	}

	/**
	 * Called when a fold has just finished: shows the winner's points, then
	 * clears the fold, moving the cards towards the winner when animations
	 * are allowed.
	 */
	private void advanceTurn(boolean fromBegin) {
		PlayerController winner = gameCtrl.getGameContext().getFirstFoldPlayer();
		// The winner is taken as the context's first fold player at this point, after playCard has
		// ended the fold.
		setFoldText(winner, Integer.toString(gameCtrl.getGameContext().getFoldWon(winner)), true);
		// No animation when restoring (fromBegin false), when animations are off, or when this
		// fold was already animated; clean-up then comes at 2/3 of card speed and re-entry at 3/2,
		// so at speed 300 after 200 ms and 450 ms.
		if (!fromBegin || !isShowAnimations() || playedCount == countPlayedCards()) {
			scheduleEvent(SEND_FOLD_ANIMATE_END, getCardSpeed() * 2 / 3);
			scheduleEvent(SEND_FOLD_REENTER, getCardSpeed() * 3 / 2);
		} else {
			collectFold(winner);
		}
	}

	/**
	 * An empty human hand ends the round after delay. Otherwise the next fold is scheduled as if
	 * the seat before the first fold player had just played, so scheduleNextPlayer judges the
	 * delay on the first fold player itself, with fromBegin true.
	 */
	private void scheduleFoldEnd(int delay) {
		if (getHumanPlayer().getPlayer().getHand().isEmpty()) {
			scheduleEvent(SEND_ROUND_END, delay);
		} else {
			PlayerController nextPlayer = gameCtrl
					.previousAlivePlayer(gameCtrl.getGameContext().getFirstFoldPlayer());
			scheduleNextPlayer(nextPlayer, true, 0);
		}
	}

	/**
	 * In win type 3, shown as SURVIVOR by getGameModeName, a human score of 0 marks the whole game
	 * finished; the score panel is then shown with leaving allowed.
	 */
	private void endRound() {
		gameCtrl.finishGame();
		if (gameCtrl.getGameContext().getGameRules().getWinType() 
				== 3) {
			int score = gameCtrl.getPointManager().getPoints(getHumanPlayer());
			if (score == 0) {
				gameCtrl.getGameContext().setFinished();
			}
		}
		showScorePanel(false, true);
	}

	/**
	 * Records playedCount, then moves each other alive player's played card along a Bezier path
	 * onto the winner's card, keeping the end position with fillAfter until SEND_FOLD_ANIMATE_END
	 * at 3/2 card speed removes the views; re-entry follows at twice card speed. Animation errors
	 * are only logged, so the queued steps still run.
	 */
	private void collectFold(PlayerController firstPlayerCtrl) {
		ViewGroup zone = getPlayedCardZone(firstPlayerCtrl);
		playedCount = countPlayedCards();
		try {
			// animate all cards towards the winner's card
			for (PlayerController playerCtrl : gameCtrl.getAlivePlayers()) {
				if (playerCtrl != firstPlayerCtrl) {
					ViewGroup otherZone = getPlayedCardZone(playerCtrl);
					if (otherZone != null) {
						Animation animation = createCardMoveAnimation(zone,
								otherZone);
						if (animation != null) {
							animation.setDuration(getCardSpeed());
							animation.setFillAfter(true);
							otherZone.startAnimation(animation);
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e("TAGameView", "Cannot animate card", e);
		}
		scheduleEvent(SEND_FOLD_ANIMATE_END, getCardSpeed() * 3 / 2);
		scheduleEvent(SEND_FOLD_REENTER, getCardSpeed() * 2);
	}

	/**
	 * Cards played this round, measured on the human hand: 5 dealt with 3 left gives 2.
	 */
	private int countPlayedCards() {
		return gameCtrl.getGameContext().getNumCardsAtStart()
				- getHumanPlayer().getPlayer().getHand().size();
	}

	/**
	 * Returns null when either zone holds no card view. The delta runs from the to card to the
	 * from card, so the animated to zone travels onto the from card.
	 */
	private Animation createCardMoveAnimation(ViewGroup from, ViewGroup to) {
		int coord1[] = new int[2];
		int coord2[] = new int[2];
		Animation animation;
		View card1View = findCardView(from);
		if (card1View == null) {
			return null;
		}
		View card2View = findCardView(to);
		if (card2View == null) {
			return null;
		}

		card1View.getLocationInWindow(coord1);
		card2View.getLocationInWindow(coord2);

		int xDelta = coord1[0] - coord2[0];
		int yDelta = coord1[1] - coord2[1];
		animation = new RandomBezierAnimation(getCardSpeed(), xDelta, yDelta);
		animation.setInterpolator(from.getContext(),
				android.R.anim.accelerate_interpolator);
		return animation;
	}

	/**
	 * Covers all seats, including eliminated ones; an error in one seat is logged and the loop
	 * goes on.
	 */
	private void clearFoldAnimations() {
		List<? extends PlayerController> players = gameCtrl.getGameContext().getPlayerCtrlList();
		for (PlayerController playerCtrl : players) {
			try {
				removeCardViews(getPlayedCardZone(playerCtrl));
				getPlayedCardZone(playerCtrl).clearAnimation();
			} catch (Exception e) {
				Log.w("TAGameView",
						"Error cleaning fold : " + e.getMessage());
			}

		}
	}

	/**
	 * Walks the children backwards so a removal does not shift the indices still to visit; other
	 * children stay.
	 */
	private static void removeCardViews(ViewGroup zone) {
		if (zone != null) {
			for (int i = zone.getChildCount() - 1; i >= 0; i--) {
				View child = zone.getChildAt(i);
				if (child instanceof CardView) {
					zone.removeView(child);
				}
			}
		}
	}

	/**
	 * Returns the last card child, which is the one added most recently.
	 */
	private static CardView findCardView(ViewGroup zone) {
		if (zone != null) {
			for (int i = zone.getChildCount() - 1; i >= 0; i--) {
				View child = zone.getChildAt(i);
				if (child instanceof CardView) {
					return (CardView) child;
				}
			}
		}
		return null;
	}

	/**
	 * Turns the drawn hand into the input state: shows the waiting marker, takes the visible card
	 * views in child order, gives each a layout, click and focus, links focus forward in a ring,
	 * last back to first when there are two or more, and opens canPlay.
	 */
	private void layoutPlayerHand() {
		if (getActivity() == null) {
			return;
		}
		ViewGroup zone = (ViewGroup) findView(R.id.SouthPlayerPlayingZone);
		if (zone == null) {
			return;
		}
		View waitForUser = findView(R.id.waitForUser);
		waitForUser.setVisibility(View.VISIBLE);
		
		cardViews.clear();
		
		int index = 0;
		CardView lastCar = null;
		CardView firstCar = null;
		List<CardView> cardsViews = new LinkedList<CardView>();
		int size = zone.getChildCount();
		for (int i = 0; i < size; i++) {
			View v = zone.getChildAt(i);
			if (v instanceof CardView && v.getVisibility() != View.GONE) {
				cardsViews.add((CardView) v);
			}
		}
		// Metrics are sized on visible card views only, not on the hand size.
		TableLayoutMetrics metrics = new TableLayoutMetrics(getActivity(), this, zone,
				cardsViews.size());
		for (CardView cur : cardsViews) {
			if (firstCar == null) {
				firstCar = cur;
			}
			cardViews.add(cur);
			cur.setLayoutParams(computeCardLayout(metrics, getHumanPlayer(), cur, index));
			cur.bringToFront();
			cur.setClickable(true);
			cur.setFocusable(true);
			if (lastCar != null) {
				ViewUtils.setNextFocusForward(lastCar, cur.getId());
			}
			lastCar = cur;
			index++;
		}
		if (firstCar != null && lastCar != firstCar) {
			ViewUtils.setNextFocusForward(lastCar, firstCar.getId());
		}
		zone.invalidate();
		canPlay = true;
	}

	/**
	 * Accepted only while playable, with input open and the controller naming the human as the
	 * next to act; canPlay is closed before playing so a second tap is ignored. Figure value below
	 * 22 plays at once; higher values open a dialog, and input stays closed until playCard or
	 * allowInput is called.
	 */
	public final void onCardClicked(View v) {
		if (isPlayable() && canPlay) {
			if (gameCtrl.getNextPlayerToAct() != getHumanPlayer()) {
				ActionUtils.logException(new Exception(
						"[SILENT] Cannot play, not your turn..."));
				Log.w("TAGameView",
						">>> Cannot play not your turn .. (turn : "
								+ gameCtrl.getNextPlayerToAct() + " Fold : "
								+ CardAndRank.join(gameCtrl.getGameContext().getFoldCards()));
				return;
			}
			canPlay = false;
			CardView cardV = ((CardView) v);
			if (cardV.getCard().getFigureValue() < 22) {
				playCard(new CardAndRank(cardV.getCard()));
			} else {
				try {
					if (!isPlayable()) {
						return;
					}
					if (getActivity() == null) {
						return;
					}
					cardV.setHidden(false);
					new ManageExcuseDialog(getActivity(), this).show();
				} catch (Exception e) {
					Log.e("TAGameView", "Cannot open excuse dialog", e);
					return;
				}
			}
		}
	}

	/**
	 * Public so a dialog can play a chosen CardAndRank. The card is shown on the table before the
	 * controller records it, the hand is redrawn face up, and the next step is queued as in
	 * playNextCard; nothing happens when the waiting marker cannot be found.
	 */
	public final void playCard(CardAndRank card) {
		View waitForUser = findView(R.id.waitForUser);
		if (waitForUser == null) {
			return;
		}
		waitForUser.setVisibility(View.GONE);
		addPlayedCard(getHumanPlayer(), card);
		boolean endOfFold = gameCtrl.playCard(getHumanPlayer(),
				new AdvicedCardAndRank("HumanCard", card));
		layoutHand(getHumanPlayer(), true);
		if (!endOfFold) {
			scheduleNextPlayer(getHumanPlayer(), false, getCardSpeed());
		} else {
			scheduleEvent(SEND_FOLD_END, getCardSpeed() * 2);
		}
	}

	public final void allowInput() {
		canPlay = true;
	}

	/**
	 * Adds a new card view centred in the seat's played-card zone with width fold_cards_width_2P
	 * and wrapped height; -1 is RelativeLayout.TRUE.
	 */
	private void addPlayedCard(PlayerController playerCtrl, CardAndRank card) {
		TarotAfricainActivity activity = getActivity();
		if (activity == null) {
			return;
		} else {
			ViewGroup zone = getPlayedCardZone(playerCtrl);
			if (zone == null) {
				return;
			}
			CardAndRankView cardView = new CardAndRankView(this, card);
			int foldCardsWidth = R.dimen.fold_cards_width_2P;
			int cardWidth = activity.getResources().getDimensionPixelSize(
					foldCardsWidth);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(cardWidth,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
			zone.addView(cardView, layoutParams);
		}
	}

	/**
	 * Seats 0 to 3 map to the human and three opponent zones; any other index returns null.
	 */
	private ViewGroup getPlayedCardZone(PlayerController playerCtrl) {
		switch (gameCtrl.getCtrlList().indexOf(playerCtrl)) {
		case 0:
			return (ViewGroup) findView(R.id.PlayerPlayedCard);
		case 1:
			return (ViewGroup) findView(R.id.FirstOpponentPlayedCard);
		case 2:
			return (ViewGroup) findView(R.id.SecondOpponentPlayedCard);
		case 3:
			return (ViewGroup) findView(R.id.ThirdOpponentPlayedCard);
		}
		return null;
	}

	/**
	 * Deactivating adds the running span to the game duration, zeroes the start so it is not
	 * counted twice, and drops cached animations. Either way every pending step is removed;
	 * restoreGameView later queues play again from the saved state.
	 */
	public final void setActive(boolean active) {
		this.active = active;
		cancelled = false;
		if (!active) {
			accumulateTime(false);
			turnStartTime = 0;
			slideUpAnimation = null;
			slideUpToTopAnimation = null;
		}
		if (handler != null) {
			handler.removeMessages(GAME_MESSAGE);
		}
	}

	/**
	 * With init true a new span starts at once, as when the score panel opens; with false the old
	 * start stays and setActive then zeroes it.
	 */
	private void accumulateTime(boolean init) {
		if (turnStartTime != 0) {
			long endTime = System.currentTimeMillis();
			long gameDuration = endTime - turnStartTime;

			gameCtrl.addGameDuration(gameDuration);
			if (init) {
				turnStartTime = System.currentTimeMillis();
			}
		}
	}

	public final boolean isActive() {
		return active;
	}

	/**
	 * The bet value is the index BetPanel derives from the tapped button id; after the controller
	 * records it, the next bettor is queued one card-speed later with the human as the last
	 * bettor.
	 */
	public final void handleBet(View target) {
		if (canPlay && isPlayable()) {
			canPlay = false;
			View betPanel = findView(R.id.BetPanel);
			betPanel.setVisibility(View.GONE);
			PlayerController playerCtrl = getHumanPlayer();
			int betIndex = BetPanel.getBetIndex(target.getId());
			gameCtrl.placeBet(playerCtrl, betIndex);
			say(playerCtrl, Integer.toString(betIndex));
			setBetText(playerCtrl, Integer.toString(betIndex));
			scheduleBet(playerCtrl, false, getCardSpeed());
		}
	}

	public final TAGameCtrl getGameCtrl() {
		return gameCtrl;
	}

	public final TarotAfricainActivity getActivity() {
		if (fragment == null) {
			return null;
		}
		return (TarotAfricainActivity) fragment.getActivity();
	}

	/**
	 * Rebuilds the hand from scratch: clears the zone, sorts a copy of the hand by figure value
	 * and adds one non-clickable view per card, face down in one-card deals or when direct is
	 * false. Clickability is granted later by layoutPlayerHand.
	 */
	private void layoutHand(PlayerController playerCtrl, boolean direct) {
		if (getActivity() == null) {
			return;
		}
		FrameLayout zone = (FrameLayout) findView(R.id.SouthPlayerPlayingZone);
		ViewGroup foldZone = (ViewGroup) findView(R.id.FoldZone);

		if (zone == null || foldZone == null) {
			return;
		}
		
		zone.removeAllViews();

		float index = 0;

		List<TACard> cards = new ArrayList<TACard>(playerCtrl.getPlayer()
				.getHand());
		Collections.sort(cards, getCardComparator());
		TableLayoutMetrics metrics = new TableLayoutMetrics(getActivity(), this, zone,
				cards.size());

		for (TACard card : cards) {
			CardView cardView = new CardView(this, card);
			if (gameCtrl.getGameContext().getNumCardsAtStart() == 1 || !direct) {
				cardView.setHidden(true);
			}
			zone.addView(cardView);

			cardView.setLayoutParams(computeCardLayout(metrics, playerCtrl, cardView, index));
			cardView.setClickable(false);

			index++;
		}
		zone.forceLayout();
	}

	/**
	 * Offsets card cardIndex from the metrics' centre index. Each step is card width plus spacing
	 * for each card short of 5 plus edge margin, so small hands spread wider: width 100, spacing
	 * 10, edge 4 and 3 cards give 124 per step, so around centre 1 cards sit at -124, 0 and 124,
	 * halved above API 7 to -62, 0 and 62.
	 */
	private FrameLayout.LayoutParams computeCardLayout(TableLayoutMetrics metrics,
			PlayerController player, CardView cardView, float cardIndex) {
		int cardCount = player.getPlayer().getHand().size();
		if (cardCount == 0) {
			// An empty hand gets a fixed 200 by 300 placeholder size.
			return new FrameLayout.LayoutParams(200, 300);
		}
		float missingCards = 5 - cardCount;
		int leftMargin = (int) ((metrics.maxCardWidth + metrics.cardSpacing
				* missingCards + metrics.edgeMargin) * cardIndex - (metrics.maxCardWidth
				+ missingCards * metrics.cardSpacing + metrics.edgeMargin) * metrics.centerIndex);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			leftMargin = leftMargin / 2;
		}

		int multiplier = metrics.rowCount;
		float rotationValue = 0;
		// On API 14 and above with a container wider than 500 px, cards fan out with angles rising
		// linearly from -overlapFactor: with overlapFactor 10 and centreOffset 2, cards 0 to 4 get
		// -10, -5, 0, 5 and 10 degrees.
		if (!isOldAndroid() && metrics.containerWidth > 500) {
			if (metrics.centerOffset == 0) {
				rotationValue = 0;
			} else {
				rotationValue = -metrics.overlapFactor + cardIndex
						* (metrics.overlapFactor / metrics.centerOffset);
			}

			if (rotationMethod != null) {
				try {
					rotationMethod.invoke(cardView, rotationValue);
				} catch (Exception e) {
					Log.e("Belote", "Problem with rotate method", e);
				}
			} else {
				RotateAnimation rotaAni = new RotateAnimation(rotationValue,
						rotationValue, 0, 0);
				rotaAni.setFillAfter(true);
				rotaAni.setDuration(0);
				cardView.startAnimation(rotaAni);
			}

			if (cardCount >= 6) {
				leftMargin += ViewUtils.dpToPx(getActivity(), 5);
			}
		}
		CardLayoutParams layoutParams = new CardLayoutParams(
				metrics.maxCardWidth, metrics.cardHeight);
		if (!isOldAndroid()) {
			// Rotated cards drop by rowCount dp plus 2×|angle|−10 dp, so outer cards sit lower:
			// angle 10 with rowCount 1 gives 1 dp plus 10 dp of top margin. Unrotated cards get 5
			// dp added to the row value instead.
			if (rotationValue != 0) {
				multiplier = ViewUtils.dpToPx(getActivity(),
						multiplier);

				layoutParams.cellRow = multiplier;
				layoutParams.cellColumn = ViewUtils
						.dpToPx(getActivity(),
								(int) (Math.abs(rotationValue) * 2 - 10));
			} else {
				layoutParams.cellRow += ViewUtils.dpToPx(
						getActivity(), 5);
			}
			if (isLandscape()) {
				layoutParams.cellColumn -= ViewUtils.dpToPx(getActivity(), 3);
			}
		}
		// Small portrait screens with 5 or more cards shift right by 7 dp when score bars are on.
		if (!ScreenUtils.isXLargeScreen(getActivity())
				&& !isLandscape() && cardCount >= 5) {
			if (isShowScoreBars()) {
				leftMargin += ViewUtils.dpToPx(getActivity(), 7);
			}
		}
		layoutParams.gravity = Gravity.TOP
				| Gravity.CENTER_HORIZONTAL;
		layoutParams.leftMargin = leftMargin;

		layoutParams.rightMargin = 1;
		layoutParams.topMargin = layoutParams.cellRow + layoutParams.cellColumn;
		return layoutParams;
	}

	protected final PlayerController getHumanPlayer() {
		return gameCtrl.getGameContext().getPlayerCtrlList()
				.get(0);
	}

	/**
	 * Devices below API 14 skip card rotation and the rotation margin tweaks.
	 */
	public static boolean isOldAndroid() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	/**
	 * The say view is only checked here; the text is shown later by the handler step, which looks
	 * the view up again.
	 */
	protected final void say(PlayerController playerCtrl, CharSequence message) {
		TextView sayView = getSayView(playerCtrl);
		if (sayView == null) {
			return;
		}
		scheduleMessage(message, PLAYER_SAY,
				gameCtrl.indexOfCtrl(playerCtrl), 0);
	}

	private TextView getSayView(PlayerController playerCtrl) {
		if (!isPlayable()) {
			return null;
		}
		if (playerCtrl == null) {
			return null;
		}
		if (playerCtrl.isAi()) {
			ViewGroup playerZone = getPlayerZone(playerCtrl);
			if (playerZone == null) {
				return null;
			}
			return (TextView) playerZone.findViewById(R.id.hiddenSay);
		} else {
			return (TextView) findView(R.id.playerSay);
		}
	}

	/**
	 * Only AI seats have a card back; null for the human or while not playable.
	 */
	private CardView getHiddenCard(PlayerController playerCtrl) {
		if (!isPlayable()) {
			return null;
		}
		if (playerCtrl.isAi()) {
			return (CardView) getPlayerZone(playerCtrl).findViewById(
					R.id.hiddenCard);
		}
		return null;
	}

	private ViewGroup getPlayerZone(PlayerController playerCtrl) {
		switch (gameCtrl.getGameContext().getPlayerCtrlList().indexOf(playerCtrl)) {
		case 0:
			return (ViewGroup) findView(R.id.SouthPlayerZone);
		case 1:
			return (ViewGroup) findView(R.id.FirstOpponentCards);
		case 2:
			return (ViewGroup) findView(R.id.SecondOpponentCards);
		case 3:
			return (ViewGroup) findView(R.id.ThirdOpponentCards);
		}
		return null;
	}

	private TextView getBetText(PlayerController playerCtrl) {
		if (!isPlayable()) {
			return null;
		}
		return (TextView) getPlayerZone(playerCtrl).findViewById(R.id.betText);
	}

	private FrameLayout getScoreBarZone(PlayerController playerCtrl) {
		if (!isPlayable()) {
			return null;
		}
		return (FrameLayout) getPlayerZone(playerCtrl).findViewById(
				R.id.scoreBarZone);
	}

	private ProgressBar getScoreBar(PlayerController playerCtrl) {
		if (!isPlayable()) {
			return null;
		}
		ViewGroup playerZone = getPlayerZone(playerCtrl);
		if (playerZone == null) {
			return null;
		}
		return (ProgressBar) playerZone.findViewById(R.id.scoreBar);
	}

	/**
	 * Colours by role (the controller's rule count), round, position (passed as bets), target and
	 * best score; forBar picks the progress drawable, otherwise the text one. Role 2 is green at
	 * 80% of target, red when best exceeds 5 and score is at most 10% of it, orange at most 30%.
	 * Role 3 is red at most 20% of target, orange at most 40%, green from 80%. With no match, text
	 * is yellow for a positive score, otherwise neutral.
	 */
	private static int pickScoreBackground(int role, int round, int bets, int gameRule,
			int maxCurrent, int currentSum, boolean forBar) {
		if (role == 2) {
			if (currentSum >= (gameRule * 0.8)) {
				if (forBar) {
					return R.drawable.vertical_green_progress_back;
				} else {
					return R.drawable.score_green_text_back;
				}
			} else if (maxCurrent > 5 && currentSum <= (maxCurrent * 0.1)) {
				if (forBar) {
					return R.drawable.vertical_red_progress_back;
				} else {
					return R.drawable.score_red_text_back;
				}
			} else if (maxCurrent > 5 && currentSum <= (maxCurrent * 0.3)) {
				if (forBar) {
					return R.drawable.vertical_orange_progress_back;
				} else {
					return R.drawable.score_orange_text_back;
				}
			}
		} else if (role == 1) {
			// Role 1 with target 50: score 10 is green, 40 red, 30 orange, and 20 matches nothing,
			// falling through to yellow text.
			if (currentSum <= (0.2 * gameRule)) {
				if (forBar) {
					return R.drawable.vertical_green_progress_back;
				} else {
					return R.drawable.score_green_text_back;
				}
			} else if (currentSum >= (0.8 * gameRule)) {
				if (forBar) {
					return R.drawable.vertical_red_progress_back;
				} else {
					return R.drawable.score_red_text_back;
				}
			} else if (currentSum >= (0.6 * gameRule)) {
				if (forBar) {
					return R.drawable.vertical_orange_progress_back;
				} else {
					return R.drawable.score_orange_text_back;
				}
			}
		} else if (role == 3) {
			if (currentSum <= (0.2 * gameRule)) {
				if (forBar) {
					return R.drawable.vertical_red_progress_back;
				} else {
					return R.drawable.score_red_text_back;
				}
			} else if (currentSum <= (0.4 * gameRule)) {
				if (forBar) {
					return R.drawable.vertical_orange_progress_back;
				} else {
					return R.drawable.score_orange_text_back;
				}
			} else if (currentSum >= (0.8 * gameRule)) {
				if (forBar) {
					return R.drawable.vertical_green_progress_back;
				} else {
					return R.drawable.score_green_text_back;
				}
			}
		} else if (role == 0) {
			// Role 0 only after round 2: position 1 is green when score is under half the best,
			// with integer division so best 9 needs under 4; position 4 is red, position 3 orange,
			// and other positions fall through.
			if (round > 2) {
				if (bets == 1) {
					if (currentSum < (maxCurrent / 2)) {
						if (forBar) {
							return R.drawable.vertical_green_progress_back;
						} else {
							return R.drawable.score_green_text_back;
						}
					}
				} else if (bets == 4) {
					if (forBar) {
						return R.drawable.vertical_red_progress_back;
					} else {
						return R.drawable.score_red_text_back;
					}
				} else if (bets == 3) {
					if (forBar) {
						return R.drawable.vertical_orange_progress_back;
					} else {
						return R.drawable.score_orange_text_back;
					}
				}
			}
		}
		if (!forBar && currentSum > 0) {
			return R.drawable.score_yellow_text_back;
		}
		if (forBar) {
			return R.drawable.vertical_progress_back;
		} else {
			return R.drawable.score_text_back;
		}
	}

	private void setBetText(PlayerController playerCtrl, CharSequence text) {
		TextView betText = getBetText(playerCtrl);
		if (betText != null) {
			betText.setText(text);
		}
	}

	private TextSwitcher getFoldsText(PlayerController playerCtrl) {
		if (!isPlayable()) {
			return null;
		}
		ViewGroup playerZone = getPlayerZone(playerCtrl);
		if (playerZone == null) {
			return null;
		}
		return (TextSwitcher) playerZone.findViewById(R.id.foldsText);
	}

	private Animation getSlideUpAnimation() {
		if (slideUpAnimation == null) {
			slideUpAnimation = AnimationUtils.loadAnimation(getActivity(),
					R.anim.slide_up);
			slideUpAnimation.setDuration(600);
		}
		slideUpAnimation.reset();
		return slideUpAnimation;
	}

	private Animation getSlideUpToTopAnimation() {
		if (slideUpToTopAnimation == null) {
			slideUpToTopAnimation = AnimationUtils.loadAnimation(getActivity(),
					R.anim.slide_up_to_top);
			slideUpToTopAnimation.setDuration(600);
		}
		slideUpToTopAnimation.reset();
		return slideUpToTopAnimation;
	}

	/**
	 * Animates the slide only when asked and the text really changes, so redrawing an unchanged
	 * count stays still.
	 */
	private void setFoldText(PlayerController playerCtrl, CharSequence text,
			boolean addAnimation) {
		TextSwitcher foldsText = getFoldsText(playerCtrl);
		if (foldsText == null) {
			return;
		}
		// Removing first keeps exactly the two TextViews that setFactory adds, which the switcher
		// alternates between.
		if (foldsText.getChildCount() != 2) {
			foldsText.removeAllViews();
			foldsText.setFactory(new TextViewFactory(getActivity(),
					R.style.AnimatedFoldTextStyle));
		}
		CharSequence preText = null;
		if (foldsText.getCurrentView() != null
				&& foldsText.getCurrentView() instanceof TextView) {
			preText = ((TextView) foldsText.getCurrentView()).getText();
		}

		if (!addAnimation || text.equals(preText)) {
			foldsText.setInAnimation(null);
			foldsText.setOutAnimation(null);
		} else {
			foldsText.setInAnimation(getSlideUpAnimation());
			foldsText.setOutAnimation(getSlideUpToTopAnimation());
		}
		foldsText.setText(text);
	}

	/**
	 * Shows the marker on the dealer and hides it elsewhere, clearing any leftover fade. With
	 * freezeImage, animations on and a 5-card deal, the dealer marker fades out instead; this
	 * class's animation callbacks cancel that fade while not playable or while the score panel is
	 * shown.
	 */
	private void showDealer(PlayerController dealer, boolean freezeImage) {
		if (!isPlayable()) {
			return;
		}
		List<? extends PlayerController> players = gameCtrl.getGameContext().getPlayerCtrlList();
		for (PlayerController playerCtrl : players) {
			View dealerView = getDealerView(playerCtrl);
			if (playerCtrl == dealer) {
				if (freezeImage && isShowAnimations() && gameCtrl.getGameContext().getNumCardsAtStart() == 5) {
					fadeOutView(dealerView);
				} else {
					dealerView.setVisibility(View.VISIBLE);
				}
			} else {
				dealerView.clearAnimation();
				dealerView.setVisibility(View.INVISIBLE);
			}
		}
	}

	private View getDealerView(PlayerController playerCtrl) {
		if (playerCtrl == getHumanPlayer()) {
			return findView(R.id.dealerPlayer);
		}
		return (getPlayerZone(playerCtrl)
				.findViewById(R.id.dealer));
	}

	/**
	 * Searches the whole activity layout, not only the fragment.
	 */
	private View findView(int id) {
		TarotAfricainActivity activity = getActivity();
		if (activity == null) {
			return null;
		}
		return activity.findViewById(id);
	}

	/**
	 * Runs when playable or for the pause score, where animate marks the panel as opened from the
	 * pause menu. Elapsed time is banked and a new span started; panel animations need both
	 * canLeave and the showAnimations setting.
	 */
	private void showScorePanel(boolean animate, boolean canLeave) {
		if (isPlayable() || animate) {
			accumulateTime(true);
			final ScorePanel scorePanel = (ScorePanel) findView(R.id.scoreView);
			if (scorePanel != null) {
				scorePanel.setFromPauseMenu(animate);
				scorePanel.setShowAnimations(canLeave && isShowAnimations());
				scorePanel.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * force closes the score panel and opens the pause dialog. A finished game records
	 * achievements, clears the application's game, deletes the saved game in a background task,
	 * detaches this view and goes back; otherwise scores are refreshed and a new round is queued.
	 */
	public final void leaveGame(boolean force) {
		TarotAfricainActivity activity = getActivity();
		if (activity == null) {
			return;
		}
		if (isPlayable() || force) {
			View scorePanel = findView(R.id.scoreView);
			if (scorePanel != null) {
				scorePanel.setVisibility(View.GONE);
			}
			if (force) {
				showExcuseDialog(-1);
			} else if (gameCtrl.getGameContext().isFinished()) {
				gameCtrl.finishGame();
				GamesHelper helper = activity.getTarotApplication().getAchievements();
				if (helper != null) {
					helper.onGameFinished(gameCtrl.getGameContext(), gameCtrl.getPointManager());
				}
				activity.getTarotApplication().setGameCtrl((TAGameCtrl) null);
				activity.getTarotApplication().setInGame(false);
				AdsManager.resetTimers();
				try {
					TaskUtils.executeTask(new DeleteSavedGameTask(activity),
							activity);
				} catch (Exception e) {
					Log.e("TAActivity", "Cannot execute remove saved game", e);
				}
				((GameFragment) fragment).setGameView(activity, null);
				activity.handleGoBack();
			} else {
				updateScores();
				scheduleEvent(START_NEW_ROUND, 0);
			}
		}
	}

	/**
	 * Broke players are removed first; the controller's startRound, an ad load and the dealer
	 * marker run only when no card count is set or the dealer is no longer alive, and beginRound
	 * always follows.
	 */
	private void startNewRound() {
		gameCtrl.eliminateBrokePlayers();
		if (gameCtrl.getGameContext().getNumCardsAtStart() == 0
				|| !gameCtrl.getAlivePlayers().contains(
						gameCtrl.getGameContext().getDealer())) {
			AdsManager.loadAds(getActivity());
			gameCtrl.startRound();
			showDealer(gameCtrl.getGameContext().getDealer(), true);
		}
		beginRound();
	}

	private boolean isLandscape() {
		return getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public final boolean getBooleanSetting(String key, boolean def) {
		return getActivity().getBooleanSetting(key, def);
	}

	public final void showPausedScore() {
		showScorePanel(true, false);
	}

	private void startPlaying() {
		gameCtrl.announceGameStart();
		gameCtrl.getGameContext().setCurrentState(TAGameContext.STATE_PLAYING);
		gameCtrl.getGameContext().setFirstFoldPlayer(
				gameCtrl.nextAlivePlayer(gameCtrl.getGameContext().getDealer()));

		for (PlayerController playerCtrl : gameCtrl.getGameContext().getAlivePlayerList()) {
			setFoldText(playerCtrl, "0", false);
		}
		scheduleNextPlayer(gameCtrl.getGameContext().getDealer(), true,
				getCardSpeed());
	}

	private void fadeOutView(View view) {
		if (getActivity() != null && view != null) {
			Animation disappearAnim = AnimationUtils.loadAnimation(
					getActivity(), R.anim.alpha_animation);
			disappearAnim.setDuration(200);
			disappearAnim.setFillAfter(true);
			disappearAnim.setAnimationListener(this);
			view.startAnimation(disappearAnim);
		} else {
			if (view != null) {
				ViewUtils.makeViewOpaque(view);
			}
		}
	}

	@Override
	public final void onAnimationRepeat(final Animation anim) {
		if (!isPlayable() || (getScorePanel() != null && getScorePanel()
				.isShown())) {
			anim.cancel();
		}
	}

	@Override
	public final void onAnimationEnd(Animation anim) {
	}

	@Override
	public final void onAnimationStart(final Animation anim) {
		if (!isPlayable() || (getScorePanel() != null && getScorePanel()
				.isShown())) {
			anim.cancel();
		}
	}

	public final ScorePanel getScorePanel() {
		return (ScorePanel) findView(R.id.scoreView);
	}

	/**
	 * Base delay is the cardSpeed preference, default 200, scaled by 3/2 in integer math: 200
	 * gives 300 and 150 gives 225.
	 */
	private int getCardSpeed() {
		int cardSpeed = 200;
		cardSpeed = getActivity().getIntPreferenceSafe(
				"cardSpeed", cardSpeed);
		return cardSpeed * 3 / 2;
	}

	private void refreshGameState() {
		if (getActivity() == null) {
			return;
		}

		getActivity().getTracker();
		getGameModeName();
	}

	private String getGameModeName() {
		int gameRule = gameCtrl.getGameContext().getGameRules().getWinType();
		switch (gameRule) {
		case 0:
			return "NUM_ROUND";
		case 1:
			return "MAX_POINTS_LOSES";
		case 2:
			return "MAX_POINTS_WINS";
		case 3:
			return "SURVIVOR";
		default:
			return "";
		}
	}

	public final void refreshGameView() {
		if (getActivity() == null) {
			return;
		}

		getActivity().getTracker();
		getGameModeName();
	}

	private boolean isShowAnimations() {
		return getActivity().getBooleanSetting(
				"showAnimations", true);
	}

	protected final boolean isShowScoreBars() {
		return getActivity().getBooleanSetting(
				"showScoreBars", true);
	}
	
	/**
	 * Raises every human card still attached, clears its dragging flag, and invalidates the shared
	 * parent once.
	 */
	public final void bringCardsToFront() {
		ViewGroup parent = null;
		for (CardView cardView : cardViews) {
			if (cardView != null && cardView.getParent() != null) {
				if (parent == null) {
					parent = (ViewGroup) cardView.getParent();
				}
				cardView.bringToFront();
				// reset the dragging state
				cardView.dragging = false;
			}
		}
		if (parent != null) {
			parent.invalidate();
		}
	}
	
	/**
	 * A BRING_CARDS_FRONT step holding an older value than the one returned here is ignored.
	 */
	public final long newTimestamp() {
		lastTick = System.currentTimeMillis();
		return lastTick;
	}

	/**
	 * Returns false without acting while not playable; the dropped step is not queued again, and
	 * restoreGameView later restarts play from the saved state.
	 */
	@Override
	public final boolean handleMessage(Message msg) {
		if (!isPlayable()) {
			return false;
		}
		switch (msg.arg1) {
		case SEND_BET_ACTION:
			int playerIndex = (Integer) msg.obj;
			PlayerController playerCtrl = gameCtrl
					.getCtrl(playerIndex);
			boolean comingFromStartRound = msg.arg2 == 1;
			// The stored player has just bet, or is the dealer at round start. Reaching the dealer
			// again without the start flag, or a bet count equal to the alive players, starts
			// play. Otherwise the next alive player without a bet acts: an AI decides and queues
			// the next bet, a human gets the bet panel.
			if (comingFromStartRound
					|| playerCtrl != gameCtrl.getGameContext().getDealer()) {
				PlayerController nextPlayer = gameCtrl.nextAlivePlayer(playerCtrl);
				if (gameCtrl.getGameContext().getBetList().size() >= gameCtrl
						.getAlivePlayers().size()) {
					startPlaying();
				} else {
					// Players who already bet are passed over when choosing the next bettor.
					while (gameCtrl.hasBetPlaced(nextPlayer)) {
						nextPlayer = gameCtrl.nextAlivePlayer(nextPlayer);
						if (nextPlayer == gameCtrl.nextAlivePlayer(gameCtrl
								.getGameContext().getDealer())) {
							startPlaying();
						}
					}
					if (nextPlayer.isAi()) {
						int betValue;
						if (gameCtrl.getGameContext().getNumCardsAtStart() > 1) {
							betValue = nextPlayer.decideBet(gameCtrl.getGameContext().getBetList(), gameCtrl.getGameContext().getRemainingBet());
						} else {
							// with a single card, the AI decides from the cards of the others
							TAGameCtrl controller = gameCtrl;
							PlayerController dealer = gameCtrl.getGameContext().getDealer();
							// Walks the table once from the seat after the dealer back round to
							// the dealer, collecting every other alive player's hand.
							List<TACard> otherCards = new ArrayList<TACard>();
							PlayerController otherPlayer = dealer;
							do {
								otherPlayer = controller.nextAlivePlayer(otherPlayer);
								if (otherPlayer != nextPlayer) {
									otherCards.addAll(otherPlayer.getPlayer().getHand());
								}
							} while (otherPlayer != dealer);
							betValue = nextPlayer.decideAction(gameCtrl
									.getGameContext().getBetList(), otherCards,
									gameCtrl.getGameContext().getRemainingBet());
						}
						gameCtrl.placeBet(nextPlayer, betValue);
						say(nextPlayer, Integer.toString(betValue));
						setBetText(nextPlayer, Integer.toString(betValue));
						scheduleBet(nextPlayer, false, getCardSpeed());
					} else {
						BetPanel betZone = (BetPanel) findView(R.id.BetPanel);
						// Input opens only if the panel exists; handleBet closes it again.
						if (betZone != null) {
							betZone.setVisibility(View.VISIBLE);
							canPlay = true;
						}
					}
				}
			} else {
				startPlaying();
			}
			return true;
		case SEND_NEXT_PLAYER:
			playNextCard();
			return true;
		case SEND_FOLD_END:
			advanceTurn(true);
			return true;
		case SEND_FOLD_ANIMATE_END:
			clearFoldAnimations();
			return true;
		case SEND_FOLD_REENTER:
			// Round end follows a third of card speed later: 300 gives 100 ms.
			scheduleFoldEnd(getCardSpeed() / 3);
			return true;
		case SEND_ROUND_END:
			endRound();
			return true;
		case START_NEW_ROUND:
			startNewRound();
			return true;
		case PLAYER_SAY:
			playerIndex = msg.arg2;
			playerCtrl = gameCtrl.getCtrl(playerIndex);
			CharSequence text = (CharSequence) msg.obj;
			// The text fades out over 1.5 s and the listener then hides the view, so the next text
			// starts fully visible.
			if (active && getActivity() != null) {
				final TextView sayView = getSayView(playerCtrl);
				if (null != sayView) {
					AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
					anim.setDuration(1500);
					anim.setAnimationListener(new FadeOutListener(sayView));
					sayView.setText(text);
					sayView.bringToFront();
					sayView.setVisibility(View.VISIBLE);
					sayView.startAnimation(anim);
				}
			}
			return true;
		case BRING_CARDS_FRONT:
			long time = (Long) msg.obj;
			if (lastTick == time) {
				bringCardsToFront();
			}
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * Sorts by ascending figure value; a null card sorts after every card.
	 */
	private static final class CardComparator implements Comparator {
		@Override
		public int compare(final Object object1, final Object object2) {
			TACard c0 = (TACard) object1;
			TACard c1 = (TACard) object2;
			if (c0 == null) {
				return 1;
			}
			if (c1 == null) {
				return -1;
			}
			return c0.getFigureValue() - c1.getFigureValue();
		}
	}
	
	/**
	 * Holds the view only weakly so a pending fade does not keep it alive, and detaches itself
	 * once it has hidden the view.
	 */
	private static final class FadeOutListener implements AnimationListener {
		private WeakReference<View> viewRef;

		public FadeOutListener(final View view) {
			viewRef = new WeakReference<View>(view);
		}

		@Override
		public final void onAnimationStart(final Animation animation) {

		}

		@Override
		public final void onAnimationEnd(final Animation animation) {
			View view = viewRef.get();
			if (view != null) {
				view.setVisibility(View.INVISIBLE);
			}
			animation.setAnimationListener(null);
		}

		@Override
		public final void onAnimationRepeat(final Animation animation) {

		}
	}
	
	/**
	 * Holds the game view weakly. A finished upward swipe opens the pause dialog with offset -1, a
	 * drag opens it or moves it to the drag distance, and lifting the finger dismisses it.
	 */
	private static final class SwipeListener extends SwipeGestureListener {

		private WeakReference<TAGameView> gameRef;
		
		public SwipeListener(TAGameView gameView) {
			gameRef = new WeakReference<TAGameView>(gameView);
		}
		@Override
		protected final void onSwipe(boolean swipeUp) {
			if (swipeUp) {
				handleSwipe(-1);
			}
		}

		@Override
		protected final boolean allowToSwipeOnUp() {
			return true;
		}

		@Override
		protected final void onUp() {
			super.onUp();
			TAGameView gameView = gameRef.get();
			if (gameView != null) {
				gameView.dismissExcuseDialog();
			}
		}
		
		@Override
		protected final void currentlySwiping(float startPosition,
				float distance, float distanceX, float distanceY) {
			// Drags count only past 10 px and when the distance exceeds the vertical distance.
			if (distance > 10 && distance > Math.abs(distanceY)) {
				handleSwipe((int) distance);
			}
		}

		@Override
		protected final float convertDistance(final Context context,
				final float pixels) {
			return pixels;
		}

		@Override
		protected final boolean isAllowedStartingPoint(float x, float y) {
			return super.isAllowedStartingPoint(x, y);
		}

		/**
		 * Half the display width on extra-large screens, two thirds otherwise, so 1080 px gives
		 * 720; 75 dp once the game view is gone.
		 */
		@Override
		protected final int getMinimumDistanceToSwipe(Context context) {
			TAGameView gameView = gameRef.get();
			if (gameView != null) {
				int width = ViewUtils.getDisplaySize(gameView.getActivity()
						.getWindowManager().getDefaultDisplay()).x;
				if (ScreenUtils.isXLargeScreen(context)) {
					return width / 2;
				} else {
					return width * 2 / 3;
				}
			}
			return ViewUtils.dpToPx(context, 75);
		}

		private void handleSwipe(int slideOffset) {
			TAGameView gameView = gameRef.get();
			if (gameView != null) {
				if (gameView.excuseDialog == null
						|| !gameView.excuseDialog.isShowing()) {
					gameView.showExcuseDialog(slideOffset);
				} else {
					gameView.excuseDialog.setSlideOffset(slideOffset);
				}
			}
		}
	}
	
	public final void handleHelpToPlay(final View target) {
		// no help
	}
}
