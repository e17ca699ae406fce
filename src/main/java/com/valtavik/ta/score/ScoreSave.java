package com.valtavik.ta.score;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.valtavik.library.common.ActionUtils;
import com.valtavik.library.common.games.SaveData;

/*
 * This is the class that will contain the scores (best scores, multipliers &
 * streaks). This is also a pojo class implementation of SaveData.
 */
public final class ScoreSave extends SaveData {

    /**
     * Keys summed by totalNumGames, getSumOfScores and getTotalScore. The constants are
     * compile-time String constants, so they already hold their values here even though they are
     * declared below.
     */
    public static final List<String> statKeys = new ArrayList<String>(10);
    static {
        statKeys.add(ScoreSave.INDEX_LOSES);
        statKeys.add(ScoreSave.INDEX_WINS);
        statKeys.add(ScoreSave.INDEX_ROUND);
        statKeys.add(ScoreSave.INDEX_SURVIVORS);
        statKeys.add(ScoreSave.INDEX_LOSES_);
        statKeys.add(ScoreSave.INDEX_WINS_);
        statKeys.add(ScoreSave.INDEX_ROUND_);
        statKeys.add(ScoreSave.INDEX_SURVIVORS_);
    }

    static final String INDEX_LOSES = "MAX_POINTS_LOSES";
    static final String INDEX_WINS = "MAX_POINTS_WINS";
    static final String INDEX_ROUND = "NUM_ROUNDS";
    static final String INDEX_SURVIVORS = "SURVIVOR";

    static final String INDEX_LOSES_ = "MAX_POINTS_LOSES_";
    static final String INDEX_WINS_ = "MAX_POINTS_WINS_";
    static final String INDEX_ROUND_ = "NUM_ROUNDS_";
    static final String INDEX_SURVIVORS_ = "SURVIVOR_";

    /*
     * Returns the Google Play Games leaderboard id for the given key
     */
    public static String decrypt(final String key) {
        // Maps a key to its leaderboard id. Unknown keys, null and the keys without a trailing
        // underscore all return null.
        if ("NUM_GAMES".equals(key)) {
            return "CgkI-LWOwOkZEAIQGA";
        } else if (ScoreSave.INDEX_WINS_.equals(key)) {
            return "CgkI-LWOwOkZEAIQLQ";
        } else if (ScoreSave.INDEX_LOSES_.equals(key)) {
            return "CgkI-LWOwOkZEAIQLg";
        } else if (ScoreSave.INDEX_SURVIVORS_.equals(key)) {
            return "CgkI-LWOwOkZEAIQMA";
        } else if (ScoreSave.INDEX_ROUND_.equals(key)) {
            return "CgkI-LWOwOkZEAIQBQ";
        } else if ("SUM_SCORE".equals(key)) {
            return "CgkI-LWOwOkZEAIQBg";
        }
        return null;
    }

    private Map<String, Integer> bestScores;

    /**
     * Creates an empty save.
     */
    public ScoreSave() {}

    /**
     * Constructor for the class that takes the ByteArray version of the save file.
     * 
     * @param data The ByteArray saved game
     */

    public ScoreSave(final byte[] data) {
        super(data);
    }

    /**
     * Constructor for the class that reads the save from the application's preferences.
     * 
     * @param preferences The application's preferences
     * @param fileName The name of the file
     */
    public ScoreSave(final SharedPreferences preferences, final String fileName) {
        super(preferences, fileName);
    }

    @Override
    public final SaveData copy() {
        return this.copyWithScores();
    }

    @Override
    public final Object clone() {
        return this.copyWithScores();
    }

    @Override
    protected final SaveData createEmpty() {
        return new ScoreSave();
    }

    /**
     * Reset the object state
     */
    @Override
    public final void reset() {
        super.reset();
        // Keeps the map instance and empties it.
        if (this.bestScores != null) {
            this.bestScores.clear();
        }
    }

    @Override
    protected final void saveToJson(final JSONObject root) throws JSONException {
        super.saveToJson(root);
        // bestScores is null after the empty constructor, so every accessor creates it first.
        if (this.bestScores == null) {
            this.bestScores = new HashMap<String, Integer>();
        }
        final JSONObject scoresJSON = new JSONObject();
        for (final String key : this.bestScores.keySet()) {
            scoresJSON.put(key, this.bestScores.get(key).intValue());
        }
        root.put("bestScores", scoresJSON);
    }

