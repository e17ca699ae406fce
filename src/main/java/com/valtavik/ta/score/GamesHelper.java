/*
 * Connects the game's end-of-round and end-of-game hooks to the play-games services inherited from
 * GameServicesHelper, with a ScoreSave as the local record. onGameFinished updates the per-mode
 * stats in the save, persists it, then builds a GameResult and posts it through setSavedGame.
 * onRoundFinished collects new round achievements and events into a ScoreMaps. When posting
 * reports that the player is signed out, the result is parked with setPendingAction and sign-in
 * starts; handlePendingAction routes a parked result back by its kind tag. The save is reached
 * through getPlayerIdOrDefault, whose cast relies on both save factory hooks here building
 * ScoreSave objects.
 */
package com.valtavik.ta.score;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.valtavik.library.common.games.GameServicesHelper;
import com.valtavik.library.common.games.SaveData;
import com.valtavik.library.common.games.ScoreBase;
import com.valtavik.library.common.games.ScoreMaps;
import com.valtavik.library.debug.DebugFlags;
import com.valtavik.ta.TAAbstractActivity;
import com.valtavik.ta.base.R;
import com.valtavik.ta.ctrl.PlayerController;
import com.valtavik.ta.ctrl.TAPointManager;
import com.valtavik.ta.model.TAGameContext;
import com.valtavik.ta.model.TAGameRound;
import com.valtavik.ta.tag.TagFormatter;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.HashMap;
import java.util.Map;

/*
 * A helper class to perform score and save operations ie: updates achievement
 * progress, round and game scores, post to leaderboard & save games.
 */
public final class GamesHelper extends GameServicesHelper {

    /**
     * 
     * @param activity The calling activity.
     */
    public GamesHelper(final TAAbstractActivity activity) {
        super(activity);
    }

    @Override
    protected final SaveData parseSavedGame(final byte[] data) {
        // Restores a ScoreSave from serialized bytes, so saves parsed from the service have the
        // type that getPlayerIdOrDefault casts to.
        return new ScoreSave(data);
    }

    @Override
    protected final SaveData createSavedGame(final SharedPreferences preferences,
            final String fileName) {
        // Builds a ScoreSave read from the given preferences file, matching the type produced by
        // parseSavedGame.
        return new ScoreSave(preferences, fileName);
    }

    /**
     * Cast to avoid multiple cast in the code.
     */
    public final ScoreSave getPlayerIdOrDefault() {
        return (ScoreSave) super.getSavedGame();
    }

