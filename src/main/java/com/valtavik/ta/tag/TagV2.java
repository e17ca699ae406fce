/*
 * Holds two int values and a timestamp and converts them to and from the text
 * "V2__first__second__timestamp". serialize writes that form. parse accepts any string that starts
 * with "V2", splits it on "__" and fills the fields in order.
 */
package com.valtavik.ta.tag;

import android.util.Log;

public final class TagV2 implements Tag{
	
	private static final String TAG = "TATagV2";

	private int secondValue;
	private int firstValue;
	private long timestamp;

	/** Constructor */
	protected TagV2(int firstValue, int secondValue, long timestamp) {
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
	 * For example, 5, 2 and 1000 give "V2__5__2__1000". Negative numbers keep their minus sign,
	 * and parseInt reads them back.
	 */
	public String serialize() {
		StringBuilder result = new StringBuilder(25);
		result.append("V2__");
		result.append(firstValue);
		result.append("__");
		result.append(secondValue);
		result.append("__");
		result.append(timestamp);
		return result.toString();
	}
	
	public static Tag parse(String tagString) {
		TagV2 parsed = null;
		if (tagString != null && tagString.startsWith("V2")) {
			String[] elemts = tagString.split("__");
			long ts = -1;
			int value1 = 0, value2 = 0;
			try {
				if (elemts.length > 1) {
					value1 = Integer.parseInt(elemts[1]);
				}
				if (elemts.length > 2) {
					value2 = Integer.parseInt(elemts[2]);
				}
				if (elemts.length > 3) {
					ts = Long.parseLong(elemts[3]);
				}
			} catch (Exception exc) {
				Log.d(TAG, "Cannot parse tag");
			}
			// A field that fails to parse stops reading at that point, so it and every later field
			// keep their defaults of 0, 0 and -1. A tag is still returned.
			parsed = new TagV2(value1, value2, ts);
		}
		return parsed;
	}
}
