/*
 * Plays the first round through FoldHistoryTest.playFirstRound, taps the player's name cell in the
 * score panel, types a new name into the rename dialog and confirms it. The test then checks that
 * the name is stored in the playerName setting and that the first label of every statistics row
 * shows it followed by " : ".
 */
package com.valtavik.ta.score;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.valtavik.ta.TarotAfricainActivity;
import com.valtavik.ta.base.R;
import com.valtavik.ta.folds.FoldHistoryTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Renaming a player from the score panel renames every stat row, not only the loss-as-dealer one. */
@RunWith(RobolectricTestRunner.class)
public class ScorePanelRenameTest {

    /**
     * The seven statistics rows checked; each holds the player's label as its first child.
     */
    private static final int[] STAT_ROWS = { R.id.excuseRow1, R.id.cleanRoundRow1, R.id.cumulatedBetsRow1,
            R.id.lossAsDealerRow1, R.id.cleanRoundsStreakRow1, R.id.winAloneRow1, R.id.leaderPositionRow1 };

    @Test
    public void renamingThePlayerUpdatesAllStatRows() {
        TarotAfricainActivity activity = FoldHistoryTest.playFirstRound();
        ViewGroup playerRow = activity.findViewById(R.id.playerRow);
        ((ViewGroup) playerRow.getChildAt(1)).getChildAt(0).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The edit text is found by searching the dialog's whole decor view, since no id is used.
        EditText edit = FoldHistoryTest.findEditText((ViewGroup) dialog.getWindow().getDecorView());
        edit.setText("Zoe");
        dialog.findViewById(R.id.yesButton).performClick();

        assertEquals("Zoe", activity.getStringSetting("playerName", null));
        for (int row : STAT_ROWS) {
            // Each label must read exactly the new name followed by " : ", e.g. "Zoe : ".
            TextView label = (TextView) ((ViewGroup) activity.findViewById(row)).getChildAt(0);
            assertEquals("Zoe : ", label.getText().toString());
        }
    }
}
