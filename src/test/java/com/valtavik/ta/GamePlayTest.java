/*
 * Plays the card game through its screens as a user would. Each test starts the launcher activity
 * through TableDriver with a fixed random seed, so the deal repeats. Tests tap menu and dialog
 * buttons, and let playUntil bet and play for the user while game time advances. They then read
 * views, the controller's game context, dialogs, toasts and started intents. The leave-and-resume
 * tests end one activity and start a second driver, which relies on the saved game the first one
 * left.
 */
package com.valtavik.ta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valtavik.ta.base.R;
import com.valtavik.ta.ctrl.TAGameCtrl;
import com.valtavik.ta.util.GameContextLoader;
import com.valtavik.ta.view.CardAndRankView;
import com.valtavik.ta.view.CardView;
import com.valtavik.ta.view.MenuPauseDialog;
import com.valtavik.ta.view.StartGameDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The game's jobs from the menu: new game, a round, pause, leave and resume, report an error. */
@RunWith(RobolectricTestRunner.class)
public class GamePlayTest {

    @Test
    public void startOpensTheDialogAndItsStartButtonLaysTheTable() throws Exception {
        // Seed 1 fixes the deal for this test.
        TableDriver t = new TableDriver(1);
        t.view(R.id.StartButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof StartGameDialog && dialog.isShowing());
        dialog.findViewById(R.id.startButton).performClick();
        assertFalse(dialog.isShowing());
        assertNotNull(t.view(R.id.CarpetView));
        // The first deal puts five cards in the south hand.
        assertEquals(5, t.hand().size());
    }

    @Test
    public void aBetThenATappedCardGoesToTheFoldAndTheComputersFollow() throws Exception {
        TableDriver t = new TableDriver(2);
        t.newGame();
        // playUntil checks its condition before acting, so it stops on the bet panel without
        // betting for the user; it allows up to 100 steps of 200 ms.
        assertTrue(t.playUntil(() -> t.shown(R.id.BetPanel), 100));
        t.firstEnabledBet().performClick();
        assertFalse(t.shown(R.id.BetPanel));
        TextView betText = (TextView) t.view(R.id.SouthPlayerZone).findViewById(R.id.betText);
        // Bets run from 0 to 5, one per bet button, and the chosen bet is shown in the south
        // player's zone.
        assertTrue(betText.getText().toString().matches("[0-5]"));

        assertTrue(t.playUntil(() -> t.shown(R.id.waitForUser), 100));
        CardView card = t.playableCard();
        // The card's key is kept to check below that it left the hand.
        int key = card.getCard().getUniqueKey();
        card.performClick();
        ViewGroup played = (ViewGroup) t.view(R.id.PlayerPlayedCard);
        // The played card is added as the last child of the played-card area.
        assertTrue(played.getChildAt(played.getChildCount() - 1) instanceof CardAndRankView);
        assertEquals(4, t.hand().size());
        assertFalse(t.handKeys().contains(key));
        // the three computer players complete the fold
        assertTrue(t.playUntil(() -> t.ctrl().getGameContext().getFoldHistoryList().size() == 1, 50));
        assertEquals(4, t.ctrl().getGameContext().getFoldHistoryList().get(0).getFold().size());
    }

    @Test
    public void roundEndShowsTheScorePanelAndContinueDealsTheNextRound() throws Exception {
        TableDriver t = new TableDriver(3);
        t.newGame();
        // 400 steps let playUntil bet and play a whole round until the score panel shows.
        assertTrue(t.playUntil(() -> t.shown(R.id.scoreView), 400));
        t.view(R.id.scoreCloseButton).performClick();
        // One second of game time lets the next deal reach the hand.
        TableDriver.idle(1000);
        assertFalse(t.shown(R.id.scoreView));
        // The next round deals four cards, one fewer than the first.
        assertEquals(4, t.hand().size());
    }

    @Test
    public void backOpensThePauseMenuAndHomeShowsTheMenu() throws Exception {
        TableDriver t = new TableDriver(4);
        t.newGame();
        // The hand's keys are recorded before leaving, to compare after Resume.
        List<Integer> hand = t.handKeys();
        t.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog pause = ShadowDialog.getLatestDialog();
        assertTrue(pause instanceof MenuPauseDialog && pause.isShowing());
        // Home is found by its text inside the pause dialog and clicked.
        assertTrue(TableDriver.clickText(pause.getWindow().getDecorView(), t.activity.getString(R.string.goToHome)));
        assertNull(t.view(R.id.CarpetView));
        assertTrue(t.shown(R.id.StartButton));
        assertTrue(t.shown(R.id.Resume));
        // Resume goes back to the same hand
        t.view(R.id.Resume).performClick();
        TableDriver.idle(500);
        assertEquals(hand, t.handKeys());
    }

