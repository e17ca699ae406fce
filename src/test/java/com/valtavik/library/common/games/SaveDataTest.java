/*
 * Checks that a score save survives the encrypted local storage. The save's JSON text is encrypted
 * with SaveData.encrypt and put in the GApiUtils preferences under a key. The ScoreSave
 * constructor that takes preferences and a key then reads it back. A second test shows that this
 * constructor also reads unencrypted JSON and yields an empty save for a missing key.
 */
package com.valtavik.library.common.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import com.valtavik.ta.score.ScoreSave;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The local save as GameServicesHelper.saveState keeps it: AES-encrypted JSON in the "GApiUtils" preferences, read back by the save's constructor. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SaveDataTest {

	private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("GApiUtils", 0);

	@Test
	public void encryptedSaveLoadsBack() {
		ScoreSave save = new ScoreSave();
		save.bumpStat(1);
		save.recordScore(1, 120);
		save.setAchievement("achievement_4_plis", true);
		save.setPlayerId("p1");
		// Encrypting the toString output gives the exact text the loaded save must reproduce.
		String stored = SaveData.encrypt(save.toString());
		prefs.edit().putString("p1_leaderBoardKey", stored).commit();

		// The stored form hides field names and holds only uppercase hex digits.
		assertFalse(stored.contains("achievement_4_plis"));
		assertTrue(stored.matches("[0-9A-F]+"));
		ScoreSave loaded = new ScoreSave(prefs, "p1_leaderBoardKey");
		assertEquals(save.toString(), loaded.toString());
		assertEquals(120, loaded.getBestStat(1));
		// One bumpStat and one recordScore on the same stat count as one game.
		assertEquals(1, loaded.totalNumGames());
		assertTrue(loaded.isAchievementUnlocked("achievement_4_plis"));
		assertEquals("p1", loaded.getPlayerId());
	}

	@Test
	public void plainOrMissingSaveStillLoads() {
		ScoreSave save = new ScoreSave();
		save.recordScore(2, 80);
		prefs.edit().putString("plain", save.toString()).commit();

		assertEquals(80, new ScoreSave(prefs, "plain").getBestStat(2));
		// A missing key loads as a fresh save, equal by its text to new ScoreSave().
		assertEquals(new ScoreSave().toString(), new ScoreSave(prefs, "missing").toString());
	}
}
