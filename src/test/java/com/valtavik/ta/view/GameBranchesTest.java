/*
 * Drives seeded games through TableDriver to check three branches of play: the bet panel refusing
 * one bet, the warning shown before a new game replaces an unfinished one, and the two ranks the
 * Excuse can take from its dialog. Each test builds its own driver with a fixed seed, so the deal
 * and the order of play repeat from run to run. playUntil keeps the game going until its condition
 * holds, within the bound passed to it, and the assertions then read the game context that the
 * controller keeps.
 */
package com.valtavik.ta.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.valtavik.ta.TableDriver;
import com.valtavik.ta.base.R;
import com.valtavik.ta.model.AdvicedCardAndRankWithPlayer;
import com.valtavik.ta.model.TAGameContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The branches the game rests on: the forbidden bet, the warn dialog, the Excuse's two values. */
@RunWith(RobolectricTestRunner.class)
public class GameBranchesTest {
    /** With this seed the user deals first, so bets last. */
    private static final long USER_DEALS = 829348951L;
    /** With this seed the user holds the Excuse in the first deal. */
    private static final long USER_HAS_EXCUSE = 2488046853L;

    @Test
    public void theForbiddenBetIsRefusedOnTheBetPanel() throws Exception {
        TableDriver t = new TableDriver(USER_DEALS);
        t.newGame();
        // the user bets last: the bet that would make the total equal the cards is refused
        assertTrue(t.playUntil(() -> {
            if (!t.shown(R.id.BetPanel)) {
                return false;
            }
            TAGameContext ctx = t.ctrl().getGameContext();
            // The wait only stops once the remaining bet is between 0 and the number of cards at
            // the start, because only then does it match a bet button.
            int forbidden = ctx.getRemainingBet();
            return forbidden >= 0 && forbidden <= ctx.getNumCardsAtStart();
        }, 600));
        TAGameContext ctx = t.ctrl().getGameContext();
        int forbidden = ctx.getRemainingBet();
        // This picks the button whose index equals the forbidden bet, so a remaining bet of 2
        // gives Bet2; the array covers bets 0 to 5 only.
        View refused = t.activity.findViewById(new int[] {R.id.Bet0, R.id.Bet1, R.id.Bet2, R.id.Bet3, R.id.Bet4, R.id.Bet5}[forbidden]);
        assertFalse(refused.isEnabled());
        int bets = ctx.getBetList().size();
        long now = SystemClock.uptimeMillis();
        // Touch events are sent instead of performClick, because performClick runs the listener
        // even on a disabled view, while a disabled view takes a touch without clicking.
        refused.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        refused.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        // Lets any work the touch might have posted run before the checks.
        TableDriver.idle(200);
        assertTrue(t.shown(R.id.BetPanel));
        // The refused bet must leave the bet list unchanged, and the one-more check below shows
        // the panel still accepts a permitted bet.
        assertEquals(bets, ctx.getBetList().size());
        t.firstEnabledBet().performClick();
        assertEquals(bets + 1, ctx.getBetList().size());
    }

    @Test
    public void startWithAnUnfinishedGameAsksFirst() throws Exception {
        TableDriver t = new TableDriver(13);
        t.newGame();
        // Leaves the table while the game is still going, so that Start has an unfinished game to
        // warn about.
        t.activity.handleGoBack();
        t.view(R.id.StartButton).performClick();
        Dialog warn = ShadowDialog.getLatestDialog();
        assertTrue(warn instanceof WarnGameStartedDialog && warn.isShowing());
        // Confirming the warning must lead on to the start dialog.
        warn.findViewById(R.id.yesButton).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof StartGameDialog);
    }

    @Test
    public void theExcuseIsPlayedAsZero() throws Exception {
        assertEquals(0, playTheExcuse(R.id.yesButton));
    }

    @Test
    public void theExcuseIsPlayedAsTwentyTwo() throws Exception {
        assertEquals(22, playTheExcuse(R.id.neutralButton));
    }

    private static int playTheExcuse(int button) throws Exception {
        TableDriver t = new TableDriver(USER_HAS_EXCUSE);
        t.newGame();
        // Waits until it is the user's turn to play a card.
        assertTrue(t.playUntil(() -> t.shown(R.id.waitForUser), 100));
        for (CardView card : t.hand()) {
            // Only the Excuse has figure value 22, so exactly one card is clicked, and that click
            // opens the Excuse dialog.
            if (card.getCard().getFigureValue() == 22) {
                card.performClick();
            }
        }
        Dialog excuse = ShadowDialog.getLatestDialog();
        assertTrue(excuse instanceof ManageExcuseDialog && excuse.isShowing());
        excuse.findViewById(button).performClick();
        TAGameContext ctx = t.ctrl().getGameContext();
        // If the Excuse closed the fold, the current fold is empty and the card is found in the
        // last fold of the history.
        List<AdvicedCardAndRankWithPlayer> fold = ctx.getFoldWithAdvice().isEmpty()
                ? ctx.getFoldHistoryList().get(ctx.getFoldHistoryList().size() - 1).getFold() : ctx.getFoldWithAdvice();
        for (AdvicedCardAndRankWithPlayer played : fold) {
            if (played.getCard().getFigureValue() == 22) {
                return played.getRank();
            }
        }
        // Neither test expects -1, so an Excuse missing from the fold fails both of them.
        return -1;
    }
}
