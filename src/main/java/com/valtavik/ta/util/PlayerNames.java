/*
 * Resolves display names for players and bots and builds labels for the round modes. A name id
 * that is one of the four built-in name resources is looked up in the default shared preferences
 * under its own key. The resource text is used when the stored value is missing or blank. The
 * PlayerController methods and truncation all go through that lookup.
 */
package com.valtavik.ta.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valtavik.ta.base.R;
import com.valtavik.ta.ctrl.PlayerController;

public final class PlayerNames {
	
	public static String getPlayerName(final Context ctx, final PlayerController taPlayer) {
		return getNameOrDefault(ctx, taPlayer.getPlayerName());
	}

	public static String getTruncatedPlayerName(final Context ctx, final PlayerController taPlayer, int length) {
		return getTruncatedName(ctx, taPlayer.getPlayerName(), length);
	}
	
	/**
	 * A null context gives an empty string. Longer names are cut to length characters, so
	 * "Alexandre" with 4 gives "Alex". A negative length makes substring throw.
	 */
	public static String getTruncatedName(final Context ctx, final int playerNameId, int length) {
		String playerName = "";
		if (ctx != null) {
			playerName = getNameOrDefault(ctx, playerNameId);
			if (playerName.length() > length) {
				playerName = new String(playerName.substring(0, length));
			}
		}
		return playerName;
	}

	/**
	 * Gets the round label for the UI
	 * @param roundMode The round mode
	 * @param rounds the number or max score or survivors
	 * @return The label to display
	 */
	
	public static String getRoundLabel(final Context context, final int roundMode, final int rounds, final boolean lastSurvivor) {
		// Modes 0 to 3 pick numRound, maxLoose, maxWins or a survivor label, with rounds inserted
		// as text; survivor_one_life is used when lastSurvivor is true. Any other mode returns
		// null.
		String roundsLabel = null;
		switch (roundMode) {
			case 0:
				roundsLabel = context.getString(R.string.numRound, Integer.toString(rounds));
				break;
			case 1:
				roundsLabel = context.getString(R.string.maxLoose, Integer.toString(rounds));
				break;
			case 2:
				roundsLabel = context.getString(R.string.maxWins, Integer.toString(rounds));
				break;
			case 3:
				if (lastSurvivor) {
					roundsLabel = context.getString(R.string.survivor_one_life, Integer.toString(rounds));
				} else {
					roundsLabel = context.getString(R.string.survivor, Integer.toString(rounds));
				}
				break;
		}
		return roundsLabel;
	}
	
	public static String getNameOrDefault(final Context context, final int nameId) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		String playerName = null;
		// Any other id leaves playerName null and goes straight to the resource lookup below.
		if (nameId == R.string.aPlayer) {
			playerName = preferences.getString("playerName", context.getString(nameId));
		} else if (nameId == R.string.aBot1) {
			playerName = preferences.getString("bot1Name", context.getString(nameId));
		} else if (nameId == R.string.aBot2) {
			playerName = preferences.getString("bot2Name", context.getString(nameId));
		} else if (nameId == R.string.aBot3) {
			playerName = preferences.getString("bot3Name", context.getString(nameId));
		}
		if (playerName == null || "".equals(playerName.trim())) {
			try {
				// An id that is not a string resource makes getString throw, and the fixed text
				// "Unamed" is returned.
				playerName = context.getString(nameId);
			} catch (Exception e) {
				playerName = "Unamed";
			}
		}
		return playerName;
	}

}
