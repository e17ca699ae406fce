/*
 * Drives the real app under Robolectric from the main menu through one round of play, then opens
 * the fold history screen for that round. playFirstRound answers whatever the game shows, one step
 * per pass, while advancing the main looper's clock so the game's delayed steps run. The test
 * checks that the history list has one row per fold and that the first row shows each seat's card
 * in that seat's column. It also checks that the report-error menu ends in a mail carrying the
 * typed comment and the game's points text. Robolectric only records started activities, so each
 * new screen is built from its recorded intent.
 */
package com.valtavik.ta.folds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.valtavik.ta.TarotAfricainActivity;
import com.valtavik.ta.base.R;
import com.valtavik.ta.model.AdvicedCardAndRankWithPlayer;
import com.valtavik.ta.model.TAGameContext;
import com.valtavik.ta.util.DrawableUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Fold history and feedback jobs: play a round from the main menu, open the round's folds from the score panel, report an error from its menu. */
@RunWith(RobolectricTestRunner.class)
public class FoldHistoryTest {

    /** Starts a game from the menu and plays until the score panel shows; returns the activity. */
    public static TarotAfricainActivity playFirstRound() {
        // setup takes the activity through create, start and resume so its views can be clicked.
        TarotAfricainActivity activity = Robolectric.buildActivity(TarotAfricainActivity.class).setup().get();
        activity.findViewById(R.id.StartButton).performClick();
        idle(100);
        // The start dialog's own start button begins the game with the settings it shows.
        ShadowDialog.getLatestDialog().findViewById(R.id.startButton).performClick();
        Dialog answered = null;
        // Passes are capped at 3000 of 200 ms of simulated time each; the loop stops once the
        // score panel is visible, and the assertion after it fails if it never is.
        for (int i = 0; i < 3000 && !isShown(activity.findViewById(R.id.scoreView)); i++) {
            idle(200);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A dialog with a yes button not answered before is taken as the Excuse choice;
            // remembering it keeps the same dialog from being clicked on every pass.
            if (dialog != null && dialog != answered && dialog.isShowing() && dialog.findViewById(R.id.yesButton) != null) {
                answered = dialog; // the Excuse dialog: play it as 0
                dialog.findViewById(R.id.yesButton).performClick();
            } else if (isShown(activity.findViewById(R.id.BetPanel))) {
                // The first bet button from 0 up that is shown and enabled is tapped, so a bet the
                // game has disabled is skipped.
                for (int b = 0; b <= 5; b++) {
                    View bet = activity.findViewById(BETS[b]);
                    if (bet != null && bet.isShown() && bet.isEnabled()) {
                        bet.performClick();
                        break;
                    }
                }
            } else {
                // Otherwise the first clickable visible card of the south hand is played; when
                // none is clickable the pass only idles.
                ViewGroup hand = activity.findViewById(R.id.SouthPlayerPlayingZone);
                for (int c = 0; hand != null && c < hand.getChildCount(); c++) {
                    if (hand.getChildAt(c).isClickable() && hand.getChildAt(c).getVisibility() == View.VISIBLE) {
                        hand.getChildAt(c).performClick();
                        break;
                    }
                }
            }
        }
        assertTrue("score panel shown at the end of the round", isShown(activity.findViewById(R.id.scoreView)));
        return activity;
    }

    private static final int[] CARDS = { R.id.playerCard, R.id.bot1Card, R.id.bot2Card, R.id.bot3Card };
    private static final int[] BETS = { R.id.Bet0, R.id.Bet1, R.id.Bet2, R.id.Bet3, R.id.Bet4, R.id.Bet5 };

    /**
     * Only this view's own visibility is checked, not its parents', unlike View.isShown used for
     * the bet buttons.
     */
    private static boolean isShown(View v) {
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    static void idle(long millis) {
        // Advances the paused main looper's clock by the given time and runs every task that falls
        // due in it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void foldHistoryListsTheRoundsFoldsAndReportsAnError() {
        TarotAfricainActivity activity = playFirstRound();
        int folds = activity.getGameView().getGameCtrl().getGameContext().getFoldHistoryList().size();
        assertTrue(folds > 0);

        activity.findViewById(R.id.foldHistoryButton).performClick();
        // The recorded intent must name the fold history screen.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(FoldHistoryActivity.class.getName(), started.getComponent().getClassName());

        FoldHistoryActivity history = Robolectric.buildActivity(FoldHistoryActivity.class, started).setup().get();
        ListView list = history.findViewById(R.id.listfolds);
        assertEquals(folds, list.getAdapter().getCount());
        // The first fold, card by card: each seat's column shows the card that seat played.
        View row = list.getAdapter().getView(0, null, list);
        TAGameContext ctx = activity.getGameView().getGameCtrl().getGameContext();
        for (AdvicedCardAndRankWithPlayer played : ctx.getFoldHistoryList().get(0).getFold()) {
            // A seat is the playing controller's index in the full player list, which selects its
            // column from CARDS.
            int seat = ctx.getPlayerCtrlList().indexOf(played.getPlayerCtrl());
            // The Excuse has one image per rank it can be played at, 22 or 0; every other card
            // maps through DrawableUtils.
            int expected = played.getRank() == 22 ? R.drawable.trump_22_22 : played.getRank() == 0 ? R.drawable.trump_22_0
                    : DrawableUtils.getDrawableId(played.getCardAndRank().getCard());
            ImageView card = row.findViewById(CARDS[seat]);
            // The image is matched by the resource id its drawable was created from.
            assertEquals(expected, shadowOf(card.getDrawable()).getCreatedFromResId());
        }
        assertTrue(((android.widget.TextView) history.findViewById(R.id.playerFoldName)).getText().length() > 0);

        // Feedback from the fold history menu: report an error -> comment dialog -> mail with the game's debug text
        history.findViewById(R.id.foldHistoryMenuIcon).performClick();
        // The menu opens as a popup window, and its first item is the one tapped to report an
        // error.
        ViewGroup menu = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.getChildAt(0).performClick();
        idle(100);
        Dialog comment = ShadowDialog.getLatestDialog();
        // The comment dialog's text field is found by searching its whole window.
        findEditText((ViewGroup) comment.getWindow().getDecorView()).setText("wrong winner");
        comment.findViewById(R.id.yesButton).performClick();
        // The started intent carries the mail intent in its EXTRA_INTENT extra.
        Intent mail = shadowOf(history).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(body.contains("wrong winner"));
        StringBuilder debug = new StringBuilder();
        // The body must contain the typed comment and the points text that appendPointsInfo writes
        // for the current game.
        activity.getGameView().getGameCtrl().getPointManager().appendPointsInfo(debug, activity.getGameView().getGameCtrl().getGameContext());
        assertTrue(body.contains(debug.toString()));
    }

    /** The first EditText under the given view group, or null. */
    public static EditText findEditText(ViewGroup group) {
        // Searches depth first in child order and returns the first EditText at any depth, or null
        // when the group holds none.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            EditText found = child instanceof EditText ? (EditText) child
                    : child instanceof ViewGroup ? findEditText((ViewGroup) child) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
