/*
 * Robolectric tests of the options screen, with helpers reused by OptionsEntriesTest: openPage
 * clicks Options on the table, starts the launched OptionsActivityWithFragment through start, then
 * taps the wanted header with tapRow, which finds a row by matching its text recursively with
 * hasText. pageList reads the list of the fragment then shown. The tests check that a rules option
 * set on its page is carried by the next game, that the start dialog's more-rules link opens the
 * rules page directly, and that preferences exported to external storage are restored by an
 * import.
 */
package com.valtavik.ta.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valtavik.ta.TableDriver;
import com.valtavik.ta.base.R;
import com.valtavik.ta.prefs.fragment.OptionsRulesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Options from the main menu, a rules preference carried by the next game, export and import. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

    /**
     * setup runs the activity through create, start and resume; idling the main looper then lets
     * posted work such as fragment transactions finish before the caller reads the screen.
     */
    static OptionsActivityWithFragment start(Intent intent) {
        OptionsActivityWithFragment options = Robolectric.buildActivity(OptionsActivityWithFragment.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return options;
    }

    /** Taps the row showing text in list (a header or a preference). */
    public static void tapRow(ListView list, String text) {
        // getView with a null convertView builds a fresh row for each position, not the one on
        // screen; performItemClick still sends position i to the list's click listener.
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (hasText(row, text)) {
                list.performItemClick(row, i, adapter.getItemId(i));
                return;
            }
        }
        // No row matched, so the test fails naming the missing text.
        throw new AssertionError("no row " + text);
    }

    /**
     * Depth-first search: a TextView answers for itself and its text must equal the given one
     * exactly, while any other non-group view gives false because the loop condition checks the
     * type before casting.
     */
    static boolean hasText(View view, String text) {
        if (view instanceof TextView) {
            return text.equals(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Options from the menu, then the page of that header (shown in place of the headers). */
    public static OptionsActivityWithFragment openPage(TableDriver t, int headerTitle) {
        // The Options entry is found by its shown text in the table's window.
        assertTrue(TableDriver.clickText(t.activity.getWindow().getDecorView(), t.activity.getString(R.string.options)));
        // The options activity is built from the intent the table activity launched, so its extras
        // are those of the real menu.
        OptionsActivityWithFragment options = start(shadowOf(t.activity).getNextStartedActivity());
        // android.R.id.list is the list of headers; the idle after the tap lets the header's page
        // replace the headers.
        tapRow((ListView) options.findViewById(android.R.id.list), options.getString(headerTitle));
        shadowOf(Looper.getMainLooper()).idle();
        return options;
    }

    public static ListView pageList(Activity page) {
        // The first fragment of the manager is taken to be the page shown.
        Fragment fragment = page.getFragmentManager().getFragments().get(0);
        return (ListView) fragment.getView().findViewById(android.R.id.list);
    }

    @Test
    public void aRulesOptionChangedThereIsTheOneTheNextGameCarries() throws Exception {
        TableDriver t = new TableDriver(31);
        OptionsActivityWithFragment rules = openPage(t, R.string.pref_rules_cat);
        assertTrue(rules.getFragmentManager().getFragments().get(0) instanceof OptionsRulesFragment);
        // The blind bet preference starts false, so one tap turns it on and the default
        // preferences then hold true.
        tapRow(pageList(rules), rules.getString(R.string.pref_blind_bet));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(rules).getBoolean("blindBet", false));
        // Options is closed before the new game starts, so the game reads the stored rules.
        rules.finish();

        t.newGame();
        // The new game's rules carry the blind bet set on the page.
        assertTrue(t.ctrl().getGameContext().getGameRules().isBlindBet());
    }

    @Test
    public void theMoreRulesLinkOfTheStartDialogOpensTheRulesPageDirectly() throws Exception {
        TableDriver t = new TableDriver(33);
        // The Start button opens the start dialog that holds the more-rules link.
        t.view(R.id.StartButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.moreRulesLink).performClick();
        Intent intent = shadowOf(t.activity).getNextStartedActivity();
        // PreferenceActivity.EXTRA_SHOW_FRAGMENT names the rules fragment, so the screen opens
        // straight on that page instead of the headers.
        assertEquals(OptionsRulesFragment.class.getName(), intent.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));
        OptionsActivityWithFragment rules = start(intent);
        assertTrue(rules.getFragmentManager().getFragments().get(0) instanceof OptionsRulesFragment);
        // the page is configured: without a game running, its "next game" notice is removed
        ListView list = pageList(rules);
        assertEquals(5, list.getAdapter().getCount()); // the category and its four rules
        // The result intent records that the page was opened from the start dialog.
        assertEquals("StartGameDialog", shadowOf(rules).getResultIntent().getStringExtra("originExtra"));
    }

    @Test
    public void preferencesExportedAsXmlComeBackOnImport() throws Exception {
        TableDriver t = new TableDriver(32);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(t.activity);
        // commit writes synchronously, so Alice is stored before the export reads the preferences.
        prefs.edit().putString("playerName", "Alice").commit();
        OptionsActivityWithFragment general = openPage(t, R.string.pref_general);
        // with no writable storage, no toast says that the preferences were exported
        File storage = Environment.getExternalStorageDirectory();
        // Pointing external storage at a missing subdirectory makes the export fail; the real
        // directory is restored before the second export.
        ShadowEnvironment.setExternalStorageDirectory(new File(storage, "missing").toPath());
        tapRow(pageList(general), general.getString(R.string.pref_export_prefs));
        assertNotEquals(general.getString(R.string.prefs_exported, "TarotAfricainAndr/preferences/settings.xml"),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        tapRow(pageList(general), general.getString(R.string.pref_export_prefs));
        File exported = new File(Environment.getExternalStorageDirectory(), "TarotAfricainAndr/preferences/settings.xml");
        assertTrue(exported.exists());

        // Bob replaces Alice so only a working import can bring Alice back.
        prefs.edit().putString("playerName", "Bob").commit();
        tapRow(pageList(general), general.getString(R.string.pref_import_prefs));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button confirms the import; idling the looper lets it run before the toast
        // and value are read.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(general.getString(R.string.prefs_import_ok), ShadowToast.getTextOfLatestToast());
        assertEquals("Alice", prefs.getString("playerName", null));
        // the options screen restarts with result 999
        assertTrue(general.isFinishing());
        assertEquals(999, shadowOf(general).getResultCode());
    }
}
