/*
 * Checks the Drive backup adapter end to end inside a minimal game activity: writing text, reading
 * it back into a data source, deleting the file, and syncing. Each adapter call returns whether it
 * started the sign-in screen. signIn then builds that screen from the recorded intent, passes its
 * result to the activity, drains the looper many times and returns the latest toast, which is how
 * each operation reports its outcome. Each call uses its own request code. The steps of the first
 * test run in order against the same file name.
 */
package com.valtavik.library.common.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.SignInHubActivity;
import com.valtavik.library.common.AbstractGameActivity;
import com.valtavik.library.common.Prioritized;
import com.valtavik.library.common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The Drive backup started from an activity: write, read back, clean and sync, each through the sign-in screen and onActivityResult. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GDriveAdapterTest {

	/**
	 * Fills the abstract hooks with empty values so the activity can be built.
	 */
	public static class HostActivity extends AbstractGameActivity {
		@Override protected void handleVersion(boolean versionChanged) { }
		@Override protected String getPrimaryUrl() { return null; }
		@Override protected String getSecondaryUrl() { return null; }
		@Override protected String getRateUrl() { return null; }
		@Override public CharSequence getGameTitle() { return "test"; }
	}

	/** A data source that takes the text read when it is not empty. */
	static final class Source implements Prioritized {
		/**
		 * Holds the last text passed to getRank, so a test can see what a read delivered.
		 */
		String content;
		@Override public int getRank(String content) {
			this.content = content;
			// Ranks empty text 1 and other text 0; the second test expects a read of an empty file
			// to end with the cannot-read message.
			return content.isEmpty() ? 1 : 0;
		}
	}

	private final HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();

	/** The user goes through the sign-in screen, whose result comes back to the activity. */
	private String signIn(boolean started) {
		assertTrue(started);
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		// The sign-in activity is built from the recorded request, and its result code and intent
		// are handed back to the activity as if it had finished.
		SignInHubActivity hub = Robolectric.buildActivity(SignInHubActivity.class, request.intent).create().get();
		shadowOf(activity).receiveResult(request.intent, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
		// Idles repeatedly, so tasks posted by earlier tasks also run before the toast is read.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void writesReadsBackAndCleans() {
		Source source = new Source();
		assertEquals(activity.getString(R.string.data_saved_on_cloud),
				signIn(new GDriveAdapter(activity, 7001, "scores.json", source).write("{\"best\":120}", false)));
		assertEquals(activity.getString(R.string.data_saved_on_cloud),
				signIn(new GDriveAdapter(activity, 7002, "scores.json", source).write("{\"best\":150,\n\"games\":3}", false)));

		assertEquals(activity.getString(R.string.restoring_data_ok),
				signIn(new GDriveAdapter(activity, 7003, "scores.json", source).read(false)));
		// a text of several lines comes back with its line breaks
		assertEquals("{\"best\":150,\n\"games\":3}", source.content);

		assertEquals(activity.getString(R.string.gdrive_clean_ok), signIn(new GDriveAdapter(activity, 7004, null, null).clean()));
		// Reset so the check after the read shows whether anything reached the source.
		source.content = null;
		assertEquals(activity.getString(R.string.restoring_data_no_drive_file),
				signIn(new GDriveAdapter(activity, 7005, "scores.json", source).read(false)));
		// After clean, the read finds no file, and nothing is passed to getRank.
		assertNull(source.content);

		assertEquals(activity.getString(R.string.gdrive_sync_ok), signIn(new GDriveAdapter(activity, 7006, null, null).sync()));
	}

	@Test
	public void statusComesFromTheContentRead() {
		Source source = new Source();
		signIn(new GDriveAdapter(activity, 7011, "empty.json", source).write("", true));

		assertEquals(activity.getString(R.string.restoring_data_cannot_read),
				signIn(new GDriveAdapter(activity, 7012, "empty.json", source).read(false)));
		// The empty text still reaches the source, which ranks it 1.
		assertEquals("", source.content);
	}
}
