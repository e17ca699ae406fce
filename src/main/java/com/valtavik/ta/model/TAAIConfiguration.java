/*
 * Holds the AI level and the focus-on-first-player setting, both plain ints with defaults 2 and 1,
 * and renders them as labelled lines for display.
 */
package com.valtavik.ta.model;

import java.io.Serializable;

/** 
 * AI settings: level and focus on first player.
 */
public class TAAIConfiguration implements Serializable {
	private static final long serialVersionUID = 2940915720133369324L;
	
	private int aiLevel = 2;
	/**
	 * No range is checked; any int is stored as given.
	 */
	public final void setAiLevel(int aiLevel) {
		this.aiLevel = aiLevel;
	}

	public final int getAiLevel() {
		return aiLevel;
	}
	
	private int focusOnFirstPlayer = 1;
	public final void setFocusOnFirstPlayer(int focusOnFirstPlayer) {
		this.focusOnFirstPlayer = focusOnFirstPlayer;
	}

	public final int getFocusOnFirstPlayer() {
		return focusOnFirstPlayer;
	}
	
	@Override
	public String toString() {
		return describe().toString();
	}
	
	/**
	 *  describe the AI configuration values
	 * @return description of the configuration
	 */
	public final StringBuilder describe(){
		// Returns the builder itself, so toString or a caller can keep appending; each value sits
		// on its own line.
		StringBuilder resSB = new StringBuilder(1500);
		resSB.append("AIConfiguration : \n");
		resSB.append("aiLevel : ").append(aiLevel).append("\n");
		resSB.append("focusOnFirstPlayer : ").append(focusOnFirstPlayer).append("\n");

		return resSB;
	}
}
