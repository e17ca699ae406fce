/*
 * Robolectric tests that open option pages from the table's menu with OptionsTest.openPage, find
 * their list with pageList and tap rows by their shown text with tapRow, then check what each row
 * opens: an asset dialog read with HelpVersionShareTest.loadedAsset, a started intent, a
 * confirmation dialog or a toast. Each test builds its own TableDriver, and one test reuses a
 * single table to open two pages in turn.
 */
package com.valtavik.ta.prefs;

import static com.valtavik.ta.prefs.OptionsTest.openPage;
import static com.valtavik.ta.prefs.OptionsTest.pageList;
import static com.valtavik.ta.prefs.OptionsTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import com.valtavik.library.common.ads.ConsentDialog;
import com.valtavik.ta.TableDriver;
import com.valtavik.ta.base.R;
import com.valtavik.ta.theme.ThemeActivity;
import com.valtavik.ta.view.MessageDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The entries of the options pages open what they name. */
@RunWith(RobolectricTestRunner.class)
public class OptionsEntriesTest {

    @Test
    public void aboutEntries() throws Exception {
        // The about page holds the version, privacy policy, mail and ads consent rows tapped
        // below, in that order.
        OptionsActivityWithFragment about = openPage(new TableDriver(35), R.string.pref_about);
        ListView list = pageList(about);
        tapRow(list, about.getString(R.string.pref_version));
        assertEquals("file:///android_asset/en/1.0/version.html", HelpVersionShareTest.loadedAsset(ShadowDialog.getLatestDialog()));
        tapRow(list, about.getString(R.string.pref_privacy_policy));
        // The privacy policy dialog loads its own asset, checked the same way as the version
        // notes.
        assertEquals("file:///android_asset/policy/en/policy.html", HelpVersionShareTest.loadedAsset(ShadowDialog.getLatestDialog()));
        tapRow(list, about.getString(R.string.pref_send_mail));
        // Mail goes through a chooser whose wrapped intent carries ACTION_SEND.
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // The dialog shown before the tap is kept so the consent dialog can be told apart from it.
        Dialog before = ShadowDialog.getLatestDialog();
        tapRow(list, about.getString(R.string.pref_ads_consent));
        // TableDriver.idle runs pending work before the latest dialog is read, so the consent
        // dialog has time to appear.
        TableDriver.idle(500);
        Dialog consent = ShadowDialog.getLatestDialog();
        assertTrue(consent != before && consent instanceof ConsentDialog && consent.isShowing());
    }

    @Test
    public void generalHelpAndDisplayTheme() throws Exception {
        // A single table serves both pages, each opened from the menu again through openPage.
        TableDriver t = new TableDriver(36);
        OptionsActivityWithFragment general = openPage(t, R.string.pref_general);
        tapRow(pageList(general), general.getString(R.string.pref_help));
        assertTrue(ShadowDialog.getLatestDialog() instanceof MessageDialog);
        assertEquals("file:///android_asset/help/en/index.html", HelpVersionShareTest.loadedAsset(ShadowDialog.getLatestDialog()));

        OptionsActivityWithFragment display = openPage(t, R.string.pref_ihm_cat);
        tapRow(pageList(display), display.getString(R.string.pref_go_to_theme));
        // The theme row starts ThemeActivity by its class name rather than opening a dialog.
        assertEquals(ThemeActivity.class.getName(), shadowOf(display).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void socialFixAchievementsAsksThenClearsThem() throws Exception {
        OptionsActivityWithFragment social = openPage(new TableDriver(37), R.string.pref_social_gaming);
        ListView list = pageList(social);
        // The Google row is tapped before the fix-achievements row, which is then expected to ask
        // for confirmation.
        tapRow(list, social.getString(R.string.pref_use_google));
        tapRow(list, social.getString(R.string.pref_fix_achievements));
        Dialog ask = ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.yesButton).performClick();
        // Yes in the confirmation shows the achievements-fixed toast.
        assertEquals(social.getString(R.string.pref_achievements_fixed), ShadowToast.getTextOfLatestToast());
    }
}
