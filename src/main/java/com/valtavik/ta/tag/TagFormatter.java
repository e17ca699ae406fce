/*
 * Builds tag text in the TagV2 form, which TagV2.parse reads back.
 */
package com.valtavik.ta.tag;

public final class TagFormatter {
	
	public static String format(int firstValue, int secondValue, long timestamp) {
		return new TagV2(firstValue, secondValue, timestamp).serialize();
	}
}
