/*
 * Checks that preferences exported to XML import back with their types and values. The exporter
 * writes the default shared preferences, the test clears them, and importXml parses the text with
 * a SAX reader whose handler writes each entry back. A second test feeds hand-written XML, where a
 * value that does not parse for its type is skipped and the others are kept.
 */
package com.valtavik.library.common.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valtavik.library.common.ActionUtils;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** Options export and import: PreferenceXmlExporter writes the preferences, PreferenceFileXMLHandler reads them back the way OptionsPreferences parses the file. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PreferenceXmlTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

	private void importXml(CharSequence xml) throws Exception {
		// The reader is set not to load external entities, so only the given text decides the
		// imported values.
		XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
		xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		xr.setContentHandler(new PreferenceFileXMLHandler(activity, prefs));
		xr.parse(new InputSource(new StringReader(xml.toString())));
	}

	@Test
	public void exportedPreferencesAreImportedBack() throws Exception {
		// One entry of each stored type: a long beyond int range, a float, and a string with
		// XML-special characters that must be escaped on export and come back unchanged.
		prefs.edit().putBoolean("fullscreen", true).putInt("maxPoints", 250).putLong("CtrlTs", 1234567890123L)
				.putFloat("speed", 1.5f).putString("bot1Name", "Ana & <Bo>").putString("version", "0.1").commit();
		CharSequence xml = PreferenceXmlExporter.exportToXml(prefs, new String[0]);
		// Cleared so that every value read after the import comes from the XML.
		prefs.edit().clear().commit();

		importXml(xml);

		assertTrue(prefs.getBoolean("fullscreen", false));
		assertEquals(250, prefs.getInt("maxPoints", 0));
		assertEquals(1234567890123L, prefs.getLong("CtrlTs", 0));
		assertEquals(1.5f, prefs.getFloat("speed", 0), 0f);
		assertEquals("Ana & <Bo>", prefs.getString("bot1Name", null));
		// the running version replaces the imported one
		assertEquals(ActionUtils.getVersionName(activity), prefs.getString("version", null));
	}

	@Test
	public void badValuesAreLeftOut() throws Exception {
		// "x" is not an integer, so lives is dropped; "TRUE" in capitals is still read as true.
		importXml("<map><int name=\"lives\" value=\"x\" /><boolean name=\"sound\" value=\"TRUE\" /></map>");

		assertFalse(prefs.contains("lives"));
		assertTrue(prefs.getBoolean("sound", false));
	}
}
