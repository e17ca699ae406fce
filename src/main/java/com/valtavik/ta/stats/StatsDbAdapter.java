/*
 * Records card game statistics in a local SQLite database and answers count and streak queries
 * over it. The three game listener callbacks each hand their writes to a background AsyncTask on
 * the adapter's executor. NewGameTask inserts a game row and one row per seat, then gives the
 * generated id to the controller. NewTurnTask stores a turn with its cards, bets and folds and
 * refreshes each seat's score, and UpdateGameTask marks the game finished, flags winners and
 * updates the win/loss streak row. Read methods run on the caller's thread and share one helper
 * created lazily under LOCK and released by closeDatabase.
 */
package com.valtavik.ta.stats;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;

import com.valtavik.library.common.ActionUtils;
import com.valtavik.library.common.TaskUtils;
import com.valtavik.library.common.database.AbstractDbAdapter;
import com.valtavik.ta.ctrl.PlayerController;
import com.valtavik.ta.ctrl.TAGameCtrl;
import com.valtavik.ta.ctrl.TAPointManager;
import com.valtavik.ta.model.AdvicedCardAndRankWithPlayer;
import com.valtavik.ta.model.TABetHistory;
import com.valtavik.ta.model.TAFoldHistory;
import com.valtavik.ta.model.TAGameContext;
import com.valtavik.ta.model.TAGameListener;

import java.lang.ref.WeakReference;

/**
 * Listens to game events so that play is written to the stats tables. Writes run off the caller's
 * thread through the nested tasks, while every count and streak read runs synchronously on the
 * thread that calls it.
 */
