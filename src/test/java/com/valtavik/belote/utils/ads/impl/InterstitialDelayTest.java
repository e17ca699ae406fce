/*
 * Checks that AdsManager shows an interstitial after one game and holds back the next one while
 * the minimum time between two has not passed. The test starts AdsManager with the Android ad
 * manager and clears its timers. It stores a personalized consent so checkConsent unblocks ads
 * without a dialog. It then plays two games through nextGame and looks at the activities the host
 * started after each.
 */
package com.valtavik.belote.utils.ads.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdActivity;
import com.valtavik.library.common.ads.AdsManager;
import com.valtavik.ta.ads.AdsInfosProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** An interstitial between games (loaded at game start, shown after the game) respects the minimum time between two. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InterstitialDelayTest {

	private Activity activity;

	/**
	 * One game's ad cycle: load at game start, show at game end. Idling after each call lets its
	 * posted work run before the next call.
	 */
	private void nextGame() {
		AdsManager.loadInterstitial(activity);
		shadowOf(Looper.getMainLooper()).idle();
		AdsManager.showInterstitial(activity);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void interstitialShownAfterGameButNotAgainWithinMinimumTime() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		AdsManager.start(activity.getApplication(), new AndroidAdManager(), new AdsInfosProvider());
		AdsManager.resetTimers();
		// A returning user whose consent was stored: no dialog, ads unblocked.
		ConsentInformation.getInstance(activity).setConsentStatus(ConsentStatus.PERSONALIZED);
		AdsManager.checkConsent(activity, null, true, false);
		shadowOf(Looper.getMainLooper()).idle();

		nextGame();
		// The first show starts the ad activity, seen as the next intent the host started.
		Intent ad = shadowOf(activity).getNextStartedActivity();
		assertEquals(AdActivity.class.getName(), ad.getComponent().getClassName());
		// The ad activity is built from that intent and finished, as a user closing it would,
		// before the second game begins.
		Robolectric.buildActivity(AdActivity.class, ad).setup().get().finish();
		shadowOf(Looper.getMainLooper()).idle();

		nextGame();
		// No activity is started this time, because the second show falls within the minimum time.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
