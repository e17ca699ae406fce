/*
 * Contract for an object that makes a player's bet, action and card decisions and, by extending
 * GameListener, also receives the game's event callbacks; the integer player name and the player
 * count are set from outside.
 */
package com.valtavik.ta.ctrl;

import com.valtavik.ta.listener.GameListener;
import com.valtavik.ta.model.AdvicedCardAndRank;
import com.valtavik.ta.model.CardAndRank;
import com.valtavik.ta.model.TABetHistory;
import com.valtavik.ta.model.TAPlayer;
import com.valtavik.ta.model.TACard;

import java.util.List;

public interface PlayerController extends GameListener {

	int decideBet(List<TABetHistory> betHistory, int bet_count);

	int decideAction(List<TABetHistory> betHistory,List<TACard> firstCards, int bet_count);

	AdvicedCardAndRank adviseCard(TAPlayer player, List<CardAndRank> cardPlayed );
	
	TAPlayer getPlayer();

	int getPlayerName();

	void setPlayerName(int playerName);

	void setNumPlayers(int numPlayers);

	boolean isAi();

}
