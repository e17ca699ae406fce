/*
 * Robolectric tests of the statistics screen opened from the table's menu: a finished game is
 * shown, exported, reset and imported back; a counter-clockwise round is checked directly in the
 * TAStats database; and an import without a backup reports an error. The screen loads its figures
 * in the background, so waitFor polls the main looper until a condition holds. menuItem and
 * menuItemThenYes drive its more-menu popup and confirmation dialogs, and firstTurn reads the
 * first stored turn row.
 */
package com.valtavik.ta.stats;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.valtavik.ta.TableDriver;
import com.valtavik.ta.base.R;
import com.valtavik.ta.ctrl.PlayerController;
import com.valtavik.ta.model.TAGameContext;
import com.valtavik.ta.view.dialog.ImportStatsDialog;
import com.valtavik.ta.view.dialog.ResetStatsDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Stats from the main menu, its figures, and the reset and import of its menu. */
@RunWith(RobolectricTestRunner.class)
public class StatsActivityTest {

    /**
     * Polls up to 200 times, idling the main looper and sleeping 20 ms between checks, about four
     * seconds in all; the sleep lets background threads progress, and the final assertion fails if
     * the condition never held.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps Stats on the menu and waits until the background load has filled the figures. */
    static ActivityController<TAStatsActivity> openStats(TableDriver t) throws InterruptedException {
        // Stats is tapped on the table; the activity is then built from the intent it launched.
        t.view(R.id.Stats).performClick();
        Intent intent = shadowOf(t.activity).getNextStartedActivity();
        ActivityController<TAStatsActivity> stats = Robolectric.buildActivity(TAStatsActivity.class, intent).setup();
        // The total played field stays empty until the background load fills it.
        waitFor(() -> !text(stats.get(), R.id.totalPlayedValue).isEmpty());
        return stats;
    }

