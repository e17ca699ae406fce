package com.valtavik.ta.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.valtavik.ta.TableDriver;
import com.valtavik.ta.base.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Theme from the main menu, a table background chosen, kept, and reset. */
@RunWith(RobolectricTestRunner.class)
public class ThemeActivityTest {

    static ActivityController<ThemeActivity> open(Intent intent) {
        ActivityController<ThemeActivity> theme = Robolectric.buildActivity(ThemeActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return theme;
    }

    /** The row of the list whose tag is the theme, as the list lays it out. */
    static View row(ThemeActivity theme, String tag) {
        ListView list = theme.findViewById(R.id.themeTableList);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (tag.equals(row.getTag())) {
                return row;
            }
        }
        throw new AssertionError("no theme " + tag);
    }

    @Test
    public void aThemeChosenIsKeptAndResetGoesBackToGreen() throws Exception {
        TableDriver t = new TableDriver(51);
        t.answerAdsConsent();
        assertTrue(TableDriver.clickText(t.activity.getWindow().getDecorView(), t.activity.getString(R.string.theme)));
        Intent intent = shadowOf(t.activity).getNextStartedActivity();
        ThemeActivity theme = open(intent).get();
        assertEquals(3, ((ListView) theme.findViewById(R.id.themeTableList)).getAdapter().getCount());
        assertTrue(row(theme, "green").isSelected());

        ListView list = theme.findViewById(R.id.themeTableList);
        list.performItemClick(row(theme, "blue"), 1, 1);
        assertEquals("blue", theme.getStringSetting("tableBackTheme", null));

        // kept: the screen opened again shows blue as the current choice
        ActivityController<ThemeActivity> againScreen = open(intent);
        ThemeActivity again = againScreen.get();
        assertTrue(row(again, "blue").isSelected());
        assertFalse(row(again, "green").isSelected());

        // the table of the next game takes it
        t.newGame();
        assertEquals(theme.getColor(R.color.BlueStatusBarColor), t.activity.getWindow().getStatusBarColor());

        again.findViewById(R.id.optMenuButton).performClick();
        assertTrue(TableDriver.clickText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(),
                again.getString(R.string.pref_reset_theme)));
        assertEquals("green", again.getStringSetting("tableBackTheme", null));

        // Back after a game shows the interstitial; once a tap closes it the screen finishes: the menu is back
        again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(again.isFinishing());
        TableDriver.closeAd(againScreen);
        assertTrue(again.isFinishing());
    }
}
