/*
 * Builds a ColorStateList from a color state list XML resource whose root tag must be selector.
 * createFromXml skips ahead to the first start tag, checks its name, and hands the parser, still
 * on that tag, to inflate. inflate reads each item child into a state set and a color. The
 * attribute set is a live view of the same parser, so it describes whatever tag the parser is on
 * and must be read before the parser advances. A theme, when given, resolves themed references in
 * the item attributes.
 */
package android.support.v7.c.a;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.appcompat.R;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.Xml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

final class AppCompatColorStateListInflater {

    private static ColorStateList inflate(Resources resources, XmlPullParser xmlPullParser, AttributeSet attributeSet, Resources.Theme theme) throws IOException, XmlPullParserException {
        TypedArray typedArray;
        // Items count only one level below the selector; deeper tags are skipped, and the first
        // end tag above that level (the selector's own) ends the loop.
        int innerDepth = xmlPullParser.getDepth() + 1;
        // Starts with twenty slots; listSize counts the used ones, and the result is cut to that
        // length at the end.
        int[][] stateSpecList = new int[20][];
        int[] colorList = new int[stateSpecList.length];
        int listSize = 0;
        while (true) {
            int type = xmlPullParser.next();
            if (type == XmlPullParser.END_DOCUMENT) {
                break;
            }
            int depth = xmlPullParser.getDepth();
            if (depth < innerDepth && type == XmlPullParser.END_TAG) {
                break;
            }
            if (type == XmlPullParser.START_TAG && depth <= innerDepth && xmlPullParser.getName().equals("item")) {
                if (theme == null) {
                    // Without a theme the attributes are read as written, so theme attribute
                    // references in an item are not resolved.
                    typedArray = resources.obtainAttributes(attributeSet, R.styleable.ColorStateListItem);
                } else {
                    typedArray = theme.obtainStyledAttributes(attributeSet, R.styleable.ColorStateListItem, 0, 0);
                }
                // Magenta is used as the fallback color
                int color = typedArray.getColor(R.styleable.ColorStateListItem_android_color, Color.MAGENTA);
                // android:alpha takes precedence over the app alpha attribute; with neither, the
                // factor stays 1 and the color keeps its own alpha.
                float alphaMod = 1.0f;
                if (typedArray.hasValue(R.styleable.ColorStateListItem_android_alpha)) {
                    alphaMod = typedArray.getFloat(R.styleable.ColorStateListItem_android_alpha, 1.0f);
                } else if (typedArray.hasValue(R.styleable.ColorStateListItem_alpha)) {
                    alphaMod = typedArray.getFloat(R.styleable.ColorStateListItem_alpha, 1.0f);
                }
                typedArray.recycle();
                // Every attribute other than the color and the two alphas is taken as a state: an
                // item with android:color, android:state_pressed="true" and
                // android:state_enabled="false" gives {state_pressed, -state_enabled}.
                int attributeCount = attributeSet.getAttributeCount();
                int[] stateSpec = new int[attributeCount];
                int stateSpecSize = 0;
                for (int i = 0; i < attributeCount; i++) {
                    int attributeNameResource = attributeSet.getAttributeNameResource(i);
                    if (attributeNameResource != android.R.attr.color && attributeNameResource != android.R.attr.alpha && attributeNameResource != R.attr.alpha) {
                        int nextStateSpecSize = stateSpecSize + 1;
                        // A state set to false is stored as a negative id
                        if (!attributeSet.getAttributeBooleanValue(i, false)) {
                            attributeNameResource = -attributeNameResource;
                        }
                        stateSpec[stateSpecSize] = attributeNameResource;
                        stateSpecSize = nextStateSpecSize;
                    }
                }
                int[] trimmedStateSpec = StateSet.trimStateSet(stateSpec, stateSpecSize);
                // The factor scales the color's own alpha: 0x80FF0000 has alpha 128, so an alpha
                // of 0.5 gives round(64.0) = 64 and stores 0x40FF0000. The reassignment keeps
                // whatever array append returns.
                colorList = GrowingArrayUtils.append(colorList, listSize, ColorUtils.setAlphaComponent(color, Math.round(Color.alpha(color) * alphaMod)));
                int nextListSize = listSize + 1;
                stateSpecList = GrowingArrayUtils.append(stateSpecList, listSize, trimmedStateSpec);
                listSize = nextListSize;
            }
        }
        // Copying exactly listSize entries drops the unused slots; a selector with no items yields
        // a list with zero states.
        int[] colors = new int[listSize];
        int[][] stateSpecs = new int[listSize][];
        System.arraycopy(colorList, 0, colors, 0, listSize);
        System.arraycopy(stateSpecList, 0, stateSpecs, 0, listSize);
        return new ColorStateList(stateSpecs, colors);
    }

    public static ColorStateList createFromXml(Resources resources, XmlPullParser xmlPullParser, Resources.Theme theme) throws IOException, XmlPullParserException {
        int next;
        AttributeSet attributeSet = Xml.asAttributeSet(xmlPullParser);
        // Skips anything before the first START_TAG, stopping at END_DOCUMENT.
        do {
            next = xmlPullParser.next();
            if (next == XmlPullParser.START_TAG) {
                break;
            }
        } while (next != XmlPullParser.END_DOCUMENT);
        // Reached only when the document ends before any element appears.
        if (next != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        }
        String name = xmlPullParser.getName();
        // Any other root name is rejected, with the parser position included in the message.
        if (name.equals("selector")) {
            return inflate(resources, xmlPullParser, attributeSet, theme);
        }
        throw new XmlPullParserException(xmlPullParser.getPositionDescription() + ": invalid color state list tag " + name);
    }
}
