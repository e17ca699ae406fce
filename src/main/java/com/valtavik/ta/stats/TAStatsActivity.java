/*
 * Shows game statistics for a chosen stat type and period, and backs up, restores or resets the
 * statistics database file. Choosing from either spinner, or resuming, calls loadStats, which
 * saves the choice in settings and starts StatsLoadTask on the application's executor. The task
 * fills the shared statsValues SparseArray from the stats database and score data in the
 * background, then StatsViewUpdater copies those values into the layout's text views on the UI
 * thread. statsValues also acts as a cache: it records the type, period code and period start of
 * the last request, so a repeated request skips the queries. The fields statsType and statsTime
 * hold the current choice, are reset in onPause, and stop loadStats from reloading the same choice
 * twice.
 */
package com.valtavik.ta.stats;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavik.library.common.ActionUtils;
import com.valtavik.library.common.TaskUtils;
import com.valtavik.library.common.WeakActivityTask;
import com.valtavik.library.common.ads.AdsManager;
import com.valtavik.library.view.ScreenUtils;
import com.valtavik.library.view.ViewUtils;
import com.valtavik.ta.TAAbstractActivity;
import com.valtavik.ta.base.R;
import com.valtavik.ta.score.ScoreSave;
import com.valtavik.ta.util.FileUtils;
import com.valtavik.ta.util.PlayerNames;
import com.valtavik.ta.view.dialog.ImportStatsDialog;
import com.valtavik.ta.view.dialog.ResetStatsDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Activity that displays statistics about the games played over time.
 */
@SuppressWarnings("NullableProblems")
public class TAStatsActivity extends TAAbstractActivity implements AdapterView.OnItemSelectedListener {

    /**
     * Keys into statsValues. The loader and the view updater must agree on both the key and the
     * boxed type of each entry, because the updater casts what it reads. Keys 1 and 2 always come
     * from score data, and keys 3 to 5, the streaks, are filled only when the type is not 4.
     */
    private static final int STATS_TOTAL_SCORE = 1;
    private static final int STATS_GET_MAX_SCORE = 2;
    private static final int STATS_GET_CURRENT_WIN_STREAK = 3;
    private static final int STATS_GET_MAX_WIN_STREAK = 4;
    private static final int STATS_GET_MAX_LOOSE_STREAK = 5;
    /**
     * Keys 11 to 14 take countGamesWonByPlayer for player indexes 0 to 3, and keys 15 to 17 take
     * the finished game, game and turn counts. The updater reads 11 to 16 as Float and 17 as Long.
     */
    private static final int STATS_GET_PLAYER_BET_EQUALS_FOLD = 11;
    private static final int STATS_GET_BOT1_BET_EQUALS_FOLD = 12;
    private static final int STATS_GET_BOT2_BET_EQUALS_FOLD = 13;
    private static final int STATS_GET_BOT3_BET_EQUALS_FOLD = 14;
    private static final int STATS_GET_TOTAL_FINISHED = 15;
    private static final int STATS_GET_TOTAL_PLAYED = 16;
    private static final int STATS_GET_TOTAL_TURNS = 17;
    /**
     * Keys 21 to 24 take countTurnsPlayerBetEqualsFold for player indexes 0 to 3, and each is
     * shown against the turn total stored under key 17.
     */
    private static final int STATS_GET_PLAYER_ACTUALLY_BET_EQUALS_FOLD = 21;
    private static final int STATS_GET_BOT1_ACTUALLY_BET_EQUALS_FOLD = 22;
    private static final int STATS_GET_BOT2_ACTUALLY_BET_EQUALS_FOLD = 23;
    private static final int STATS_GET_BOT3_ACTUALLY_BET_EQUALS_FOLD = 24;
    /**
     * Keys 31 to 34 hold countTurnsFirstPlayed and keys 35 to 38 hold countTurnsFirstPlayerBetFold
     * for player indexes 0 to 3, so key 35 + n is shown over key 31 + n.
     */
    private static final int STATS_GET_PLAYER_TOTAL_FIRST_PLAYED = 31;
    private static final int STATS_GET_BOT1_TOTAL_FIRST_PLAYED = 32;
    private static final int STATS_GET_BOT2_TOTAL_FIRST_PLAYED = 33;
    private static final int STATS_GET_BOT3_TOTAL_FIRST_PLAYED = 34;
    private static final int STATS_GET_PLAYER_TOTAL_FIRST_PLAYED_BET_EQUALS_FOLD = 35;
    private static final int STATS_GET_BOT1_TOTAL_FIRST_PLAYED_BET_EQUALS_FOLD = 36;
    private static final int STATS_GET_BOT2_TOTAL_FIRST_PLAYED_BET_EQUALS_FOLD = 37;
    private static final int STATS_GET_BOT3_TOTAL_FIRST_PLAYED_BET_EQUALS_FOLD = 38;
    /**
     * Keys 41 to 48 follow the same layout for countTurnsDealtBy and countTurnsDealerBetFold, so
     * key 45 + n is shown over key 41 + n.
     */
    private static final int STATS_GET_PLAYER_TOTAL_DEALER_PLAYED = 41;
    private static final int STATS_GET_BOT1_TOTAL_DEALER_PLAYED = 42;
    private static final int STATS_GET_BOT2_TOTAL_DEALER_PLAYED = 43;
    private static final int STATS_GET_BOT3_TOTAL_DEALER_PLAYED = 44;
    private static final int STATS_GET_PLAYER_TOTAL_DEALER_PLAYED_BET_EQUALS_FOLD = 45;
    private static final int STATS_GET_BOT1_TOTAL_DEALER_PLAYED_BET_EQUALS_FOLD = 46;
    private static final int STATS_GET_BOT2_TOTAL_DEALER_PLAYED_BET_EQUALS_FOLD = 47;
    private static final int STATS_GET_BOT3_TOTAL_DEALER_PLAYED_BET_EQUALS_FOLD = 48;
    /**
     * Holds one Long[5][5] table rather than a single number; loadStatsData describes its rows and
     * columns.
     */
    private static final int STATS_TURNS_WITH_X_CARDS_TOTAL = 51;
    /**
     * Keys 997, 998 and 1002 record the request that last filled the cache: the period code, the
     * period start in milliseconds and the stat type. They sit far above the figure keys, so the
     * two sets never collide.
     */
    private static final int STATS_TIME = 997;
    private static final int STATS_PREVIOUS_TIME = 998;
    private static final int STATS_TYPE = 1002;



    /**
     * Spinner whose selected position is used directly as the stat type passed to loadStats.
     */
    private Spinner statTypeSpinner;

    /**
     * period
     */
    private Spinner statPeriodSpinner;
    /**
     * Type of the stats last requested, or -1 when nothing counts as loaded. With -1, the next
     * loadStats call runs whatever type it is given.
     */
    private int statsType = -1;
    /**
     * The selected period (1, 2 or 3). -1 for no period/everything
     */
    private long statsTime = -1;
    private int lastRequestedType = -1;
    /**
     * The data loaded from the database for the stats
     */
    SparseArray<Object> statsValues;