    @Test
    @Config(qualifiers = "w854dp-h480dp-normal-land-hdpi")
    public void onASmallLandscapeScreenWithAdsThePauseMenuStaysOnScreen() throws Exception {
        TableDriver t = new TableDriver(4);
        // Answering the consent lets the screens load ads, which is the case under test.
        t.answerAdsConsent();
        t.newGame();
        t.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog pause = ShadowDialog.getLatestDialog();
        assertTrue(pause instanceof MenuPauseDialog && pause.isShowing());
        // pinned to the top, its margin is a fraction of the screen's height
        float margin = pause.getWindow().getAttributes().verticalMargin;
        // verticalMargin is a fraction of the screen height, so a set margin lies strictly between
        // 0 and 1.
        assertTrue(margin > 0 && margin < 1);
    }

    @Test
    public void leavingTheAppAndResumeGoOnWithTheSameHand() throws Exception {
        TableDriver t = new TableDriver(5);
        t.newGame();
        assertTrue(t.playUntil(() -> t.shown(R.id.waitForUser), 100));
        List<Integer> hand = t.handKeys();
        // Pauses, stops and destroys the activity as when the user leaves the app; the later
        // resume depends on the game saved here.
        t.controller.pause().stop().destroy();
        TableDriver.idle(500);

        // A new driver with a different seed, so the restored hand cannot come from a repeated
        // deal.
        TableDriver again = new TableDriver(6);
        assertTrue(again.shown(R.id.Resume));
        again.view(R.id.Resume).performClick();
        TableDriver.idle(500);
        assertEquals(hand, again.handKeys());
        // The resumed game goes on: within 50 steps one card leaves the hand.
        assertTrue(again.playUntil(() -> again.hand().size() == hand.size() - 1, 50));
    }

    @Test
    public void aSaveOfAnOldVersionIsDeletedWithAToast() throws Exception {
        TableDriver t = new TableDriver(5);
        t.newGame();
        assertTrue(t.playUntil(() -> t.shown(R.id.waitForUser), 100));
        // Reflection sets the controller's private version to SECOND_VERSION, so the saved game
        // carries a version that the resume rejects.
        java.lang.reflect.Field version = TAGameCtrl.class.getDeclaredField("version");
        version.setAccessible(true);
        version.setInt(t.ctrl(), TAGameCtrl.SECOND_VERSION);
        t.controller.pause().stop().destroy();
        TableDriver.idle(500);

        TableDriver again = new TableDriver(6);
        again.view(R.id.Resume).performClick();
        TableDriver.idle(500);
        // Resuming shows the old-version toast, lays no table and deletes the saved game.
        assertEquals(t.activity.getString(R.string.cannotResumePreviousVersionGame), ShadowToast.getTextOfLatestToast());
        assertNull(again.view(R.id.CarpetView));
        assertFalse(GameContextLoader.hasSavedGame(again.activity));
    }

    @Test
    public void reportAnErrorFiresAnEmailWithTheGameDebugText() throws Exception {
        TableDriver t = new TableDriver(7);
        t.newGame();
        assertTrue(t.playUntil(() -> t.shown(R.id.scoreView), 400));
        // The menu icon opens a popup window; its report-error entry opens a comment dialog.
        t.view(R.id.menu_icon).performClick();
        PopupWindow menu = shadowOf(t.activity.getApplication()).getLatestPopupWindow();
        assertTrue(TableDriver.clickText(menu.getContentView(), t.activity.getString(R.string.report_error)));
        Dialog comment = ShadowDialog.getLatestDialog();
        EditText input = findEditText(comment.getWindow().getDecorView());
        input.setText("The score looks wrong");
        comment.findViewById(R.id.yesButton).performClick();

        Intent chooser = shadowOf(t.activity).getNextStartedActivity();
        // The chooser carries the mail intent as its EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        // The mail body holds both the user's comment and the game history text.
        assertTrue(body.contains("The score looks wrong"));
        assertTrue(body.contains("Game History"));
    }

    /**
     * Searches depth first and returns the first EditText found, or null if there is none.
     */
    private static EditText findEditText(android.view.View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
