package com.valtavik.library.common;

public interface Rankable extends Tagged {

	public int getRank();
}
