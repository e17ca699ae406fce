/*
 * Read-only view shared by LegacyTag and TagV2: two ints and a timestamp.
 */
package com.valtavik.ta.tag;

public interface Tag {
	public int getFirstValue();
	public int getSecondValue();
	public long getTimestamp();
}