    /**
     * Inflates the layout, places the ad banner when ads are enabled, then wires both spinners to
     * this activity. This runs on every start, so the spinner fields always point at the views of
     * the latest layout.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // We set the content
        setContentView(R.layout.stats);
        // We show the ads if needed
        final boolean hasAds = AdsManager.hasAds();
        // hasAds is read once, so the placement below and the ad load agree on the same answer.
        if (hasAds) {
            // The banner is laid out only in portrait or on a large screen. In landscape on a
            // small screen no ad view is added here and the scroll margin stays as the layout
            // defines it.
            if (!ScreenUtils.isLandscape(this) || ScreenUtils.isLargeScreen(this)) {
                // The banner spans the full width, keeps its own height, and sits centred at the
                // bottom of the RelativeLayout container.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

                ViewGroup adView = findViewById(R.id.statsView);
                AdsManager.createAds(this, adView, params);

                // The scroll area gets a bottom margin equal to the ad height, so its last rows
                // are not covered. The height is treated as dp and converted: 50 dp at a density
                // of 2 gives a 100 px margin.
                View scrollContainer = findViewById(R.id.statsScrollContainer);
                RelativeLayout.LayoutParams leftLayoutparams = (RelativeLayout.LayoutParams) scrollContainer.getLayoutParams();
                int adHeight = (int) AdsManager.getAdHeight(this);
                leftLayoutparams.bottomMargin = ViewUtils.dpToPx(this, adHeight);
            }
            // Ads are loaded whenever they are enabled, whichever branch of the layout check above
            // was taken.
            AdsManager.loadAds(this);
        }
        // Both spinners share this activity as their listener, and onItemSelected tells them apart
        // by view id.
        statTypeSpinner = findViewById(R.id.statChoice);
        statTypeSpinner.setOnItemSelectedListener(this);
        statPeriodSpinner = findViewById(R.id.statPeriodChoice);
        statPeriodSpinner.setOnItemSelectedListener(this);
    }

    /**
     * Handles a selection in either spinner. The period spinner keeps the current type and changes
     * the period, and the type spinner keeps the current period and changes the type. Both paths
     * end in loadStats, which ignores a choice equal to the one already loaded.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        final int spinnerId = parent.getId();
        if (spinnerId == R.id.statPeriodChoice) {
            // Positions 1, 2 and 3 map to the same period codes, and position 0 or any other
            // position keeps -1, meaning no lower time bound. For example, position 2 gives period
            // 2, which periodStartMillis turns into the instant seven days ago.
            long period = -1;
            switch (position) {
                case 1: {
                    period = 1;
                    break;
                }
                case 2: {
                    period = 2;
                    break;
                }
                case 3: {
                    period = 3;
                    break;
                }
            }
            // Uses statsType, the type loaded last, which stays -1 after onPause until onResume
            // loads again.
            this.loadStats(statsType, period);
        } else if (spinnerId == R.id.statChoice) {
            long time = statsTime;
            // For position 4, loadStats first runs with type 4. The call below then gets the same
            // type and time and returns at once through the guard, so only one task starts.
            if (position == 4) {// score
                loadStats(4, time);
            }
            loadStats(position, time);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Clearing both fields lets the loadStats call in onResume pass its guard, so returning to the
     * screen always starts a load task, even for an unchanged choice.
     */
    @Override
    protected void onPause() {
        super.onPause();
        statsType = -1;
        statsTime = -1;
    }

    /**
     * Restores the saved choice, loads it, then moves the spinners to match. Setting a selection
     * can fire onItemSelected, but loadStats has already stored the same type and period, so those
     * calls stop at its guard.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Type 4 is used when no type has been saved yet. The period falls back to whatever
        // getLongSetting returns for a missing key.
        int type = this.getIntSetting("statsType", 4);
        long time = this.getLongSetting("statsTime");
        loadStats(type, time);
        // Both branches yield type, so the spinner position is always the type number itself,
        // which matches how onItemSelected passes the position as the type.
        int typePos = (type == 4) ? 4 : type;
        statTypeSpinner.setSelection(typePos);
        // Reverses the mapping in onItemSelected: codes 1 to 3 select the same positions, and any
        // other code, including -1, selects position 0.
        int periodPos = time == 1 ? 1 : time == 2 ? 2
                : time == 3 ? 3 : 0;
        statPeriodSpinner.setSelection(periodPos);
    }

    /**
     * Starts loading stats for a type and period code unless that pair is already current. It
     * computes the period start, records the pair in fields and settings, shows the wait dialog
     * and hands a StatsLoadTask to the application executor. The task itself decides whether the
     * cached values are still valid.
     */
    private void loadStats(int type, long time) {
        // Duplicate requests, such as the selection events raised by onResume, end here without
        // touching the settings or starting a task.
        if (this.statsType == type && this.statsTime == time) {
            return;
        }
        // The start time is computed once and passed to the task, so the cache check and every
        // query of one load use the same instant. For periods 2 and 3 it moves with the clock, so
        // two loads a moment apart get different values.
        final long timePeriod = periodStartMillis(time);

        this.statsType = type;
        this.statsTime = time;

        // Saving the choice lets onResume and refreshStats reopen the same type and period later.
        this.setIntSetting("statsType", this.statsType);
        this.setLongSetting("statsTime", time);

        // The dialog is shown before the task is queued. StatsLoadTask hides it when it finishes,
        // either directly or through StatsViewUpdater.
        this.showProgressDialog(R.string.waitStats);
        try {
            // The executor comes from the application object, so stats loads share it with any
            // other work submitted there.
            TaskUtils.executeTaskWithExecutor(getTarotApplication().getExecutor(),
                    new StatsLoadTask(this, type, time, timePeriod));
        } catch (Exception ex) {
            // A failure to submit is logged and reported as a silent exception, and no task runs
            // for this request.
            Log.e("TAStats", "Cannot execute stats get db async data");
            ActionUtils.logException(new Exception("[SILENT] Cannot execute async get data: " + ex.getMessage(), ex));
            return;
        }
    }

    /**
     * Transforms the period that had been set in the preference to the milliseconds representing the starting time of period.
     */
    private static long periodStartMillis(final long period) {
        // Starts from the current local time in the default time zone.
        final Calendar calendar = Calendar.getInstance();
        // Period 1 is today since midnight: at 15:42:10.500, the hour, minute, second and
        // millisecond are zeroed, giving today at 00:00:00.000.
        if (period == 1) {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar.getTime().getTime();
        }
        // Period 2 is a rolling seven days counted back from this instant, not from midnight.
        if (period == 2) {
            calendar.setTime(Calendar.getInstance().getTime());
            calendar.add(Calendar.DAY_OF_MONTH, -7);
            return calendar.getTime().getTime();
        }
        // Period 3 is one calendar month back from this instant. Calendar clamps the day, so the
        // 31st moves to the last day of a shorter previous month.
        if (period == 3) {
            calendar.setTime(Calendar.getInstance().getTime());
            calendar.add(Calendar.MONTH, -1);
            return calendar.getTime().getTime();
        }
        // Any other code, including -1, returns -1, which loadStatsData passes to every query as
        // the period start.
        return -1;
    }

    /**
     * Reloads the figures after the stats were reset: the cached values are dropped so the load
     * task queries the database again for the saved type and period.
     */
    public final void refreshStats() {
        // Clearing statsType as well is what lets loadStats pass its guard when the saved type and
        // period equal the current ones.
        statsValues = null;
        statsType = -1;
        loadStats(this.getIntSetting("statsType", 4), this.getLongSetting("statsTime"));
    }

    /**
     * The generic findViewById casts to TextView, so an id that names another kind of view fails
     * with ClassCastException at the caller.
     */
    public final TextView findTextView(int id) {
        return findViewById(id);
    }

    @SuppressWarnings("UnusedParameters")
    public void handleGoBack(View view) {
        finish();
    }

    /**
     * Opens the dialog that leads to an import; ImportStatsRunnable calls this from the menu.
     */
    public static void showImportDialog(Activity activity) {
        new ImportStatsDialog(activity).show();
    }

