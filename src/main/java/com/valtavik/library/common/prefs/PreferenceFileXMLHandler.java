/*
 * Imports typed preference entries from XML into SharedPreferences: boolean, int, long, float and
 * string elements under a root, as the exporter writes them. startDocument opens one editor, and
 * startElement and characters collect each entry's key and value. endElement converts and stores
 * each entry, and endDocument adds "version", applies all edits together and clears its
 * references. A second parse with the same instance therefore fails at startDocument.
 */
package com.valtavik.library.common.prefs;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.valtavik.library.common.ActionUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PreferenceFileXMLHandler extends DefaultHandler {

    private SharedPreferences defaultPreferences;
    private Editor prefEditor;

    private String currentKey;
    private String currentValue;

	/**
	 * Non-null only inside a string element, whose value comes from text content instead of a
	 * value attribute.
	 */
	StringBuilder buff = null;
	private Activity activity;

    public PreferenceFileXMLHandler(Activity activity, SharedPreferences defaultPreferences) {
        super();
        this.defaultPreferences = defaultPreferences;
        this.activity = activity;
    }

	@Override // Start parsing XML doc
	public void startDocument() throws SAXException {
		super.startDocument();
        prefEditor = defaultPreferences.edit();
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);
        // Matching uses localName, which the parser only fills when it reports namespaces;
        // otherwise the qualified name stands in for it.
        if (localName == null || localName.length() == 0) localName = name;
        // Other elements, such as the root, are skipped and leave the key and value untouched.
        if ("boolean".equalsIgnoreCase(localName) || "int".equalsIgnoreCase(localName)
                || "long".equalsIgnoreCase(localName) || "float".equalsIgnoreCase(localName)
                || "string".equalsIgnoreCase(localName)) {
			currentKey = attributes.getValue("name");
            if ("string".equalsIgnoreCase(localName))
				buff = new StringBuilder();
            else
				currentValue = attributes.getValue("value");
        }
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		super.endElement(uri, localName, name);
        if (localName == null || localName.length() == 0) localName = name;
        if ("string".equalsIgnoreCase(localName)) {
			// For strings the collected text becomes the value, so an empty element still stores
			// an empty string.
			currentValue = buff.toString();
			buff = null;
        }
        // An element missing its name or value stores nothing; after a store both are reset, so no
        // value carries into the next element.
        if ((this.currentValue != null) && (this.currentKey != null)) {
            if ("boolean".equalsIgnoreCase(localName))
                putBooleanValue(currentKey, this.currentValue);
            else if ("int".equalsIgnoreCase(localName))
                putIntValue(currentKey, this.currentValue);
            else if ("long".equalsIgnoreCase(localName))
                putLongValue(currentKey, this.currentValue);
            else if ("float".equalsIgnoreCase(localName))
                putFloatValue(currentKey, this.currentValue);
            else if ("string".equalsIgnoreCase(localName))
                putStringValue(currentKey, this.currentValue);
			currentValue = null;
			currentKey = null;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		// SAX may split one text node across several calls, so text is appended rather than
		// assigned.
		if (buff != null) {
			for (int i = start; i < start + length; i++) {
				buff.append(ch[i]);
			}
		}
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
        // Put last, so the running app's version name replaces any "version" entry read from the
        // file.
        prefEditor.putString("version", ActionUtils.getVersionName(activity));
        // apply writes in the background; if parsing throws before endDocument, none of the edits
        // are applied.
        prefEditor.apply();
		prefEditor = null;
        defaultPreferences = null;
		activity = null;
	}

    /* Setters */
    public void putStringValue(String key, String value) {
        if (key != null)
            prefEditor.putString(key, value);
    }

    public void putBooleanValue(String key, String value) {
        if (key != null)
            prefEditor.putBoolean(key, Boolean.parseBoolean(value));
    }

    public void putFloatValue(String key, String value) {
        if (key != null)
            try {
                // A value that fails to parse, such as "abc", is dropped silently, and the stored
                // key keeps its old value.
                prefEditor.putFloat(key, Float.parseFloat(value));
            } catch (Exception ignore) {
            }
    }

    public void putIntValue(String key, String value) {
        if (key != null)
            try {
                prefEditor.putInt(key, Integer.parseInt(value));
            } catch (Exception ignore) {
            }
    }

    public void putLongValue(String key, String value) {
        if (key != null)
            try {
                prefEditor.putLong(key, Long.parseLong(value));
            } catch (Exception ignore) {

            }
    }
}
