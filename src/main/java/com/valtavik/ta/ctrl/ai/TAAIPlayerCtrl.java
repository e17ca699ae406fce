/*
 * Drives a computer player: bets and actions are chosen here from hand size, earlier bets, the
 * shown first cards and a random source taken from the TAAIPlayerBrain, while card advice and
 * every game event are handed to that brain. Each event override first runs the base handler,
 * which for dealt cards records the player count later passed to BetDecider, and then forwards the
 * same arguments to the brain. Blind-bet games use the local random tables, and other games
 * delegate the bet to BetDecider.
 */
package com.valtavik.ta.ctrl.ai;

import com.valtavik.ta.ctrl.TAPlayerCtrl;
import com.valtavik.ta.model.AdvicedCardAndRank;
import com.valtavik.ta.model.CardAndRank;
import com.valtavik.ta.model.TAAIConfiguration;
import com.valtavik.ta.model.TABetHistory;
import com.valtavik.ta.model.TAGameRules;
import com.valtavik.ta.model.TAPlayer;
import com.valtavik.ta.model.TACard;

import java.util.List;
import java.util.Map;
import java.util.Random;

public class TAAIPlayerCtrl extends TAPlayerCtrl {

	private static final long serialVersionUID = 7952569813315430302L;

	private TAAIPlayerBrain brain;

	private TAAIConfiguration aiconfiguration;

	public TAAIPlayerCtrl(TAPlayer player, TAGameRules gameRules,
			TAAIConfiguration aiconfiguration,int nb) {
		super(player, gameRules,nb);
		this.brain = new TAAIPlayerBrain(player, gameRules, aiconfiguration);
		this.aiconfiguration = aiconfiguration;
	}
	

	public final TAAIConfiguration getAiConfiguration() {
		return this.aiconfiguration;
	}	

