/*
 * Exercises the games-services features reached from the main menu, using the app's table driver
 * under Robolectric. The tests cover signing in, the leaderboards screen and its overflow menu,
 * achievements, a saved score loaded at start, and signing out from the options. gamesMenu and
 * signIn are shared steps. signIn answers the account dialog, hands the sign-in screen's result
 * back to the main activity, and waits for the sign-in to complete. Screens the app starts are
 * only recorded, so each test builds them from the recorded intent before checking rows, ranks,
 * dialogs or the intents they send.
 */
package com.valtavik.ta.leaderboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.SignInHubActivity;
import com.google.android.gms.games.Games;
import com.valtavik.library.common.games.SaveData;
import com.valtavik.library.common.dialog.account.GoogleAccountDialog;
import com.valtavik.library.view.HtmlDialog;
import com.valtavik.ta.TableDriver;
import com.valtavik.ta.base.R;
import com.valtavik.ta.prefs.OptionsActivityWithFragment;
import com.valtavik.ta.prefs.OptionsTest;
import com.valtavik.ta.score.ScoreSave;
import com.valtavik.ta.tag.TagFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;
import java.util.function.BooleanSupplier;

/** Game services from the main menu: sign-in, the leaderboards screen, the achievements. */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest {

    /** Taps the games-services icon of the menu, then the item with that text. */
    static void gamesMenu(TableDriver t, int item) {
        // The menu is a popup window; its item is found by displayed text, and the menu is
        // dismissed before the next step.
        t.view(R.id.gappsMenuIcon).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(TableDriver.clickText(menu.getContentView(), t.activity.getString(item)));
        menu.dismiss();
    }

    /** Signed out, the menu item asks about the Google account: yes, then the sign-in screen. */
    static void signIn(TableDriver t, int item) throws Exception {
        gamesMenu(t, item);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask instanceof GoogleAccountDialog && ask.isShowing());
        ask.findViewById(R.id.yesButton).performClick();
        // The sign-in screen is only recorded as started for a result, so it is built from that
        // intent and its result intent is handed back to the main activity as OK.
        ShadowActivity.IntentForResult request = shadowOf(t.activity).getNextStartedActivityForResult();
        Activity screen = Robolectric.buildActivity(SignInHubActivity.class, request.intent).create().get();
        shadowOf(t.activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        // the helper finishes the sign-in on its own thread (snapshot, achievements sync)
        waitFor(() -> t.activity.getBooleanSetting("firstConnected", false) && t.activity.getAchievements().getPlayer() != null);
    }

    /**
     * Polls up to 100 times, each time sleeping 20 ms of real time and idling the main looper for
     * 50 ms. A final check makes a condition that is never met fail the test.
     */
    static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            TableDriver.idle(50);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void signInThenTheLeaderboardsShowTheScoreOfAGamePlayedWithTheOwnRank() throws Exception {
        TableDriver t = new TableDriver(11);
        signIn(t, R.string.leaderboard);

        // a game (minimum score, limit 1) played to its end, then back to the menu
        t.view(R.id.StartButton).performClick();
        Dialog start = ShadowDialog.getLatestDialog();
        ((TextView) start.findViewById(R.id.maxPoints)).setText("1");
        // The limit typed into the start dialog's field applies to the game this button starts.
        start.findViewById(R.id.startButton).performClick();
        // Plays up to 400 steps until the score panel shows; the game must then be finished, not
        // just between rounds.
        assertTrue(t.playUntil(() -> t.shown(R.id.scoreView), 400));
        assertTrue(t.ctrl().getGameContext().isFinished());
        // The player's computed points are kept so they can be matched against the leaderboard
        // row.
        int points = t.ctrl().getPointManager().getComputedPlayerPoints();
        t.view(R.id.scoreCloseButton).performClick();
        TableDriver.idle(1000);

        gamesMenu(t, R.string.leaderboard);
        Intent intent = shadowOf(t.activity).getNextStartedActivity();
        TALeaderBoardActivity board = Robolectric.buildActivity(TALeaderBoardActivity.class, intent).setup().get();
        TableDriver.idle(500);
        ((Spinner) board.findViewById(R.id.leaderboardChoice)).setSelection(1); // "Minimum score"
        // Selecting entry 1 of the spinner changes the board, and the idle lets the list fill.
        TableDriver.idle(500);

        ListView list = board.findViewById(R.id.leaderboardContent);
        // The only row is the player's own: flagged as me, at position 1, with a score starting
        // with the points and a separator, and rank 1 in the header.
        assertEquals(1, list.getAdapter().getCount());
        Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(0);
        assertEquals("true", row.get("me"));
        assertEquals("1", row.get("playerPosition"));
        assertTrue(row.get("playerScore").toString().startsWith(points + " - "));
        assertEquals(board.getString(R.string.leaderboardRank, "1"), ((TextView) board.findViewById(R.id.rank)).getText().toString());
    }

    @Test
    public void aPlayerOutsideTheTopListGetsHisRowAndRankFromTheBoard() throws Exception {
        TableDriver t = new TableDriver(14);
        signIn(t, R.string.leaderboard);
        // The row checked below must show the 120 and the 3 and 2 given on this line.
        Games.c(t.activity, GoogleSignIn.a(t.activity)).a(ScoreSave.decrypt("SUM_SCORE"), 120, TagFormatter.format(3, 2, System.currentTimeMillis()));
        t.activity.setIntSetting("topScoreNumber", 0); // no top rows: the player is not among them
        t.activity.setIntSetting("selectedLeaderboard", 5); // "Total of scores"
        gamesMenu(t, R.string.leaderboard);
        TALeaderBoardActivity board = Robolectric.buildActivity(TALeaderBoardActivity.class,
                shadowOf(t.activity).getNextStartedActivity()).setup().get();
        TableDriver.idle(500);

        ListView list = board.findViewById(R.id.leaderboardContent);
        // Even with no top rows, the list holds one row, the player's own, with rank 1 from the
        // board.
        assertEquals(1, list.getAdapter().getCount());
        Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(0);
        assertEquals("true", row.get("me"));
        assertTrue(row.get("playerScore").toString().startsWith("120 - "));
        assertEquals(board.getString(R.string.leaderboardScoreDetail, "3", "2"), row.get("playerScoreDetail"));
        assertEquals(board.getString(R.string.leaderboardRank, "1"), ((TextView) board.findViewById(R.id.rank)).getText().toString());
    }

    @Test
    public void theBoardMenuOpensHelpAndThePlayGamesSettingsAndBackCloses() throws Exception {
        TableDriver t = new TableDriver(13);
        t.answerAdsConsent();
        signIn(t, R.string.leaderboard);
        gamesMenu(t, R.string.leaderboard);
        ActivityController<TALeaderBoardActivity> boardScreen = Robolectric.buildActivity(TALeaderBoardActivity.class,
                shadowOf(t.activity).getNextStartedActivity()).setup();
        TALeaderBoardActivity board = boardScreen.get();
        TableDriver.idle(500);
        ViewGroup topBar = board.findViewById(R.id.leaderboardTopBar);
        // The overflow button is taken to be the top bar's last child.
        View more = topBar.getChildAt(topBar.getChildCount() - 1);

        more.performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(TableDriver.clickText(menu.getContentView(), board.getString(R.string.help)));
        // Help opens an HTML dialog, which is dismissed before the menu is used again.
        assertTrue(ShadowDialog.getLatestDialog() instanceof HtmlDialog && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        more.performClick();
        menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(TableDriver.clickText(menu.getContentView(), board.getString(R.string.options)));
        TableDriver.idle(100);
        ShadowActivity.IntentForResult settings = shadowOf(board).getNextStartedActivityForResult();
        // Options starts the Play Games settings screen for a result, under request code 9996.
        assertEquals("com.google.android.gms.games.SHOW_SETTINGS", settings.intent.getAction());
        assertEquals(9996, settings.requestCode);

        board.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        TableDriver.idle(100);
        // Back shows the interstitial the board loaded; once a tap closes it the board finishes
        assertFalse(board.isFinishing());
        TableDriver.closeAd(boardScreen);
        assertTrue(board.isFinishing());
    }

    @Test
    public void achievementsAskForSignInThenOpenThePlayGamesAchievements() throws Exception {
        TableDriver t = new TableDriver(12);
        signIn(t, R.string.achievements);
        // signIn has waited for the player, so the achievements helper must now report signed in.
        assertTrue(t.activity.getAchievements().isSignedIn());

        gamesMenu(t, R.string.achievements);
        TableDriver.idle(100);
        // Once signed in, the menu item starts the Play Games achievements screen for a result.
        Intent achievements = shadowOf(t.activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", achievements.getAction());
    }

    @Test
    public void theLastPlayersSaveLoadsAtStartWhileSignedOut() throws Exception {
        // what saveState left from an earlier session of player p1
        ScoreSave save = new ScoreSave();
        // Stat 1 with value 120 is what getBestStat(1) must read back once the app has loaded the
        // save.
        save.recordScore(1, 120);
        // The GApiUtils preferences are written before the activity is built, using commit so they
        // are stored at once, with the save encrypted under the last player's key.
        RuntimeEnvironment.getApplication().getSharedPreferences("GApiUtils", 0).edit()
                .putBoolean("socialIMp", true).putString("lastPlayerId", "p1")
                .putString("p1_leaderBoardKey", SaveData.encrypt(save.toString())).commit();
        TableDriver t = new TableDriver(1);
        // The activity loads the last player's save while nobody is signed in; waitFor allows for
        // that load to finish later.
        waitFor(() -> t.activity.getAchievements().getPlayerIdOrDefault() != null);
        assertEquals(120, t.activity.getAchievements().getPlayerIdOrDefault().getBestStat(1));
    }

    @Test
    public void signOutFromTheOptions() throws Exception {
        TableDriver t = new TableDriver(15);
        signIn(t, R.string.achievements);
        OptionsActivityWithFragment social = OptionsTest.openPage(t, R.string.pref_social_gaming);
        // Tapping the use-Google row on the social options page is what signs the player out, once
        // the main activity gets the options result.
        OptionsTest.tapRow(OptionsTest.pageList(social), social.getString(R.string.pref_use_google));
        social.finish();
        // The options screen's OK result is handed to the main activity by hand, and only after
        // that must the player be signed out.
        shadowOf(t.activity).receiveResult(new Intent(t.activity, OptionsActivityWithFragment.class), Activity.RESULT_OK, null);
        assertFalse(t.activity.getAchievements().isSignedIn());
    }
}
