/*
 * Stores one saved game in a single-row SQLite table keyed 2014, with two blob columns. saved_game
 * holds the latest snapshot and restore_point holds a snapshot written when a game is saved as
 * finished. The table and its row are created lazily by ensureTable rather than in the open
 * helper. Reads prefer saved_game and fall back to restore_point when it is null, and clearGame
 * nulls both. A static lock guards creating and closing the shared helper.
 */
package com.valtavik.ta.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.valtavik.library.common.database.AbstractDbAdapter;

public final class GameSaveDatabase extends AbstractDbAdapter {
	private static final String createTableSql = new StringBuilder(300).append("CREATE TABLE IF NOT EXISTS ta_saved_game (id INTEGER PRIMARY KEY,")
			.append("saved_game BLOB, ").append("restore_point BLOB ").append(")").toString();

	private SaveOpenHelper openHelper;
	/**
	 * Static, so every instance serialises helper creation and closing on the same lock.
	 */
	private static Object dbLock = new Object();

	/**
	 * Constructor - takes the context to allow the database to be opened/created
	 * 
	 * @param ctx the Context within which to work
	 */
	public GameSaveDatabase(Context ctx) {
		super(ctx);
	}

	@Override
	protected SQLiteOpenHelper createHelper() {
		// Creates the helper once and reuses it until closeDatabase resets it to null.
		synchronized (dbLock) {
			if (openHelper == null) {
				openHelper = new SaveOpenHelper(context);
			}

			return openHelper;
		}
	}

	/**
	 * Close open databases
	 */
	public void closeDatabase() {
		synchronized (dbLock) {
			if (openHelper != null) {
				closeDatabases();
				openHelper.close();
				openHelper = null;
			}
		}
	}

	public void saveGame(byte[] buffer, boolean finished) {
		if (!ensureOpen(openHelper, true)) {
			return;
		}
		final SQLiteDatabase db = getDatabase(true);
		db.beginTransaction();
		// Runs before the update so the row with id 2014 exists; otherwise the update would match
		// no rows.
		ensureTable(db);
		try {

			final ContentValues values = new ContentValues();
			values.put("saved_game", buffer);
			
			// A finished save writes the same buffer to both columns; an unfinished one leaves the
			// previous restore_point untouched.
			if (finished) {
				values.put("restore_point", buffer);
			}
			
			int result = db.update("ta_saved_game", values, "id = 2014", null);
			
			System.out.println(">>> RESULT UPDATE SAVE : " + result);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("DB", "Cannot save game in db : ", e);
		} finally {
			db.endTransaction();
		}

	}

	public byte[] loadGame(boolean needRestore) {
		if (!ensureOpen(openHelper, true)) {
			return null;
		}
		final SQLiteDatabase db = getDatabase(false);
		ensureTable(db);
		Cursor cursor = null;
		try {
			cursor = db.query("ta_saved_game", new String[] { needRestore ? "restore_point" : "saved_game", }, "id = 2014", null, null, null, null);
			if (cursor.moveToNext()) {
				// When the latest snapshot is null, closes this cursor and retries with
				// restore_point, whose value is returned as is.
				if (!needRestore && cursor.isNull(0)) {
					if (!cursor.isClosed()) {
						cursor.close();
					}
					return loadGame(true);
				}
				return cursor.getBlob(0);
			}
		} catch (Exception e) {
			Log.e("DB", "Cannot read game in db : ", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
	
	private void ensureTable(SQLiteDatabase db) {
		try {
			db.execSQL(createTableSql);
			final ContentValues values = new ContentValues();
			values.put("id", Integer.valueOf(2014));
			// Inserts the id-only row just once, so later updates have a row to change.
			if (!hasSavedRow()) {
				db.insert("ta_saved_game", null, values);
			}
		} catch (Exception e) {
			Log.e("DB", "Cannot create saved game table", e);
		}
	}

	/**
	 * Return true if a row has be created in saved game table
	 * 
	 * @return true if a row has be created in saved game table
	 */
	private boolean hasSavedRow() {
		if (!ensureOpen(openHelper, true)) {
			return false;
		}

		Cursor c = null;
		try {
			c = getDatabase(false).query("ta_saved_game", new String[] { "saved_game" }, "id = 2014", null, null, null, null);
			final int cnt = c.getCount();
			return cnt != 0;
		} catch (Exception e) {
			Log.e("DB", "Cannot read game in db : " + e.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return false;
	}
	
	public boolean hasGame(boolean needRestore) {
		if (!ensureOpen(openHelper, true)) {
			return false;
		}
		Cursor c = null;
		try {
			final String col = needRestore ? "restore_point" : "saved_game";
			c = getDatabase(false).query("ta_saved_game", new String[] { col, }, "id = 2014", null, null, null, null);
			if (c.moveToNext()) {

				if (!c.isNull(0)) {
					return true;
				}

				// Fallback: hasGame(false) with a null saved_game answers from restore_point,
				// while hasGame(true) with a null restore_point stops here with false.
				if (needRestore) {
					return false;
				}

				return hasGame(true);
			}
		} catch (Exception e) {
			Log.e("DB", "Cannot read game in db : ", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return false;
	}
	
	public void clearGame() {
		if (!ensureOpen(openHelper, true)) {
			return;
		}
		final SQLiteDatabase db = getDatabase(true);
		db.beginTransaction();
		try {
			final ContentValues values = new ContentValues();
			// Nulling both columns keeps the row, so later saves can still update it.
			values.putNull("saved_game");
			values.putNull("restore_point");

			db.update("ta_saved_game", values, "id = 2014", null);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("DB", "Cannot save game in db : ", e);
		} finally {
			db.endTransaction();
		}

	}
	
	private static final class SaveOpenHelper extends SQLiteOpenHelper {
		SaveOpenHelper(Context context) {
			super(context, "TASaves", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.i(getClass().getName(), "Creating DATABASE");
			// Only sets the version; the table is created by ensureTable on the first save or
			// load.
			db.setVersion(1);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			System.err.println("Old : " + oldVersion + " newversion : " + newVersion);
		}

	}
}
