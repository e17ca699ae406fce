/*
 * Background tasks for game saves and housekeeping; each doInBackground hands off to one private
 * method. SaveGameTask serializes the controller in onPreExecute, records its timestamp in the
 * "CtrlTs" setting, then writes the bytes to the game database or to a save file in the
 * background. DeleteSavedGameTask removes those saves and resets "CtrlTs" to -1. ForceFinishTask
 * closes a previous game in achievements and stats. ResetStatsTask clears the stats and reports
 * the result with a toast. ClearTempFolderTask empties the external temp folder.
 */
package com.valtavik.ta.util;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.valtavik.library.common.ActionUtils;
import com.valtavik.ta.TAAbstractActivity;
import com.valtavik.ta.TarotAfricainActivity;
import com.valtavik.ta.base.R;
import com.valtavik.ta.ctrl.TAGameCtrl;
import com.valtavik.ta.stats.StatsDbAdapter;
import com.valtavik.ta.stats.TAStatsActivity;
import com.google.android.gms.common.util.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;

public final class AsyncTasks {

	/**
	 * Async task to finish a previous tarot in db 
	 */
	public static final class ForceFinishTask extends AsyncTask<Object,Void, Void> {

		@Override
		protected Void doInBackground(Object... params) {
			return finishPreviousGame(params);
		}
		
		/**
		 * params must hold the activity first and the controller second. A wrong type or a short
		 * array is caught and only logged.
		 */
		private static Void finishPreviousGame(Object ...params) {
			try {
				final TarotAfricainActivity taG = (TarotAfricainActivity) params[0];
				final TAGameCtrl ctrl = (TAGameCtrl) params[1];
				taG.getAchievements().onForceFinish(ctrl.getGameContext());
				// Runs only after onForceFinish returns, so a throw there leaves the game unfinished
				// in the statistics.
				ctrl.notifyGameEnd(taG.getStatsDb());
				Log.i("Belote", "Finishing previous game in DB");
			} catch (Exception e) {
				Log.e("Belote", "Cannot force finish previous game : " + e.getMessage());
			}
			return null;
		}
	};

	/**
	 * Async task to delete a SavedContext  
	 */
	public static final class DeleteSavedGameTask extends AsyncTask<Object,Void, Void> {
		
		/** taG */
		private WeakReference<TarotAfricainActivity> taG;

		/**
		 * Constructor
		 */
		public DeleteSavedGameTask(TarotAfricainActivity taAct) {
			// A weak reference does not keep the activity alive while the task waits; if the
			// activity has been collected, the deletion is skipped.
			taG = new WeakReference<TarotAfricainActivity>(taAct);
		}
	
		@Override
		protected Void doInBackground(Object... params) {
			return deleteSavedGame();
		}
		
		private Void deleteSavedGame() {
			final TarotAfricainActivity taGame = taG.get();
			if (taGame != null) {
				Log.i("TAGameCtrlUtils", "DELETE SAVED GAME...  ");
				try {
				// The "ShouldSaveInDB" setting (default true) chooses between clearing the game
				// database and deleting both save files.
				if (taGame.getBooleanSetting("ShouldSaveInDB", true)) {
					try {
						taGame.getGameDb().clearGame();
					} finally {
						// The database is released even when clearing it throws.
						taGame.releaseGameDb();
					}
				} else {
					Context ctx = taGame.getApplicationContext();
					File file = ctx.getFileStreamPath("taRestore.sav");
					if (file.exists()) {
						file.delete();
					}
					file = ctx.getFileStreamPath("tarot.sav");
					if (file.exists()) {
						file.delete();
					}
					ctx = taGame.getApplicationContext();
					try {
						ctx.getFileStreamPath("tarot.sav").delete();
					} catch (Exception e) {
						Log.e("IOUtils", "Cannot read saved game context", e);
					}
				}
				// Resetting the value to -1 keeps the next SaveGameTask, which compares "CtrlTs"
				// with the controller timestamp, from treating the game as already saved. This
				// step is skipped if the deletion throws before reaching it.
				taGame.setLongSetting("CtrlTs", -1L);
				} catch (Exception e) {
					Log.e("TAGameCtrlUtils", "Could not delete game context", e);
				}
			}
			return null;
		}
	};

