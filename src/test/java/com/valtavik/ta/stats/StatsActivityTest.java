package com.valtavik.ta.stats;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Spinner;
import android.widget.TextView;

import com.valtavik.ta.TableDriver;
import com.valtavik.ta.base.R;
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

/** Job 8: Stats from the main menu, its figures, and the reset and import of its menu. */
@RunWith(RobolectricTestRunner.class)
public class StatsActivityTest {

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
        t.view(R.id.Stats).performClick();
        Intent intent = shadowOf(t.activity).getNextStartedActivity();
        ActivityController<TAStatsActivity> stats = Robolectric.buildActivity(TAStatsActivity.class, intent).setup();
        waitFor(() -> !text(stats.get(), R.id.totalPlayedValue).isEmpty());
        return stats;
    }

    /** Taps an item of the screen's more-menu, then yes in the confirmation dialog it opens. */
    static Dialog menuItemThenYes(Activity activity, int textId) {
        activity.findViewById(R.id.optMenuButton).performClick();
        assertTrue(TableDriver.clickText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(),
                activity.getString(textId)));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.yesButton).performClick();
        return dialog;
    }

    @Test
    public void statsShowTheGamePlayedBeforeAndResetEmptiesThem() throws Exception {
        TableDriver t = new TableDriver(21);
        t.newGame();
        assertTrue(t.playUntil(() -> t.shown(R.id.scoreView), 400));
        int gameType = t.ctrl().getRuleCount();
        t.view(R.id.scoreCloseButton).performClick();
        TableDriver.idle(1000);
        t.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(TableDriver.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                t.activity.getString(R.string.goToHome)));

        TAStatsActivity stats = openStats(t).get();
        // all game types (the score view): one game, named players
        assertEquals("1", text(stats, R.id.totalPlayedValue));
        assertEquals(stats.getString(R.string.aPlayer), text(stats, R.id.playerName));
        // the type of the game played: its total score is shown too
        ((Spinner) stats.findViewById(R.id.statChoice)).setSelection(gameType);
        waitFor(() -> !text(stats, R.id.totalScore).isEmpty() && !text(stats, R.id.maxLooseStreakValue).isEmpty());
        assertEquals("1", text(stats, R.id.totalPlayedValue));

        Dialog reset = menuItemThenYes(stats, R.string.pref_reset_stats);
        assertTrue(reset instanceof ResetStatsDialog);
        waitFor(() -> "0".equals(text(stats, R.id.totalPlayedValue)));
        assertEquals(stats.getString(R.string.stats_reset_ok), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void importThroughItsDialogCopiesTheSavedStatsBack() throws Exception {
        File backup = new File(Environment.getExternalStorageDirectory(), "TarotAfricainAndr/TAStats");
        backup.getParentFile().mkdirs();
        Files.write(backup.toPath(), new byte[] {1, 2, 3});
        // the database path the import writes, as the app names it
        File db = new File("data/data/com.valtavik.ta/databases/TAStats");
        db.getParentFile().mkdirs();
        try {
            TAStatsActivity stats = openStats(new TableDriver(22)).get();
            Dialog dialog = menuItemThenYes(stats, R.string.pref_import_stats);
            assertTrue(dialog instanceof ImportStatsDialog);
            assertEquals(stats.getString(R.string.prefs_import_ok), ShadowToast.getTextOfLatestToast());
            assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(db.toPath()));
        } finally {
            db.delete();
            db.getParentFile().delete();
            db.getParentFile().getParentFile().delete();
            new File("data/data").delete();
            new File("data").delete();
        }
    }

    @Test
    public void importWithoutSavedStatsTellsTheError() throws Exception {
        TAStatsActivity stats = openStats(new TableDriver(23)).get();
        menuItemThenYes(stats, R.string.pref_import_stats);
        assertNotEquals(stats.getString(R.string.prefs_import_ok), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Backup file does not exist"));
    }
}
