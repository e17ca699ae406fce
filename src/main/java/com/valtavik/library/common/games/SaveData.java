/*
 * Keeps a player's per-leaderboard scores, pondered scores, game counts and streaks, plus
 * achievement and quest flags, and moves them to and from a versioned JSON text. The constructors
 * read that text from SharedPreferences (decrypted with AesCrypto) or from raw bytes. load resets
 * the state before parsing and rejects any version other than 1.1. toString writes the same layout
 * back, and encrypt is a separate public step that toString does not apply. merge and copy build
 * new objects through the subclass's createEmpty, and subclasses can extend loadFromJson,
 * saveToJson, pickHigher and getNumGamesKey.
 */
package com.valtavik.library.common.games;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.util.Log;

import com.valtavik.library.common.ActionUtils;
import com.valtavik.library.common.AesCrypto;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("CommitPrefEdits")
public abstract class SaveData {

    /**
     * Each map is keyed by the id passed in; a missing key reads as 0 or false through the
     * getters.
     */
    private Map<String, Integer> scores = new HashMap<>();
    private Map<String, Integer> ponderedScores = new HashMap<>();
    private Map<String, Integer> numGames = new HashMap<>();
    private Map<String, Integer> streaks = new HashMap<>();
    private Map<String, Boolean> quests = new HashMap<>();
    private Map<String, Boolean> achievements = new HashMap<>();
    /**
     * Loaded with optString, so a file without the key gives an empty string rather than null.
     */
    private String playerId;
    /**
     * Set only by loadFromJson and copy; merge compares it to decide which side wins.
     */
    private long timestamp;

    /**
     * Returns a fresh object from copy rather than a field-by-field Object.clone.
     */
    @Override
    public Object clone() {
        return copy();
    }

    public SaveData() {
    }

    /**
     * Decrypts the stored string, which is empty when the key is absent, and parses it; an absent
     * key leaves every map empty.
     */
    public SaveData(final SharedPreferences prefs, final String key) {
        System.out.println(">>> DEPUIS PREFS (key : " + key + ") : " + decrypt(prefs.getString(key, "")));
        load(decrypt(prefs.getString(key, "")));
    }

    /**
     * null leaves the object empty. Otherwise the bytes become a String in the platform default
     * charset and are parsed without decryption, unlike the preferences constructor.
     */
    public SaveData(final byte[] data) {
        if (data == null) {
            return;
        }
        load(new String(data));
    }

    private static String decrypt(final String data) {
        try {
            // An empty input skips decryption and reaches load, which treats it as no data.
            if (data.length() == 0) {
                return data;
            }
            return AesCrypto.decrypt("SAVE_DATA_KEY_PLACEHOLDER", data);
        } catch (final Exception e) {
            Log.e("SaveScore", "Cannot decrypt", e);
        }
        return data;
    }

    /**
     * Returns the plain input if encryption throws, so the result is not always ciphertext.
     */
    public static String encrypt(final String data) {
        try {
            return AesCrypto.encrypt("SAVE_DATA_KEY_PLACEHOLDER", data);
        } catch (final Exception e) {
            Log.e("SaveScore", "Cannot encrypt", e);
        }
        return data;
    }

    private void load(final String input) {
        // Reset runs first, so a failed parse below leaves empty maps rather than a mix of old and
        // new data; timestamp is not touched.
        reset();

        if (input == null || input.trim().equals("")) {
            return;
        }
        try {
            final JSONObject jsonObject = new JSONObject(input);

            // A missing version is a JSONException and is only logged. A wrong version throws a
            // RuntimeException that neither catch below handles, so it reaches the constructor's
            // caller.
            final String version = jsonObject.getString("version");
            if (!version.equals("1.1")) {
                throw new RuntimeException("Unexpected loot format " + version);
            }

            loadFromJson(jsonObject);
        } catch (final JSONException ex) {
            ActionUtils.logException(new Exception("Cannot load score&achievements\n" + input, ex));
            Log.e("SaveScore", ">>>> Cannot load score&achievements maps", ex);
        } catch (final NumberFormatException ex) {
            ActionUtils.logException(new Exception("Cannot load score&achievements\n" + input, ex));
            Log.e("SaveScore", ">>>> Cannot load score&achievements maps", ex);
        }
    }