public final class StatsDbAdapter extends AbstractDbAdapter implements
        TAGameListener {
    /**
     * Static, so helper creation and closing are serialized across all instances through one
     * monitor, even though each instance keeps its own helper field.
     */
    protected static final Object LOCK = new Object();
        
    /**
     * Null until createHelper runs, and null again after closeDatabase. Every read and write
     * passes it to ensureOpen before touching the database.
     */
    private DatabaseHelper helper;
    
    /**
     * DDL for the streak table. Its game_type is the primary key, so each game type has at most
     * one row.
     */
    private static final String streakTableSql;

    /**
     * One row per turn, linked to ta_game by id_game. It stores the card count, the dealer and
     * first-player seat indices and a millisecond timestamp that appendFilter compares against.
     */
    private static final String turnTableSql;
    
    /**
     * One row per card played in a turn, holding the card's rank and the seat index of the player
     * who played it.
     */
    private static final String cardsTurnTableSql;
    
    /**
     * One row per bet entry in a turn. The BetFold counters compare the bet column with the fold
     * column, which holds the folds that player won.
     */
    private static final String turnPlayerScoreTableSql;

    /**
     * The type column is what appendFilter filters on, and the finished flag is set by finishGame.
     * score_challenge also exists here for databases created at the current version.
     */
    private static final String gameTableSql;

    /**
     * Per-seat result rows for a game, with id_player as the seat index 0..n-1, a running score
     * and a winner flag.
     */
    private static final String playerGameTableSql;    
        
    static {
        // One builder is reused for all six statements. Each block is followed by delete(0,
        // length) so the next CREATE TABLE starts empty; without a reset, two statements would be
        // concatenated into one string.
        final StringBuilder builder = new StringBuilder(300);

        builder.append("CREATE TABLE IF NOT EXISTS ta_turn (");
        builder.append("id_turn INTEGER PRIMARY KEY AUTOINCREMENT,");
        builder.append("id_game INTEGER NOT NULL,");
        builder.append("num_cards INTEGER NULL,");
        builder.append("id_dealer INTEGER NULL,");
        builder.append("id_first INTEGER NULL,");
        builder.append("time INTEGER,");
        builder.append("replayed INTEGER(1) NULL");
        builder.append(")");

        turnTableSql = builder.toString();

        builder.delete(0, builder.length());

        builder.append("CREATE TABLE IF NOT EXISTS ta_cards_turn (");
        builder.append("id_card_turn INTEGER PRIMARY KEY AUTOINCREMENT,");
        builder.append("card_rank INTEGER,");
        builder.append("id_turn,");
        builder.append("id_player INTEGER NOT NULL");
        builder.append(")");

        cardsTurnTableSql = builder.toString();
        
        builder.delete(0, builder.length());
        
        builder.append("CREATE TABLE IF NOT EXISTS ta_turn_player_score (");
        builder.append("id_player_turn INTEGER PRIMARY KEY AUTOINCREMENT,");
        builder.append("id_player INTEGER NOT NULL,");
        builder.append("id_turn INTEGER NOT NULL,");
        builder.append("bet INTEGER NOT NULL,");
        builder.append("fold INTEGER NOT NULL");
        builder.append(")");

        turnPlayerScoreTableSql = builder.toString();

        builder.delete(0, builder.length());

        builder.append("CREATE TABLE IF NOT EXISTS ta_game (");
        builder.append("id_game INTEGER PRIMARY KEY AUTOINCREMENT,");
        builder.append("type INTEGER(1) NOT NULL, ");
        builder.append("score_challenge INTEGER , ");
        builder.append("finished INTEGER(1) NOT NULL");

        builder.append(")");

        gameTableSql = builder.toString();

        builder.delete(0, builder.length());

        builder.append("CREATE TABLE IF NOT EXISTS ta_player_game (");
        builder.append("id_player_game INTEGER PRIMARY KEY AUTOINCREMENT,");
        builder.append("id_game INTEGER,");
        builder.append("id_player INTEGER,");
        builder.append("score INTEGER NOT NULL, ");
        builder.append("winner INTEGER(1) NOT NULL");
        builder.append(")");

        playerGameTableSql = builder.toString();
        
        builder.delete(0, builder.length());
        
        // Besides the three live counters, the table keeps old_* copies that finishGame fills with
        // the values from before the latest game.
        builder.append("CREATE TABLE IF NOT EXISTS ta_game_streak (");
        builder.append("game_type INTEGER PRIMARY KEY,");
        builder.append("current_streak INTEGER INT NOT NULL,");
        builder.append("max_win_streak INTEGER INT NOT NULL,");
        builder.append("max_loose_streak INTEGER INT NOT NULL,");

        builder.append("old_current_streak INTEGER INT NOT NULL,");
        builder.append("old_max_win_streak INTEGER INT NOT NULL,");
        builder.append("old_max_loose_streak INTEGER INT NOT NULL");
        builder.append(")");

        streakTableSql = builder.toString();
    }
    
    
    /**
     * Only hands the context to the base adapter. No helper is created here; createHelper builds
     * it on first request.
     */
    public StatsDbAdapter(Context context) {
        super(context);
    }

    /**
     * Returns the same helper on every call until closeDatabase clears the field, so all database
     * handles come from one SQLiteOpenHelper.
     */
    @Override
    protected SQLiteOpenHelper createHelper() {
        synchronized (LOCK) {
            if (helper == null) {
                helper = new DatabaseHelper(context);
            }
            return helper;
        }
    }
    
    /**
     * Closes the base class's open database handles before closing the helper itself. It then
     * clears the field so a later createHelper builds a fresh helper. A second call does nothing
     * because it sees null.
     */
    public void closeDatabase() {
        synchronized(LOCK) {
            if (helper != null) {
                closeDatabases();
                helper.close();
                helper = null;
            }
        }
    }

    /**
     * Inserts a streak row with every counter at zero for one game type. It is used at creation
     * for types 0 to 3 and by finishGame when a type has no row. Because game_type is the primary
     * key, inserting an existing type fails, and SQLiteDatabase.insert reports that by returning
     * -1 rather than throwing.
     */
    protected static void insertStreakRow(SQLiteDatabase db, int gameType) {
        final ContentValues values = new ContentValues();
        
        values.put("game_type", Integer.valueOf(gameType));
        values.put("current_streak", Integer.valueOf(0));
        values.put("old_current_streak", Integer.valueOf(0));
        
        values.put("max_win_streak", Integer.valueOf(0));
        values.put("old_max_win_streak", Integer.valueOf(0));
        values.put("max_loose_streak", Integer.valueOf(0));
        values.put("old_max_loose_streak", Integer.valueOf(0));
        
        db.insert("ta_game_streak", null, values);
    }
    
    /**
     * Opens the "TAStats" database. onCreate builds the full current schema, while onUpgrade only
     * adds the column brought in by version 16.
     */
    private static final class DatabaseHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "TAStats";
        
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases, so a
         * schema change needs both a bump here and a matching branch in onUpgrade.
         */
        private static final int DATABASE_VERSION = 16;
        
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i(getClass().getName(), "Creating DATABASE");
            // None of the tables declares a foreign key, so the order in which they are created
            // has no effect.
            db.execSQL(turnTableSql);
            db.execSQL(cardsTurnTableSql);
            db.execSQL(turnPlayerScoreTableSql);
            db.execSQL(gameTableSql);
            db.execSQL(playerGameTableSql);
            
            db.execSQL(streakTableSql);
            
            // Seeds one streak row for each game type 0 through 3 so that queryCurrentStreak finds
            // a row for them. Insertion order is irrelevant because game_type is the key.
            insertStreakRow(db, 0);
            insertStreakRow(db, 3);
            insertStreakRow(db, 2);
            insertStreakRow(db, 1);
            
            db.setVersion(DATABASE_VERSION);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            System.err.println("Old : " + oldVersion + " newversion : "
                    + newVersion);
            // Any database older than version 16 gets the score_challenge column, which onCreate
            // already includes. If the column is already present, the ALTER throws and the error
            // is only logged, so the upgrade still completes.
            if (oldVersion < 16) {
                try {
                    db.execSQL("ALTER TABLE ta_game ADD score_challenge INTEGER;");
                } catch (Exception e) {
                    Log.e("TAStatDBAdapter", "Error on upgrade", e);
                }
            }
        }
    }

    /**
     * Empties the five history tables and zeroes every streak row in one transaction. The streak
     * rows themselves are kept, so currentStreak still finds them afterward. Returns false if the
     * database cannot be opened for writing or if any statement throws; in that case
     * setTransactionSuccessful is skipped and endTransaction rolls everything back.
     */
    public boolean resetStats() {
        if (!ensureOpen(helper, true)) {
            return false;
        }
        
        final SQLiteDatabase db = getDatabase(true);
        db.beginTransaction();
        boolean success = true;
        try {
            // A where clause of "1" matches every row; delete then also returns the number of rows
            // removed, which is ignored here.
            db.delete("ta_turn_player_score", "1", null);
            db.delete("ta_turn", "1", null);
            db.delete("ta_game", "1", null);
            db.delete("ta_cards_turn", "1", null);
            db.delete("ta_player_game", "1", null);
            
            final ContentValues streakValues = new ContentValues();
            streakValues.put("current_streak", Integer.valueOf(0));
            streakValues.put("max_win_streak", Integer.valueOf(0));
            streakValues.put("max_loose_streak", Integer.valueOf(0));
            streakValues.put("old_current_streak", Integer.valueOf(0));
            streakValues.put("old_max_win_streak", Integer.valueOf(0));
            streakValues.put("old_max_loose_streak", Integer.valueOf(0));
            
            // A null where clause applies the zeroed values to the streak row of every game type.
            db.update("ta_game_streak", streakValues, null, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("Stats", "Cannot reset stats", e);
            success = false;
        } finally {
            db.endTransaction();
        }
        return success;
    }
    
    /**
     * Counts distinct games matching the filter that have at least one turn; a game with no
     * ta_turn row never joins in. Returns 0 when the database can't be opened and -1 if the query
     * yields no row. For example, type 2 with after -1 builds "...where  type = 2 AND
     * ta_turn.id_game = ta_game.id_game".
     */
    public float countGames(int type, long after) {
    	if(!ensureOpen(helper, false)) {
    		return 0;
    	}
        final SQLiteDatabase db = getDatabase(false);
        Cursor c = null;

        try {
            final StringBuilder builder = new StringBuilder(300);
            // appendFilter has to follow "where" directly, and something has to follow it, because
            // every fragment it adds ends with " AND ".
            builder.append("SELECT COUNT(DISTINCT ta_game.id_game) FROM ta_game, ta_turn where ");

            appendFilter(type, after, builder);
            builder.append(" ta_turn.id_game = ta_game.id_game");
            
            c = db.rawQuery(builder.toString(), EMPTY_STRING);
            if (c.moveToNext()) {
                return c.getLong(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return -1;
    
    }
    
    /**
     * Same count as countGames, limited to games whose finished flag is 1. Only finishGame sets
     * that flag.
     */
    public float countFinishedGames(int type, long after) {
    	if(!ensureOpen(helper, false)) {
    		return 0;
    	}
        final SQLiteDatabase db = getDatabase(false);
        Cursor c = null;

        try {
            final StringBuilder builder = new StringBuilder(300);
            builder.append("SELECT COUNT(DISTINCT ta_game.id_game) FROM ta_game, ta_turn where ");
            builder.append(" ta_turn.id_game = ta_game.id_game AND ");
            
            appendFilter(type, after, builder);

            // The unqualified "finished" resolves to ta_game because neither joined table has
            // another column of that name.
            builder.append(" finished = 1 ");
            
            c = db.rawQuery(builder.toString(), EMPTY_STRING);
            if (c.moveToNext()) {
                return c.getLong(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return -1;
    
    }
    
    /**
     * Counts distinct filtered games in which seat p has winner = 1 in ta_player_game. p is bound
     * through the single ? placeholder.
     */
    public float countGamesWonByPlayer(int type, int p, long after) {
    	if(!ensureOpen(helper, false)) {
    		return 0;
    	}
        final SQLiteDatabase db = getDatabase(false);
        Cursor c = null;

        try {
            final StringBuilder builder = new StringBuilder(300);
            builder.append("SELECT COUNT(DISTINCT ta_game.id_game) FROM ta_game, ta_player_game, ta_turn WHERE ");

            appendFilter(type, after, builder);

            builder.append(" ta_game.id_game = ta_turn.id_game AND ");
            builder.append(" ta_player_game.id_game = ta_game.id_game AND ");
            builder.append(" ta_player_game.id_player = ? AND ");
            builder.append(" ta_player_game.winner = 1");

            c = db.rawQuery(builder.toString(), new String[] { Integer.toString(p) });
            if (c.moveToNext()) {
                return c.getLong(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return -1;

    }
    
    /**
     * Counts distinct turns belonging to games that match the filter. Like the other counters, it
     * returns 0 when the database can't open and -1 when no row comes back.
     */
    public long countTurns(int type, long after) {
        if(!ensureOpen(helper, false)) {
            return 0;
        }
        
        final SQLiteDatabase db = getDatabase(false);
        Cursor c = null;       
        try {
            
            final StringBuilder builder = new StringBuilder(300);

            builder.append("SELECT COUNT(DISTINCT ta_turn.id_turn) FROM ta_turn, ta_game WHERE ");
            
            appendFilter(type, after, builder);
            
            builder.append(" ta_turn.id_game = ta_game.id_game");    
            
            c = db.rawQuery(builder.toString(), EMPTY_STRING);
            if (c.moveToNext()) {
                return c.getLong(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return -1;
    }
    
    /**
     * Counts the filtered turns in which seat p played first, using the id_first value that
     * insertTurn computed from the dealer and the play direction.
     */
    public long countTurnsFirstPlayed(int type, int p, long after) {
        if(!ensureOpen(helper, false)) {
            return 0;
        }
        final SQLiteDatabase db = getDatabase(false);
        Cursor c = null;       
        try {
            final StringBuilder builder = new StringBuilder(300);
            builder.append("SELECT COUNT(DISTINCT ta_turn.id_turn) FROM ta_turn, ta_game WHERE ");
            
            appendFilter(type, after, builder);
            
            builder.append(" ta_turn.id_first = ? AND ");
            builder.append(" ta_turn.id_game = ta_game.id_game");  
            
            c = db.rawQuery(builder.toString(), new String[] { Integer.toString(p)});
            if (c.moveToNext()) {
                return c.getLong(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return -1;
    }
    
    /**
     * Counts the filtered turns that started with numcards cards per player, as stored from
     * getNumCardsAtStart.
     */
    public long countTurnsWithCards(int type, int numcards, long after) {
        if(!ensureOpen(helper, false)) {
            return 0;
        }
        
        final SQLiteDatabase db = getDatabase(false);
        Cursor c = null;       
        try {
            
            final StringBuilder builder = new StringBuilder(300);
            builder.append("SELECT COUNT(DISTINCT ta_turn.id_turn) FROM ta_turn, ta_game WHERE ");
            
            appendFilter(type, after, builder);
            
            builder.append(" ta_turn.num_cards = ? AND ");
            builder.append(" ta_turn.id_game = ta_game.id_game");    
            
            c = db.rawQuery(builder.toString(), new String[] { Integer.toString(numcards)});
            if (c.moveToNext()) {
                return c.getLong(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return -1;
    }

    /**
     * Counts the turns with numcards cards in which seat p won exactly as many folds as they bet.
     */
    public long countTurnsPlayerCardsBetFold(int type, int numcards, int p,
            long after) {
        if (!ensureOpen(helper, false)) {
            return 0;
        }

        final SQLiteDatabase db = getDatabase(false);
        Cursor c = null;
        try {
            final StringBuilder builder = new StringBuilder(300);
            builder.append("SELECT COUNT(DISTINCT ta_turn.id_turn) FROM ta_turn, ta_turn_player_score, ta_game WHERE ");

            appendFilter(type, after, builder);

            builder.append(" ta_turn.id_game = ta_game.id_game AND ");
            // In SQLite, "==" and "=" are the same equality test, so mixing them within a query
            // changes nothing.
            builder.append(" ta_turn_player_score.id_turn == ta_turn.id_turn AND ");
            builder.append(" ta_turn_player_score.id_player == ? AND ");
            builder.append(" ta_turn.num_cards = ? AND ");
            builder.append(" ta_turn_player_score.bet == ta_turn_player_score.fold ");

            // Placeholders are bound in order of appearance: the player ? comes before the
            // num_cards ?, so p must stay first in this array.
            c = db.rawQuery(builder.toString(), new String[] { Integer.toString(p), Integer.toString(numcards) });
            if (c.moveToNext()) {
                return c.getLong(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return -1;
    }
    
    /**
     * Counts the filtered turns in which seat p was the dealer.
     */
    public long countTurnsDealtBy(int type, int p, long after) {
        if(!ensureOpen(helper, false)) {
            return 0;
        }
        final SQLiteDatabase db = getDatabase(false);
        Cursor c = null;       
        try {
            final StringBuilder builder = new StringBuilder(300);
            builder.append("SELECT COUNT(DISTINCT ta_turn.id_turn) FROM ta_turn, ta_game WHERE ");
            
            appendFilter(type, after, builder);
            
            builder.append(" ta_turn.id_dealer = ? AND ");
            builder.append(" ta_turn.id_game = ta_game.id_game");  
            
            c = db.rawQuery(builder.toString(), new String[] { Integer.toString(p)});
            if (c.moveToNext()) {
                return c.getLong(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return -1;
    }
    
    /**
     * Counts every filtered turn, with any card count, in which seat p's bet equals the folds they
     * won.
     */
    public long countTurnsPlayerBetEqualsFold(int type, int p, long after) {
        if(!ensureOpen(helper, false)) {
            return 0;
        }
        final SQLiteDatabase db = getDatabase(false);        
        Cursor c = null;       
        try {
            final StringBuilder builder = new StringBuilder(300);
            builder.append("SELECT COUNT(DISTINCT ta_turn.id_turn) FROM ta_turn, ta_turn_player_score, ta_game WHERE ");
            
            appendFilter(type, after, builder);
            
            builder.append(" ta_turn.id_game = ta_game.id_game AND ");
            builder.append(" ta_turn_player_score.id_turn == ta_turn.id_turn AND ");
            builder.append(" ta_turn_player_score.id_player == ? AND ");
            builder.append(" ta_turn_player_score.bet = ta_turn_player_score.fold ");

            c = db.rawQuery(builder.toString(), new String[] { Integer.toString(p)});
            if (c.moveToNext()) {
                return c.getLong(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return -1;
    
    }
    
    /**
     * Counts the filtered turns in which seat p both played first and won exactly the folds they
     * bet.
     */
    public long countTurnsFirstPlayerBetFold(int type, int p, long after) {
        if(!ensureOpen(helper, false)) {
            return 0;
        }
        final SQLiteDatabase db = getDatabase(false);
        Cursor c = null;       
        try {
            final StringBuilder builder = new StringBuilder(300);
            builder.append("SELECT COUNT(DISTINCT ta_turn.id_turn) FROM ta_turn, ta_turn_player_score, ta_game WHERE ");
            
            appendFilter(type, after, builder);
            
            builder.append(" ta_turn.id_game = ta_game.id_game AND ");
            builder.append(" ta_turn_player_score.id_turn == ta_turn.id_turn AND ");
            builder.append(" ta_turn_player_score.id_player == ? AND ");
            // Ties the first-player column to the score row's player, so only turns that p opened
            // are counted.
            builder.append(" ta_turn.id_first == ta_turn_player_score.id_player AND ");
            builder.append(" ta_turn_player_score.bet == ta_turn_player_score.fold ");

            c = db.rawQuery(builder.toString(), new String[] { Integer.toString(p)});
            if (c.moveToNext()) {
                return c.getLong(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return -1;
    }
    
    /**
     * Counts the filtered turns in which seat p dealt and won exactly the folds they bet.
     */
    public long countTurnsDealerBetFold(int type, int p, long after) {
        if(!ensureOpen(helper, false)) {
            return 0;
        }
        final SQLiteDatabase db = getDatabase(false);
        Cursor c = null;       
        try {
            final StringBuilder builder = new StringBuilder(300);
            builder.append("SELECT COUNT(DISTINCT ta_turn.id_turn) FROM ta_turn, ta_turn_player_score, ta_game WHERE ");
            
            appendFilter(type, after, builder);
            
            builder.append(" ta_turn.id_game = ta_game.id_game AND ");
            builder.append(" ta_turn_player_score.id_turn == ta_turn.id_turn AND ");
            builder.append(" ta_turn.id_dealer == ta_turn_player_score.id_player AND ");
            builder.append(" ta_turn_player_score.id_player == ? AND ");
            builder.append(" ta_turn_player_score.bet == ta_turn_player_score.fold ");

            c = db.rawQuery(builder.toString(), new String[] { Integer.toString(p)});
            if (c.moveToNext()) {
                return c.getLong(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return -1;
    
    }
    
    /**
     * Appends optional conditions, each ending in " AND ", so the caller must append at least one
     * more condition. A type of 4 or more adds no type test and counts all types, and an after of
     * -1 or less adds no time test. Example: type 1 and after 1000 give " type = 1 AND
     * ta_turn.time > 1000 AND ". Both values are written inline as numbers rather than bound.
     */
    private static void appendFilter(int type, long after, StringBuilder builder) {
        if (type < 4) {
            // The unqualified "type" resolves to ta_game.type, since no other table joined by the
            // callers has a type column.
            builder.append(" type = ");
            builder.append(type);
            builder.append(" AND ");
        }

        // If a date filter is enabled
        if (after > -1) {
            // ta_turn.time holds System.currentTimeMillis() from insertTurn, so after must be in
            // epoch milliseconds. Every caller joins ta_turn, so this qualified column always
            // exists.
            builder.append(" ta_turn.time > ");
            builder.append(Long.toString(after));
            builder.append(" AND ");
        }
    }
    
    /**
     * Schedules NewGameTask, which creates the game rows and passes the new id to ctrl. If
     * scheduling throws, the error is only logged and no game row is created for this game.
     */
    @Override
    public void onPlayerBet(TAGameCtrl ctrl, int playerCount) {
        try {
            TaskUtils.executeTaskWithExecutor(getExecutor(), new NewGameTask(this, ctrl, playerCount));
        } catch (Exception e) {
            Log.e("TAStatDBAdapter", "Cannot execute AsyncNewGame", e);
        }
    }

    /**
     * Schedules NewTurnTask for gameId. If scheduling fails, the error is logged and this turn is
     * not recorded.
     */
    @Override
    public void onGameStart(long gameId, TAGameCtrl ctrl) {
        try {
            TaskUtils.executeTaskWithExecutor(getExecutor(), new NewTurnTask(this, ctrl, gameId));
        } catch (Exception e) {
            Log.e("TAStatDBAdapter", "Cannot execute AsyncNewGame", e);
        }
    }

    /**
     * Records one turn for gameId in a single transaction. It first creates the game and seat rows
     * if the id is missing from ta_game. It then inserts the turn row, one row per card in the
     * fold history and one bet/fold row per bet entry, and finally overwrites each seat's score.
     * Any exception is logged; setTransactionSuccessful is then skipped, so endTransaction rolls
     * all of it back.
     */
    final void insertTurn(long gameId, TAGameCtrl ctrl) {
        if (!ensureOpen(helper, true)) {
            return;
        }

        final SQLiteDatabase db = getDatabase(true);
        final TAGameContext game = ctrl.getGameContext();
        final TAPointManager manager = ctrl.getPointManager();
        
        try {
            db.beginTransaction();
            // Covers a gameId that NewGameTask did not store. The game row is inserted with the
            // explicit id, and insert returns that same value as the row id, so the seat rows
            // below get id equal to gameId.
            if(!hasGame(gameId)) {
                final int n = ctrl.getGameContext().getPlayerCtrlList().size();
                final ContentValues gameValues = new ContentValues();

                gameValues.put("finished", Integer.valueOf(0));
                gameValues.put("id_game", Long.valueOf(gameId));
                // Stores getRuleCount() as the type, which is the value appendFilter's type
                // argument is compared against.
                gameValues.put("type", Integer.valueOf(ctrl.getRuleCount()));
                
                final long id = db.insert("ta_game", null, gameValues);
                // One seat row per controller, indexed 0..n-1 in list order, starting with score 0
                // and not a winner.
                for (int i = 0; i < n; i++) {
                    ContentValues playerValues = new ContentValues();
                    playerValues.put("id_game", Long.valueOf(id));
                    playerValues.put("id_player", Integer.valueOf(i));
    
                    playerValues.put("score", Integer.valueOf(0));
                    playerValues.put("winner", Integer.valueOf(0));
    
                    db.insert("ta_player_game", null, playerValues);
                }
            }
            
            //Create turn row
            final ContentValues values = new ContentValues();
            values.put("id_game", Long.valueOf(gameId));
            values.put("num_cards", Integer.valueOf(game.getNumCardsAtStart()));
            // Seats are stored as their index in the controller list, which matches the id_player
            // values in ta_player_game.
            int id_dealer = game.getPlayerCtrlIndex(game.getDealer());
            values.put("id_dealer", id_dealer);
            final int n = game.getPlayerCtrlList().size();
            // The first player sits next to the dealer in the play direction and wraps around: with
            // 4 players, dealer 3 gives 0 clockwise and dealer 0 gives 3 counter-clockwise. An empty
            // player list makes this divide by zero; the catch below logs it and the transaction
            // rolls back.
            int id_firstplayed = (id_dealer + (game.getGameRules().isClockwise() ? 1 : -1)) % n;
            if (id_firstplayed < 0) {
                id_firstplayed += n;
            }
            values.put("id_first", id_firstplayed);
            // The millisecond timestamp that appendFilter compares with its after argument.
            values.put("time", Long.valueOf(System.currentTimeMillis()));
            values.put("replayed", Integer.valueOf(0));

            final long turnId = db.insert("ta_turn", null, values);

            // Cards played
            if (game.getFoldHistoryList() != null) {
                for (TAFoldHistory fold : game.getFoldHistoryList()) {
                    for (AdvicedCardAndRankWithPlayer card : fold.getFold()) {
                        int id_player = game.getPlayerCtrlIndex(card.getPlayerCtrl());
                        ContentValues card_values = new ContentValues();
                        card_values.put("id_player", id_player);
                        card_values.put("id_turn", turnId);
                        card_values.put("card_rank", card.getRank());

                        db.insert("ta_cards_turn", null, card_values);
                    }
                }
            }

            // Bets and folds
            for (TABetHistory historyLine : game.getBetList()) {
                // Each bet entry holds a player object. It is mapped to a seat index with
                // getPlayerIndex and to its controller with getPlayerCtrl, which getFoldWon needs
                // to count the folds that player won.
                int id_player = game.getPlayerIndex(historyLine.getPlayer());
                int bet = historyLine.getBet();
                int fold = game.getFoldWon(game.getPlayerCtrl(historyLine.getPlayer()));

                final ContentValues turnScore = new ContentValues();

                turnScore.put("id_player", id_player);
                turnScore.put("id_turn", turnId);
                turnScore.put("bet", bet);
                turnScore.put("fold", fold);

                db.insert("ta_turn_player_score", null, turnScore);
            }
            
            // playerIndex follows the controller list order, so it matches the seat indices used
            // when the seat rows were inserted. Each call overwrites the score with the point
            // manager's current total rather than adding to it.
            int playerIndex = 0;
            for(PlayerController player : game.getPlayerCtrlList()) {
                ContentValues playerValues = new ContentValues();
                playerValues.put("score", Integer.valueOf(manager.getPoints(player)));

                db.update("ta_player_game", playerValues, "id_game = " + gameId + " AND id_player = " + playerIndex, null);
                playerIndex++;
            }
            
            // Reached only when every insert and update above ran without throwing; otherwise the
            // catch skips it.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("Belote", "Cannot create turn", e);
        } finally {
            // endTransaction is wrapped so that a failure there is logged instead of escaping from
            // the background task.
            try {
                db.endTransaction();
            } catch (Exception e) {
                Log.e("Belote", "Cannot end DB transaction : ", e);
            }
        }
        
    }
    
    /**
     * True when a ta_game row with this id exists. It also returns false when the database cannot
     * be opened.
     */
    private boolean hasGame(long gameId) {
        if(!ensureOpen(helper, false)) {
            return false;
        }
        
        Cursor c = null;
        try {
            c = getDatabase(false).query("ta_game", new String[] { "id_game" },
                    "id_game = " + gameId, null, null, null, null);
            return c.getCount() > 0;
            
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
    
    /**
     * Empty selection-argument array for queries that have no ? placeholders.
     */
    private static final String[] EMPTY_STRING = new String[] {};

    /**
     * Returns the signed streak for a game type, where finishGame keeps positive values for
     * consecutive wins and negative values for consecutive losses. It gives 0 both when the
     * database can't open and when the type has no row, because the RuntimeException from
     * queryCurrentStreak is caught.
     */
    public int currentStreak(int gameType) {
        if(!ensureOpen(helper, false)) {
            return 0;
        }
        
        try {
            return queryCurrentStreak(gameType);
        } catch (RuntimeException e) {
            return 0;
        }
    }
    
    /**
     * Throws instead of returning a default so that finishGame can tell a missing row apart from a
     * zero streak and insert the row.
     */
    private int queryCurrentStreak(int gameType) {
        Cursor c = null;
        try {
            c = getDatabase(false).query("ta_game_streak", new String[] { "current_streak" },
                    "game_type = " + gameType, null, null, null, null);
            if(c.moveToNext()) {
                return c.getInt(0);
            }
            throw new RuntimeException("NoStreak");
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
    
    /**
     * Longest win run stored for the type, or 0 if the type has no row.
     */
    public int maxWinStreak(int gameType) {
        if(!ensureOpen(helper, false)) {
            return 0;
        }
        
        Cursor c = null;
        try {
            c = getDatabase(false).query("ta_game_streak", new String[] { "max_win_streak" },
                    "game_type = " + gameType, null, null, null, null);
            if(c.moveToNext()) {
                return c.getInt(0);
            }
            return 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
    
    /**
     * Longest losing run for the type, stored as a positive count. Unlike maxWinStreak, it returns
     * -1 when the type has no row.
     */
    public int maxLooseStreak(int gameType) {
        if(!ensureOpen(helper, false)) {
            return 0;
        }
        
        Cursor c = null;
        try {
            c = getDatabase(false).query("ta_game_streak", new String[] { "max_loose_streak" },
                    "game_type = " + gameType, null, null, null, null);
            if(c.moveToNext()) {
                return c.getInt(0);
            }
            return -1;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
    
    /**
     * True only when the stored finished value is exactly 1. A missing row or a database that
     * can't be opened gives false.
     */
    private boolean isGameFinished(long gameId) {
        if(!ensureOpen(helper, false)) {
            return false;
        }
        
        Cursor c = null;
        try {
            
            c = getDatabase(false).query("ta_game", new String[] { "finished" },
                    "id_game = " + Long.toString(gameId), null, null, null, null);

            if (c.moveToNext()) {
                final int finished = c.getInt(0);
                return finished == 1;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
         
        return false;
    }
    
    /**
     * Schedules UpdateGameTask. The controller's context and point manager are read when the task
     * runs, not at the moment of this call.
     */
    @Override
    public void onGameEnd(long gameId, TAGameCtrl ctrl) {
        try {
            TaskUtils.executeTaskWithExecutor(getExecutor(), new UpdateGameTask(this, gameId, ctrl));
        } catch (Exception e) {
            Log.e("TAStatDBAdapter", "Cannot execute AsyncUpdateGame", e);
        }
    }

    /**
     * Applies a game's final result once. It returns early if the row is already finished, so a
     * repeated call does not count the game twice in the streaks. If ctx is not finished, the
     * transaction opens and ends with nothing written. There is no catch here, so an exception
     * rolls back in finally and then propagates to the caller.
     */
    public void finishGame(long gameId, TAGameContext ctx, TAPointManager manager) {
        if (!ensureOpen(helper, true)) {
            return;
        }
        
        if (isGameFinished(gameId)) {
            return;
        }
        
        final SQLiteDatabase db = getDatabase(true);

        try {
            db.beginTransaction();

            if (ctx.isFinished()) {
                final ContentValues values = new ContentValues();

                values.put("finished", Integer.valueOf(1));
                // score_challenge receives the point manager's computed player points for the
                // finished game.
                values.put("score_challenge", Integer.valueOf(manager.getComputedPlayerPoints()));
                db.update("ta_game", values, "id_game=?", new String[] { Long.toString(gameId) });

                // Each winner's seat gets winner = 1, and several winners are possible.
                // countGamesWonByPlayer reads this flag.
                for (PlayerController p : manager.getWinnerList()) {
                    final int n = ctx.getPlayerCtrlIndex(p);
                    final ContentValues playerValues = new ContentValues();
                    playerValues.put("winner", Integer.valueOf(1));

                    db.update("ta_player_game", playerValues,
                            "id_game = " + gameId + " AND id_player = " + n, null);
                }
                
                final int currentStreak;
                // Streaks are keyed by the rules' win type, not by the getRuleCount() value stored
                // in ta_game.type.
                final int gameType = ctx.getGameRules().getWinType();
                int maxWinStreak, maxLooseStreak, oldStreak;
                try {
                    // A missing streak row for this type is created with zeros inside the same
                    // transaction, and the run is then counted from 0.
                    oldStreak = queryCurrentStreak(gameType);
                } catch (RuntimeException e) {
                    insertStreakRow(db, gameType);
                    oldStreak = 0;
                }
                
                maxWinStreak = maxWinStreak(gameType);
                maxLooseStreak = maxLooseStreak(gameType);
                // The values from before this game are kept so they can be written to the old_*
                // columns.
                final int oldMaxWinStreak = maxWinStreak;
                final int oldMaxLooseStreak = maxLooseStreak;
                
                //We won the game
                if (manager.getWinnerList().contains(ctx.getPlayerCtrlList().get(0))) {
                    
                    //Set current streak
                    if(oldStreak < 0) {
                        // A win after a losing run restarts at 1: old -3 gives 1, old 0 gives 1
                        // through the else branch, and old 2 gives 3.
                        currentStreak = 1;
                    } else {
                        currentStreak = oldStreak + 1;
                    }
                    
                    // The max only moves when the new run exceeds it: current 3 against a max of 2
                    // stores 3.
                    if (maxWinStreak < currentStreak) {
                        maxWinStreak = currentStreak;
                    }
                    
                    
                } else {
                    //we lost it
                    if (oldStreak > 0) {
                        // A loss after a winning run restarts at -1: old 4 gives -1, old 0 gives
                        // -1, and old -2 gives -3.
                        currentStreak = -1;
                    } else {
                        currentStreak = oldStreak - 1;
                    }
                    
                    // The losing record is stored as a magnitude, so a current run of -3 against a
                    // max of 2 stores 3.
                    if (maxLooseStreak < Math.abs(currentStreak)) {
                        maxLooseStreak = Math.abs(currentStreak);
                    }
                    
                    
                }
                
                final ContentValues streakValues = new ContentValues();
                streakValues.put("current_streak", Integer.valueOf(currentStreak));
                streakValues.put("max_win_streak", Integer.valueOf(maxWinStreak));
                streakValues.put("max_loose_streak", Integer.valueOf(maxLooseStreak));
                
                // The old_* columns hold the state before this game, while the live columns hold
                // the state after it.
                streakValues.put("old_current_streak", Integer.valueOf(oldStreak));
                
                streakValues.put("old_max_win_streak", Integer.valueOf(oldMaxWinStreak));
                streakValues.put("old_max_loose_streak", Integer.valueOf(oldMaxLooseStreak));
                
                
                
                
                // Updates only the row for this win type. The row was either found earlier or
                // inserted in the catch above.
                db.update("ta_game_streak", streakValues, "game_type = " + gameType, null);
                
                db.setTransactionSuccessful();
            }
        } finally {
            try {
                db.endTransaction();
            } catch (Exception e) {
                Log.e("TAStatDBAdapter", "Cannot end DB transaction : ", e);
            }
        }
    }
    
    /**
     * Closes the adapter's database off the calling thread. It holds a strong reference, unlike
     * the other tasks, so the adapter stays reachable until the task runs. Any exception is logged
     * and also reported through ActionUtils.logException.
     */
    public static final class CloseDbTask extends AsyncTask<Object, Object, Void> {

        private StatsDbAdapter adapter;
        
        public CloseDbTask(StatsDbAdapter adapter) {
            this.adapter = adapter;
        }
        
        @Override
        protected Void doInBackground(Object... params) {
            try {
                if(adapter != null) {
                    adapter.closeDatabase();   
                }
            } catch (Exception e) {
                Log.e("AsyncBel", "Cannot close dbhelper", e);
                ActionUtils.logException(new Exception("[SILENT] Cannot close DBHelper", e));
            }
            
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            
        }
    }
    
    /**
     * Creates a ta_game row with an autoincremented id plus playerCount seat rows, then hands the
     * id to ctrl.setGameId. Later callbacks pass that id back as gameId. The adapter is held
     * weakly, so nothing is written once the adapter has been collected.
     */
    private static final class NewGameTask extends AsyncTask<Object, Object, Void> {

        private WeakReference<StatsDbAdapter> adapterRef;
        private TAGameCtrl ctrl;
        private int playerCount;
        
        NewGameTask(StatsDbAdapter adapter, TAGameCtrl ctrl, int playerCount) {
            this.ctrl = ctrl;
            this.playerCount = playerCount;
            adapterRef = new WeakReference<StatsDbAdapter>(adapter);
        }
        
        @Override
        protected Void doInBackground(Object... params) {
            final StatsDbAdapter adapter = adapterRef.get();
            if (adapter != null) {
                if (adapter.ensureOpen(adapter.helper, true)) {
                    final SQLiteDatabase db = adapter.getDatabase(true);
                    try {
                        db.beginTransaction();
                        final ContentValues gameValues = new ContentValues();
            
                        gameValues.put("finished", Integer.valueOf(0));
                        gameValues.put("type", Integer.valueOf(ctrl.getRuleCount()));
                        final long id = db.insert("ta_game", null, gameValues);
                        for (int i = 0; i < playerCount; i++) {
                            ContentValues playerValues = new ContentValues();
                            playerValues.put("id_game", Long.valueOf(id));
                            playerValues.put("id_player", Integer.valueOf(i));
    
                            playerValues.put("score", Integer.valueOf(0));
                            playerValues.put("winner", Integer.valueOf(0));
    
                            db.insert("ta_player_game", null, playerValues);
                        
                        }
                        // The id reaches the controller inside the transaction, before
                        // endTransaction runs in the finally block.
                        ctrl.setGameId(id);
                    } finally {
                        try {
                            db.setTransactionSuccessful();
                            db.endTransaction();
                        } catch (Exception e) {
                            Log.e("TAStatDBAdapter", "Cannot end DB transaction : ", e);
                        }
                    }
                }
            }

            return null;
        }
    }
    
    /**
     * Runs insertTurn on a background thread. Because the adapter is held weakly, the task does
     * not keep it alive, and the turn is not recorded if the adapter is gone.
     */
    private static final class NewTurnTask extends AsyncTask<Object, Object, Void> {

        private TAGameCtrl ctrl;
        private long gameId;
        private WeakReference<StatsDbAdapter> adapterRef;
        
        NewTurnTask(StatsDbAdapter adapter, TAGameCtrl ctrl, long gameId) {
            this.ctrl = ctrl;
            this.gameId = gameId;
            adapterRef = new WeakReference<StatsDbAdapter>(adapter);
        }
        
        @Override
        protected Void doInBackground(Object... params) {
            final StatsDbAdapter adapter = adapterRef.get();
            if (adapter != null) {
                adapter.insertTurn(gameId, ctrl);
            }
            return null;
        }

    }
    
    /**
     * Runs finishGame on a background thread, reading the game context and point manager from ctrl
     * when it starts. If the weakly held adapter has been collected, nothing happens.
     */
    private static final class UpdateGameTask extends AsyncTask<Object, Object, Void> {
        
        private TAGameCtrl ctrl;
        private long gameId;
        private WeakReference<StatsDbAdapter> adapterRef;
        
        UpdateGameTask(StatsDbAdapter adapter, long gameId, TAGameCtrl ctrl) {
            this.gameId = gameId;
            this.ctrl = ctrl;
            adapterRef = new WeakReference<StatsDbAdapter>(adapter);
        }

        @Override
        protected Void doInBackground(Object... params) {
            final StatsDbAdapter adapter = adapterRef.get();
            if(adapter != null) {
                adapter.finishGame(gameId, ctrl.getGameContext(), ctrl.getPointManager());
            }
            return null;
        }
        
    }
}
