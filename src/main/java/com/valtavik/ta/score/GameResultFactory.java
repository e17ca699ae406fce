package com.valtavik.ta.score;

import com.valtavik.library.common.games.ScoreMaps;
import com.valtavik.ta.ctrl.TAPointManager;
import com.valtavik.ta.model.TAGameContext;

import java.util.Map;

/*
 * A factory for creating GameResult and ScoreMaps (for round results) objects
 */
public final class GameResultFactory {

    /**
     * Tag stored in ScoreBase.value. handlePendingAction compares against it to cast a pending
     * action back to GameResult, so it must stay different from mapResultKind.
     */
    public static int gameResultKind = 3;

    public static int mapResultKind = 4;

    /*
     * Builds a GameResult object for post game processing. This bundles together
     * all the game data needed for achievements and leaderboards updates
     * 
     * ctx The game context of this game
     */
    public static GameResult buildGameResult(TAGameContext ctx, TAPointManager scoreManager) {
        final GameResult result = new GameResult();
        result.value = gameResultKind;
        result.mode = ctx.getGameRules().getWinType();
        result.rules = ctx.getGameRules();
        result.points = scoreManager.getComputedPlayerPoints();
        // Points and rank describe the first controller in the player list.
        result.rank = scoreManager.getPosition(ctx.getPlayerCtrlList().get(0));
        result.unranked = false;
        result.totalRounds = ctx.getNumRound();
        result.survivors = scoreManager.getComputedCoeff();
        return result;
    }

    public static ScoreMaps<Boolean, Integer> buildRoundResult(Map<String, Boolean> achievements,
            Map<String, Integer> events) {
        final ScoreMaps<Boolean, Integer> result = new ScoreMaps<>();
        // Marks the maps as a round result for handlePendingAction.
        result.value = mapResultKind;
        result.primary = achievements;
        result.secondary = events;
        return result;
    }
}
