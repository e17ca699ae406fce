package com.valtavik.ta.listener;

import com.valtavik.ta.model.CardAndRank;
import com.valtavik.ta.model.TABetHistory;
import com.valtavik.ta.model.TAPlayer;

import java.util.List;
import java.util.Map;

/**
 * 
 * Provides game listener interface
 * 
 */
public interface GameListener {

	/**
	 * Method called when cards are given
	 * 
	 * @param numRound
	 *            the round number
	 * @param player
	 *            the dealer
	 */
	void onCardsGiven(int numRound, TAPlayer player);
	
	/**
	 * Method called when cards are dealed
	 * 
	 * @param lastPlayer
	 * @param numDeals
	 * @param totalPlayer
	 */
	void onCardsDealt(TAPlayer lastPlayer, int numDeals, int totalPlayer);
	
	/**
	 * Method called when a card is added to the fold
	 * 
	 * @param player
	 * @param rank
	 */
	void onCardAddedToFold(TAPlayer player, CardAndRank rank);
	/**
	 * Method called when a fold is over
	 * 
	 * @param lastPlayer
	 * @param winnerFold
	 * @param winningCard
	 * @param foldCards
	 */
	void onFoldTerminated(TAPlayer lastPlayer, TAPlayer winnerFold, CardAndRank winningCard,
			List<CardAndRank> foldCards);

	/**
	 * Method called when the game is about to start
	 * 
	 * @param betList
	 *            the betList
	 */
	void onBetHistoryUpdated(List<TABetHistory> betList);
	
	/**
	 * Method called when computing points is done
	 * 
	 * @param gameWillBeOver
	 * @param maxCards
	 * @param numRound
	 * @param pointsMap
	 * @param roundRanking
	 */
	void onPointsComputed(boolean gameWillBeOver, int maxCards, int numRound, Map<TAPlayer, Integer> pointsMap,
			Map<TAPlayer, Integer> roundRanking);
}
