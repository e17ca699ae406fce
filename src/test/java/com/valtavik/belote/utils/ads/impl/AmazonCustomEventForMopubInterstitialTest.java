/*
 * Checks, under Robolectric, that the Amazon interstitial custom event tells its MoPub listener it
 * loaded and then that it was shown, in that order. A real activity is built, and the event gets a
 * listener that records each callback in a list. The main looper is drained so the queued load
 * work runs, then show is called.
 */
package com.valtavik.belote.utils.ads.impl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.mopub.mobileads.CustomEventInterstitial;
import com.mopub.mobileads.MoPubErrorCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The Amazon interstitial MoPub mediates: requested, it loads and tells MoPub, then shows. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AmazonCustomEventForMopubInterstitialTest {

	@Test
	public void loadsReportsToMopubThenShows() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Each callback adds one word, so the final string shows both which callbacks fired and
		// their order; a failure would add "failed" and break the equality.
		final List<String> events = new ArrayList<>();
		AmazonCustomEventForMopubInterstitial event = new AmazonCustomEventForMopubInterstitial();
		event.loadInterstitial(activity, new CustomEventInterstitial.CustomEventInterstitialListener() {
			public void onInterstitialLoaded() { events.add("loaded"); }
			public void onInterstitialFailed(MoPubErrorCode errorCode) { events.add("failed"); }
			public void onInterstitialShown() { events.add("shown"); }
		}, new HashMap<String, Object>(), new HashMap<String, String>());
		// Runs the work the load posted to the main looper, so "loaded" is recorded before show is
		// called.
		shadowOf(Looper.getMainLooper()).idle();
		event.showInterstitial();
		assertEquals("[loaded, shown]", events.toString());
	}
}