	/**
	 * Async task to save game ctrl
	 */
	public static final class SaveGameTask extends AsyncTask<Object,Void, Void> {
		
		/** taG */
		private WeakReference<TAAbstractActivity> taG;

		/** Skip saving if this ctrl timestamp was already saved */
		private boolean skipIfSaved;

		/** buffer to write */
		private ByteArrayOutputStream buffer;

		/** object stream */
		private ObjectOutputStream oos;

		/** whether the game db must be released */
		private boolean usesDb;

		/** Saved value */
		private int savedValue;

		/** should save to DB */
		private boolean saveToDb;

		/** ctrl to save */
		private TAGameCtrl ctrl;

		/**
		 * Constructor
		 */
		public SaveGameTask(TAAbstractActivity taAct, TAGameCtrl ctrl, final boolean skipIfSaved, final boolean saveToDb) {
			this.skipIfSaved = skipIfSaved;
			this.usesDb = false;
			this.saveToDb = saveToDb;
			this.ctrl = ctrl;
			this.taG = new WeakReference<TAAbstractActivity>(taAct);
		}
	
		@Override
		protected Void doInBackground(Object... params) {
			return saveGame();
		}
		
		/**
		 * Runs on the UI thread before doInBackground. The controller is turned into bytes here,
		 * and only those bytes reach the background write.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			final TAAbstractActivity taGame = taG.get();
			if (taGame != null && ctrl != null) {
				final long savedTs = taGame.getLongSetting("CtrlTs");
				boolean saved = true;
				// The save is skipped only when skipIfSaved is false and "CtrlTs" already equals
				// the controller timestamp. For example, with CtrlTs 1000, timestamp 1000 and
				// skipIfSaved false, nothing is serialized, buffer stays null and saveGame writes
				// nothing. With skipIfSaved true, the bytes are always rebuilt.
				if (skipIfSaved || (savedTs != ctrl.timestamp)) {
					saved = false;
				} else {
					Log.i("AsyncTA", ">>> NO NEED TO SAVE ALREADY SAVED TS : " + savedTs);
				}
				if (!saved) {
					try {
						savedValue = ctrl.getRuleCount();
						buffer = new ByteArrayOutputStream();
						oos = new ObjectOutputStream(buffer);
						oos.writeObject(ctrl);
						oos.flush();
						// The timestamp is recorded for full saves and for every database save,
						// but not for a restore-file save (skipIfSaved true, saveToDb false). It
						// is stored before the background write runs.
						if (!skipIfSaved || saveToDb) {
							try {
								taGame.setLongSetting("CtrlTs", ctrl.timestamp);
							} catch (Exception e) {
								Log.e("AsyncTA", "Cannot save game TS", e);
							}
						}
					} catch (Exception e) {
						Log.e("AsyncTA", ">>> Cannot create Object OOS", e);
						// A null buffer makes saveGame skip the write.
						buffer = null;
					}
				}
			}
			// Force Cleanup here !
			ctrl = null;
		}

		private Void saveGame() {
			Void result = null;
			final TAAbstractActivity taGame = taG.get();
			if (taGame != null && buffer != null) {
				try {
					final long start = System.currentTimeMillis();
					try {
						// saveToDb selects the database and passes skipIfSaved through to it.
						// Otherwise skipIfSaved true writes "taRestore.sav" with no age check, and
						// false writes "tarot.sav", which saveGameContext skips if that file was
						// written less than 4 s ago.
						if (saveToDb) {
							taGame.getGameDb().saveGame(buffer.toByteArray(), skipIfSaved);
						} else if (skipIfSaved) {
							FileUtils.saveGameContext(taGame.getApplicationContext(), buffer, "taRestore.sav", false);
						} else {
							FileUtils.saveGameContext(taGame.getApplicationContext(), buffer, "tarot.sav", true);
						}
					} catch (Exception e) {
						Log.e("TAGameCtrlUtils", "Could not save game context", e);
					} finally {
						Log.i("TAGameCtrlUtils", ">>> SAVING GAME CONTEXT (" + (saveToDb ? "DB" : "FILE") + ") took... "
								+ (System.currentTimeMillis() - start) + "ms");
					}
				} catch (Exception e) {
					Log.e("AsyncUtils", "Cannot save ctrl", e);
					ActionUtils.logException(new Exception("[SILENT] Cannot save ctrl", e));
				} finally {
					if (usesDb) {
						taGame.releaseGameDb();
					}
					// Both streams are closed after the write, whether it succeeded or failed.
					IOUtils.closeQuietly(buffer);
					IOUtils.closeQuietly(oos);
					ctrl = null;
				}
			}
			return result;
		}
	};

	/**
	 * Async task to reset the stats
	 */
	public static final class ResetStatsTask extends AsyncTask<Object,Void, Boolean> {