    public final void openSettings(final Activity activity) {
        try {
            // Settings are requested only when signed in; otherwise the method does nothing and
            // gives no feedback.
            if (this.isSignedIn()) {
                this.client.getGamesClient().getSettingsIntent().addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        // The settings screen starts only once the intent arrives asynchronously,
                        // and its result comes back to the activity under request code 9996.
                        activity.startActivityForResult(intent, 9996);
                    }
                });
            }
        } catch (Exception e) {
            // Any failure while building the request is logged and swallowed, so the calling
            // screen keeps running.
            Log.e("TAApiUTILS", "Cannot launch settings intent", e);
        }
    }

    public final boolean loadLeaderboardScores(OnCompleteListener<AnnotatedData<LeaderboardsClient.LeaderboardScores>> listener,
            String leaderboard, int scope) {
        try {
            if (this.isSignedIn()) {
                this.client.getLeaderboardsClient().loadTopScores(leaderboard, scope).addOnCompleteListener(listener);
                // True means the request was issued, not that scores arrived; results and failures
                // reach the listener.
                return true;
            }
        } catch (Exception e) {
            Log.e("TAApiUTILS",
                    "Cannot request " + "Leaderboard Scores : " + e.getMessage(), e);
        }
        // Reached when signed out or when issuing the request threw.
        return false;
    }

    /*
     * Commits the saved game, posts game scores to the relevant leaderboards and
     * updates achievements and events. Returns false when not signed in.
     * 
     * @param results The Game results (Score, scores, ranks...)
     */
    private boolean setSavedGame(final GameResult results) {
        if (this.isSignedIn()) {
            // The snapshot is committed first, before any score, event or achievement is posted.
            super.commitSnapshot();
            // only generate scores. The unranked status will be handled
            // later
            final int mode = results.mode;
            final long score = results.points;
            final int position = results.rank;
            final int totalRounds = results.totalRounds;
            final int survivors = results.survivors;

            // keyForIndex maps modes 0 to 3 to a per-mode key and decrypt turns that key into the
            // mode's leaderboard id; a mode outside 0 to 3 gives a null key and so a null id.
            final String gameLeaderboard = ScoreSave.decrypt(ScoreSave.keyForIndex(mode));
            final String numGamesGameLeaderboard = ScoreSave.decrypt("NUM_GAMES");
            final String sumScoresGameLeaderboard = ScoreSave.decrypt("SUM_SCORE");
            // When called from onGameFinished, these totals come from the save already updated for
            // this game, provided it scored above zero.
            final long totalNumGames = this.getPlayerIdOrDefault().totalNumGames();
            final long sumScores = this.getPlayerIdOrDefault().getSumOfScores();

            // The round tag combines rounds played, the survival value and the current time, and
            // is sent along with the score submission.
            final String round = TagFormatter.format(totalRounds, survivors,
                    System.currentTimeMillis());
            super.submitScore(gameLeaderboard, numGamesGameLeaderboard, sumScoresGameLeaderboard,
                    score, sumScores, totalNumGames, round);

            // The unranked flag gates only achievements and events; the leaderboard submission
            // above happens for every result.
            if (this.isAchievementEnabled() && !results.unranked) {
                // A zero or negative score counts as no finished game, so no event, game-count
                // achievement or challenge is posted.
                if (score > 0) {
                    super.submitEvent(super.getResourceString(R.string.event_finir_1_partie));
                    if (DebugFlags.isDebugEvents(super.getActivity())) {
                        Toast.makeText(super.getActivity(), "event_finir_1_partie",
                                Toast.LENGTH_SHORT).show();
                    }
                    super.incrementAchievement(
                            super.getResourceString(R.string.achievement_dbuter__10_parties), 1);
                    super.incrementAchievement(
                            super.getResourceString(R.string.achievement_jouer_50_parties), 1);
                    super.incrementAchievement(
                            super.getResourceString(R.string.achievement_jouer_100_parties), 1);
                    super.incrementAchievement(
                            super.getResourceString(R.string.achievement_jouer_500_parties), 1);
                    // The thresholds nest, so a single score unlocks every tier it reaches: 600
                    // unlocks the 250 and 500 challenges but not the 750 one.
                    if (score >= 250) {
                        super.unlockAchievement(
                                super.getResourceString(R.string.achievement_250_points_challenge));
                        if (score >= 500) {
                            super.unlockAchievement(
                                    super.getResourceString(R.string.achievement_500_points_challenge));
                            if (score >= 750) {
                                super.unlockAchievement(
                                        super.getResourceString(R.string.achievement_750_points_challenge));
                            }
                        }
                    }
                    // Rank 1 means the local player won; the win-specific event and the win-count
                    // achievements then depend on the mode.
                    if (position == 1) {
                        super.submitEvent(super.getResourceString(R.string.event_gagner_1_partie));
                        if (DebugFlags.isDebugEvents(super.getActivity())) {
                            Toast.makeText(super.getActivity(), "event_gagner_1_partie",
                                    Toast.LENGTH_SHORT).show();
                        }
                        // Modes follow getWinType as in keyForIndex; any other value posts only
                        // the generic win event above.
                        switch (mode) {
                            case 0: { // number of rounds
                                super.submitEvent(super
                                        .getResourceString(
                                                R.string.event_gagner_1_partie_en_nombre_de_tours));
                                if (DebugFlags.isDebugEvents(super.getActivity())) {
                                    Toast.makeText(super.getActivity(),
                                            "event_gagner_1_partie_en_nombre_de_tours",
                                            Toast.LENGTH_SHORT).show();
                                }
                                super.incrementAchievement(super.getResourceString(
                                        R.string.achievement_gagner_100x_nombre_de_tours), 1);
                                super.incrementAchievement(super.getResourceString(
                                        R.string.achievement_gagner_20x_nombre_de_tours), 1);
                                break;
                            }
                            case 1: { // minimum score
                                super.incrementAchievement(
                                        super.getResourceString(R.string
                                                .achievement_gagner_100x_score_min), 1);
                                super.incrementAchievement(super.getResourceString(
                                        R.string.achievement_gagner_20x_score_min), 1);
                                super.submitEvent(super
                                        .getResourceString(R.string.event_gagner_1_partie_en_score_min));
                                if (DebugFlags.isDebugEvents(super.getActivity())) {
                                    Toast.makeText(super.getActivity(),
                                            "event_gagner_1_partie_en_score_min",
                                            Toast.LENGTH_SHORT).show();
                                }
                                break;
                            }
                            case 2: { // maximum score
                                super.incrementAchievement(
                                        super.getResourceString(R.string
                                                .achievement_gagner_100x_score_max), 1);
                                super.incrementAchievement(super.getResourceString(
                                        R.string.achievement_gagner_20x_score_max), 1);
                                super.submitEvent(super
                                        .getResourceString(R.string.event_gagner_1_partie_en_score_max));
                                if (DebugFlags.isDebugEvents(super.getActivity())) {
                                    Toast.makeText(super.getActivity(),
                                            "event_gagner_1_partie_en_score_max",
                                            Toast.LENGTH_SHORT).show();
                                }
                                break;
                            }
                            case 3: { // survival
                                super.submitEvent(super
                                        .getResourceString(R.string.event_gagner_1_partie_en_survie));
                                if (DebugFlags.isDebugEvents(super.getActivity())) {
                                    Toast.makeText(super.getActivity(),
                                            "event_gagner_1_partie_en_survie", Toast.LENGTH_SHORT)
                                            .show();
                                }
                                super.incrementAchievement(
                                        super.getResourceString(R.string
                                                .achievement_gagner_100x_survie), 1);
                                super.incrementAchievement(super.getResourceString(
                                        R.string.achievement_gagner_20x_survie), 1);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                }

            }
            // True tells the caller that the result was handled and does not need to be kept as
            // pending.
            return true;
        }
        // False while signed out, which makes onGameFinished park the result and start sign-in.
        return false;
    }

    /*
     * Called when the game is finished and then updates the local state.
     * 
     * @param gameCtrl The game context of this game
     * 
     * @param scoreManager The point manager of this game
     */
    public final void onGameFinished(final TAGameContext gameCtrl,
            final TAPointManager scoreManager) {
        try {
            // Only games scoring above zero change local stats, in this order: count the game,
            // store the best and add the total score, then clearStat, which in ScoreSave
            // increments the mode's streak.
            if (scoreManager.getComputedPlayerPoints() > 0) {
                final int mode = gameCtrl.getGameRules().getWinType();
                this.getPlayerIdOrDefault().bumpStat(mode);
                this.getPlayerIdOrDefault().recordScore(mode,
                        scoreManager.getComputedPlayerPoints());
                this.getPlayerIdOrDefault().clearStat(mode);
            }

            // Local state is saved whether or not any service is enabled or signed in.
            super.saveState(super.getActivity());
            if (this.isLeaderboardEnabled() || this.isAchievementEnabled()) {
                /* post if only there are achievements or leaderboards enabled */
                final GameResult result = GameResultFactory.buildGameResult(gameCtrl, scoreManager);
                // A false return means signed out, so the result is kept as a pending action and
                // sign-in begins when a client exists.
                if (!this.setSavedGame(result)) {
                    super.setPendingAction(result);
                    if (this.client != null) {
                        this.beginSignIn();
                    }
                }
            }
        } catch (Exception e) {
            // Any exception from stats, saving or posting is logged and swallowed, so finishing a
            // game does not propagate it.
            Log.e("TAApiUTILS", "onGameFinished ERROR", e);
        }
    }

    /**
     * Updates local state when the game was force-finished.
     * 
     * @param gameCtrl The game context of this game
     */
    public final void onForceFinish(final TAGameContext gameCtrl) {
        try {
            // A forced finish changes stats only when a service is enabled: it resets the mode's
            // streak and counts the game, but records no score and does not save state.
            if (this.isLeaderboardEnabled() || this.isAchievementEnabled()) {
                this.getPlayerIdOrDefault().resetStreak(
                        ScoreSave.keyForIndex(gameCtrl.getGameRules().getWinType()));
                this.getPlayerIdOrDefault().bumpStat(gameCtrl.getGameRules().getWinType());
            }
        } catch (Exception e) {
            Log.e("TAApiUTILS", "onForceFinish ERROR", e);
        }
    }

    /*
     * Called each time a round finished so achievements will be unlocked in almost real time.
     * Further case with leaderboards are handled in the onGameFinished.
     * 
     * @param context The game context of this game
     * 
     * @param round The round that just finished
     */
    public final void onRoundFinished(final TAGameContext context, final TAGameRound round) {
        if (this.isAchievementEnabled()) { /*
                                            * only post local achievements if this play service's feature is enabled
                                            */
            try {
                final Map<String, Boolean> achievements = new HashMap<String, Boolean>();
                final Map<String, Integer> events = new HashMap<String, Integer>();

                // failCount counts alive players who missed their bet, bets sums the alive
                // players' bets, and fail stays true only while no opponent has taken exactly the
                // folds they bet.
                int failCount = 0, bets = 0;
                boolean fail = true;

                // check for achievements
                final PlayerController ctrl = context.getPlayerCtrlList().get(0);

                // The local player, first in the player list, is skipped, so fail concerns
                // opponents only; with no alive opponent it stays true.
                for (final PlayerController controller : context.getAlivePlayerList()) {
                    if (controller == ctrl) {
                        continue;
                    }
                    // A player missing from either map makes this throw, and the outer catch then
                    // logs it and sends nothing for the round.
                    if (round.getBetMap().get(controller).equals(round.getFoldWonMap().get(controller))) {
                        /*
                         * Verify that all opponents fail
                         */
                        fail = false;
                    }
                }

                // Every alive player, the local one included, counts toward failCount and the bet
                // total.
                for (final PlayerController player : context.getAlivePlayerList()) {
                    if (!round.getBetMap().get(player).equals(round.getFoldWonMap().get(player))) {
                        failCount++;
                    }
                    bets += round.getBetMap().get(player);
                }

                // A null bet means the local player has no bet this round, so all personal checks
                // below are skipped.
                final Integer bet = round.getBetMap().get(ctrl);
                if (bet != null) {
                    /*
                     * Only when every player is still in the game
                     */
                    if (context.getAlivePlayerList().size() == context.getPlayerCtrlList().size()) {
                        // check for this win achievs
                        final int fwon = round.getFoldWonMap().get(ctrl);
                        // Personal achievements need the local player to take exactly the folds
                        // they bet; any miss skips this whole block.
                        if (fwon == bet) { /* make sure we have won all announced plis */
                            if (fwon >= 4) {
                                addAchievement(achievements, R.string.achievement_4_plis);
                            }
                            if (fail) {
                                addAchievement(achievements,
                                        R.string.achievement_faire_chuter_tous_les_adversaires);
                                incrementCounter(events,
                                        R.string.event_faire_chuter_tous_les_adversaires);
                            }
                            // Compares the total of all bets with the cards dealt: with 5 cards, a
                            // total of 7 gives achievement_attaque, 8 or more
                            // achievement_ultra_offensif, 3 achievement_dfense, 2 or less
                            // achievement_ultra_dfensif, and 4 to 6 gives nothing.
                            if (bets == round.getNumCards() + 2) {
                                addAchievement(achievements, R.string.achievement_attaque);
                            } else if (bets >= round.getNumCards() + 3) {
                                addAchievement(achievements, R.string.achievement_ultra_offensif);
                            } else if (bets == round.getNumCards() - 2) {
                                addAchievement(achievements, R.string.achievement_dfense);
                            } else if (bets <= round.getNumCards() - 3) {
                                addAchievement(achievements, R.string.achievement_ultra_dfensif);
                            }
                        }
                    }
                }
                // This is compared with the full player count, so it fires only when every player
                // is alive and every one missed their bet.
                if (failCount == context.getPlayerCtrlList().size()) {
                    addAchievement(achievements, R.string.achievement_tout_le_monde_chute);
                }

                // Only new achievements decide whether anything is sent; events gathered this
                // round go out only alongside at least one achievement.
                if (achievements.isEmpty()) {
                    return; /* nothing to do */
                }

                final ScoreMaps<Boolean, Integer> result = GameResultFactory.buildRoundResult(
                        achievements,
                        events);
                // When the updates cannot be applied now, the round result is parked and sign-in
                // starts, as onGameFinished does with the game result.
                if (!this.applyPendingUpdates(result)) {
                    super.setPendingAction(result);
                    if (this.client != null) {
                        this.beginSignIn();
                    }
                }
            } catch (Exception io) {
                Log.e("TAApiUTILS", "onRoundFinished ERROR", io);
            }
        }
    }

    private void addAchievement(final Map<String, Boolean> achievements, final int resid) {
        // Achievements the save already marks as unlocked are dropped, so later rounds do not
        // resend them; a stored value is always TRUE.
        final String achiev = super.getResourceString(resid);
        if (!this.getPlayerIdOrDefault().isAchievementUnlocked(achiev)) {
            achievements.put(achiev, Boolean.TRUE);
        }
    }

    @Override
    protected final void handlePendingAction(final ScoreBase data) {
        // The kind tags set by GameResultFactory tell a parked game result from a parked round
        // result; any other tag is ignored.
        if (data.value == GameResultFactory.gameResultKind) {
            this.setSavedGame((GameResult) data);
        } else if (data.value == GameResultFactory.mapResultKind) {
            this.applyPendingUpdates((ScoreMaps<Boolean, Integer>) data);
        }
    }

    @Override
    protected final String getLeaderboardPrefix() {
        return "com.valtavik.ta";
    }
}
