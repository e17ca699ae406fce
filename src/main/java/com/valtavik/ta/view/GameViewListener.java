/*
 * Reacts to game-controller callbacks for the game view, and only the end-of-round callback does
 * any work. Once points are computed, it reports the last round to achievements and decides
 * whether to show an interstitial ad. When it shows one, it records that round in the controller.
 * It then either saves the finished game and refreshes the view, or stores a restore point. The
 * view is held weakly, so once it is collected the callback returns at once.
 */
package com.valtavik.ta.view;

import android.util.Log;

import com.valtavik.library.common.TaskUtils;
import com.valtavik.library.common.ads.AdsManager;
import com.valtavik.ta.TarotAfricainActivity;
import com.valtavik.ta.ctrl.PlayerController;
import com.valtavik.ta.ctrl.TAGameCtrl;
import com.valtavik.ta.listener.GameListener;
import com.valtavik.ta.model.CardAndRank;
import com.valtavik.ta.model.TABetHistory;
import com.valtavik.ta.model.TAGameContext;
import com.valtavik.ta.model.TAPlayer;
import com.valtavik.ta.util.AsyncTasks.SaveGameTask;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

public final class GameViewListener implements GameListener {
    /**
     * Weak so this listener does not keep the game view reachable on its own.
     */
    private WeakReference<TAGameView> gameViewRef;

    public GameViewListener(TAGameView gameView) {
        this.gameViewRef = new WeakReference<TAGameView>(gameView);
    }

    @Override
    public final void onPointsComputed(boolean gameOver, int max, int currentRound, Map<TAPlayer, Integer> score, Map<TAPlayer, Integer> totalPoints) {
        TAGameView gameView = this.gameViewRef.get();
        if (gameView == null) {
            return;
        }
        TarotAfricainActivity activity = gameView.getActivity();
        TAGameCtrl gameCtrl = gameView.getGameCtrl();
        // With no activity nothing is reported, shown or saved, not even the restore point.
        if (activity != null) {
            activity.getAchievements().onRoundFinished(gameCtrl.getGameContext(),
                    gameCtrl.getPointManager().getGameRounds().getLast());
            TAGameContext context = gameCtrl.getGameContext();
            // An interstitial is shown at game end, or during a long game once enough rounds passed since the last one
            boolean show = gameOver;
            if (!gameOver) {
                int numbergoodcards = context.getGameRules().getNumMaxPointsOrRounds();
                // The mid-game check needs a limit of at least 30, games that start with one card,
                // and 15 rounds since the last ad. With a limit of 40, round 20 and the last ad at
                // round 3, the gap is 17, so the win type decides.
                if (numbergoodcards >= 30 && context.getNumCardsAtStart() == 1 && currentRound - gameCtrl.getLastAdsRound() >= 15) {
                    int betType = context.getGameRules().getWinType();
                    // Win type 0 compares rounds left: 40 - 20 = 20 is at least 15, so an ad
                    // shows; with 10 rounds left it does not.
                    if (betType == 0) {
                        if (numbergoodcards - currentRound >= 15) {
                            show = true;
                        } else {
                            show = false;
                        }
                    } else {
                        // Other win types use the controller's extreme points for that type. Type
                        // 3 shows an ad above 12 points; any other type shows one only while the
                        // limit minus those points exceeds 12, e.g. 40 - 25 = 15.
                        int points = gameCtrl.getPointManager().getExtremePoints(betType);
                        if (betType == 3) {
                            if (points > 12) {
                                show = true;
                            } else {
                                show = false;
                            }
                        } else if (numbergoodcards - points > 12) {
                            show = true;
                        } else {
                            show = false;
                        }
                    }
                }
            }
            if (show) {
                AdsManager.showInterstitial(activity);
                // Storing the round here restarts the 15-round gap checked above.
                gameCtrl.setLastAdsRound(currentRound);
            }
            if (gameOver) {
                // Saving to the database stays on unless the setting turns it off. The save runs
                // as a task, and a failure to start it is only logged, so the view refresh below
                // still happens.
                boolean saveInDb = gameView.getBooleanSetting("ShouldSaveInDB", true);
                try {
                    TaskUtils.executeTask(new SaveGameTask(activity, gameCtrl, false, saveInDb));
                 } catch (Exception e) {
                    Log.e("BelGameList", "Cannot save game", e);
                }
                try {
                    for (PlayerController player : gameCtrl.getGameContext().getPlayerCtrlList()) {
                        if (player.isAi()) {
                            gameCtrl.getGameContext().getPlayerCtrlList().size();
                            break;
                        }
                    }
                    gameView.refreshGameView();
                } catch (Exception e2) {
                    Log.e("TAGameViewListener", "Cannot send analytics", e2);
                }
            } else if (max < 2) {
                activity.saveRestorePoint();
            }
        }
    }

	@Override
	public final void onBetHistoryUpdated(List<TABetHistory> history) {
	}

	@Override
	public final void onCardAddedToFold(TAPlayer player, CardAndRank card) {
	}

	@Override
	public final void onCardsDealt(TAPlayer player, int count, int round) {
	}

	@Override
	public final void onCardsGiven(int count, TAPlayer player) {
	}

	@Override
	public final void onFoldTerminated(TAPlayer player, TAPlayer winner,
			CardAndRank card, List<CardAndRank> cards) {
	}

}