    /**
     * Each section sits in its own try, so a missing or broken section is skipped with a log while
     * the others still load. A section that fails midway keeps the entries read before the bad
     * key.
     */
    protected void loadFromJson(final JSONObject jsonObject) {
        // optLong gives 0 when ts is absent, so this data loses any merge against a copy with a
        // positive timestamp.
        timestamp = jsonObject.optLong("ts");
        playerId = jsonObject.optString("playerId");

        // read in scores
        try {
            /** Scores. **/
            final JSONObject scoresObject = jsonObject.getJSONObject("scores");
            final Iterator<String> keys = scoresObject.keys();
            while (keys.hasNext()) {
                final String key = keys.next();
                scores.put(key, scoresObject.getInt(key));
            }
        } catch (final JSONException ex) {
            Log.e("SaveScore", ">>>> [SILENT] Cannot load score", ex);
        }

        // read in pondered scores
        try {
            /** Pondered scores. **/
            final JSONObject scoresObject = jsonObject.getJSONObject("ponderedscores");
            final Iterator<String> keys = scoresObject.keys();
            while (keys.hasNext()) {
                final String key = keys.next();
                ponderedScores.put(key, scoresObject.getInt(key));
            }
        } catch (final JSONException ex) {
            Log.e("SaveScore", ">>>> [SILENT] Cannot load pondered score", ex);
        }

        // read in num games
        try {
            /** Num games. **/
            final JSONObject numGamesObject = jsonObject.getJSONObject(getNumGamesKey());
            final Iterator<String> keys = numGamesObject.keys();
            while (keys.hasNext()) {
                final String key = keys.next();
                numGames.put(key, numGamesObject.getInt(key));
            }
        } catch (final JSONException ex) {
            Log.e("SaveScore", ">>>> [SILENT] Cannot load num games", ex);
        }

        // read in streaks
        try {
            /** Streaks. **/
            final JSONObject numStreaksObject = jsonObject.getJSONObject("streaks");
            final Iterator<String> keys = numStreaksObject.keys();
            while (keys.hasNext()) {
                final String key = keys.next();
                streaks.put(key, numStreaksObject.getInt(key));
            }
        } catch (final JSONException ex) {
            Log.e("SaveScore", ">>>> [SILENT] Cannot load streaks", ex);
        }

        // read in achievements
        try {
            /** Achievements. **/
            final JSONObject achievementsObject = jsonObject.getJSONObject("achievements");
            final Iterator<String> achKeys = achievementsObject.keys();
            while (achKeys.hasNext()) {
                final String key = achKeys.next();
                achievements.put(key, achievementsObject.getBoolean(key));
            }
        } catch (final JSONException ex) {
            Log.e("SaveScore", ">>>> [SILENT] Cannot load achievements", ex);
        }

        // read in quest
        try {
            /** Quests. **/
            final JSONObject questsObject = jsonObject.getJSONObject("quests");
            final Iterator<String> questsKeys = questsObject.keys();
            if (quests == null) {
                quests = new HashMap<>();
            }
            while (questsKeys.hasNext()) {
                final String key = questsKeys.next();
                quests.put(key, questsObject.getBoolean(key));
            }
        } catch (final JSONException ex) {
            Log.e("SaveScore", ">>>> [SILENT] Cannot load quest map", ex);
        }
    }

