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
import android.widget.ListView;

import com.valtavik.ta.TarotAfricainActivity;
import com.valtavik.ta.base.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Fold history job: play a round from the main menu, then open the round's folds from the score panel. */
@RunWith(RobolectricTestRunner.class)
public class FoldHistoryTest {

    /** Starts a game from the menu and plays until the score panel shows; returns the activity. */
    public static TarotAfricainActivity playFirstRound() {
        TarotAfricainActivity activity = Robolectric.buildActivity(TarotAfricainActivity.class).setup().get();
        activity.findViewById(R.id.StartButton).performClick();
        idle(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.startButton).performClick();
        Dialog answered = null;
        for (int i = 0; i < 3000 && !isShown(activity.findViewById(R.id.scoreView)); i++) {
            idle(200);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog != answered && dialog.isShowing() && dialog.findViewById(R.id.yesButton) != null) {
                answered = dialog; // the Excuse dialog: play it as 0
                dialog.findViewById(R.id.yesButton).performClick();
            } else if (isShown(activity.findViewById(R.id.BetPanel))) {
                for (int b = 0; b <= 5; b++) {
                    View bet = activity.findViewById(BETS[b]);
                    if (bet != null && bet.isShown() && bet.isEnabled()) {
                        bet.performClick();
                        break;
                    }
                }
            } else {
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

    private static final int[] BETS = { R.id.Bet0, R.id.Bet1, R.id.Bet2, R.id.Bet3, R.id.Bet4, R.id.Bet5 };

    private static boolean isShown(View v) {
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void foldHistoryButtonListsTheRoundsFolds() {
        TarotAfricainActivity activity = playFirstRound();
        int folds = activity.getGameView().getGameCtrl().getGameContext().getFoldHistoryList().size();
        assertTrue(folds > 0);

        activity.findViewById(R.id.foldHistoryButton).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(FoldHistoryActivity.class.getName(), started.getComponent().getClassName());

        FoldHistoryActivity history = Robolectric.buildActivity(FoldHistoryActivity.class, started).setup().get();
        ListView list = history.findViewById(R.id.listfolds);
        assertEquals(folds, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertNotNull(((android.widget.ImageView) row.findViewById(R.id.playerCard)).getDrawable());
        assertTrue(((android.widget.TextView) history.findViewById(R.id.playerFoldName)).getText().length() > 0);
    }
}
