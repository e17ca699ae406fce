package com.valtavik.library.common;

public interface Prioritized extends Tagged {

	/**
	 * Takes the text read from Drive; 0 when it was taken, any other value when it could not be.
	 */
	public int getRank(String content);
}