	@Override
	public final int decideBet(List<TABetHistory> betHistory,int bet_win) {
		// With blind bets the count comes from random draws weighted by hand size and earlier
		// bets; all other rule sets skip to BetDecider at the end.
		if (getGameRules().isBlindBet()) {

			int decidedBetCount = 0;

			Random rand = this.brain.getRandom();
			int betHistorySize = betHistory.size();

			int currentBetCount = 0;

			// Sum of every bet already placed this round, compared below with the number of bets
			// and with the hand size.
			for (TABetHistory bet : betHistory)
				currentBetCount += bet.getBet();

			int plSize = getPlayer().getHand().size();

			if (betHistorySize == 0) // first bet
			{
				// With no earlier bets, a five-card hand draws from 0..19: 19 gives 5, 17-18 give
				// 4, 12-16 give 3, 6-11 give 2, 3-5 give 1 and 0-2 leave 0.
				if (plSize == 5) {
					int randomBet = rand.nextInt(20);
					if (randomBet > 18)
						decidedBetCount = 5;
					else if (randomBet > 11 && randomBet <= 16)
						decidedBetCount = 3;
					else if (randomBet > 5 && randomBet <= 11)
						decidedBetCount = 2;
					else if (randomBet > 2 && randomBet <= 5)
						decidedBetCount = 1;
					else if (randomBet > 16 && randomBet <= 18)
						decidedBetCount = 4;
				} else if (plSize == 4) {
					// Four cards: 19 gives 4, 15-18 give 3, 9-14 give 2, 4-8 give 1 and 0-3 leave
					// 0.
					int randomBet = rand.nextInt(20);
					if (randomBet > 18)
						decidedBetCount = 4;
					else if (randomBet > 14 && randomBet <= 18)
						decidedBetCount = 3;
					else if (randomBet > 8 && randomBet <= 14)
						decidedBetCount = 2;
					else if (randomBet > 3 && randomBet <= 8)
						decidedBetCount = 1;
				} else if (plSize == 3) {
					// Three cards draw from 0..9: 9 gives 3, 7-8 give 2, 4-6 give 1, otherwise 0.
					int randomBet = rand.nextInt(10);
					if (randomBet > 8)
						decidedBetCount = 3;
					else if (randomBet > 6 && randomBet <= 8)
						decidedBetCount = 2;
					else if (randomBet > 3 && randomBet <= 6)
						decidedBetCount = 1;
				} else if (plSize == 2) {
					// Two cards: 8-9 give 2, 3-7 give 1 and 0-2 give 0; any other hand size keeps
					// 0.
					int randomBet = rand.nextInt(10);
					if (randomBet > 7)
						decidedBetCount = 2;
					else if (randomBet >= 3 && randomBet <= 7)
						decidedBetCount = 1;
				}
			} else {
				// Later bets with more than three cards: a total above the hand size draws 0..2, a
				// positive total at least equal to the number of bets draws 0..3, and anything
				// else draws 1..3. For example, five cards after bets 2 and 1 (total 3, two
				// entries) draws 0..3.
				if (plSize > 3) {
					if (currentBetCount > plSize)
						decidedBetCount = rand.nextInt(3); // 0..2
					else if (currentBetCount > 0 && currentBetCount >= betHistorySize) 
						decidedBetCount = rand.nextInt(4); // 0..3
					else 
						decidedBetCount = rand.nextInt(3) + 1; // 1..3

				} else if (plSize == 3) {
					// Three cards: a total above the number of earlier bets draws 0..1, a zero
					// total draws 1..2, and otherwise the draw is 0..2.
					if (currentBetCount > betHistorySize) 
						decidedBetCount = rand.nextInt(2); // 0..1
					else if (currentBetCount <= 0 && betHistorySize != 0) 
						decidedBetCount = rand.nextInt(2) + 1; // 1..2
					else 
						decidedBetCount = rand.nextInt(3); // 0..2
				} else if (plSize == 2) {
					// Two cards: only totals up to 2 get a draw; a zero total after more than one
					// bet draws 1..2, other totals up to 2 draw 0..1, and larger totals keep 0.
					if (currentBetCount <= 2) {
						if (currentBetCount == 0 && betHistorySize > 1) 
							decidedBetCount = rand.nextInt(2) + 1; // 1..2
						else 
							decidedBetCount = rand.nextInt(2); // 0..1
					}
				}
			}

			// A count above the hand size is capped at hand size minus one.
			if (decidedBetCount > plSize) 
				decidedBetCount = plSize - 1;

			// never keep a bet equal to bet_win
			if (decidedBetCount == bet_win)
			{
				// When the count equals bet_win, a full-hand bid drops to plSize-1, zero becomes 1
				// and anything else rises by one, so a 2 with bet_win 2 and four cards returns 3.
				if (decidedBetCount == plSize)
					return plSize-1;
				else if (decidedBetCount == 0) 
						return 1;
					else
						if (currentBetCount<betHistorySize)
							return decidedBetCount + 1;
						else
							return decidedBetCount + 1;
			}
			else 
				return decidedBetCount;
		}

		// For non-blind rules, BetDecider chooses the bet from this controller, bet_win, the
		// history, the player count recorded at deal time and the brain's random source.
		return BetDecider.chooseBetCount(this, bet_win, betHistory, getNumPlayers(),brain.getRandom());
	}

