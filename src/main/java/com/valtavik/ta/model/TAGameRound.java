package com.valtavik.ta.model;

import com.valtavik.ta.ctrl.PlayerController;

import java.io.Serializable;
import java.util.Map;

/**
 * The Class TAGameRound.
 */
public class TAGameRound implements Serializable{

	/**
	 * Keep this value fixed while fields stay compatible, or stored rounds will not deserialize.
	 */
	private static final long serialVersionUID = 2049181693428176196L;

	/** The bet map. */
	private Map<PlayerController, Integer> betMap;
	
	/** The fold won map. */
	private Map<PlayerController, Integer> foldWonMap;
	
	/** The score map. */
	private Map<PlayerController, Integer> scoreMap;

	/** The position map. */
	private Map<PlayerController, Integer> positionMap;
	
	/** The player with excuse. */
	private PlayerController playerWithExcuse;
	
	/** The dealer. */
	private PlayerController dealer;
	
	/** The first player. */
	private PlayerController firstPlayer;
	
	/** The player won back a life. */
	private PlayerController playerWonBackALife;
	
	/** The num cards. */
	private int numCards;
	
	/** Is true if the game is finished. */
	private boolean isFinished;
	
	/** The forbidden bet. */
	private int forbiddenBet;
	
	/** Whether the round is defensive. */
	private boolean defensiveRound;
	
	/**
	 * Instantiates a new tA game round.
	 *
	 * @param betMapValue the bet map
	 * @param foldWonMapValue the fold won map
	 * @param scoreMapValue the score map
	 * @param positionMapValue the position map
	 * @param paramNumCards the num cards
	 * @param paramForbiddenBet the forbidden bet
	 * @param paramDealer the dealer
	 * @param paramFirstPlayer the first player
	 * @param paramPlayerWithExcuse the player with excuse
	 * @param paramPlayerWonBackALife the player won back a life
	 * @param paramDefensiveRound true if the round is defensive
	 * @param paramIsFinished is true if the game is finished
	 */
	public TAGameRound(final Map<PlayerController, Integer> betMapValue, final Map<PlayerController, Integer> foldWonMapValue, 
			final Map<PlayerController, Integer> scoreMapValue, final Map<PlayerController, Integer> positionMapValue, 
			final int paramNumCards, final int paramForbiddenBet,
			final PlayerController paramDealer, final PlayerController paramFirstPlayer,
			final PlayerController paramPlayerWithExcuse, final PlayerController paramPlayerWonBackALife,
			final boolean paramDefensiveRound, final boolean paramIsFinished){
		// All four maps are kept by reference and never copied. Later changes by the caller, or
		// through the getters, show up in this round.
		this.betMap = betMapValue;
		this.foldWonMap = foldWonMapValue;
		this.scoreMap = scoreMapValue;
		this.positionMap = positionMapValue;
		// No argument is checked. Any controller passed as null is returned as null by its getter.
		this.playerWithExcuse = paramPlayerWithExcuse;
		this.dealer = paramDealer;
		this.firstPlayer = paramFirstPlayer;
		this.numCards = paramNumCards;
		// This records whether the game was finished when the round was built. It never changes
		// afterwards, since there are no setters.
		this.isFinished = paramIsFinished;
		// The forbidden bet is stored as given, with no range check against numCards.
		this.forbiddenBet = paramForbiddenBet;
		this.defensiveRound = paramDefensiveRound;
		this.playerWonBackALife = paramPlayerWonBackALife;
	}
	
	/**
	 * Gets the player won back a life.
	 *
	 * @return the player won back a life
	 */
	public final PlayerController getPlayerWonBackALife() {
		return playerWonBackALife;
	}

	/**
	 * Checks if is defensive round.
	 *
	 * @return true, if defensive round
	 */
	public final boolean isDefensiveRound() {
		return defensiveRound;
	}

	/**
	 * Gets the num cards.
	 *
	 * @return the num cards
	 */
	public final int getNumCards() {
		return numCards;
	}

	/**
	 * Gets the forbidden bet.
	 *
	 * @return the forbidden bet
	 */
	public final int getForbiddenBet() {
		return forbiddenBet;
	}

	/**
	 * Gets the bet map.
	 *
	 * @return the bet map
	 */
	public final Map<PlayerController, Integer> getBetMap() {
		return betMap;
	}

	/**
	 * Gets the fold won map.
	 *
	 * @return the fold won map
	 */
	public final Map<PlayerController, Integer> getFoldWonMap() {
		return foldWonMap;
	}

	/**
	 * Gets the score map.
	 *
	 * @return the score map
	 */
	public final Map<PlayerController, Integer> getScoreMap() {
		return scoreMap;
	}
	
	/**
	 * Gets the position map.
	 *
	 * @return the position map
	 */
	public final Map<PlayerController, Integer> getPositionMap() {
		return positionMap;
	}

	/**
	 * Gets the playerWithExcuse.
	 *
	 * @return the playerWithExcuse
	 */
	public final PlayerController getPlayerWithExcuse() {
		return playerWithExcuse;
	}

	/**
	 * Gets the dealer.
	 *
	 * @return the dealer
	 */
	public final PlayerController getDealer() {
		return dealer;
	}

	/**
	 * Gets the first player.
	 *
	 * @return the first player
	 */
	public final PlayerController getFirstPlayer() {
		return firstPlayer;
	}
}