    /**
     * Overwrites the app's stats database file with the backup at TarotAfricainAndr/TAStats on
     * external storage, then shows a toast with the outcome. When refreshStats is true, the
     * activity must be a TAStatsActivity, because it is cast so it can be restarted on the
     * imported data.
     */
    public static void importStats(Activity activity, boolean refreshStats) {

        //Define the file path
        final String db_path = activity.getDatabasePath("TAStats").getPath();

        // The outer try turns every failure into one error toast, and the inner one closes both
        // streams whatever happens.
        try {
            FileInputStream input = null;
            FileOutputStream output = null;
            try {
                // The backup path is relative to the external storage root, the same relative path
                // that hasBackupFile and exportStats use.
                final File sd = Environment.getExternalStorageDirectory();
                final File data = new File(db_path);
                final File backup = new File(sd, "TarotAfricainAndr/TAStats");
                // A missing backup fails before the output stream is opened, so the current
                // database file is left as it is.
                if (!backup.exists()) {
                    throw new IOException("Backup file does not exist");
                }
                input = new FileInputStream(backup);
                // FileOutputStream opens the database file for overwriting, so its contents are
                // replaced from the start.
                output = new FileOutputStream(data);
                final FileChannel src = input.getChannel();
                final FileChannel dst = output.getChannel();
                // One channel transfer copies the whole backup, from position 0 for the source's
                // size, so the database ends up the same length as the backup.
                dst.transferFrom(src, 0, src.size());
                src.close();
                dst.close();
                input.close();
                output.close();
            } catch (IOException ex) {
                // IOExceptions pass through unchanged. Any other exception is logged and wrapped,
                // so the outer handler only ever sees IOException.
                throw ex;
            } catch (Exception ex) {
                Log.e("IOUtils", "Cannot copy from sd", ex);
                throw new IOException(ex.getMessage(), ex);
            } finally {
                // Closing again here covers the paths where an exception skipped the explicit
                // closes above.
                FileUtils.closeQuietly(input);
                FileUtils.closeQuietly(output);
            }

            // We display a feedback to the user
            Toast.makeText(activity.getApplicationContext(), activity.getText(R.string.prefs_import_ok), Toast.LENGTH_SHORT).show();
            // we reload the stats
            if (refreshStats) {
                ((TAStatsActivity) activity).restartActivity();
            }
        } catch (IOException ex) {
            // The error toast includes the exception message, for example the missing-backup
            // message thrown above.
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.prefs_import_error, ex.getMessage()), Toast.LENGTH_SHORT).show();
            Log.e("TAStats", "Cannot export stats", ex);
        }
    }

    /**
     * True when a file exists at the same relative path that importStats reads.
     */
    public static boolean hasBackupFile() {
        return FileUtils.existsOnSdCard("TarotAfricainAndr/TAStats");
    }

    /**
     * Copies the stats database file to TarotAfricainAndr/TAStats on external storage through
     * FileUtils. On success it shows a toast and returns true; an IOException is logged and gives
     * false with no toast.
     */
    public static boolean exportStats(Activity activity) {
        //Define the file path
        final String db_path = activity.getDatabasePath("TAStats").getPath();
        try {

            // The helper receives the stats database path as the source and the relative backup
            // path as the target.
            FileUtils.exportPreferencesToSdCard(db_path, "TarotAfricainAndr/TAStats");

            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.stats_exported), Toast.LENGTH_SHORT).show();
            return true;
        } catch (IOException ex) {
            Log.e("TAStats", "Cannot export stats", ex);
        }
        return false;
    }

    /**
     * Opens the dialog that leads to a reset; refreshStats reloads the figures after one.
     */
    public static void showResetDialog(final Activity activity) {
        new ResetStatsDialog(activity).show();
    }

    /**
     * Adds the reset, import and export entries to the menu. Each runnable holds the activity
     * weakly, so an action fired after the activity is gone does nothing.
     */
    @Override
    protected final void addMenuItems(LinearLayout menuContainer, int width) {
        menuContainer.addView(createShareItem(R.string.pref_reset_stats, new ResetStatsRunnable(this)));
        menuContainer.addView(createShareItem(R.string.pref_import_stats, new ImportStatsRunnable(this)));
        menuContainer.addView(createShareItem(R.string.pref_export_stats, new ExportStatsRunnable(this)));
    }

    /**
     * Detaches the spinners' listener and adapter before dropping them, so the views no longer
     * refer to this activity, then clears the ad container view.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        statTypeSpinner.setOnItemSelectedListener(null);
        statTypeSpinner.setAdapter(null);
        statTypeSpinner = null;

        statPeriodSpinner.setOnItemSelectedListener(null);
        statPeriodSpinner.setAdapter(null);
        statPeriodSpinner = null;

        ViewUtils.clearView(this.findViewById(R.id.statsView));
    }

    /**
     * Menu action that holds the activity through a WeakReference, so the menu item does not keep
     * it alive. It opens the reset dialog only while the activity still exists.
     */
    private static final class ResetStatsRunnable implements Runnable {
        private WeakReference<TAStatsActivity> activityRef;

        public ResetStatsRunnable(TAStatsActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public final void run() {
            final TAStatsActivity activity = activityRef.get();
            if (activity != null) {
                TAStatsActivity.showResetDialog(activity);
            }
        }
    }

    /**
     * Same pattern as ResetStatsRunnable, opening the import dialog.
     */
    private static final class ImportStatsRunnable implements Runnable {
        private WeakReference<TAStatsActivity> activityRef;

        ImportStatsRunnable(TAStatsActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public final void run() {
            final TAStatsActivity activity = activityRef.get();
            if (activity != null) {
                TAStatsActivity.showImportDialog(activity);
            }
        }
    }

    /**
     * Same pattern as ResetStatsRunnable, running the export directly without a dialog.
     */
    private static final class ExportStatsRunnable implements Runnable {
        private WeakReference<TAStatsActivity> activityRef;

        ExportStatsRunnable(TAStatsActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public final void run() {
            final TAStatsActivity activity = activityRef.get();
            if (activity != null) {
                TAStatsActivity.exportStats(activity);
            }
        }
    }

    /**
     * Loads the figures for one request off the UI thread. onPreExecute compares the request with
     * the keys cached in statsValues and stores the new ones, and doInBackground runs the queries
     * only if they differ. onPostExecute then either hands off to StatsViewUpdater or hides the
     * dialog and reports a database error. The activity is held weakly, so each step checks that
     * it still exists.
     */
    private static final class StatsLoadTask extends AsyncTask<Object, Object, Integer> {
        private int statsType;
        private long statsTime;
        /**
         * Period start in milliseconds, or -1, passed to every database query as the lower bound.
         */
        private long previousTime;
        private WeakReference<TAStatsActivity> activityRef;
        /**
         * Starts true. onPreExecute sets it false only when the cached request matches this one,
         * and loadStatsData then skips every query.
         */
        private boolean needsRefresh = true;

        /**
         * Runs on the UI thread before the background work, so reading and writing the cache keys
         * here cannot overlap the loader.
         */
        @Override
        protected final void onPreExecute() {
            final TAStatsActivity activity = activityRef.get();
            if (activity != null) {
                // if no saved values, force it
                SparseArray<Object> statsValues = activity.statsValues;
                // Every key is null-checked before it is unboxed, so a missing key counts as a
                // mismatch rather than throwing.
                if (statsValues != null) {
                    Integer type = (Integer) statsValues.get(STATS_TYPE);
                    Long time = (Long) statsValues.get(STATS_TIME);
                    Long previousTime = (Long) statsValues.get(STATS_PREVIOUS_TIME);
                    // A refresh is needed when any cached key differs. For example, two period 1
                    // loads on the same day share the midnight start and hit the cache, while two
                    // period 2 loads a second apart differ in previousTime and both query.
                    needsRefresh = type == null || statsType != type
                            || time == null || statsTime != time
                            || previousTime == null || this.previousTime != previousTime;
                } else {
                    // 60 is the starting capacity, which covers every key this class writes
                    // without the array growing.
                    statsValues = new SparseArray<>(60);
                    activity.statsValues = statsValues;
                    needsRefresh = true;
                }
                // The request keys are written before the load runs, so the next task compares
                // against this request; a failed load drops the type key so it reloads.
                statsValues.put(STATS_TYPE, statsType);
                statsValues.put(STATS_TIME, statsTime);
                statsValues.put(STATS_PREVIOUS_TIME, previousTime);
                // show the progress only when the data has to be reloaded
                if (needsRefresh) {
                    // loadStats has already shown the same wait dialog; this call repeats it only
                    // when a reload will actually run.
                    activity.showProgressDialog(R.string.waitStats);
                }
            }
        }

        @Override
        protected final Integer doInBackground(Object... dataLoadTaskParams) {
            return this.loadStatsData();
        }

        /**
         * Queries every figure for the request's type and period start into the activity's
         * statsValues, then returns a status code for onPostExecute.
         */
        private Integer loadStatsData() {
            TAStatsActivity activity = activityRef.get();
            if (activity != null && needsRefresh) {
                // getStatsDb is cast to StatsDbAdapter, whose count methods supply every figure
                // below.
                StatsDbAdapter dbAdapter = (StatsDbAdapter) activity.getStatsDb();
                try {
                    SparseArray<Object> statsValues = activity.statsValues;
                    // statsValues is read once into a local. If refreshStats clears the field
                    // meanwhile, no figures are written and the method still returns 0.
                    if (needsRefresh && statsValues != null) {
                        ScoreSave scoreSave;
                        try {
                            // Score data falls back to a new ScoreSave when none is stored or
                            // reading fails, so the score keys are always filled and the updater's
                            // casts find values.
                            scoreSave = activity.getTarotApplication().getAchievements().getPlayerIdOrDefault();
                            if (scoreSave == null) {
                                scoreSave = new ScoreSave();
                            }
                        } catch (Exception ex) {
                            Log.e("TAStats", "[Silent] Cannot get stored game : " + ex.getMessage());
                            ActionUtils.logException(new Exception("[SILENT] TAStats - Cannot get stored game", ex));
                            scoreSave = new ScoreSave();
                        }
                        // Type 4 stores only the total and best score from ScoreSave. Other types
                        // add the three streaks from the database and take the score figures for
                        // that type.
                        if (statsType == 4) {
                            statsValues.put(STATS_TOTAL_SCORE, scoreSave.getTotalScore());
                            statsValues.put(STATS_GET_MAX_SCORE, scoreSave.getMaxScore());
                        } else {
                            statsValues.put(STATS_GET_CURRENT_WIN_STREAK, dbAdapter.currentStreak(this.statsType));
                            statsValues.put(STATS_GET_MAX_WIN_STREAK, dbAdapter.maxWinStreak(this.statsType));
                            // A negative result from maxLooseStreak is stored as 0.
                            statsValues.put(STATS_GET_MAX_LOOSE_STREAK, Math.max(dbAdapter.maxLooseStreak(this.statsType), 0));
                            statsValues.put(STATS_TOTAL_SCORE, (long) scoreSave.getStatValue(this.statsType));
                            statsValues.put(STATS_GET_MAX_SCORE, scoreSave.getBestStat(this.statsType));
                        }
                        // Player indexes 0 to 3 are the player and the three bots. The same
                        // four-call pattern repeats in every group below, each bounded below by
                        // previousTime.
                        statsValues.put(STATS_GET_PLAYER_BET_EQUALS_FOLD, dbAdapter.countGamesWonByPlayer(this.statsType, 0/*player Index*/, this.previousTime));
                        statsValues.put(STATS_GET_BOT1_BET_EQUALS_FOLD, dbAdapter.countGamesWonByPlayer(this.statsType, 1/*bot 1 Index*/, this.previousTime));
                        statsValues.put(STATS_GET_BOT2_BET_EQUALS_FOLD, dbAdapter.countGamesWonByPlayer(this.statsType, 2/*bot 2 Index*/, this.previousTime));
                        statsValues.put(STATS_GET_BOT3_BET_EQUALS_FOLD, dbAdapter.countGamesWonByPlayer(this.statsType, 3/*bot 3 Index*/, this.previousTime));
                        statsValues.put(STATS_GET_TOTAL_FINISHED, dbAdapter.countFinishedGames(this.statsType, this.previousTime));
                        statsValues.put(STATS_GET_TOTAL_PLAYED, dbAdapter.countGames(this.statsType, this.previousTime));
                        statsValues.put(STATS_GET_TOTAL_TURNS, dbAdapter.countTurns(this.statsType, this.previousTime));

                        // actually bet fold
                        statsValues.put(STATS_GET_PLAYER_ACTUALLY_BET_EQUALS_FOLD, dbAdapter.countTurnsPlayerBetEqualsFold(this.statsType, 0/*player Index*/, this.previousTime));
                        statsValues.put(STATS_GET_BOT1_ACTUALLY_BET_EQUALS_FOLD, dbAdapter.countTurnsPlayerBetEqualsFold(this.statsType, 1/*bot 1 Index*/, this.previousTime));
                        statsValues.put(STATS_GET_BOT2_ACTUALLY_BET_EQUALS_FOLD, dbAdapter.countTurnsPlayerBetEqualsFold(this.statsType, 2/*bot 2 Index*/, this.previousTime));
                        statsValues.put(STATS_GET_BOT3_ACTUALLY_BET_EQUALS_FOLD, dbAdapter.countTurnsPlayerBetEqualsFold(this.statsType, 3/*bot 3 Index*/, this.previousTime));

                        // first played count
                        statsValues.put(STATS_GET_PLAYER_TOTAL_FIRST_PLAYED, dbAdapter.countTurnsFirstPlayed(this.statsType, 0/*player Index*/, this.previousTime));
                        statsValues.put(STATS_GET_PLAYER_TOTAL_FIRST_PLAYED_BET_EQUALS_FOLD, dbAdapter.countTurnsFirstPlayerBetFold(this.statsType, 0/*player Index*/, this.previousTime));
                        statsValues.put(STATS_GET_BOT1_TOTAL_FIRST_PLAYED, dbAdapter.countTurnsFirstPlayed(this.statsType, 1/*bot 1 Index*/, this.previousTime));
                        statsValues.put(STATS_GET_BOT1_TOTAL_FIRST_PLAYED_BET_EQUALS_FOLD, dbAdapter.countTurnsFirstPlayerBetFold(this.statsType, 1/*bot 1 Index*/, this.previousTime));
                        statsValues.put(STATS_GET_BOT2_TOTAL_FIRST_PLAYED, dbAdapter.countTurnsFirstPlayed(this.statsType, 2/*bot 2 Index*/, this.previousTime));
                        statsValues.put(STATS_GET_BOT2_TOTAL_FIRST_PLAYED_BET_EQUALS_FOLD, dbAdapter.countTurnsFirstPlayerBetFold(this.statsType, 2/*bot 2 Index*/, this.previousTime));
                        statsValues.put(STATS_GET_BOT3_TOTAL_FIRST_PLAYED, dbAdapter.countTurnsFirstPlayed(this.statsType, 3/*bot 3 Index*/, this.previousTime));
                        statsValues.put(STATS_GET_BOT3_TOTAL_FIRST_PLAYED_BET_EQUALS_FOLD, dbAdapter.countTurnsFirstPlayerBetFold(this.statsType, 3/*bot 3 Index*/, this.previousTime));

                        // dealer count played
                        statsValues.put(STATS_GET_PLAYER_TOTAL_DEALER_PLAYED, dbAdapter.countTurnsDealtBy(this.statsType, 0/*player Index*/, this.previousTime));
                        statsValues.put(STATS_GET_PLAYER_TOTAL_DEALER_PLAYED_BET_EQUALS_FOLD, dbAdapter.countTurnsDealerBetFold(this.statsType, 0/*player Index*/, this.previousTime));
                        statsValues.put(STATS_GET_BOT1_TOTAL_DEALER_PLAYED, dbAdapter.countTurnsDealtBy(this.statsType, 1/*bot 1 Index*/, this.previousTime));
                        statsValues.put(STATS_GET_BOT1_TOTAL_DEALER_PLAYED_BET_EQUALS_FOLD, dbAdapter.countTurnsDealerBetFold(this.statsType, 1/*bot 1 Index*/, this.previousTime));
                        statsValues.put(STATS_GET_BOT2_TOTAL_DEALER_PLAYED, dbAdapter.countTurnsDealtBy(this.statsType, 2/*bot 2 Index*/, this.previousTime));
                        statsValues.put(STATS_GET_BOT2_TOTAL_DEALER_PLAYED_BET_EQUALS_FOLD, dbAdapter.countTurnsDealerBetFold(this.statsType, 2/*bot 2 Index*/, this.previousTime));
                        statsValues.put(STATS_GET_BOT3_TOTAL_DEALER_PLAYED, dbAdapter.countTurnsDealtBy(this.statsType, 3/*bot 3 Index*/, this.previousTime));
                        statsValues.put(STATS_GET_BOT3_TOTAL_DEALER_PLAYED_BET_EQUALS_FOLD, dbAdapter.countTurnsDealerBetFold(this.statsType, 3/*bot 3 Index*/, this.previousTime));

                        // and with x cards played
                        Long[][] turnCountByCardCount = new Long[5][5]; // per number of cards: the total turns, then the count for each player
                        // Row i - 1 holds the figures for turns with i cards, so i running from 5
                        // down to 1 fills rows 4 to 0. Column 0 is the total of such turns, and
                        // columns 1 to 4 hold the counts for player indexes 0 to 3.
                        for (int i = 5; i > 0; i--) { // counts the turns of x cards and bet equals fold
                            turnCountByCardCount[i - 1][0/*0 => totalCount*/] = dbAdapter.countTurnsWithCards(this.statsType, i, this.previousTime);
                            turnCountByCardCount[i - 1][1/*player Index + 1*/] = dbAdapter.countTurnsPlayerCardsBetFold(this.statsType, i, 0/*player Index*/, this.previousTime);
                            turnCountByCardCount[i - 1][2/*bot 1 Index + 1*/] = dbAdapter.countTurnsPlayerCardsBetFold(this.statsType, i, 1/*bot 1 Index*/, this.previousTime);
                            turnCountByCardCount[i - 1][3/*bot 2 Index + 1*/] = dbAdapter.countTurnsPlayerCardsBetFold(this.statsType, i, 2/*bot 2 Index*/, this.previousTime);
                            turnCountByCardCount[i - 1][4/*bot 3 Index + 1*/] = dbAdapter.countTurnsPlayerCardsBetFold(this.statsType, i, 3/*bot 3 Index*/, this.previousTime);
                        }
                        // Key 51 gets the whole table, which the updater reads back with the same
                        // layout.
                        statsValues.put(STATS_TURNS_WITH_X_CARDS_TOTAL, turnCountByCardCount);
                    }
                    // A return of 0 tells onPostExecute to fill the views. -1 covers a collected
                    // activity or no refresh needed, and -2 an exception in the queries.
                    return 0;
                } catch (Exception ex) {
                    // Any failure in the queries or casts ends here with -2. Figures written
                    // before the failure stay in statsValues.
                    Log.e("TAStats", "Cannot get data from database", ex);
                    SparseArray<Object> cachedValues = activity.statsValues;
                    if (cachedValues != null) {
                        cachedValues.remove(STATS_TYPE);
                    }
                    return -2;
                } finally {
                    // Runs after success and failure alike, so the stats database is closed after
                    // every load that reached the queries.
                    activity.closeStatsDb(false);
                }
            }
            // Reached when the activity is gone or the cache already matched the request.
            return -1;
        }

        /**
         * Runs on the UI thread. Status 0 starts the view update, which also hides the dialog.
         * Status -1 only hides the dialog and leaves the views as they are, and -2 also shows a
         * database error toast.
         */
        @Override
        protected final void onPostExecute(Integer result) {
            final TAStatsActivity activity = activityRef.get();
            if (activity != null) {
                if (result >= 0) {
                    // then we get the values to display
                    new StatsViewUpdater(activity, statsType).run();
                } else {
                    activity.hideProgressDialog();
                    if (result == -2) {
                        //handle error with db
                        Toast.makeText(activity, R.string.databaseError, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        /**
         * The request fields are set once here, so the cache keys written in onPreExecute always
         * describe the queries run later.
         */
        StatsLoadTask(TAStatsActivity activity, int statsType, long statsTime, long previousTime) {
            this.activityRef = new WeakReference<>(activity);
            this.statsType = statsType;
            this.statsTime = statsTime;
            this.previousTime = previousTime;
        }
    }

    /**
     * Copies every figure from statsValues into the layout's text views, formats the counts and
     * percentages, and finally hides the wait dialog.
     */
    private static final class StatsViewUpdater extends WeakActivityTask {
        private int statsType;

        StatsViewUpdater(TAStatsActivity tastatsAct, int statsType) {
            super(tastatsAct);
            this.statsType = statsType;
        }

        @Override
        protected final void runOnActivity(Activity activity) {
            // The cast relies on the updater being built with a TAStatsActivity, as StatsLoadTask
            // does.
            final TAStatsActivity activityForStats = (TAStatsActivity) activity; // static nested class so we have to do this
            // Without this view the current layout is not the stats layout, so nothing is written.
            if (activityForStats.findTextView(R.id.totalScore) == null) {
                return;/// nothing to load here
            }
            try {
                SparseArray<Object> statsValues = activityForStats.statsValues;
                // A missing cache ends the update here, and the finally block below still hides
                // the dialog.
                if (activityForStats.findViewById(R.id.totalPlayedLabel) == null || statsValues == null) {
                    return;/// nothing to load here
                }
                System.currentTimeMillis();
                // scores
                TextView textView = activityForStats.findTextView(R.id.totalScore);
                // Key 1 is read as Long and key 2 as Integer. The loader must store those types,
                // or the cast fails and the catch below stops the update.
                if (textView != null) {
                    textView.setText(String.format(Locale.getDefault(), "%d", (Long) statsValues.get(STATS_TOTAL_SCORE)));
                    activityForStats.findTextView(R.id.bestScore).setText(String.format(Locale.getDefault(), "%d", (Integer) statsValues.get(STATS_GET_MAX_SCORE)));
                }
                // Type 4 has no streak figures in the cache, so its streak card is hidden instead
                // of read.
                if (statsType == 4) {
                    //hide streaks
                    if (activityForStats.findViewById(R.id.streaksCard) != null) {
                        activityForStats.findViewById(R.id.streaksCard).setVisibility(View.GONE);
                    }
                } else {
                    //show streaks
                    if (activityForStats.findViewById(R.id.streaksCard) != null) {
                        activityForStats.findViewById(R.id.streaksCard).setVisibility(View.VISIBLE);
                    }
                    // Unboxing to int: a missing key here throws NullPointerException, which the
                    // catch below logs.
                    final int currentStreak = (Integer) statsValues.get(STATS_GET_CURRENT_WIN_STREAK);
                    final int maxWinStreak = (Integer) statsValues.get(STATS_GET_MAX_WIN_STREAK);
                    final int maxLooseStreak = (Integer) statsValues.get(STATS_GET_MAX_LOOSE_STREAK);

                    // A negative value is a losing streak, shown by its size: -1 uses the singular
                    // string and -3 the plural with 3. Values 0 and 1 use the singular winning
                    // string, and 2 or more use the plural.
                    String currentStreakString = (currentStreak < -1) ? activityForStats.getString(R.string.loosingStreaks, Math.abs(currentStreak))
                            : (currentStreak == -1) ? activityForStats.getString(R.string.loosingStreak, Math.abs(currentStreak))
                            : (currentStreak < 2) ? activityForStats.getString(R.string.winningStreak, Math.abs(currentStreak))
                            : activityForStats.getString(R.string.winningStreaks, Math.abs(currentStreak));
                    activityForStats.findTextView(R.id.currentStreakValue).setText(currentStreakString);

                    // The best streaks follow the same rule: values below 2, including 0, use the
                    // singular string.
                    if (maxWinStreak < 2) {
                        activityForStats.findTextView(R.id.maxWinStreakValue).setText(activityForStats.getString(R.string.winningStreak, maxWinStreak));
                    } else {
                        activityForStats.findTextView(R.id.maxWinStreakValue).setText(activityForStats.getString(R.string.winningStreaks, maxWinStreak));
                    }
                    if (maxLooseStreak < 2) {
                        activityForStats.findTextView(R.id.maxLooseStreakValue).setText(activityForStats.getString(R.string.loosingStreak, maxLooseStreak));
                    } else {
                        activityForStats.findTextView(R.id.maxLooseStreakValue).setText(activityForStats.getString(R.string.loosingStreaks, maxLooseStreak));
                    }
                }

				/* player / bots */
                float playerWinTotal = (Float) statsValues.get(STATS_GET_PLAYER_BET_EQUALS_FOLD);
                float bot1WinTotal = (Float) statsValues.get(STATS_GET_BOT1_BET_EQUALS_FOLD);
                float bot2WinTotal = (Float) statsValues.get(STATS_GET_BOT2_BET_EQUALS_FOLD);
                float bot3WinTotal = (Float) statsValues.get(STATS_GET_BOT3_BET_EQUALS_FOLD);
                // The finished game count is the denominator of each player's win percentage
                // below; the total played is only displayed.
                float countPlayed = (Float) statsValues.get(STATS_GET_TOTAL_FINISHED);
                float totalPlay = (Float) statsValues.get(STATS_GET_TOTAL_PLAYED);

				/*
                 * set the names in the corresponding player slots
				 */
                String playerName = PlayerNames.getNameOrDefault(activityForStats, R.string.aPlayer);
                // The same four names label every per-player row, so each group shows whatever
                // PlayerNames returns.
                String bot1Name = PlayerNames.getNameOrDefault(activityForStats, R.string.aBot1);
                String bot2Name = PlayerNames.getNameOrDefault(activityForStats, R.string.aBot2);
                String bot3Name = PlayerNames.getNameOrDefault(activityForStats, R.string.aBot3);

                ((TextView) activityForStats.findViewById(R.id.playerName)).setText(playerName);
                ((TextView) activityForStats.findViewById(R.id.bot1Name)).setText(bot1Name);
                ((TextView) activityForStats.findViewById(R.id.bot2Name)).setText(bot2Name);
                ((TextView) activityForStats.findViewById(R.id.bot3Name)).setText(bot3Name);

                ((TextView) activityForStats.findViewById(R.id.playerBetSuccessOnFirstLabel)).setText(playerName);
                ((TextView) activityForStats.findViewById(R.id.bot1BetSuccessOnFirstLabel)).setText(bot1Name);
                ((TextView) activityForStats.findViewById(R.id.bot2BetSuccessOnFirstLabel)).setText(bot2Name);
                ((TextView) activityForStats.findViewById(R.id.bot3BetSuccessOnFirstLabel)).setText(bot3Name);

                ((TextView) activityForStats.findViewById(R.id.playerBetSuccessOnLastLabel)).setText(playerName);
                ((TextView) activityForStats.findViewById(R.id.bot1BetSuccessOnLastLabel)).setText(bot1Name);
                ((TextView) activityForStats.findViewById(R.id.bot2BetSuccessOnLastLabel)).setText(bot2Name);
                ((TextView) activityForStats.findViewById(R.id.bot3BetSuccessOnLastLabel)).setText(bot3Name);

                ((TextView) activityForStats.findViewById(R.id.playerBetSuccessLabel)).setText(playerName);
                ((TextView) activityForStats.findViewById(R.id.bot1BetSuccessLabel)).setText(bot1Name);
                ((TextView) activityForStats.findViewById(R.id.bot2BetSuccessLabel)).setText(bot2Name);
                ((TextView) activityForStats.findViewById(R.id.bot3BetSuccessLabel)).setText(bot3Name);

				/* general game stats */
                ((TextView) activityForStats.findViewById(R.id.totalFinished)).setText(new DecimalFormat() {
                    {
                        // Double-brace initialisation: an anonymous DecimalFormat subclass
                        // configured in its initializer. With grouping off and at most one
                        // decimal, 1234.0 prints as 1234 and 12.25 as 12.2 under the default
                        // half-even rounding.
                        setGroupingUsed(false);
                        setMaximumFractionDigits(1);
                    }
                }.format(countPlayed));
                ((TextView) activityForStats.findViewById(R.id.totalPlayedValue)).setText(new DecimalFormat() {
                    {
                        setGroupingUsed(false);
                        setMaximumFractionDigits(1);
                    }
                }.format(totalPlay));

                // Total turns is the shared denominator for the four counts below. When it is 0,
                // the fixed placeholder replaces the percentage, since the double division would
                // otherwise print an infinity or NaN symbol.
                long playerActualBetTotal = (Long) statsValues.get(STATS_GET_TOTAL_TURNS);
                long playerActualBetBetUnknownTotal = (Long) statsValues.get(STATS_GET_PLAYER_ACTUALLY_BET_EQUALS_FOLD);
                long bot1ActualBetBetUnknownTotal = (Long) statsValues.get(STATS_GET_BOT1_ACTUALLY_BET_EQUALS_FOLD);
                long bot2ActualBetBetUnknownTotal = (Long) statsValues.get(STATS_GET_BOT2_ACTUALLY_BET_EQUALS_FOLD);
                long bot3ActualBetBetUnknownTotal = (Long) statsValues.get(STATS_GET_BOT3_ACTUALLY_BET_EQUALS_FOLD);

                // all played turns (for percentages)
                ((TextView) activityForStats.findViewById(R.id.playerBetSuccess)).setText(activityForStats.getString(R.string.stats_total_and_percent,
                        Long.toString(playerActualBetBetUnknownTotal),
                        Long.toString(playerActualBetTotal),
                        (playerActualBetTotal == 0) ? "--,- "
                                : new DecimalFormat() {
                            {
                                // One decimal and at least two integer digits are always shown, so
                                // 7 of 20 turns gives 35.0 and 1 of 20 gives 05.0. The decimal
                                // separator follows the default locale.
                                setGroupingUsed(false);
                                setMaximumFractionDigits(1);
                                setMinimumFractionDigits(1);
                                setMinimumIntegerDigits(2);
                            }
                        }.format(playerActualBetBetUnknownTotal * 100.0 / playerActualBetTotal)));
                ((TextView) activityForStats.findViewById(R.id.bot1BetSuccess)).setText(activityForStats.getString(R.string.stats_total_and_percent,
                        Long.toString(bot1ActualBetBetUnknownTotal),
                        Long.toString(playerActualBetTotal),
                        (playerActualBetTotal == 0) ? "--,- "
                                : new DecimalFormat() {
                            {
                                setGroupingUsed(false);
                                setMaximumFractionDigits(1);
                                setMinimumFractionDigits(1);
                                setMinimumIntegerDigits(2);
                            }
                        }.format(bot1ActualBetBetUnknownTotal * 100.0 / playerActualBetTotal)));
                ((TextView) activityForStats.findViewById(R.id.bot2BetSuccess)).setText(activityForStats.getString(R.string.stats_total_and_percent,
                        Long.toString(bot2ActualBetBetUnknownTotal),
                        Long.toString(playerActualBetTotal),
                        (playerActualBetTotal == 0) ? "--,- "
                                : new DecimalFormat() {
                            {
                                setGroupingUsed(false);
                                setMaximumFractionDigits(1);
                                setMinimumFractionDigits(1);
                                setMinimumIntegerDigits(2);
                            }
                        }.format(bot2ActualBetBetUnknownTotal * 100.0 / playerActualBetTotal)));
                ((TextView) activityForStats.findViewById(R.id.bot3BetSuccess)).setText(activityForStats.getString(R.string.stats_total_and_percent,
                        Long.toString(bot3ActualBetBetUnknownTotal),
                        Long.toString(playerActualBetTotal),
                        (playerActualBetTotal == 0) ? "--,- "
                                : new DecimalFormat() {
                            {
                                setGroupingUsed(false);
                                setMaximumFractionDigits(1);
                                setMinimumFractionDigits(1);
                                setMinimumIntegerDigits(2);
                            }
                        }.format(bot3ActualBetBetUnknownTotal * 100.0 / playerActualBetTotal)));

                // Each player's first-played count is that player's own denominator, so 3 matching
                // turns out of 12 first-played turns show as 25.0.
                long playerPlayedTotalFirst = (Long) statsValues.get(STATS_GET_PLAYER_TOTAL_FIRST_PLAYED);
                long bot1PlayedTotalFirst = (Long) statsValues.get(STATS_GET_BOT1_TOTAL_FIRST_PLAYED);
                long bot2PlayedTotalFirst = (Long) statsValues.get(STATS_GET_BOT2_TOTAL_FIRST_PLAYED);
                long bot3PlayedTotalFirst = (Long) statsValues.get(STATS_GET_BOT3_TOTAL_FIRST_PLAYED);
                long playerPlayedTotalFirstBetEqualsFold = (Long) statsValues.get(STATS_GET_PLAYER_TOTAL_FIRST_PLAYED_BET_EQUALS_FOLD);
                long bot1PlayedTotalFirstBetEqualsFold = (Long) statsValues.get(STATS_GET_BOT1_TOTAL_FIRST_PLAYED_BET_EQUALS_FOLD);
                long bot2PlayedTotalFirstBetEqualsFold = (Long) statsValues.get(STATS_GET_BOT2_TOTAL_FIRST_PLAYED_BET_EQUALS_FOLD);
                long bot3PlayedTotalFirstBetEqualsFold = (Long) statsValues.get(STATS_GET_BOT3_TOTAL_FIRST_PLAYED_BET_EQUALS_FOLD);

                // turns played when is first player
                ((TextView) activityForStats.findViewById(R.id.playerBetSuccessOnFirst)).setText(activityForStats.getString(R.string.stats_total_and_percent,
                        Long.toString(playerPlayedTotalFirstBetEqualsFold),
                        Long.toString(playerPlayedTotalFirst),
                        (playerPlayedTotalFirst == 0) ? "--,- "
                                : new DecimalFormat() {
                            {
                                setGroupingUsed(false);
                                setMaximumFractionDigits(1);
                                setMinimumFractionDigits(1);
                                setMinimumIntegerDigits(2);
                            }
                        }.format(playerPlayedTotalFirstBetEqualsFold * 100.0 / playerPlayedTotalFirst)));
                ((TextView) activityForStats.findViewById(R.id.bot1BetSuccessOnFirst)).setText(activityForStats.getString(R.string.stats_total_and_percent,
                        Long.toString(bot1PlayedTotalFirstBetEqualsFold),
                        Long.toString(bot1PlayedTotalFirst),
                        (bot1PlayedTotalFirst == 0) ? "--,- "
                                : new DecimalFormat() {{
                            setGroupingUsed(false);
                            setMaximumFractionDigits(1);
                            setMinimumFractionDigits(1);
                            setMinimumIntegerDigits(2);
                        }}.format(bot1PlayedTotalFirstBetEqualsFold * 100.0 / bot1PlayedTotalFirst)));
                ((TextView) activityForStats.findViewById(R.id.bot2BetSuccessOnFirst)).setText(activityForStats.getString(R.string.stats_total_and_percent,
                        Long.toString(bot2PlayedTotalFirstBetEqualsFold),
                        Long.toString(bot2PlayedTotalFirst),
                        (bot2PlayedTotalFirst == 0) ? "--,- "
                                : new DecimalFormat() {
                            {
                                setGroupingUsed(false);
                                setMaximumFractionDigits(1);
                                setMinimumFractionDigits(1);
                                setMinimumIntegerDigits(2);
                            }
                        }.format(bot2PlayedTotalFirstBetEqualsFold * 100.0 / bot2PlayedTotalFirst)));
                ((TextView) activityForStats.findViewById(R.id.bot3BetSuccessOnFirst)).setText(activityForStats.getString(R.string.stats_total_and_percent,
                        Long.toString(bot3PlayedTotalFirstBetEqualsFold),
                        Long.toString(bot3PlayedTotalFirst),
                        (bot3PlayedTotalFirst == 0) ? "--,- "
                                : new DecimalFormat() {
                            {
                                setGroupingUsed(false);
                                setMaximumFractionDigits(1);
                                setMinimumFractionDigits(1);
                                setMinimumIntegerDigits(2);
                            }
                        }.format(bot3PlayedTotalFirstBetEqualsFold * 100.0 / bot3PlayedTotalFirst)));

                // Dealer figures follow the same rule, each over that player's own dealt total.
                long playerDealtTotal = (Long) statsValues.get(STATS_GET_PLAYER_TOTAL_DEALER_PLAYED);
                long bot1DealtTotal = (Long) statsValues.get(STATS_GET_BOT1_TOTAL_DEALER_PLAYED);
                long bot2DealtTotal = (Long) statsValues.get(STATS_GET_BOT2_TOTAL_DEALER_PLAYED);
                long bot3DealtTotal = (Long) statsValues.get(STATS_GET_BOT3_TOTAL_DEALER_PLAYED);
                long playerDealtBetEqualsFoldTotal = (Long) statsValues.get(STATS_GET_PLAYER_TOTAL_DEALER_PLAYED_BET_EQUALS_FOLD);
                long bot1DealtBetEqualsFoldTotal = (Long) statsValues.get(STATS_GET_BOT1_TOTAL_DEALER_PLAYED_BET_EQUALS_FOLD);
                long bot2DealtBetEqualsFoldTotal = (Long) statsValues.get(STATS_GET_BOT2_TOTAL_DEALER_PLAYED_BET_EQUALS_FOLD);
                long bot3DealtBetEqualsFoldTotal = (Long) statsValues.get(STATS_GET_BOT3_TOTAL_DEALER_PLAYED_BET_EQUALS_FOLD);

                // turns played when is dealer
                ((TextView) activityForStats.findViewById(R.id.playerBetSuccessOnLast)).setText(activityForStats.getString(R.string.stats_total_and_percent,
                        Long.toString(playerDealtBetEqualsFoldTotal),
                        Long.toString(playerDealtTotal),
                        (playerDealtTotal == 0) ? "--,- "
                                : new DecimalFormat() {
                            {
                                setGroupingUsed(false);
                                setMaximumFractionDigits(1);
                                setMinimumFractionDigits(1);
                                setMinimumIntegerDigits(2);
                            }
                        }.format(playerDealtBetEqualsFoldTotal * 100.0 / playerDealtTotal)));
                ((TextView) activityForStats.findViewById(R.id.bot1BetSuccessOnLast)).setText(activityForStats.getString(R.string.stats_total_and_percent,
                        Long.toString(bot1DealtBetEqualsFoldTotal),
                        Long.toString(bot1DealtTotal),
                        (bot1DealtTotal == 0) ? "--,- "
                                : new DecimalFormat() {
                            {
                                setGroupingUsed(false);
                                setMaximumFractionDigits(1);
                                setMinimumFractionDigits(1);
                                setMinimumIntegerDigits(2);
                            }
                        }.format(bot1DealtBetEqualsFoldTotal * 100.0 / bot1DealtTotal)));
                ((TextView) activityForStats.findViewById(R.id.bot2BetSuccessOnLast)).setText(activityForStats.getString(R.string.stats_total_and_percent,
                        Long.toString(bot2DealtBetEqualsFoldTotal),
                        Long.toString(bot2DealtTotal),
                        (bot2DealtTotal == 0) ? "--,- "
                                : new DecimalFormat() {
                            {
                                setGroupingUsed(false);
                                setMaximumFractionDigits(1);
                                setMinimumFractionDigits(1);
                                setMinimumIntegerDigits(2);
                            }
                        }.format(bot2DealtBetEqualsFoldTotal * 100.0 / bot2DealtTotal)));
                ((TextView) activityForStats.findViewById(R.id.bot3BetSuccessOnLast)).setText(activityForStats.getString(R.string.stats_total_and_percent,
                        Long.toString(bot3DealtBetEqualsFoldTotal),
                        Long.toString(bot3DealtTotal),
                        (bot3DealtTotal == 0) ? "--,- "
                                : new DecimalFormat() {
                            {
                                setGroupingUsed(false);
                                setMaximumFractionDigits(1);
                                setMinimumFractionDigits(1);
                                setMinimumIntegerDigits(2);
                            }
                        }.format(bot3DealtBetEqualsFoldTotal * 100.0 / bot3DealtTotal)));


                /* show stats */
                final DecimalFormat wholeNumberFormat = new DecimalFormat() {
                    {
                        // Shared by the four win counts. Unlike the percentage format it drops a
                        // zero fraction, so 12.0 prints as 12.
                        setGroupingUsed(false);
                        setMaximumFractionDigits(1);
                    }
                };

                ((TextView) activityForStats.findViewById(R.id.playerWinNum)).setText(wholeNumberFormat.format(playerWinTotal));
                ((TextView) activityForStats.findViewById(R.id.playerWinPercent)).setText((countPlayed == 0 ? "--,- "
                        : new DecimalFormat() {
                    {
                        // The percent sign is also appended after the placeholder, giving "--,- %"
                        // when no game has finished.
                        setGroupingUsed(false);
                        setMaximumFractionDigits(1);
                        setMinimumFractionDigits(1);
                        setMinimumIntegerDigits(2);
                    }
                }.format(playerWinTotal * 100.0 / countPlayed)) + "%");

                ((TextView) activityForStats.findViewById(R.id.bot1WinNum)).setText(wholeNumberFormat.format(bot1WinTotal));
                ((TextView) activityForStats.findViewById(R.id.bot1WinPercent)).setText((countPlayed == 0 ? "--,- "
                        : new DecimalFormat() {
                    {
                        setGroupingUsed(false);
                        setMaximumFractionDigits(1);
                        setMinimumFractionDigits(1);
                        setMinimumIntegerDigits(2);
                    }
                }.format(bot1WinTotal * 100.0 / countPlayed)) + "%");

                ((TextView) activityForStats.findViewById(R.id.bot2WinNum)).setText(wholeNumberFormat.format(bot2WinTotal));
                ((TextView) activityForStats.findViewById(R.id.bot2WinPercent)).setText((countPlayed == 0 ? "--,- "
                        : new DecimalFormat() {
                    {
                        setGroupingUsed(false);
                        setMaximumFractionDigits(1);
                        setMinimumFractionDigits(1);
                        setMinimumIntegerDigits(2);
                    }
                }.format(bot2WinTotal * 100.0 / countPlayed)) + "%");

                ((TextView) activityForStats.findViewById(R.id.bot3WinNum)).setText(wholeNumberFormat.format(bot3WinTotal));
                ((TextView) activityForStats.findViewById(R.id.bot3WinPercent)).setText((countPlayed == 0 ? "--,- "
                        : new DecimalFormat() {
                    {
                        setGroupingUsed(false);
                        setMaximumFractionDigits(1);
                        setMinimumFractionDigits(1);
                        setMinimumIntegerDigits(2);
                    }
                }.format(bot3WinTotal * 100.0 / countPlayed)) + "%");

                // Read back as the Long[5][5] table written under key 51; i running from 5 to 1
                // addresses the same rows as the loader.
                Long[][] turnCountByCardCount = (Long[][]) statsValues.get(STATS_TURNS_WITH_X_CARDS_TOTAL);
                for (int i = 5; i > 0; i--) {
                    // Column 0, the total of turns with i cards, is the denominator for all four
                    // players in this row.
                    final long tempPlayerWinNum = turnCountByCardCount[i - 1][0];
                    final long tempPlayerWinNumBetEquals = turnCountByCardCount[i - 1][1];
                    final long tempBot1WinNumBetEquals = turnCountByCardCount[i - 1][2];
                    final long tempBot2WinNumBetEquals = turnCountByCardCount[i - 1][3];
                    final long tempBot3WinNumBetEquals = turnCountByCardCount[i - 1][4];

                    // Each nested conditional maps the card count to the matching view id, and any
                    // value other than 1 to 4 falls through to the five-card id.
                    final int labelId = (i == 1) ? R.id.playerBetSuccessWith1CardsLabel : (i == 2) ? R.id.playerBetSuccessWith2CardsLabel
                            : (i == 3) ? R.id.playerBetSuccessWith3CardsLabel : (i == 4) ? R.id.playerBetSuccessWith4CardsLabel
                            : R.id.playerBetSuccessWith5CardsLabel;
                    ((TextView) activityForStats.findViewById(labelId)).setText(playerName);

                    int playerGroupBot1Id = (i == 1) ? R.id.bot1BetSuccessWith1CardsLabel : (i == 2) ? R.id.bot1BetSuccessWith2CardsLabel
                            : (i == 3) ? R.id.bot1BetSuccessWith3CardsLabel : (i == 4) ? R.id.bot1BetSuccessWith4CardsLabel
                            : R.id.bot1BetSuccessWith5CardsLabel;
                    ((TextView) activityForStats.findViewById(playerGroupBot1Id)).setText(bot1Name);

                    int playerGroupBot2Id = (i == 1) ? R.id.bot2BetSuccessWith1CardsLabel : (i == 2) ? R.id.bot2BetSuccessWith2CardsLabel
                            : (i == 3) ? R.id.bot2BetSuccessWith3CardsLabel : (i == 4) ? R.id.bot2BetSuccessWith4CardsLabel
                            : R.id.bot2BetSuccessWith5CardsLabel;
                    ((TextView) activityForStats.findViewById(playerGroupBot2Id)).setText(bot2Name);

                    int playerGroupBot3Id = (i == 1) ? R.id.bot3BetSuccessWith1CardsLabel : (i == 2) ? R.id.bot3BetSuccessWith2CardsLabel
                            : (i == 3) ? R.id.bot3BetSuccessWith3CardsLabel : (i == 4) ? R.id.bot3BetSuccessWith4CardsLabel
                            : R.id.bot3BetSuccessWith5CardsLabel;
                    ((TextView) activityForStats.findViewById(playerGroupBot3Id)).setText(bot3Name);

                    final int playerGroupBetId = (i == 1) ? R.id.playerBetSuccessWith1Cards : (i == 2) ? R.id.playerBetSuccessWith2Cards
                            : (i == 3) ? R.id.playerBetSuccessWith3Cards : (i == 4) ? R.id.playerBetSuccessWith4Cards
                            : R.id.playerBetSuccessWith5Cards;
                    TextView playerGroupBetTextView = (TextView) activityForStats.findViewById(playerGroupBetId);
                    // Only the value views are null-checked; a missing one is skipped and the loop
                    // continues.
                    if (playerGroupBetTextView != null) {
                        playerGroupBetTextView.setText(activityForStats.getString(
                                R.string.stats_total_and_percent,
                                Long.toString(tempPlayerWinNumBetEquals),
                                Long.toString(tempPlayerWinNum),
                                (tempPlayerWinNum == 0) ? "--,- "
                                        : new DecimalFormat() {
                                    {
                                        setGroupingUsed(false);
                                        setMaximumFractionDigits(1);
                                        setMinimumFractionDigits(1);
                                        setMinimumIntegerDigits(2);
                                    }
                                }.format((tempPlayerWinNumBetEquals) * 100.0 / tempPlayerWinNum)));
                    }
                    // Bot rows divide by the same column 0 total as the player row. With 40
                    // three-card turns of which bot 1 has 10, the view shows 10, 40 and 25.0.
                    final int playerGroupBot1BetId = (i == 1) ? R.id.bot1BetSuccessWith1Cards : (i == 2) ? R.id.bot1BetSuccessWith2Cards
                            : (i == 3) ? R.id.bot1BetSuccessWith3Cards : (i == 4) ? R.id.bot1BetSuccessWith4Cards
                            : R.id.bot1BetSuccessWith5Cards;
                    TextView playerGroupBot1BetTextView = (TextView) activityForStats.findViewById(playerGroupBot1BetId);
                    if (playerGroupBot1BetTextView != null) {
                        playerGroupBot1BetTextView.setText(
                                activityForStats.getString(R.string.stats_total_and_percent,
                                        Long.toString(tempBot1WinNumBetEquals),
                                        Long.toString(tempPlayerWinNum),
                                        (tempPlayerWinNum == 0) ? "--,- "
                                                : new DecimalFormat() {
                                            {
                                                setGroupingUsed(false);
                                                setMaximumFractionDigits(1);
                                                setMinimumFractionDigits(1);
                                                setMinimumIntegerDigits(2);
                                            }
                                        }.format((tempBot1WinNumBetEquals) * 100.0 / tempPlayerWinNum)));
                    }
                    final int playerGroupBot2BetId = (i == 1) ? R.id.bot2BetSuccessWith1Cards : (i == 2) ? R.id.bot2BetSuccessWith2Cards
                            : (i == 3) ? R.id.bot2BetSuccessWith3Cards : (i == 4) ? R.id.bot2BetSuccessWith4Cards
                            : R.id.bot2BetSuccessWith5Cards;
                    TextView playerGroupBot2BetTextView = (TextView) activityForStats.findViewById(playerGroupBot2BetId);
                    if (playerGroupBot2BetTextView != null) {
                        playerGroupBot2BetTextView.setText(
                                activityForStats.getString(R.string.stats_total_and_percent,
                                        Long.toString(tempBot2WinNumBetEquals),
                                        Long.toString(tempPlayerWinNum),
                                        (tempPlayerWinNum == 0) ? "--,- "
                                                : new DecimalFormat() {
                                            {
                                                setGroupingUsed(false);
                                                setMaximumFractionDigits(1);
                                                setMinimumFractionDigits(1);
                                                setMinimumIntegerDigits(2);
                                            }
                                        }.format((tempBot2WinNumBetEquals) * 100.0 / tempPlayerWinNum)));
                    }
                    final int playerGroupBot3BetId = (i == 1) ? R.id.bot3BetSuccessWith1Cards : (i == 2) ? R.id.bot3BetSuccessWith2Cards
                            : (i == 3) ? R.id.bot3BetSuccessWith3Cards : (i == 4) ? R.id.bot3BetSuccessWith4Cards
                            : R.id.bot3BetSuccessWith5Cards;
                    TextView playerGroupBot3BetTextView = (TextView) activityForStats.findViewById(playerGroupBot3BetId);
                    if (playerGroupBot3BetTextView != null) {
                        playerGroupBot3BetTextView.setText(
                                activityForStats.getString(R.string.stats_total_and_percent,
                                        Long.toString(tempBot3WinNumBetEquals),
                                        Long.toString(tempPlayerWinNum),
                                        (tempPlayerWinNum == 0) ? "--,- "
                                                : new DecimalFormat() {
                                            {
                                                setGroupingUsed(false);
                                                setMaximumFractionDigits(1);
                                                setMinimumFractionDigits(1);
                                                setMinimumIntegerDigits(2);
                                            }
                                        }.format((tempBot3WinNumBetEquals) * 100.0 / tempPlayerWinNum)));
                    }
                }
            } catch (Throwable ex) {
                // Catching Throwable stops any cast or lookup failure from propagating out of the
                // update. Views set before the failure keep their new text.
                Log.e("TAStats", "cannot load Stats", ex);
            } finally {
                // Runs on every path once the try has started, so the wait dialog is hidden even
                // when filling the views failed.
                activityForStats.releaseGameDb();
                activityForStats.hideProgressDialog();
            }
        }
    }
}
