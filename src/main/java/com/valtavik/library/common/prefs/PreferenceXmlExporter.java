/*
 * Serializes every SharedPreferences entry into an XML string under a map root, one element per
 * entry named after the value's type. Keys that end with any given suffix are skipped. Any failure
 * is logged and gives null.
 */
package com.valtavik.library.common.prefs;

import android.content.SharedPreferences;
import android.util.Log;
import android.util.Xml;

import java.io.StringWriter;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

public final class PreferenceXmlExporter {

    // ===========================================================
    // Methods
    // ===========================================================

    public static CharSequence exportToXml(SharedPreferences prefs, String[] ignored) {
        try {
            XmlSerializer xs = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            xs.setOutput(writer);

            // Write <?xml declaration with encoding (if encoding not null) and standalone flag (if
            // standalone not null)
            xs.startDocument("UTF-8", true);

            xs.startTag("", "map");

            @SuppressWarnings("unchecked")
            Map<String, Object> options = (Map<String, Object>) prefs.getAll();
            for (Map.Entry<String, Object> entry : options.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                // Null values are skipped; ignored must be non-null, or endsWithAny throws and the
                // whole export returns null.
                if (!endsWithAny(key, ignored) && value != null) {
                    // Locale.US keeps type names stable: in a Turkish locale "Integer" would
                    // lowercase with a dotless i and miss the int match.
                    String valueType = value.getClass().getSimpleName().toLowerCase(Locale.US);
                    // For example, Integer 5 under key k becomes an int element with name k and
                    // value 5, which is the form the import handler reads.
                    if ("integer".equals(valueType))
                        valueType = "int";
                    xs.startTag("", valueType);
                    xs.attribute("", "name", key);
                    if (!"string".equals(valueType)) { // attributes for value
                        xs.attribute("", "value", String.valueOf(value));
                    } else { // text content
                        // Strings go into element text, which is where the import handler collects
                        // string values.
                        xs.text(String.valueOf(value));
                    }
                    xs.endTag("", valueType);
                }// else ignore
            }

            xs.endTag("", "map");

            xs.endDocument();
            // The writer's own buffer is returned as the CharSequence.
            return writer.getBuffer();
        } catch (Exception e) {
            Log.e("OptionExport", "Cannot create pref xml file : ", e);
            return null;
        }
    }

    private static boolean endsWithAny(String key, String[] filter) {
        for (String suffix : filter) {
            if (key != null && key.endsWith(suffix))
                return true;
        }
        return false;
    }

}