	@Override
	public final int decideAction(List<TABetHistory> betHistory,
			List<TACard> firstCards, int betCount) {

		int action = 0;

		Random rand = this.brain.getRandom();

		// A zero bet count always returns 1 and a count of 1 always returns 0, at every AI level.
		if (betCount == 0) {
			return 1;
		} else if (betCount==1)
			return 0;
		else {
			int aiLevel = this.aiconfiguration.getAiLevel();

			// Level 0 takes the easy path, 1 is medium, and 2 or more is hard, which tightens the
			// thresholds below.
			boolean aiMedium = aiLevel > 0;
			boolean aiHard = aiLevel >= 2;

			int count = 0;

			int totalBetCount = 0;

			for (TABetHistory bet : betHistory)
				totalBetCount += bet.getBet();

			int max=0;
			// count pairs each first card with the bet history entry at the same index and
			// advances for every card.
			for (TACard card : firstCards) {
				// A card of figure value 22 whose matching bet was 0 makes easy level return 0 at
				// once; other levels skip it, so it never raises max.
				if ((card.getFigureValue() == 22) && (count<betHistory.size()) && (betHistory.get(count).getBet()==0))
				{
					if (!aiMedium) {
						return 0;
					}
				} else {
					
					if (max<card.getFigureValue())
							max=card.getFigureValue();
					
					if (aiMedium) {
						// Medium returns 0 above 18 (hard above 17). Above 16 (hard above 15) it
						// returns 0 when fewer than two bets exist or any bet was placed.
						if (card.getFigureValue() > (aiHard ? 17 : 18)) {
							return 0;
						}

						if (card.getFigureValue() > (aiHard ? 15 : 16)
								&& (betHistory.size() < 2 || totalBetCount > 0)) {
							return 0;
						}

						// Hard also returns 0 for any card above 10 once two or more bets exist
						// with a nonzero total.
						if (aiHard) {
							if (card.getFigureValue() > 10
									&& betHistory.size() > 1
									&& totalBetCount > 0) {
								return 0;
							}
						}
					}
				}
				count++;
			}
			
			// After the scan, a total above 1 with a highest card above 6 returns 0 at every
			// level.
			if (totalBetCount> 1 && max>6)
				return 0;
			
			if (!aiMedium) {
				// Easy: a max above 18 gives 0, 15 to 18 gives a random 0 or 1, and anything else
				// gives 1.
				if (max > 18) {
					action = 0;
				} else {
					if (max > 14) {
						action = rand.nextInt(2);
					} else {
						action = 1;
					}
				}
			} else {		
				// Medium and hard return 1 when the history covers all but one first card, the
				// total is zero and max is below 15. Otherwise max up to 12 gives 1, 13 to 15
				// gives a random 0 or 1, and above 15 gives 0.
				if (betHistory.size() >= firstCards.size() - 1
						&& totalBetCount == 0 && max <15) {
					action = 1;
				} 
				else if (max<=12)
					action=1;
				else if (max>12 && max<=15)
					action=rand.nextInt(2);
				else
					action= 0;
			}
		}
		return action;
	}

	@Override
	public final void onCardsGiven(int betCount, TAPlayer player) {
		super.onCardsGiven(betCount, player);
		this.brain.onCardsGiven(betCount, player);
	}

	@Override
	public final AdvicedCardAndRank adviseCard(TAPlayer player,List<CardAndRank> cardPlayed) {
		// The card choice comes entirely from the brain rather than the base class's first-card
		// default.
		return brain.advise(player, cardPlayed);
	}

	@Override
	public final void onCardsDealt(TAPlayer player,int cardsAvailable,int playerCount) {
		super.onCardsDealt(player,cardsAvailable,playerCount);
		this.brain.onCardsDealt(player,cardsAvailable,playerCount);
	}

	@Override
	public final void onBetHistoryUpdated(List<TABetHistory> betHistory) {
		super.onBetHistoryUpdated(betHistory);
		this.brain.onBetHistoryUpdated(betHistory);
	}

	@Override
	public final void onFoldTerminated(TAPlayer player,
			TAPlayer winner, CardAndRank firstCard,
			List<CardAndRank> cardPlayed) {
		super.onFoldTerminated(player,winner, firstCard, cardPlayed);
		this.brain.onFoldTerminated(player,winner, firstCard, cardPlayed);
	}
	
	@Override
	public final void onPointsComputed(boolean wasBet, int  pointsHold, int pointsLost, Map<TAPlayer, Integer> found, Map<TAPlayer, Integer> lost) {
		super.onPointsComputed(wasBet, pointsHold, pointsLost,found, lost);
		this.brain.onPointsComputed(wasBet,pointsHold, pointsLost, found, lost);
	}

	@Override
	public final boolean isAi() {
		return true;
	}
	
	@Override
	public final void onCardAddedToFold(TAPlayer player,CardAndRank cardAdded) {
		super.onCardAddedToFold(player,cardAdded);
		this.brain.onCardAddedToFold(player, cardAdded);
	}

}
