/*
 * Runs under Robolectric with a plain Application. It checks that the cached loader and a direct
 * parse with AppCompatColorStateListInflater agree on a selector resource, and that the drawable
 * loader returns a stateful selector drawable.
 */
package android.support.v7.c.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v7.appcompat.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The AppCompat resource loaders: a colour state list from a selector resource and a drawable. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppCompatResourcesTest {

	/**
	 * A fully set-up activity supplies the resources and theme that inflation needs.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * PRESSED holds the enabled and pressed states; PLAIN is an empty state set.
	 */
	private static final int[] PRESSED = {android.R.attr.state_enabled, android.R.attr.state_pressed};
	private static final int[] PLAIN = {};

	@Test
	public void loadsColorStateListAndDrawable() throws Exception {
		int id = R.color.abc_hint_foreground_material_dark;
		ColorStateList loaded = AppCompatResources.getColorStateList(activity, id);
		// the selector parser of this package reads the same items, with their alpha applied
		ColorStateList parsed = AppCompatColorStateListInflater.createFromXml(activity.getResources(), activity.getResources().getXml(id), activity.getTheme());

		// The two states must give different colors, so the equality checks below really compare
		// two distinct items.
		assertNotEquals(loaded.getColorForState(PRESSED, 0), loaded.getColorForState(PLAIN, 0));
		assertEquals(loaded.getColorForState(PRESSED, 0), parsed.getColorForState(PRESSED, 0));
		assertEquals(loaded.getColorForState(PLAIN, 0), parsed.getColorForState(PLAIN, 0));
		// The parsed plain-state color must be partly transparent, which shows alpha reaches the
		// parsed result.
		assertTrue(Color.alpha(parsed.getColorForState(PLAIN, 0)) < 255);

		// A resource id from the common library's R class works here too; the drawable is loaded
		// through AppCompatDrawableManager.
		Drawable drawable = AppCompatResources.getDrawable(activity, com.valtavik.library.common.R.drawable.grey_button_selector);
		assertTrue(drawable instanceof StateListDrawable);
		assertTrue(drawable.isStateful());
	}
}
