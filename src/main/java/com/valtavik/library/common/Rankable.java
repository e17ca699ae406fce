package com.valtavik.library.common;

import java.io.InputStream;

public interface Rankable extends Tagged {

	/**
	 * Takes the content stream read from Drive; 0 when it was taken, any other value when it could
	 * not be.
	 */
	public int getRank(InputStream content);
}
