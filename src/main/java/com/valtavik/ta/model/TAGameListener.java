package com.valtavik.ta.model;

import com.valtavik.ta.ctrl.TAGameCtrl;

/**
 * The listener interface for receiving tAGame events.
 */
public interface TAGameListener {

	/**
	 * On game start.
	 *
	 * @param gameId the game id
	 * @param tagc the tagc
	 */
	public void onGameStart(final long gameId, final TAGameCtrl tagc);

	/**
	 * On player bet.
	 *
	 * @param tagc the tagc
	 * @param playerScore the player score
	 */
	public void onPlayerBet(final TAGameCtrl tagc, int playerScore);

	/**
	 * On game end.
	 *
	 * @param gameId the game id
	 * @param tagc the tagc
	 */
	public void onGameEnd(final long gameId, final TAGameCtrl tagc);

}