    @Override
    protected final void loadFromJson(final JSONObject root) {
        super.loadFromJson(root);
        try {
            if (this.bestScores == null) {
                this.bestScores = new HashMap<String, Integer>();
            }
            // A save without a bestScores object throws here. The error is logged, and the base
            // state and any scores already read are kept.
            final JSONObject highsCoresJSON = root.getJSONObject("bestScores");
            final Iterator<String> iterator = highsCoresJSON.keys();
            while (iterator.hasNext()) {
                final String key = iterator.next();
                this.bestScores.put(key, highsCoresJSON.getInt(key));
            }
        } catch (final JSONException jsonex) {
            ActionUtils.logCrashData("TASaveScore",
                    ">>>> [SILENT] Cannot load best scores");
            ActionUtils.logException(jsonex);
        }
    }

    private ScoreSave copyWithScores() {
        // The cast holds only if the base copy returns a ScoreSave.
        final ScoreSave copy = (ScoreSave) super.copy();
        if (this.bestScores == null) {
            this.bestScores = new HashMap<String, Integer>();
        }
        for (final String key : this.bestScores.keySet()) {
            copy.putScore(key, this.load(key));
        }
        return copy;
    }

    /**
     * Any exception, including one from a null key for an index outside 0 to 3, yields 0.
     */
    public final int getStatValue(final int appendix) {
        try {
            return this.getScore(ScoreSave.keyForIndex(appendix));
        } catch (final Exception nexc) {
            return 0;
        }
    }

    public final int getBestStat(final int index) {
        try {
            return this.load(ScoreSave.keyForIndex(index));
        } catch (final Exception nex) {
            return 0;
        }
    }

    @Override
    public final long totalNumGames() {
        return super.sumNumGames(ScoreSave.statKeys);
    }

    /**
     * Always returns the incoming score, whatever is stored for the key.
     */
    @Override
    protected final int pickHigher(final String key, final int score) {
        return score;
    }

    /**
     * A supplementary method that sum all the scores that has and returns it as a long value.
     */
    public final long getSumOfScores() {
        return super.sumScores(ScoreSave.statKeys);
    }

    /**
     * 
     * @param appendix
     * @return the best score stored for this key, 0 if none
     */
    private int load(final String appendix) {
        try {
            if (this.bestScores == null) {
                this.bestScores = new HashMap<String, Integer>();
            }
            // A missing key gives null. The unboxing exception is caught and 0 is returned.
            return this.bestScores.get(appendix).intValue();
        } catch (final Exception exception) {
            return 0;
        }
    }

    /**
     * Stores the score for the key in the Mapped Score (bestScores) only if it is
     * higher than the one previously recorded
     * 
     * @param index
     * @param score
     */

    public final void putPonderedScore(final String index, final int score) {
        // Stores only a score strictly greater than the stored one. An absent entry reads as 0, so
        // only positive scores are ever stored, and an equal score changes nothing.
        final boolean notBigger = score > this.load(index);
        if (notBigger) {
            this.putScore(index, score);
        }
    }

    private void putScore(final String index, final int score) {
        if (this.bestScores == null) {
            this.bestScores = new HashMap<String, Integer>();
        }
        this.bestScores.put(index, score);
    }

    /**
     * Updates both the best score and the running total under the mode's key.
     */
    public final void recordScore(final int index, final int score) {
        final String appendix = ScoreSave.keyForIndex(index);
        this.putPonderedScore(appendix, score);
        this.addScore(appendix, score);
    }

    /**
     * 
     * @return The maximum score the player has ever built.
     */
    public final int getMaxScore() {
        // Starting at 0 means an empty map or all non-positive scores return 0.
        int max = 0;

        if (this.bestScores == null) {
            this.bestScores = new HashMap<String, Integer>();
        }

        for (final Integer master : this.bestScores.values()) {
            if (master > max) {
                max = master.intValue();
            }
        }
        return max;
    }

    public final void clearStat(final int index) {
        this.incrementStreak(ScoreSave.keyForIndex(index));
    }

    public final void bumpStat(final int index) {
        this.incrementNumGames(ScoreSave.keyForIndex(index));
    }

    public final long getTotalScore() {
        return super.sumScores(ScoreSave.statKeys);
    }

    /*
     * Returns a basic key index for multipliers or streaks
     * 
     * @param index the game mode
     */
    public static String keyForIndex(final int index) {
        // Matches the win types in GamesHelper: 0 rounds, 1 minimum score, 2 maximum score, 3
        // survival. Any other index returns null.
        switch (index) {
            case 0:
                return INDEX_ROUND_;
            case 1:
                return INDEX_LOSES_;
            case 2:
                return INDEX_WINS_;
            case 3:
                return INDEX_SURVIVORS_;
            default:
                return null;
        }
    }

    /**
     * @return the key under which the number of games is stored
     */

    @Override
    protected final String getNumGamesKey() {
        return "NumGamesTA";
    }
}
