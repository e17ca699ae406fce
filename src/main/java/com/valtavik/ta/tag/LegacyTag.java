/*
 * Reads the older tag text format into a Tag holding two int values and a timestamp. The text is
 * "first-second---timestamp": parse splits on "---", reads the timestamp from the right part and
 * the two values from the left part split on "-". Any value that is missing or fails to parse
 * keeps its default of 0, 0 or -1.
 */
package com.valtavik.ta.tag;

import android.util.Log;

public final class LegacyTag implements Tag {

	private int secondValue;
	private int firstValue;
	private long timestamp;

	/** Constructor */
	private LegacyTag(int firstValue, int secondValue, long timestamp) {
		this.secondValue = secondValue;
		this.firstValue = firstValue;
		this.timestamp = timestamp;
	}

	/**
	 * @return the firstValue
	 */
	@Override
	public int getFirstValue() {
		return firstValue;
	}

	/**
	 * @return the secondValue
	 */
	@Override
	public int getSecondValue() {
		return secondValue;
	}

	/**
	 * @return the timestamp
	 */
	@Override
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Returns null only for null input, and otherwise always builds a tag. For example,
	 * "12-3---1000" gives 12, 3 and 1000, while "12-3" has no "---" and gives 0, 0 and -1.
	 */
	public static Tag parse(String gameTag) {
		Tag result = null;
		if (gameTag != null) {
			String[] tagArray = gameTag.split("---");
			int size = tagArray.length;
			int tag = 0;
			int nbGames = 0;
			long t = -1;
			if (size > 1) {
				try {
					t = Long.valueOf(tagArray[1]);
				} catch (Exception e) {
					Log.d("TATag", "Cannot show date");
				}
				String[] stats = tagArray[0].split("-");

				try {
					// If the first value fails to parse, the second is never read and stays 0.
					tag =  Integer.valueOf(stats[0]);
					if (stats.length > 1) {
						nbGames = Integer.valueOf(stats[1]);
					}
				} catch (Exception e) {
					// Silent exception
				}
			}
			result = new LegacyTag(tag, nbGames, t);
		}
		return result;
	}

}
