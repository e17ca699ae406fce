package com.valtavik.ta.score;

import com.valtavik.library.common.games.ScoreBase;
import com.valtavik.ta.model.TAGameRules;

/*
 * This is a DTO class. Objects of this type is to bundle statistics about game played, so that it
 * can be passed as-in between methods.
 */
public final class GameResult extends ScoreBase {

    /**
     * True if the game result should be ignored for achievements and events.
     */
    public boolean unranked;

    /**
     * The game mode being played.
     */
    public int mode;

    /**
     * The Rules of the game.
     */
    public TAGameRules rules;

    /**
     * The final score.
     */
    public long points;

    /**
     * The final rank (position in the game) (1 for the winner).
     */
    public int rank;

    /*
     * The total number of round in this game played
     */
    public int totalRounds;

    /**
     * The survival coeff
     */
    public int survivors;

}