    @Override
    public String toString() {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("version", "1.1");

            saveToJson(jsonObject);
            return jsonObject.toString();
        } catch (final JSONException ex) {
            throw new RuntimeException("Error converting save data to JSON.", ex);
        }
    }

    /**
     * Sections use the same names that loadFromJson reads, so the two must change together.
     */
    protected void saveToJson(final JSONObject jsonObject) throws JSONException {
        final JSONObject scoresObject = new JSONObject();
        for (final String key : scores.keySet()) {
            if (key != null) {
                scoresObject.put(key, scores.get(key).intValue());
            }
        }
        jsonObject.put("scores", scoresObject);

        final JSONObject scoresPonderedObject = new JSONObject();
        for (final String key : ponderedScores.keySet()) {
            if (key != null) {
                scoresPonderedObject.put(key, ponderedScores.get(key).intValue());
            }
        }
        jsonObject.put("ponderedscores", scoresPonderedObject);

        final JSONObject achievementsObject = new JSONObject();
        for (final String key : achievements.keySet()) {
            if (key != null) {
                achievementsObject.put(key, achievements.get(key).booleanValue());
            }
        }
        jsonObject.put("achievements", achievementsObject);

        final JSONObject numGamesObject = new JSONObject();
        for (final String key : numGames.keySet()) {
            if (key != null) {
                numGamesObject.put(key, numGames.get(key).intValue());
            }
        }
        jsonObject.put(getNumGamesKey(), numGamesObject);

        final JSONObject streakObject = new JSONObject();
        for (final String key : streaks.keySet()) {
            if (key != null) {
                streakObject.put(key, streaks.get(key).intValue());
            }
        }
        jsonObject.put("streaks", streakObject);

        if (quests != null) {
            final JSONObject questObject = new JSONObject();
            for (final String key : quests.keySet()) {
                questObject.put(key, quests.get(key).booleanValue());
            }
            jsonObject.put("quests", questObject);
        }

        jsonObject.put("ts", timestamp);
        // org.json removes a key put with a null value, so a null playerId is not written and
        // later loads as an empty string.
        jsonObject.put("playerId", playerId);
    }

    /**
     * Takes the whole of whichever side has the newer timestamp, and combines entries only when
     * the timestamps are equal. Example: this at ts 100 and other at ts 200 returns a copy of
     * other, even if this holds higher scores.
     */
    public final SaveData merge(final SaveData other) {
        // the fresher data takes priority
        if (other.timestamp > timestamp) {
            // other wins
            return other.copy();
        } else if (other.timestamp < timestamp) {
            // this wins
            return copy();
        }

        // Equal timestamps: start from this side and raise its values with other's.
        final SaveData outcome = copy();

        // scores
        for (final String id : other.scores.keySet()) {
            // A key absent from outcome reads as 0, so other's value is taken only when it is
            // higher; for example 30 against 25 gives 30, and a negative value for a new key is
            // not added.
            final int n = outcome.getScore(id);
            final int otherN = other.getScore(id);
            if (otherN > n) {
                outcome.putScore(id, otherN);
            }
        }

        // pondered scores
        for (final String id : other.ponderedScores.keySet()) {
            final int n = outcome.getPonderedScore(id);
            final int otherN = other.getPonderedScore(id);
            if (otherN > n) {
                outcome.putPonderedScore(id, otherN);
            }
        }

        // quests
        if (other.quests != null) {
            for (final String id : other.quests.keySet()) {
                // A quest counts as done if either side has it done.
                final boolean b = outcome.isQuestDone(id) || other.isQuestDone(id);
                outcome.setQuest(id, b);
            }
        }

        // num games
        for (final String id : other.numGames.keySet()) {
            // The streak follows the game count: when other has played more, its streak replaces
            // this one, so counts 5 vs 7 with streaks 2 vs 0 give count 7 and streak 0.
            final int g = outcome.getNumGames(id);
            final int gOther = other.getNumGames(id);
            if (gOther > g) {
                outcome.putNumGames(id, gOther);
                outcome.putStreak(id, other.getStreak(id));
            }
        }

        // player id
        if (playerId == null && other.playerId != null) {
            outcome.playerId = other.playerId;
        }

        return outcome;
    }

    /**
     * Fills a subclass instance from createEmpty through the put and set helpers. Only the base
     * maps, timestamp and playerId are carried over, so fields a subclass adds are copied only if
     * it overrides this method.
     */
    public SaveData copy() {
        final SaveData outcome = createEmpty();

        // merge in scores
        for (final String leaderBoardId : scores.keySet()) {
            outcome.putScore(leaderBoardId, getScore(leaderBoardId));
        }

        // merge in pondered scores
        for (final String leaderBoardId : ponderedScores.keySet()) {
            outcome.putPonderedScore(leaderBoardId, getPonderedScore(leaderBoardId));
        }

        // merge in achievements
        for (final String achievementId : achievements.keySet()) {
            outcome.setAchievement(achievementId, isAchievementUnlocked(achievementId));
        }

        // merge in num games
        for (final String leaderBoardId : numGames.keySet()) {
            outcome.putNumGames(leaderBoardId, getNumGames(leaderBoardId));
        }

        // merge in streaks
        for (final String leaderBoardId : streaks.keySet()) {
            outcome.putStreak(leaderBoardId, getStreak(leaderBoardId));
        }

        // merge in quests
        if (quests != null) {
            for (final String questId : quests.keySet()) {
                outcome.setQuest(questId, isQuestDone(questId));
            }
        }

        // timestamp
        outcome.timestamp = timestamp;

        // player id
        outcome.playerId = playerId;
        return outcome;
    }

    /**
     * copy and merge rely on it, so their results have the subclass type.
     */
    protected abstract SaveData createEmpty();

    public final void setPlayerId(final String playerId) {
        this.playerId = playerId;
    }

    public final String getPlayerId() {
        return playerId;
    }

    /**
     * Clears every map and playerId but leaves timestamp, so a reset object keeps its merge
     * priority.
     */
    public void reset() {
        scores.clear();
        achievements.clear();
        numGames.clear();
        streaks.clear();
        ponderedScores.clear();
        quests.clear();
        playerId = null;
    }

    /**
     * Returns 0 for an id never stored; the other getters below use the same default of 0 or
     * false.
     */
    public final int getScore(final String leaderBoardId) {
        final Integer n = scores.get(leaderBoardId);
        if (n == null) {
            return 0;
        }
        return n;
    }

    private int getPonderedScore(final String leaderBoardId) {
        final Integer n = ponderedScores.get(leaderBoardId);
        if (n == null) {
            return 0;
        }
        return n;
    }

    private int getStreak(final String leaderBoardId) {
        final Integer n = streaks.get(leaderBoardId);
        if (n == null) {
            return 0;
        }
        return n;
    }

    private int getNumGames(final String leaderBoardId) {
        final Integer n = numGames.get(leaderBoardId);
        if (n == null) {
            return 0;
        }
        return n;
    }

    public final boolean isAchievementUnlocked(final String achievementId) {
        final Boolean b = achievements.get(achievementId);
        if (b == null) {
            return false;
        }
        return b;
    }

    private boolean isQuestDone(final String questId) {
        if (quests == null) {
            return false;
        }

        final Boolean b = quests.get(questId);
        if (b == null) {
            return false;
        }
        return b;
    }

    public final void setAchievement(final String achievementId, final boolean value) {
        achievements.put(achievementId, value);
    }

    private void setQuest(final String questId, final boolean achieved) {
        if (quests == null) {
            quests = new HashMap<>();
        }
        quests.put(questId, achieved);
    }

    /**
     * Adds to the current total, starting from 0 for a new id, and returns the new total; 40 plus
     * 15 stores and returns 55. Overflow wraps as int addition does.
     */
    protected final int addScore(final String leaderBoardId, final int score) {
        final int current = getScore(leaderBoardId);
        final int total = current + score;
        scores.put(leaderBoardId, total);

        return total;
    }

    protected final int incrementStreak(final String leaderBoardId) {
        // A new id starts at 0, so the first call stores and returns 1.
        final int streak = getStreak(leaderBoardId) + 1;
        streaks.put(leaderBoardId, streak);
        return streak;
    }

    public final void resetStreak(final String leaderBoardId) {
        streaks.put(leaderBoardId, 0);
    }

    protected final void incrementNumGames(final String leaderboardId) {
        // Lifts the stored count to the score when the score is higher, then adds one: count 3
        // with score 10 becomes 11.
        final int stored = pickHigher(leaderboardId, getNumGames(leaderboardId));
        numGames.put(leaderboardId, stored + 1);
    }

    /**
     * Returns the larger of stored and the id's score; an override changes the floor that
     * incrementNumGames uses.
     */
    protected int pickHigher(final String leaderboardId, final int stored) {
        final int current = getScore(leaderboardId);
        return (stored >= current) ? stored : current;
    }

    private void putPonderedScore(final String leaderBoardId, final int value) {
        ponderedScores.put(leaderBoardId, value);
    }

    private void putScore(final String leaderBoardId, final int value) {
        scores.put(leaderBoardId, value);
    }

    private void putNumGames(final String leaderBoardId, final int value) {
        numGames.put(leaderBoardId, value);
    }

    private void putStreak(final String leaderBoardId, final int value) {
        streaks.put(leaderBoardId, value);
    }

    /**
     * Walks the stored map, so an id listed twice is counted once and ids never stored add
     * nothing; the long total avoids int overflow in the sum.
     */
    public final long sumNumGames(final List<String> leaderBoardIds) {
        long total = 0;
        for (final Map.Entry<String, Integer> entry : numGames.entrySet()) {
            if (leaderBoardIds.contains(entry.getKey())) {
                total += entry.getValue();
            }
        }
        return total;
    }

    /**
     * Same as sumNumGames, but over every stored id.
     */
    protected long totalNumGames() {
        long total = 0;
        for (final Map.Entry<String, Integer> entry : numGames.entrySet()) {
            total += entry.getValue();
        }
        return total;
    }

    /**
     * Same rule as sumNumGames, applied to scores.
     */
    public final long sumScores(final List<String> leaderBoardIds) {
        long total = 0;
        for (final Map.Entry<String, Integer> entry : scores.entrySet()) {
            if (leaderBoardIds.contains(entry.getKey())) {
                total += entry.getValue();
            }
        }
        return total;
    }

    public final void clearAchievements() {
        achievements.clear();
    }

    /**
     * Default section name; an override means files written under the old name yield no counts,
     * only a logged error.
     */
    protected String getNumGamesKey() {
        return "numgames";
    }
}
