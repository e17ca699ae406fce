/*
 * Checks GameHelper sign-in. A sign-in request is started for a result, onActivityResult handles
 * that result, and the listener is told of success; a cancelled result leaves the user signed out.
 * The helper and a success counter are fields used by both tests. After each result the main
 * looper is drained, so posted completion work runs before signInPending, isSignedIn and the
 * player are checked.
 */
package com.valtavik.library.common.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.SignInHubActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** Play Games sign-in: the sign-in screen's result completes it, and a returning signed-in user is told the same. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GameHelperTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private int successes;
	private final GameHelper helper = new GameHelper(activity, new GameHelper.Listener() {
		@Override public void onSignInError() { }
		// Counts successes, so the test can tell a first sign-in (1) from the one that follows for
		// a returning user (2).
		@Override public void onSignInSuccess() { successes++; }
	});

	@Test
	public void signInScreenResultCompletesSignIn() {
		helper.signIn(activity);
		assertTrue(helper.signInPending);
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		// The helper starts sign-in with request code 21002; below, the code 5000 is not handled.
		assertEquals(21002, request.requestCode);
		SignInHubActivity hub = Robolectric.buildActivity(SignInHubActivity.class, request.intent).create().get();

		// The result is handled and returns true only because its request code is the helper's
		// own.
		assertTrue(helper.onActivityResult(request.requestCode, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent()));
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(helper.signInPending);
		assertTrue(helper.isSignedIn());
		assertNotNull(helper.player);
		assertEquals(1, successes);

		// a returning user: already signed in, the listener is told again
		new GameHelper(activity, helper.listener).signIn(activity);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, successes);
	}

	@Test
	public void cancelledSignInLeavesUserSignedOut() {
		helper.signIn(activity);
		// A result with a foreign request code is not handled and returns false.
		assertFalse(helper.onActivityResult(5000, Activity.RESULT_OK, null));
		// A cancelled result with the helper's code is handled: it ends the pending sign-in and
		// reports no success.
		assertTrue(helper.onActivityResult(21002, Activity.RESULT_CANCELED, null));
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(helper.signInPending);
		assertFalse(helper.isSignedIn());
		assertEquals(0, successes);
	}
}
