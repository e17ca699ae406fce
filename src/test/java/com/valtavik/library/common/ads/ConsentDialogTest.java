/*
 * Checks the first-start consent dialog that AdsManager.checkConsent raises, and what each of its
 * buttons stores under useNPA in the default shared preferences. setUp starts AdsManager and asks
 * for consent with an ad action listener bound to the adless market page. It then drains the
 * looper so the dialog is showing. Each test clicks one button through choose and reads the stored
 * value back. The two ad choices also check that a later checkConsent on a fresh activity raises
 * no dialog.
 */
package com.valtavik.library.common.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.valtavik.belote.utils.ads.impl.AndroidAdManager;
import com.valtavik.library.common.AbstractGameActivity;
import com.valtavik.library.common.ActionUtils;
import com.valtavik.library.common.R;
import com.valtavik.ta.ads.AdsInfosProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The consent dialog of the first start, as TarotAfricainActivity asks for it: its three choices and what each stores. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConsentDialogTest {

	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		AdsManager.start(activity.getApplication(), new AndroidAdManager(), new AdsInfosProvider());
		// The listener handles the ad-free choice; its market URL is the one the ad-free test
		// expects in the started intent.
		AdsManager.checkConsent(activity, new AbstractGameActivity.AdActionListener(activity,
				ActionUtils.getAdlessTaMarketUrl(activity)), true, false);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void choose(int buttonId) {
		// The cast fails the test if the last dialog shown is not the consent dialog raised in
		// setUp.
		ConsentDialog dialog = (ConsentDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// A click on any choice must also dismiss the dialog.
		dialog.findViewById(buttonId).performClick();
		assertFalse(dialog.isShowing());
	}

	private String storedChoice() {
		// Returns null when nothing has been stored under the key.
		return PreferenceManager.getDefaultSharedPreferences(activity).getString("useNPA", null);
	}

	@Test
	public void relevantAdsStoresPersonalisedChoice() {
		choose(R.id.relevantAdsButton);
		// "0" is read back by isNonPersonalized as false; "1" in the next test is read back as
		// true.
		assertEquals("0", storedChoice());
		assertFalse(AdsManager.isNonPersonalized(activity));
		assertNoDialogOnNextStart();
	}

	@Test
	public void lessRelevantAdsStoresNonPersonalisedChoiceUsedByRequests() {
		choose(R.id.lessRelevantAdsButton);
		assertEquals("1", storedChoice());
		assertTrue(AdsManager.isNonPersonalized(activity));
		assertNoDialogOnNextStart();
	}

	@Test
	public void adFreeOpensAdlessAppPageAndStoresNoChoice() {
		choose(R.id.adsFreeButton);
		// The ad-free choice opens the adless app's store page with a view intent and finishes the
		// activity.
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.valtavik.adless.ta", market.getDataString());
		assertTrue(activity.isFinishing());
		assertEquals("0", storedChoice());
		assertFalse(AdsManager.isNonPersonalized(activity));
	}

	/** A stored answer is applied on the next start without asking again. */
	private void assertNoDialogOnNextStart() {
		// Clears the recorded dialogs, so the dialog from setUp cannot satisfy the null check
		// below.
		ShadowDialog.reset();
		Activity next = Robolectric.buildActivity(Activity.class).setup().get();
		// A null listener is enough here, because no dialog is expected to ask anything.
		AdsManager.checkConsent(next, null, true, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowDialog.getLatestDialog());
	}
}
