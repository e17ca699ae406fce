/*
 * Robolectric tests that drive the table activity through TableDriver and check three menu
 * features: help and the version label open dialogs whose web views load bundled HTML assets, a
 * settings file and statistics database left on external storage are offered and imported once the
 * startup version notes are dismissed, and every item of the share popup starts an activity.
 * loadedAsset is shared with OptionsEntriesTest, which reuses it to check the same assets from the
 * options pages. Each test builds its own TableDriver, and the update test cleans up the files it
 * writes so the other tests start without them.
 */
package com.valtavik.ta.prefs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.valtavik.ta.TableDriver;
import com.valtavik.ta.base.R;
import com.valtavik.ta.view.MessageDialog;
import com.valtavik.ta.view.VersionDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Help and the version label open their dialogs and assets; the share menu. */
@RunWith(RobolectricTestRunner.class)
public class HelpVersionShareTest {

    /** The page the dialog's web view loaded, after checking the asset behind it exists. */
    static String loadedAsset(Dialog dialog) throws Exception {
        // Both MessageDialog and VersionDialog are read through the same R.id.webview, so each
        // must hold its web view under that id for this helper to work.
        WebView web = (WebView) dialog.findViewById(R.id.webview);
        String url = shadowOf(web).getLastLoadedUrl();
        dialog.getContext().getAssets().open(url.substring("file:///android_asset/".length())).close();
        return url;
    }

    @Test
    public void helpAndTheVersionLabelOpenTheirDialogsWithTheirAssets() throws Exception {
        TableDriver t = new TableDriver(41);
        // clickText reports whether a view showing that text was found and clicked, so the
        // assertion fails early if the Help entry is absent.
        assertTrue(TableDriver.clickText(t.activity.getWindow().getDecorView(), t.activity.getString(R.string.help)));
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help instanceof MessageDialog && help.isShowing());
        assertEquals("file:///android_asset/help/en/index.html", loadedAsset(help));
        // Help is closed before the version label is tapped, so the next dialog read is the
        // version dialog and not the help one still showing.
        help.dismiss();

        t.view(R.id.app_version).performClick();
        Dialog version = ShadowDialog.getLatestDialog();
        assertTrue(version instanceof VersionDialog && version.isShowing());
        assertEquals("file:///android_asset/en/1.0/version.html", loadedAsset(version));
    }

    @Test
    public void afterAnUpdateTheVersionNotesOfferToImportTheSavedSettings() throws Exception {
        // The saved settings and statistics must exist before TableDriver starts the activity,
        // because the offer to import them comes from the startup path.
        File saved = new File(Environment.getExternalStorageDirectory(), "TarotAfricainAndr/preferences/settings.xml");
        saved.getParentFile().mkdirs();
        Files.write(saved.toPath(), "<map><string name=\"playerName\">Carol</string></map>".getBytes("UTF-8"));
        File savedStats = new File(Environment.getExternalStorageDirectory(), "TarotAfricainAndr/TAStats");
        // A null cursor factory creates an empty SQLite file; its exact bytes are compared with
        // the imported copy at the end.
        SQLiteDatabase.openOrCreateDatabase(savedStats, null).close();
        // installed three days ago, last run with an older version
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("installValue", System.currentTimeMillis() - 3 * 24 * 3600 * 1000L).putString("version", "0.9").commit();
        try {
            // Starting with an install time in the past and an older stored version makes the
            // activity show the version notes.
            TableDriver t = new TableDriver(42);
            Dialog version = null;
            // Several dialogs can be shown at startup; the loop keeps the last VersionDialog among
            // them, leaving version null if none was shown.
            for (Dialog shown : ShadowDialog.getShownDialogs()) {
                version = shown instanceof VersionDialog ? shown : version;
            }
            // Dismissing the notes is what brings up the import offer; idle lets the posted work
            // run before the latest dialog is read.
            version.dismiss();
            TableDriver.idle(100);
            Dialog offer = ShadowDialog.getLatestDialog();
            // Comparing with the version dialog proves a new dialog was shown rather than the
            // notes still being the latest.
            assertTrue(offer != version && offer.isShowing());
            offer.findViewById(R.id.yesButton).performClick();
            assertEquals("Carol", t.activity.getStringSetting("playerName", null));
            assertTrue(t.activity.getBooleanSetting("IMPORTED", false));
            // both were offered and both are imported: the statistics too
            assertArrayEquals(Files.readAllBytes(savedStats.toPath()),
                    Files.readAllBytes(t.activity.getDatabasePath("TAStats").toPath()));
        } finally {
            // Deleting both files keeps them off shared external storage, so the stats import test
            // still finds no backup.
            savedStats.delete();
            saved.delete();
        }
    }

    @Test
    public void eachShareItemFiresItsIntent() throws Exception {
        TableDriver t = new TableDriver(43);
        t.view(R.id.share).performClick();
        // The share button opens a popup window; each child of its content view is one share item.
        ViewGroup panel = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        List<String> fired = new ArrayList<>();
        for (int i = 0; i < panel.getChildCount(); i++) {
            panel.getChildAt(i).performClick();
            // getNextStartedActivity pops the oldest unread started intent, so each click is
            // expected to start one activity.
            Intent intent = shadowOf(t.activity).getNextStartedActivity();
            // Chooser intents are unwrapped to their inner action; other intents are recorded by
            // their data URI, where String.valueOf turns absent data into "null".
            fired.add(Intent.ACTION_CHOOSER.equals(intent.getAction())
                    ? ((Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction() : String.valueOf(intent.getData()));
        }
        // Six items were clicked: the fourth sends through a chooser and the sixth opens a web
        // address.
        assertEquals(6, fired.size());
        assertEquals(Intent.ACTION_SEND, fired.get(3));
        assertTrue(fired.get(5).startsWith("http"));
        // One of the items must have stored checkGameRated_ as true.
        assertTrue(t.activity.getBooleanSetting("checkGameRated_", false));
    }
}
