package com.valtavik.library.common;

public interface Prioritized extends Tagged {

	public int getRank();
}
