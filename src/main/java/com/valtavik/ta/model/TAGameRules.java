package com.valtavik.ta.model;

import java.io.Serializable;
import java.util.List;

/**
 * The Class TAGameRules.
 */
public class TAGameRules implements Serializable{

	/**
	 * Keep this value unchanged while the serialized form stays compatible, or saved rules will
	 * fail to load.
	 */
	private static final long serialVersionUID = -8306618329050646880L;
	
	/** WinType : 0 = turn, otherwise point. **/
	private int winType = 1;
	
	/** Number of points or rounds to play to find the winner. **/
	private int numMaxPointsOrRounds = 15;
	
	/** The relative turn clock direction. */
	private boolean clockwise = true;
	
	/** Whether the clock time is refreshed from the system clock. */
	private boolean withRandom = true;
	
	/** The clock time. */
	private long clockTime;
	
	/** Should the player only lose one life at one time **/
	private boolean shouldLooseOnlyOneLifeATime;
	
	/** Whether bets are blind **/
	private boolean isBlindBet;
	
	/** Can a player win back a life **/
	private boolean winBackALife;

	/** Whether there is no bet constraint when playing with one card **/
	private boolean noConstraintWith1Card;
	
	/** The AI configurations of the players **/
	private List<TAAIConfiguration> playersAIConfigurations; 
	
	/** Sets the winType, ignored if not between 0 and 3.
	 * @param paramWinType
	 */
	public final void setWinType(final int paramWinType) {
		// Values outside 0 to 3 are silently ignored and the previous value stays (1 by default).
		// describe only tells 0 (turns) apart from the rest (points).
		if(paramWinType >= 0 && paramWinType <= 3){
			winType = paramWinType;	
		}		
	}

	/**
	 * Gets the winType.
	 *
	 * @return the winType
	 */
	public final int getWinType() {
		return winType;
	}

	/**
	 * Sets the numMaxPointsOrRounds.
	 *
	 * @param paramNumPoints the numMaxPointsOrRounds to set
	 */
	public final void setNumMaxPointsOrRounds(final int paramNumPoints) {
		// This is not validated, so zero or negative limits are accepted as given.
		this.numMaxPointsOrRounds = paramNumPoints;
	}

	/**
	 * Gets the numMaxPointsOrRounds.
	 *
	 * @return the numMaxPointsOrRounds
	 */
	public final int getNumMaxPointsOrRounds() {
		return numMaxPointsOrRounds;
	}
	
	/**
	 * Sets the list of AI configurations for each player.
	 *
	 * @param playersAiConfig the new list
	 */
	public final void setPlayersAIConfigurations(final List<TAAIConfiguration> playersAiConfig){
		// The list is stored by reference and is null until this is called.
		this.playersAIConfigurations = playersAiConfig;
	}
	
	/**
	 * Gets the players AI configurations.
	 *
	 * @return the players ai configurations
	 */
	public final List<TAAIConfiguration> getPlayersAIConfigurations(){
		return playersAIConfigurations;
	}

	/**
	 * Gets the clock time.
	 *
	 * @return the clock time
	 */
	public final long getClockTime() {
		// This is 0 until refreshClockTime runs with withRandom true. Otherwise it holds the last
		// refreshed value.
		return clockTime;
	}

	/**
	 * Gets the relative turn clock direction.
	 *
	 * @return the relative turn clock direction (clockwise if true)
	 */
	public final boolean isClockwise() {
		return clockwise;
	}

	/**
	 * Sets the relative turn clock direction.
	 *
	 * @param clockwise the relative turn clock direction (clockwise if true)
	 */
	public final void setClockwise(final boolean clockwise) {
		this.clockwise = clockwise;
	}

	/**
	 * Refreshes the clock time from the system clock when random is enabled.
	 *
	 * @return the clock time
	 */
	public final long refreshClockTime(){
		// When withRandom is false, the stored value is returned unchanged, so repeated calls give
		// the same time.
		if(withRandom){
			// These are milliseconds since the epoch, so two calls within the same millisecond
			// give the same value.
			clockTime = System.currentTimeMillis();
		}
		return clockTime;
	}

	/**
	 * Sets the shouldLooseOnlyOneLifeATime.
	 *
	 * @param shouldLooseOnlyOneLifeATime the shouldLooseOnlyOneLifeATime to set
	 */
	public final void setShouldLooseOnlyOneLifeATime(final boolean shouldLooseOnlyOneLifeATime) {
		this.shouldLooseOnlyOneLifeATime = shouldLooseOnlyOneLifeATime;
	}

	/**
	 * Checks if is shouldLooseOnlyOneLifeATime.
	 *
	 * @return the shouldLooseOnlyOneLifeATime
	 */
	public final boolean isShouldLooseOnlyOneLifeATime() {
		return shouldLooseOnlyOneLifeATime;
	}
	
	/**
	 * Sets the isBlindBet.
	 *
	 * @param isBlindBet the isBlindBet to set
	 */
	public final void setBlindBet(final boolean isBlindBet) {
		this.isBlindBet = isBlindBet;
	}

	/**
	 * Checks if is isBlindBet.
	 *
	 * @return the isBlindBet
	 */
	public final boolean isBlindBet() {
		return isBlindBet;
	}
	
	/**
	 * Sets the winBackALife.
	 *
	 * @param winBackALife the winBackALife to set
	 */
	public final void setWinBackALife(final boolean winBackALife) {
		this.winBackALife = winBackALife;
	}

	/**
	 * Checks if is winBackALife.
	 *
	 * @return the winBackALife
	 */
	public final boolean isWinBackALife() {
		return winBackALife;
	}
	
	/**
	 * Sets the noConstraintWith1Card.
	 *
	 * @param paramValue the noConstraintWith1Card to set
	 */
	public final void setNoConstraintWith1Card(final boolean paramValue) {
		this.noConstraintWith1Card = paramValue;
	}

	/**
	 * Checks if is noConstraintWith1Card.
	 *
	 * @return the noConstraintWith1Card
	 */
	public final boolean isNoConstraintWith1Card() {
		return noConstraintWith1Card;
	}
}
