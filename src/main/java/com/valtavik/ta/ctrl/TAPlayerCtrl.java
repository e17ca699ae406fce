/*
 * Default, non-AI player controller that holds the player, the game rules and an integer name, and
 * whose decision methods return fixed answers. Of the event callbacks only onCardsDealt does
 * anything, storing the player count that subclasses read through getNumPlayers. The rest are
 * empty hooks that subclasses such as TAAIPlayerCtrl call before their own handling.
 */
package com.valtavik.ta.ctrl;

import com.valtavik.ta.model.AdvicedCardAndRank;
import com.valtavik.ta.model.CardAndRank;
import com.valtavik.ta.model.TABetHistory;
import com.valtavik.ta.model.TAGameRules;
import com.valtavik.ta.model.TAPlayer;
import com.valtavik.ta.model.TACard;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class TAPlayerCtrl implements PlayerController, Serializable {

	private static final long serialVersionUID = 3706388482964591641L;

	private TAPlayer player;

	private TAGameRules gameRules;

	/**
	 * Zero until onCardsDealt or setNumPlayers assigns it, because the constructor leaves it
	 * unset.
	 */
	private int numPlayers;
	
	private int playerName;

	protected final int getNumPlayers() {
		return numPlayers;
	}

	protected final TAGameRules getGameRules() {
		return gameRules;
	}

	public TAPlayerCtrl(TAPlayer player, TAGameRules gameRules,int nb) {
		this.player = player;
		this.gameRules = gameRules;
		// The nb argument becomes the player name.
		this.playerName=nb;
	}

	@Override
	public final TAPlayer getPlayer() {
		return this.player;
	}

	@Override
	public int decideBet(List<TABetHistory> aiBetHistory, int bet_count) {
		// Always bids 0, whatever the history.
		return 0;
	}

	@Override
	public int decideAction(List<TABetHistory> betHistory,List<TACard> firstCards, int betCount) {
		// Returns 1 only for a zero bet count and 0 for every other count.
		if (betCount == 0) {
			return 1;
		} 
		return 0;
	}

	@Override
	public void onCardsDealt(TAPlayer player, int cardsAvailable, int playerCount) {
		this.numPlayers = playerCount;
	}

	@Override
	public void onFoldTerminated(TAPlayer player, TAPlayer winner, CardAndRank firstCard, List<CardAndRank> foldsCard ) {
	}

	@Override
	public void onCardsGiven(int betCount, TAPlayer player) {
	}

	@Override
	public void onPointsComputed(boolean wasBet, int  pointsHold, int pointsLost, Map<TAPlayer, Integer> found, Map<TAPlayer, Integer> lost) {
	}

	@Override
	public void onBetHistoryUpdated(List<TABetHistory> history) {
	}

	@Override
	public final int getPlayerName() {
		return playerName;
	}

	@Override
	public final void setPlayerName(int playerName) {
		this.playerName = playerName;
	}

	@Override
	public final void setNumPlayers(int numPlayers) {
		this.numPlayers = numPlayers;		
	}
		
	@Override
	public boolean isAi() {
		return false;
	}

	@Override
	public AdvicedCardAndRank adviseCard(TAPlayer player, List<CardAndRank> cardPlayed) {
		// Proposes the first card of this controller's own player's hand, labelled DefaultCard,
		// and ignores both arguments; it relies on that hand holding at least one card.
		return new AdvicedCardAndRank("DefaultCard", new CardAndRank(this.player.getHand().get(0)));
	}

	@Override
	public void onCardAddedToFold(TAPlayer player, CardAndRank cardAdded) {
		
	}

}