		/** Weak activity reference */
		private WeakReference<Activity> taG;

		/**
		 * Constructor
		 */
		public ResetStatsTask(Activity taG) {
			this.taG = new WeakReference<Activity>(taG);
		}
		
		@Override
		protected Boolean doInBackground(Object... params) {
			return resetStats();
		}

		/**
		 * Runs on the UI thread. A false result shows the error toast; a true result shows the
		 * success toast, and a TAStatsActivity also refreshes its view.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			final Activity taStatsGth = taG.get();
			if (taStatsGth == null) {
				return;
			}
			if (result) {
				Toast.makeText(taStatsGth, taStatsGth.getText(R.string.stats_reset_ok), Toast.LENGTH_SHORT).show();
				if (taStatsGth instanceof TAStatsActivity) {
					TAStatsActivity statsActivity = (TAStatsActivity) taStatsGth;
					statsActivity.refreshStats();
				}
			} else {
				Toast.makeText(taStatsGth, taStatsGth.getText(R.string.stats_reset_error), Toast.LENGTH_SHORT).show();
			}
		}

		private Boolean resetStats() {
			final Activity act = taG.get();
			StatsDbAdapter db = null;
			try {
				if (act != null) {
					// Reuses the activity's stats adapter when there is one and otherwise opens a
					// new one; either way the finally block closes it.
					if (act instanceof TAAbstractActivity) {
						db = (StatsDbAdapter) ((TAAbstractActivity)act).getStatsDb();
					} else {
						db = new StatsDbAdapter(act);
					}
					return db.resetStats();
				}
			} catch (Exception e) {
				Log.e("AsyncBel", "Cannot reset stats", e);
			} finally {
				if (db != null) {
					db.closeDatabase();
				}
			}
			// Reached when the activity is gone or the reset throws.
			return false;
		}
	};
	
	public static final class ClearTempFolderTask extends AsyncTask<Object,Void, Void> {

		@Override
		protected Void doInBackground(Object... params) {
			return clearTempFolder();
		}
		
		/**
		 * An expiration of -1 deletes entries of any age. If storage cannot be written,
		 * getTempDirectory returns null and cleanCache returns 0.
		 */
		private static Void clearTempFolder() {
			try {
				Log.i("IOUtils", "Starting clear temp folder");
				int deleted = FileUtils.cleanCache(FileUtils.getTempDirectory(), -1);
				Log.i("IOUtils", "Deleted " + deleted + " files");
			} catch (Exception e) {
				Log.e("AsyncUtils", "Cannot clear temp folder", e);
			}
			return null;
		}
	};
}