    /** Taps an item of the screen's more-menu. */
    static void menuItem(Activity activity, int textId) {
        // optMenuButton opens a popup whose item is then clicked by its text.
        activity.findViewById(R.id.optMenuButton).performClick();
        assertTrue(TableDriver.clickText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(),
                activity.getString(textId)));
    }

    /** Taps an item of the screen's more-menu, then yes in the confirmation dialog it opens. */
    static Dialog menuItemThenYes(Activity activity, int textId) {
        menuItem(activity, textId);
        // The latest dialog is taken as the confirmation the item opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.yesButton).performClick();
        return dialog;
    }

    @Test
    public void statsShowTheGamePlayedBeforeAndComeBackFromTheExportAfterAReset() throws Exception {
        TableDriver t = new TableDriver(21);
        t.newGame();
        // The game is played for at most 400 steps until the score view shows, i.e. the game
        // ended.
        assertTrue(t.playUntil(() -> t.shown(R.id.scoreView), 400));
        // The rule count is kept as the spinner position of the game type played.
        int gameType = t.ctrl().getRuleCount();
        t.view(R.id.scoreCloseButton).performClick();
        TableDriver.idle(1000);
        // Back shows a dialog whose go-to-home entry leaves the game, so the game is recorded
        // before Stats opens.
        t.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(TableDriver.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                t.activity.getString(R.string.goToHome)));

        ActivityController<TAStatsActivity> screen = openStats(t);
        TAStatsActivity stats = screen.get();
        // all game types (the score view): one game, named players
        assertEquals("1", text(stats, R.id.totalPlayedValue));
        assertEquals(stats.getString(R.string.aPlayer), text(stats, R.id.playerName));
        // the type of the game played: its total score is shown too
        ((Spinner) stats.findViewById(R.id.statChoice)).setSelection(gameType);
        waitFor(() -> !text(stats, R.id.totalScore).isEmpty() && !text(stats, R.id.maxLooseStreakValue).isEmpty());
        assertEquals("1", text(stats, R.id.totalPlayedValue));

        menuItem(stats, R.string.pref_export_stats);
        assertEquals(stats.getString(R.string.stats_exported), ShadowToast.getTextOfLatestToast());
        File backup = new File(Environment.getExternalStorageDirectory(), "TarotAfricainAndr/TAStats");
        // The export must be a byte-exact copy of the database.
        assertArrayEquals(Files.readAllBytes(stats.getDatabasePath("TAStats").toPath()), Files.readAllBytes(backup.toPath()));

        Dialog reset = menuItemThenYes(stats, R.string.pref_reset_stats);
        assertTrue(reset instanceof ResetStatsDialog);
        // After the reset the screen reloads until total played reads 0.
        waitFor(() -> "0".equals(text(stats, R.id.totalPlayedValue)));
        assertEquals(stats.getString(R.string.stats_reset_ok), ShadowToast.getTextOfLatestToast());

        Dialog dialog = menuItemThenYes(stats, R.string.pref_import_stats);
        assertTrue(dialog instanceof ImportStatsDialog);
        assertEquals(stats.getString(R.string.prefs_import_ok), ShadowToast.getTextOfLatestToast());
        // the screen restarts with the figures of the backup
        waitFor(() -> screen.get() != stats && "1".equals(text(screen.get(), R.id.totalPlayedValue)));
    }

    /** The turn's first player, as the statistics store it (id_dealer, id_first), once written. */
    static boolean firstTurn(File db, int[] turn) {
        // The database file does not exist until the first write, so false here lets playUntil
        // keep playing.
        if (!db.exists()) {
            return false;
        }
        // Both the read-only database and the cursor are closed when the block ends, whether or
        // not a row was found.
        try (SQLiteDatabase read = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor row = read.rawQuery("SELECT id_dealer, id_first FROM ta_turn", null)) {
            // An empty ta_turn table means the round's points are not counted yet.
            if (!row.moveToFirst()) {
                return false;
            }
            // Only the first stored turn is read; its dealer and first player fill turn[0] and
            // turn[1].
            turn[0] = row.getInt(0);
            turn[1] = row.getInt(1);
            return true;
        }
    }

    @Test
    public void aCounterClockwiseTurnIsStoredAsFirstPlayedByTheNextSeatThatWay() throws Exception {
        TableDriver t = new TableDriver(24);
        t.view(R.id.StartButton).performClick();
        Dialog start = ShadowDialog.getLatestDialog();
        ((CheckBox) start.findViewById(R.id.clockWise)).setChecked(false);
        // The start dialog's clockwise box is cleared before starting, so the round is played
        // counter-clockwise.
        start.findViewById(R.id.startButton).performClick();
        int[] turn = new int[2];
        // the round's row is written once its points are counted
        assertTrue(t.playUntil(() -> firstTurn(t.activity.getDatabasePath("TAStats"), turn), 400));
        TAGameContext game = t.ctrl().getGameContext();
        // The stored dealer id is used as an index into the player controller list.
        PlayerController dealer = game.getPlayerCtrlList().get(turn[0]);
        // The stored first player must be the next alive seat after the dealer as the controller
        // counts it.
        assertEquals(game.getPlayerCtrlIndex(t.ctrl().nextAlivePlayer(dealer)), turn[1]);
        // With four players and dealer 0, seat (0 + 1) % 4 = 1 is the clockwise neighbour, which
        // must not be stored as first.
        assertNotEquals((turn[0] + 1) % game.getPlayerCtrlList().size(), turn[1]);
    }

    @Test
    public void importWithoutSavedStatsTellsTheError() throws Exception {
        // No backup exists on external storage here, since the other tests delete what they write.
        TAStatsActivity stats = openStats(new TableDriver(23)).get();
        menuItemThenYes(stats, R.string.pref_import_stats);
        assertNotEquals(stats.getString(R.string.prefs_import_ok), ShadowToast.getTextOfLatestToast());
        // The error toast names the missing backup file.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Backup file does not exist"));
    }
}
