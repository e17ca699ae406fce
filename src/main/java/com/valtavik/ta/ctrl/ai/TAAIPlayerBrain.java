/*
 * Chooses the card an AI seat plays in a trick-taking round where each player bets how many folds
 * they will take, and tracks that round through game listener callbacks. The deal callbacks record
 * the dealer, the hand size and the player count. The bet history rebuilds seat order, bets and
 * zeroed fold counts. Each played card shrinks the list of opponents still to act, and each
 * finished fold removes its cards from the unseen pool, records which seat played them, counts who
 * led and adds a won fold. advise combines that state with the player's hand, branches on whether
 * we lead, play last or play in between and on the AI level, then may swap the chosen card for an
 * adjacent one; scoring resets the round, and custom serialization stores played cards per seat.
 */
package com.valtavik.ta.ctrl.ai;

import com.valtavik.ta.listener.GameListener;
import com.valtavik.ta.model.AdvicedCardAndRank;
import com.valtavik.ta.model.CardAndRank;
import com.valtavik.ta.model.TAAIConfiguration;
import com.valtavik.ta.model.TABetHistory;
import com.valtavik.ta.model.TACard;
import com.valtavik.ta.model.TACardPackage;
import com.valtavik.ta.model.TAGameRules;
import com.valtavik.ta.model.TAPlayer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Receives every game event through GameListener and answers advise for the single player given at
 * construction. The listener methods must have run for the current round before advise is called
 * on a fold that already holds cards, since the seat arithmetic there takes values modulo
 * numPlayers.
 */
public class TAAIPlayerBrain implements GameListener, Serializable {

	/**
	 * Serial id
	 */
	private static final long serialVersionUID = -3544700963469332167L;

	/**
	 * Seed last used to build random. As a transient field it reads 0 after construction and after
	 * deserialization, so getRandom only builds a Random once computeSeed returns a different
	 * value.
	 */
	private transient long randomSeed;
	/**
	 * Stays null until a nonzero seed is seen, which is why callers test getRandom() against null
	 * before drawing from it.
	 */
	private transient Random random;

	/**
	 * Supplies the clock time that computeSeed mixes into the random seed.
	 */
	private TAGameRules gameRules;

	/**
	 * Bet of each player for the current round, filled from the bet history; a missing player
	 * reads as 0 through getBetCount.
	 */
	private Map<TAPlayer, Integer> playerBetMap = new HashMap<TAPlayer, Integer>();
	/**
	 * Folds won so far this round. Every bettor is set to 0 when bets arrive, and the winner of
	 * each finished fold gains one.
	 */
	private Map<TAPlayer, Integer> playerFoldDoneMap = new HashMap<TAPlayer, Integer>();

	/**
	 * Seat order, taken from the order of the bet history. A seat index plus one is the owner
	 * number stored in cardOwnerMap, and the fold-position arithmetic in advise and
	 * onFoldTerminated wraps around this order.
	 */
	private List<TAPlayer> playerList = new ArrayList<TAPlayer>(4);
	/**
	 * Players who have not yet played in the current fold. It is refilled from playerList when
	 * bets arrive and after each fold, and shrunk as each card is added.
	 */
	private List<TAPlayer> unplayedOpponentInFold = new ArrayList<TAPlayer>(3);
	/**
	 * Cards not yet removed by a finished fold, in the package's sorted order. Our own hand is
	 * still inside, so every query subtracts the hand first, and the code reads the last element
	 * as the highest unseen card.
	 */
	private transient List<TACard> remainingCards = TACardPackage.getSortedCards();

	/**
	 * Maps a card's unique key to its owner number: seat index plus one for a card played in a
	 * finished fold, with 0 read as not yet played. The field is transient, so writeObject and
	 * readObject carry its content.
	 */
	private transient Map<Integer, Integer> cardOwnerMap = TACardPackage.getCounts();

	private int numPlayers;
	/**
	 * Sum of all bets this round, compared with numTotalCards to tell whether bets exceed the
	 * cards (finalFold) or fall short of them (canStillFulfillBets).
	 */
	private int betSum;
	/**
	 * Folds this round whose winning card had a rank of 12 or less; canStillFulfillBets accepts a
	 * shortfall equal to this count.
	 */
	private int playerWonWithLowCard;

	private transient TACardPackage.CardComparator cardComparator;

	private TAPlayer player;

	private TAAIConfiguration aiConfiguration;

	/**
	 * Standing of each player from the last scoring; getPosition reads a missing player as 1.
	 */
	private Map<TAPlayer, Integer> positionMap = new HashMap<TAPlayer, Integer>();
	private Map<TAPlayer, Integer> scoreMap = new HashMap<TAPlayer, Integer>();

	/**
	 * How many folds each player has led this round, counted in onFoldTerminated.
	 */
	private Map<TAPlayer, Integer> startedMap = new HashMap<TAPlayer, Integer>();

	/**
	 * Hand size announced by onCardsDealt for this round; scoring resets it to 0.
	 */
	private int numTotalCards;

	/**
	 * Dealer from onCardsGiven. Several middle-of-fold rules check whether this player still needs
	 * folds and has yet to play.
	 */
	private TAPlayer dealer;

	/**
	 * Round count reported at scoring. The position-based rules (isPositionContender,
	 * findNeighborPlayer, isStrongOpponent) only act after one or two rounds.
	 */
	private int numRounds;

	/**
	 * Ctor.
	 * @param player the player
	 * @param rules game rules
	 * @param configuration AI configuration
	 */
	public TAAIPlayerBrain(TAPlayer player, TAGameRules rules, TAAIConfiguration configuration) {
		this.player = player;
		this.gameRules = rules;
		this.aiConfiguration = configuration;
	}

	/**
	 * Computes the card advised for the current fold.
	 * @param advicedPlayer player from whom the fold order is counted
	 * @param cardsInFold cards already played in the fold
	 * @return the advice
	 */
	public final AdvicedCardAndRank advise(TAPlayer advicedPlayer, List<CardAndRank> cardsInFold) {
		// An empty hand is rejected before any branch runs, so every later lookup on the hand has
		// at least one card to return.
		if (player.getHand().isEmpty()) {
			throw new RuntimeException("NO ALLOWED CARDS");
		}

		int nbPlayerCards = player.getHand().size();

		AdvicedCardAndRank tmp;

		// In this labelled block each branch assigns tmp and leaves early with break advice once a
		// rule matches, so the first matching rule in reading order wins. Every path must assign
		// tmp before the final wrap below the block.
		advice: {
			if (nbPlayerCards == 1) {
				TACard onlyCard = player.getHand().get(0);
				// With one card there is no choice. The excuse figure gets rank 0 when we already
				// have our folds, marking it as a card meant not to win, while any other card
				// keeps its own rank.
				if (onlyCard.getFigure() == TACardPackage.rank22Figure && hasWonEnoughFolds()) {
					tmp = new AdvicedCardAndRank("advice_0_only_one_but_dont_want_to_win", new CardAndRank(onlyCard, 0));
				}
				else {
					tmp = new AdvicedCardAndRank("advice_0_only_one", new CardAndRank(onlyCard));
				}
			}
			else {

				// Folds still needed. The value goes negative once we have won more than we bet (a
				// bet of 2 with 3 folds gives -1), and several rules below test it for exactly 0
				// or above 0.
				int ourNeededWins = getBetCount(player) - getFoldCount(player);

				// Only the hard AI (level 2 and above) sets these flags. finalFold is set when
				// total bets exceed the cards dealt, so someone must miss. withoutChoice is set
				// when bets do not exceed the cards yet canStillFulfillBets is false, which
				// includes bets exactly equal to the cards.
				boolean finalFold = isHardAi() && betSum > numTotalCards;
				boolean withoutChoice = isHardAi() && !finalFold && !canStillFulfillBets();

				// Our cards that beat every card still unseen, first with the excuse among the
				// unseen cards and then without it. Both lists keep hand order, and both need at
				// least one unseen card to exist.
				List<TACard> betterCardsFromRemaining = getCardsAboveUnseen(false);
				List<TACard> betterCardsFromRemainingExceptMaster = getCardsAboveUnseen(true);

				// An empty fold means we lead, which adviseFirstCard handles; otherwise we react
				// to the cards already on the table.
				if (cardsInFold.isEmpty()) {
					tmp = adviseFirstCard(nbPlayerCards, ourNeededWins, finalFold, withoutChoice, betterCardsFromRemaining,
							betterCardsFromRemainingExceptMaster);
				}
				else {
					CardAndRank firstCard = null;
					CardAndRank winningCardAndRank = null;
					// we need the winning card at first
					for (CardAndRank card : cardsInFold) {
						if (firstCard == null) {
							firstCard = card;
						}
						if (winningCardAndRank == null || winningCardAndRank.getRank() < card.getRank()) {
							winningCardAndRank = card;
						}
					}

					// The winner's seat is its offset in the fold added to the seat of
					// advicedPlayer, wrapped by numPlayers. With four seats, advicedPlayer at seat
					// 2 and the winning card third in the fold, (2 + 2) % 4 gives seat 0.
					int winningPlayerIndex = cardsInFold.indexOf(winningCardAndRank);
					// find winning player index
					int winningPlayerInitialIndex = (playerList.indexOf(advicedPlayer) + winningPlayerIndex) % numPlayers;
					// default player
					TAPlayer winningPlayer = playerList.get(cardsInFold.size() - 1);
					// If advicedPlayer is not in playerList, indexOf gives -1 and the sum can be
					// -1. The range check then keeps the fallback seat, which is the fold size
					// minus one.
					if (winningPlayerInitialIndex >= 0 && winningPlayerInitialIndex < playerList.size()) {
						// and find winning player
						winningPlayer = playerList.get(winningPlayerInitialIndex);
					}

					// Players who will still play after us: with four players and one card on the
					// table, 4 - 1 - 1 = 2.
					int nbCardsAfterChosenCard = numPlayers - cardsInFold.size() - 1;

					// We are last when everyone else has played, so the current winner is final
					// unless we beat it.
					boolean isLastOne = cardsInFold.size() == (numPlayers - 1);

					if (isLastOne) {
						// easy case
						if (!isAiEnabled()) {
							if (ourNeededWins == 0) {
								TACard lowestCard = getLowestCard();
								// The lowest card can be the excuse, which then goes out with rank
								// 0 so it does not take the fold.
								if (lowestCard == TACardPackage.quadRank22) {
									tmp = new AdvicedCardAndRank("advice_last_lowlvl1", new CardAndRank(lowestCard, 0));
								}
								else {
									tmp = new AdvicedCardAndRank("advice_last_lowlvl1", new CardAndRank(lowestCard));
								}
							}
							else {
								TACard highestCardNeeded = getHighestCardAtMost(21);
								if (highestCardNeeded != null && highestCardNeeded.getFigureValue() > winningCardAndRank.getRank()) {
									tmp = new AdvicedCardAndRank("advice_last_lowlvl2", new CardAndRank(highestCardNeeded));
								}
								else {
									tmp = new AdvicedCardAndRank("advice_last_lowlvl3", pickRandomCard(player.getHand()));
								}
							}
						}
						// we won enough hands: please don't win!
						else if (hasWonEnoughFolds() && !isHardAi() && getRandom() != null && getRandom().nextBoolean()) {
							TACard highestCard = getHighestCardBelow(winningCardAndRank.getRank());
							// if we can be under
							if (highestCard != null) {
								tmp = new AdvicedCardAndRank("advice_last_1_highest_card_not_winning", new CardAndRank(highestCard));
							}
							else if (hasExcuseCard()) {
								tmp = new AdvicedCardAndRank("advice_last_2_play_excuse_not_to_lose", new CardAndRank(
										TACardPackage.quadRank22, 0));
							}
							else {
								tmp = new AdvicedCardAndRank("advice_last_3_no_choice_play_high_card", new CardAndRank(
										getHighestCardAtMost(-1)));
							}
						}
						else {

							// The rules in this block apply when the number of our cards above
							// every unseen card equals the folds we still need. Each rule picks a
							// card and leaves; if none matches, control falls to the general rules
							// below.
							if (betterCardsFromRemaining.size() == ourNeededWins) {

								TACard lowestCard = getLowestCard();
								getHighestCardBelow(winningCardAndRank.getRank());

								// The excuse is considered when we are not without choice, we hold
								// it, and the current winner still needs folds and is either a
								// top-two rival or wins a one-in-two draw.
								boolean placeToPlayExcuse = false;
								if (!withoutChoice && hasExcuseCard()) {
									int winningPlayerNeededWins = getBetCount(winningPlayer) - getFoldCount(winningPlayer);
									if (winningPlayerNeededWins > 0) {
										if (isPositionContender(winningPlayer) || randomChance(2)) {
											placeToPlayExcuse = true;
										}
									}
								}

								TAPlayer playerNeighbour = findNeighborPlayer();

								// The excuse plan is dropped when the winner has a larger position
								// number than ours, no unseen non-excuse card beats the winning
								// card, and our neighbour in the standings still needs folds.
								if (placeToPlayExcuse && playerNeighbour != null
										&& getPosition(winningPlayer) > getPosition(player)
										&& countUnseenAbove(winningCardAndRank.getRank(), cardsInFold, false) == 0
										&& (getBetCount(playerNeighbour) - getFoldCount(playerNeighbour)) > 0) {
									placeToPlayExcuse = false;
								}

								// With two cards left and one fold needed, the excuse goes out
								// when none of our non-excuse cards is above 14. Either fewer than
								// three unseen cards must sit under our lowest card, or that
								// lowest card must be 8 or less with fewer than four cards dealt.
								if (nbPlayerCards == 2 && placeToPlayExcuse && ourNeededWins == 1 && countCardsAbove(14, false) == 0
										&& (countUnseenBelow(lowestCard.getFigureValue(), cardsInFold) < 3
												|| lowestCard.getFigureValue() <= 8 && numTotalCards < 4)) {
									tmp = new AdvicedCardAndRank("advice_last_14_play_rand_excuse",
											new CardAndRank(TACardPackage.quadRank22));
									break advice;
								}

								// With one fold needed, every other card below 7, and the winner a
								// top-two rival who still needs folds, the excuse is played when
								// the configuration asks to focus on the first player.
								if (ourNeededWins == 1 && hasExcuseCard() && countCardsBelow(7) == nbPlayerCards - ourNeededWins
										&& getBetCount(winningPlayer) - getFoldCount(winningPlayer) > 0
										&& isPositionContender(winningPlayer)
										&& aiConfiguration.getFocusOnFirstPlayer() > 0) {
									tmp = new AdvicedCardAndRank("advice_last_14b_play_rand_excuse_main_opponent",
											new CardAndRank(TACardPackage.quadRank22));
									break advice;
								}

								// The first listed master wins the fold when it is not the excuse
								// and we either hold more than one master or need every remaining
								// fold.
								if (!betterCardsFromRemaining.isEmpty()
										&& betterCardsFromRemaining.get(0) != TACardPackage.quadRank22
										&& (betterCardsFromRemaining.size() > 1 || getBetCount(player)
												- getFoldCount(player) == nbPlayerCards)) {
									tmp = new AdvicedCardAndRank("advice_last_11_win_fold_with_master", new CardAndRank(
											betterCardsFromRemaining.get(0)));
									break advice;
								}

								// We need all but one fold, still hold the excuse, have masters,
								// bets fall short and fewer than three unseen cards sit under our
								// lowest. Then two draws in three, or every time without a seed,
								// play the last listed master while the winner still needs folds.
								if (canStillFulfillBets() && ourNeededWins == nbPlayerCards - 1 && hasExcuseCard()
										&& !betterCardsFromRemaining.isEmpty() && betSum < numTotalCards
										&& countUnseenBelow(lowestCard.getFigureValue(), cardsInFold) < 3
										&& !randomChance(3) && getFoldCount(winningPlayer) < getBetCount(winningPlayer)) {
									tmp = new AdvicedCardAndRank("advice_last_14_play_a_winning_card", new CardAndRank(
											betterCardsFromRemaining.get(betterCardsFromRemaining.size() - 1)));
									break advice;
								}

								// Outside final folds, if we need one fold and our lowest card is
								// already above the winner, any card wins, so the highest
								// non-excuse card is spent here.
								if (!finalFold && ourNeededWins == 1 && lowestCard.getFigureValue() > winningCardAndRank.getRank()) {
									TACard highestCard = getHighestCardAtMost(21);
									if (highestCard != null) {
										tmp = new AdvicedCardAndRank("advice_last_15_play_high_lowest_is_higher",
												new CardAndRank(highestCard));
										break advice;
									}
								}

								// A lowest card under 12 is played, keeping the masters, while we
								// still need folds, as long as it loses to the winner or we still
								// have a choice.
								if (lowestCard.getFigureValue() < 12 && ourNeededWins > 0
										&& (lowestCard.getFigureValue() < winningCardAndRank.getRank() || !withoutChoice)) {
									tmp = new AdvicedCardAndRank("advice_last_12_play_low_card_keep_master",
											new CardAndRank(lowestCard));
									break advice;
								}

								// The last resort of this block wins with the first listed master
								// unless its value is 22.
								if (!betterCardsFromRemaining.isEmpty() && betterCardsFromRemaining.get(0).getFigureValue() < 22) {
									tmp = new AdvicedCardAndRank("advice_last_13_win_cannot_play_low_fold_with_master",
											new CardAndRank(betterCardsFromRemaining.get(0)));
									break advice;
								}
							}

							TACard cardAbove;
							TACard cardBelow;
							// If we need every remaining fold, we win with the lowest card at or
							// above the winning rank, excuse allowed. If we need none, we drop our
							// highest card under that rank.
							if (ourNeededWins == nbPlayerCards
									&& (cardAbove = getLowestCardAtLeast(winningCardAndRank.getRank(), true)) != null) {
								tmp = new AdvicedCardAndRank("advice_last_20c_win_the_fold_with_lowest_card_above",
										new CardAndRank(cardAbove));
							}
							else if (ourNeededWins == 0 && (cardBelow = getHighestCardBelow(winningCardAndRank.getRank())) != null) {
								tmp = new AdvicedCardAndRank("advice_last_20d_0_foldtowin_play_highest_below",
										new CardAndRank(cardBelow));
							}
							else if (withoutChoice && !canStillFulfillBets()) {
								// Bets cannot all be met, and only the hard AI gets here. The
								// count of cards under 7 and the unseen cards above our best
								// non-excuse card decide whether to grab this fold now.
								int cardsBelow7 = countCardsBelow(7);
								TACard highestCardNeeded = getHighestCardAtMost(21);
								int unseenAbove = countUnseenAbove(highestCardNeeded.getFigureValue(), cardsInFold, true);
								// We win now when we lack enough masters, need more than one fold
								// or hold a single non-excuse card above 15, keep enough small
								// cards to lose the rest, and our best non-excuse card beats the
								// winner. A lone small card also qualifies when more than two
								// unseen cards lie above our best or the winner is a strong
								// opponent.
								if (betterCardsFromRemaining.size() < ourNeededWins
										&& (ourNeededWins > 1 || countCardsAbove(15, false) == 1)
										&& (cardsBelow7 == nbPlayerCards - ourNeededWins || cardsBelow7 >= 2 || cardsBelow7 == 1
												&& countCardsBelow(11) > 0 && cardsInFold.size() == numPlayers - 1
												&& (unseenAbove > 2 || isStrongOpponent(winningPlayer, winningCardAndRank)))
										&& highestCardNeeded.getFigureValue() > winningCardAndRank.getRank()) {
									// we can win the hand just by playing the wanted card
									tmp = new AdvicedCardAndRank("advice_last_20_win_the_fold_get_enough_little",
											new CardAndRank(highestCardNeeded));
								}
								else if (highestCardNeeded.getFigureValue() > winningCardAndRank.getRank() && ourNeededWins > 0
										&& highestCardNeeded.getFigureValue() < 17
										&& countUnseenAbove(highestCardNeeded.getFigureValue(), cardsInFold, false) > 2
										&& !hasExcuseCard()
										&& countCardsBelow(10) >= Math.min(2, nbPlayerCards - ourNeededWins)) {
									tmp = new AdvicedCardAndRank("advice_last_20b_win_the_fold_highest_is_weak",
											new CardAndRank(highestCardNeeded));
								}
								else {
									// The winning card starts as the ceiling for a card to play
									// under. When our cards above 15 equal the folds we need and
									// the winner is above 15, the ceiling drops to our highest
									// card under the value of quadRank16, so the bigger cards are
									// kept.
									TACard highestCardBelow = winningCardAndRank.getCard();

									if (countCardsAbove(15, true) == ourNeededWins && winningCardAndRank.getRank() > 15) {
										TACard xtmpC = getHighestCardBelow(TACardPackage.quadRank16.getFigureValue());
										if (xtmpC != null) {
											highestCardBelow = xtmpC;
										}
									}

									// With AI on, nothing to win and no card under the winner, the
									// excuse goes out at rank 0.
									if (ourNeededWins == 0 && isAiEnabled() && hasExcuseCard()
											&& countCardsBelow(winningCardAndRank.getRank()) == 0) {
										tmp = new AdvicedCardAndRank("advice_last_20c_play_excuse_under", new CardAndRank(
												TACardPackage.quadRank22, 0));
									}
									else {
										// tmpC is our highest card under the ceiling. If none
										// exists while the ceiling is still the winning card, we
										// cannot play under, so we spend our highest non-excuse
										// card.
										TACard tmpC = getHighestCardBelow(highestCardBelow.getFigureValue());

										if (tmpC == null && highestCardBelow == winningCardAndRank.getCard()) {
											TACard hd = getHighestCardAtMost(21);
											if (hd != null) {
												tmp = new AdvicedCardAndRank("advice_last_21_cannot_play_under",
														new CardAndRank(hd));
												break advice;
											}
										}
										else {
											// We play just under the winner when the ceiling was
											// not lowered and one of three holds: the hand is
											// short while more than three cards were dealt, the
											// card is below 14, or we hold more big cards than our
											// needs plus one.
											if (highestCardBelow == winningCardAndRank.getCard()
													&& (nbPlayerCards < 4 && numTotalCards > 3 || tmpC.getFigureValue() < 14
															|| countCardsAbove(15, true) > ourNeededWins + 1)) {
												tmp = new AdvicedCardAndRank("advice_last_22_highest_card_not_winning",
														new CardAndRank(tmpC));
												break advice;
											}
											if (highestCardBelow != null) {
												// Otherwise the card at index ourNeededWins of the
												// sorted hand is played, provided it sits under the
												// ceiling or the ceiling itself is under the winning
												// rank.
												TACard t2 = getCardAtRank(ourNeededWins);
												if (t2 != null
														&& (t2.getFigureValue() < highestCardBelow.getFigureValue() || highestCardBelow
																.getFigureValue() < winningCardAndRank.getRank())) {
													tmp = new AdvicedCardAndRank("advice_last_26_play_a_card_under",
															new CardAndRank(t2));
													break advice;
												}
											}
										}

										// Fallbacks with the excuse: with three cards and one fold
										// needed, we play under the winner. Else the excuse goes
										// at its normal rank when we have at most one master and
										// at most one card above 17, and at rank 0 otherwise.
										// Without the excuse, we play the lowest card.
										if (hasExcuseCard()) {
											if (ourNeededWins == 1 && nbPlayerCards == 3
													&& countCardsBelow(winningCardAndRank.getRank()) > 0
													&& (tmpC = getHighestCardBelow(winningCardAndRank.getRank())) != null) {
												tmp = new AdvicedCardAndRank("advice_last_26_1_play_a_card_under",
														new CardAndRank(tmpC));
											}
											else if (betterCardsFromRemaining.size() <= 1 && countCardsAbove(17, false) <= 1) {
												tmp = new AdvicedCardAndRank("advice_last_24_excuse_to_win",
														new CardAndRank(TACardPackage.quadRank22));
											}
											else {
												tmp = new AdvicedCardAndRank("advice_last_23_excuse_not_to_win",
														new CardAndRank(TACardPackage.quadRank22, 0));
											}
										}
										else {
											tmp = new AdvicedCardAndRank("advice_last_25_snh_low_card", new CardAndRank(
													getLowestCard()));
										}
									}
								}
							}
							else if (finalFold) {

								// In a final fold, xbb counts our non-excuse cards that beat the
								// winner. With one fold needed and two or more such cards we spend
								// the highest; otherwise we win with the lowest card at or above
								// the winning card.
								int xbb = countCardsAbove(winningCardAndRank.getRank(), false);

								if (xbb > 0 && ourNeededWins > 0) {
									if (ourNeededWins == 1 && xbb > 1) {
										// if only one on three should win
										TACard hc = getHighestCardAtMost(21);
										if (hc != null) {
											tmp = new AdvicedCardAndRank(
													"advice_last_31_only_one_fold_to_win_play_high", new CardAndRank(hc));
											break advice;
										}
									}

									TACard lowestWinningCard = getNextCardAbove(winningCardAndRank.getCard());
									if (lowestWinningCard != null) {
										tmp = new AdvicedCardAndRank("advice_last_32_win_with_lowest_card",
												new CardAndRank(lowestWinningCard));
										break advice;
									}
								}

								// if no one can win but we can win if we have enough folds
								int xbbExcuse = countCardsAbove(winningCardAndRank.getRank(), true);
								// When only the excuse can beat the winner and we need every
								// remaining fold, our highest card, excuse included, is played.
								// Otherwise the fold is lost and the lowest card goes.
								if (xbb == 0 && getBetCount(player) - getFoldCount(player) == nbPlayerCards
										&& xbbExcuse == 1 && hasExcuseCard()) {
									tmp = new AdvicedCardAndRank(
											"advice_last_36_must_win_play_big_card_to_win", new CardAndRank(
													getHighestCardAtMost(22)));
								}
								else {
									tmp = new AdvicedCardAndRank(
											"advice_last_35_cannot_win_play_low_card", new CardAndRank(getLowestCard()));
								}
							}
							else {

								// This is the general last-seat case, where xbb counts our
								// non-excuse cards that beat the winner. With none, we dump our
								// lowest non-excuse card at or above quadRank17 when our cards
								// above 17 outnumber our needs, or else play the lowest card.
								int xbb = countCardsAbove(winningCardAndRank.getRank(), false);

								if (xbb == 0) {
									// too late! Play low card
									TACard bigCard;
									if (countCardsAbove(17, true) > getBetCount(player) - getFoldCount(player)
											&& (bigCard = getNextCardAbove(TACardPackage.quadRank17)) != null) {
										tmp = new AdvicedCardAndRank("advice_last_41_cannot_win_many_fall_big",
												new CardAndRank(bigCard));
									}
									else {
										tmp = new AdvicedCardAndRank("advice_last_42_cannot_win_drop_lowest",
												new CardAndRank(getLowestCard()));
									}
								}
								else {
									int winningPlayerNeededWins = getBetCount(winningPlayer) - getFoldCount(winningPlayer);
									// A winner above 17 who still needs folds is let through. We
									// shed our lowest non-excuse card at or above quadRank17 when
									// we hold more cards above 17 than we need, else our lowest
									// card.
									if (ourNeededWins > 0 && winningCardAndRank.getRank() > 17 && winningPlayerNeededWins > 0) {
										if (countCardsAbove(17, true) > getBetCount(player) - getFoldCount(player)) {
											tmp = new AdvicedCardAndRank("advice_last_511_cannot_win_many_fall_big",
													new CardAndRank(getNextCardAbove(TACardPackage.quadRank17)));
										}
										else {
											tmp = new AdvicedCardAndRank("advice_last_52_cannot_win_drop_lowest",
													new CardAndRank(getLowestCard()));
										}
									}
									else {
										TACard hc;
										if (!isAiEnabled() && ourNeededWins == 1 && xbb > 1
												&& (hc = getHighestCardAtMost(21)) != null) {
											// if only one on three should win
											tmp = new AdvicedCardAndRank(
													"advice_last_61_only_one_fold_to_win_play_high",
													new CardAndRank(hc));
										}
										else {
											TACard xtmp;
											if (ourNeededWins > 0) {

												// When we need one fold, or hold exactly as many
												// non-excuse masters as folds needed, we take this
												// fold with our highest non-excuse card. Failing
												// that, we use the lowest card at or above the
												// winning card.
												if (ourNeededWins == 1
														|| betterCardsFromRemainingExceptMaster.size() == ourNeededWins) {
													xtmp = getHighestCardAtMost(21);
													if (xtmp != null) {
														tmp = new AdvicedCardAndRank(
																"advice_last_64_win_with_highest_card", new CardAndRank(
																		xtmp));
														break advice;
													}
												}

												xtmp = getNextCardAbove(winningCardAndRank.getCard());
												if (xtmp != null) {
													tmp = new AdvicedCardAndRank("advice_last_62_win_with_lowest_card",
															new CardAndRank(xtmp));
													break advice;
												}
											}

											// When we need nothing and even our lowest card is
											// above the winner, the excuse at rank 0 avoids the
											// fold; otherwise the lowest card goes.
											xtmp = getLowestCard();
											if (ourNeededWins == 0
													&& xtmp.getFigureValue() > winningCardAndRank.getRank()
													&& hasExcuseCard()) {
												tmp = new AdvicedCardAndRank("advice_last_65_excuse_not_to_win",
														new CardAndRank(TACardPackage.quadRank22, 0));
											}
											else {
												tmp = new AdvicedCardAndRank("advice_last_63_low_card", new CardAndRank(
														getLowestCard()));
											}
										}
									}
								}
							}
						}
					}

					// we won enough hands: try not to win
					else if (hasWonEnoughFolds()) {
						// In a middle seat with our folds done, we stay under the winner if any
						// card allows it.
						TACard hc = getHighestCardBelow(winningCardAndRank.getRank());
						if (hc != null) {
							tmp = new AdvicedCardAndRank("advice_middle_1_highest_card_not_winning", new CardAndRank(hc));
						}
						else {
							if (hasExcuseCard()) {

								// Without a card under the winner, the excuse grows likelier as
								// more unseen cards sit under our lowest per player still to act;
								// hands of 2 to 4 cards lower that count by one. With 5 cards
								// dealt, 7 such cards and two players after us, 7 / 2 = 3 passes
								// the one-in-four and one-in-two tiers but not the sure tier,
								// which needs more than 3. The divisor is at least 1 here since we
								// are not last.
								int limiteVICESSMeA = countUnseenBelow(getLowestCard().getFigureValue(), cardsInFold);

								if (numTotalCards == 4) {
									limiteVICESSMeA -= 1;
								}
								else if (numTotalCards == 3) {
									limiteVICESSMeA -= 1;
								}
								else if (numTotalCards == 2) {
									limiteVICESSMeA -= 1;
								}

								// probability of playing the excuse increases with the amount of
								// cards we should get below
								if (randomChance(4) && limiteVICESSMeA / nbCardsAfterChosenCard > 1) {
									tmp = new AdvicedCardAndRank("advice_middle_3b_playExcuse_to_be_below", new CardAndRank(
											TACardPackage.quadRank22, 0));
									break advice;
								}
								else if (randomChance(2) && limiteVICESSMeA / nbCardsAfterChosenCard > 2) {
									tmp = new AdvicedCardAndRank("advice_middle_3b_playExcuse_to_be_below", new CardAndRank(
											TACardPackage.quadRank22, 0));
									break advice;
								}
								else if (limiteVICESSMeA / nbCardsAfterChosenCard > 3) {
									tmp = new AdvicedCardAndRank("advice_middle_3b_playExcuse_to_be_below", new CardAndRank(
											TACardPackage.quadRank22, 0));
									break advice;
								}
							}
							// Otherwise we play the lowest card, which is not under the winning
							// rank.
							tmp = new AdvicedCardAndRank("advice_middle_3_no_choice_play_card_above", new CardAndRank(getLowestCard()));
						}

					}
					else {

						// peoplePending sums the folds still needed by the players after us,
						// walking seats forward from ours with wraparound. A player already past
						// their bet adds 0, not a negative.
						int indexOfPlayer = playerList.indexOf(player);

						// folds still needed by the players playing after us
						int peoplePending = 0;
						for (int v2 = 1; v2 <= nbCardsAfterChosenCard; v2++) {
							TAPlayer currentPlayer = playerList.get((indexOfPlayer + v2) % numPlayers);

							peoplePending += Math.max(0, getBetCount(currentPlayer) - getFoldCount(currentPlayer));
							getBetCount(currentPlayer);
						}

						// playersNotFinished counts other players short of their bet. playerInside
						// and playerOutside flag opponents who need at least as many folds as we
						// hold cards, split by whether they have yet to play in this fold.
						int playersNotFinished = 0;
						boolean playerOutside = false;
						boolean playerInside = false;
						for (TAPlayer currentPlayer : playerList) {
							if (currentPlayer != player) {
								if (getFoldCount(currentPlayer) < getBetCount(currentPlayer)) {
									playersNotFinished++;
								}
								if (getBetCount(currentPlayer) - getFoldCount(currentPlayer) >= nbPlayerCards) {
									if (unplayedOpponentInFold.contains(currentPlayer)) {
										playerInside = true;
									}
									else {
										playerOutside = true;
									}
								}
							}
						}

						// This hard-AI marker is set for a round where bets exceed the cards by
						// exactly one and the dealer bet 1 or 2.
						boolean avoidFinalStress = isHardAi() && betSum == (numTotalCards + 1)
								&& getBetCount(dealer) > 0 && getBetCount(dealer) < 3;

						// These count our cards that beat the winner, first leaving the excuse out
						// and then counting it.
						int cardsAboveWinningCard = countCardsAbove(winningCardAndRank.getRank(), false);
						int cardsAboveWinningCardNoFilter = countCardsAbove(winningCardAndRank.getRank(), true);
						// must win
						if (isAiEnabled() && cardsAboveWinningCard == 0 && nbPlayerCards == ourNeededWins
								&& cardsAboveWinningCardNoFilter == 1) {
							// This is a must-win case: we need every remaining fold and only the
							// excuse beats the winner, so our highest card is played at its own
							// rank.
							tmp = new AdvicedCardAndRank("advice_middle_13b_must_win_play_big_card",
									new CardAndRank(getHighestCardAtMost(22)));
						}
						else {

							// try to make first player lose!
							if (isAiEnabled() && finalFold && nbPlayerCards == 2 && ourNeededWins == 1
									&& cardsAboveWinningCard == 0 // we cannot win this one
									&& cardsAboveWinningCardNoFilter == 1 // only master
									&& playersNotFinished > 1 // one of the others maybe can win
									&& countCardsAbove(14, false) == 0
									&& isStrongOpponent(winningPlayer, winningCardAndRank)) {
								// This endgame has two cards left in a final fold, one fold
								// needed, only the excuse above the winner, and a strong opponent
								// winning. The excuse is played when our other card has more than
								// one unseen non-excuse card above it.
								TACard mstr = getHighestCardAtMost(22);
								TACard xwc = getHighestCardBelow(mstr.getFigureValue());
								if (xwc != null && countUnseenAbove(xwc.getFigureValue(), cardsInFold, false) > 1) {
									tmp = new AdvicedCardAndRank("advice_middle_19_try_to_make_first_loosing", new CardAndRank(mstr));
									break advice;
								}
							}

							// When nothing but possibly the excuse beats the winner in a final
							// fold, the lowest card is played either way; the two labels only
							// record whether we kept the excuse.
							if (isAiEnabled() && cardsAboveWinningCard == 0) {
								if (finalFold) {
									// maybe keep the excuse card ...
									if (hasExcuseCard()) {
										tmp = new AdvicedCardAndRank("advice_middle_18_keep_excuse_play_low", new CardAndRank(
												getLowestCard()));
										break advice;
									}
									tmp = new AdvicedCardAndRank("advice_middle_13_cannot_win_play_low_card", new CardAndRank(
											getLowestCard()));
									break advice;
								}

								// The hard AI sheds its last middle-range card other than the card
								// it would keep to win. Failing that, it plays the card just under
								// that keeper when it holds more cards above 16 than its whole
								// bet, else its highest card up to 13, else its lowest.
								if (isHardAi()) {
									TACard biggestWeNeed = getHighestCardAtMost(ourNeededWins == 1 ? 22 : 21);

									// remove medium card
									List<TACard> imds = filterMidRangeCards(player.getHand());
									imds.remove(biggestWeNeed);

									if (!imds.isEmpty()) {
										tmp = new AdvicedCardAndRank("advice_middle_14_defensive_remove_medium", new CardAndRank(
												imds.get(imds.size() - 1)));
										break advice;
									}

									if (countCardsAbove(16, false) > getBetCount(player)) {
										TACard higher = getHighestCardBelow(biggestWeNeed.getFigureValue());
										if (higher != null) {
											tmp = new AdvicedCardAndRank("advice_middle_15_defensive_remove_medium", new CardAndRank(
													higher));
											break advice;
										}
									}
									else {
										TACard higher = getHighestCardAtMost(13);
										if (higher != null) {
											tmp = new AdvicedCardAndRank("advice_middle_17_defensive_remove_biggest_not_needed",
													new CardAndRank(higher));
											break advice;
										}
									}
									tmp = new AdvicedCardAndRank("advice_middle_16_cannot_win_play_low_card", new CardAndRank(
											getLowestCard()));
									break advice;
								}
							}

							// if there is nobody else to win
							if (peoplePending == 0 && (finalFold || ourNeededWins > countCardsAbove(17, true))
									&& cardsAboveWinningCard > 0) {
								// When nobody after us needs a fold and we need more than our
								// cards above 17 cover (or it is a final fold), we take the fold.
								// With one fold needed and several beaters we use our highest
								// non-excuse card; otherwise the lowest non-excuse card at or
								// above the winning value, with a floor of 8.
								if (ourNeededWins == 1 && cardsAboveWinningCard > 1) {
									// if only one on three should win
									TACard hc = getHighestCardAtMost(21);
									if (hc != null) {
										tmp = new AdvicedCardAndRank("advice_middle_11_only_one_fold_to_win_play_high", new CardAndRank(
												hc));
										break advice;
									}
								}

								TACard cardNeeded = getLowestCardAtLeast(Math.max(winningCardAndRank.getCard().getFigureValue(),
										8), false);
								if (cardNeeded != null) {
									tmp = new AdvicedCardAndRank("advice_middle_12_win_with_lowest_card", new CardAndRank(cardNeeded));
									break advice;
								}
							}

							// This dealer rule covers a final fold where bets exceed the cards by
							// one, the dealer needs exactly one fold and has yet to play, and only
							// one player follows us or one pending fold remains.
							if ((nbCardsAfterChosenCard == 1 || peoplePending == 1)
									&& finalFold
									&& getBetCount(dealer) - getFoldCount(dealer) == 1
									&& betSum == numTotalCards + 1
									&& unplayedOpponentInFold.contains(dealer)) {
								if (ourNeededWins == betterCardsFromRemaining.size() && nbPlayerCards <= 3) {
									// If our masters, counted without the excuse and without this
									// fold's cards, number the same as before, a one-in-two draw
									// plays our highest non-excuse card.
									if (getCardsAboveUnseen(true, cardsInFold).size() == betterCardsFromRemaining.size()
											&& randomChance(2)) {
										tmp = new AdvicedCardAndRank(
												"advice_middle_22b_next_dealer_play_big_card_to_win",
												new CardAndRank(getHighestCardAtMost(21)));
										break advice;
									}
								}
								else {
									// Otherwise, one needed fold takes our highest non-excuse
									// card, while more needed folds take the lowest card at or
									// above the larger of the winning rank and 17.
									if (ourNeededWins == 1) {
										tmp = new AdvicedCardAndRank(
												"advice_middle_22_next_dealer_play_big_card_to_win",
												new CardAndRank(getHighestCardAtMost(21)));
										break advice;
									}
									TACard cardNeeded = getLowestCardAtLeast(Math.max(winningCardAndRank.getRank(), 17),
											false);
									if (cardNeeded != null) {
										tmp = new AdvicedCardAndRank(
												"advice_middle_23_play_lowest_card_can_win", new CardAndRank(
														cardNeeded));
										break advice;
									}
								}
							}

							if (finalFold) {

								int ba2 = countCardsAbove(15, false);

								// loosingCandidate is set when any player, us included, needs
								// exactly as many folds as we hold cards or more than two.
								boolean loosingCandidate = false;
								for (TAPlayer jpl : playerList) {
									int pl = getBetCount(jpl) - getFoldCount(jpl);
									// avoid people winning by luck
									if (pl == nbPlayerCards || pl > 2) {
										loosingCandidate = true;
										break;
									}
								}

								TACard biggestCard = getHighestCardAtMost(22);

								boolean hasToTake = betterCardsFromRemaining.size() < ourNeededWins;

								// When our masters are too few and no such player exists, a draw
								// tries to play high. The draw's bound is max(2, cards minus
								// (cards above 15 minus needs)), and the max keeps it at 2 or more
								// as nextInt requires. Example: 4 cards, two above 15 and one fold
								// needed give 4 - 1 = 3, a one-in-three chance.
								if (hasToTake && !loosingCandidate
										&& randomChance(Math.max(2, nbPlayerCards - (ba2 - ourNeededWins)))) {
									// limitv sets how high the candidate must be when pending
									// folds reach our hand size: 20 for hands of more than 3
									// cards, 19 for 3, 18 otherwise.
									int limitv = numTotalCards > 3 ? 20 : (numTotalCards > 2 ? 19 : 18);

									// put a high card in order to make the following player win
									TACard xmc = getHighestCardAtMost(!betterCardsFromRemaining.isEmpty()
											? betterCardsFromRemaining.get(0).getFigureValue() - 1 : 21);
									// The candidate is our highest card under our first listed
									// master (or up to 21 with no master). It must beat the
									// winner, and with four or more cards in hand it must not be
									// our biggest card.
									if (xmc != null
											&& (xmc.getFigureValue() > winningCardAndRank.getRank()
													&& ((numPlayers - cardsInFold.size()) < 2
															|| peoplePending < nbPlayerCards
															|| xmc.getFigureValue() > limitv)
													&& (nbPlayerCards < 4
															|| (numPlayers - cardsInFold.size()) < 2 || biggestCard != xmc))) {
										tmp = new AdvicedCardAndRank("advice_middle_24_rando_play_winner", new CardAndRank(xmc));
										break advice;
									}
								}
							}

							// if there is no one to win
							if (peoplePending == 0 && !withoutChoice && betterCardsFromRemaining.isEmpty()) {

								// With no pending folds after us, bets still open and no masters,
								// the wished card is our highest non-excuse card when one fold is
								// needed, else our lowest non-excuse card at or above the winning
								// rank.
								TACard wishedCard;
								if (ourNeededWins == 1) {
									wishedCard = getHighestCardAtMost(21);
								}
								else {
									wishedCard = getLowestCardAtLeast(winningCardAndRank.getRank(), false);
								}

								// Without the excuse, we take the fold with the wished card when
								// bets can no longer be met or we hold a non-excuse card above 8.
								// If we need one fold and fewer than two unseen cards lie above
								// the wished card, the card just under it is played instead when
								// that card loses to the winner and the wished card is a
								// non-excuse master or the lower card is above 9.
								if (!hasExcuseCard() && (!canStillFulfillBets() || countCardsAbove(8, false) > 0)
										&& wishedCard != null && wishedCard.getFigureValue() > winningCardAndRank.getRank()) {
									if (ourNeededWins == 1
											&& countUnseenAbove(wishedCard.getFigureValue(), cardsInFold, !canStillFulfillBets()) < 2
											&& peoplePending == 0) {
										TACard nextCard = getHighestCardBelow(wishedCard.getFigureValue());
										if (nextCard != null && nextCard.getFigureValue() < winningCardAndRank.getRank()
												&& (betterCardsFromRemainingExceptMaster.contains(wishedCard)
														|| nextCard.getFigureValue() > 9 && peoplePending == 0)
												&& canStillFulfillBets()) {
											tmp = new AdvicedCardAndRank("advice_middle_28_should_win_next", new CardAndRank(nextCard));
											break advice;
										}
									}

									tmp = new AdvicedCardAndRank("advice_middle_27_should_win_the_fold", new CardAndRank(wishedCard));
									break advice;
								}

								// When we need all but one of our remaining cards to win, the
								// wished card takes this fold if the winner is at most 15 or our
								// small cards suffice. With one fold needed the wished card is
								// played directly; with more, the lowest non-excuse card at or
								// above the winning card is played.
								int ourRemainingWins = getBetCount(player) - getFoldCount(player);
								int lastCardIndex = nbPlayerCards - 1;
								if (ourRemainingWins == lastCardIndex) {
									if (wishedCard != null
											&& wishedCard.getFigureValue() > winningCardAndRank.getRank()
											&& (winningCardAndRank.getRank() <= 15 || countCardsBelow(8) > 2
													|| countCardsBelow(8) == lastCardIndex)) {

										if (ourNeededWins == 1) {
											tmp = new AdvicedCardAndRank("advice_middle_25_next_players_dont_have_to_win_one_bet",
													new CardAndRank(wishedCard));
											break advice;
										}
										TACard nextCard = getNextCardAbove(winningCardAndRank.getCard());
										tmp = new AdvicedCardAndRank(
												"advice_middle_25_bis_next_players_dont_have_to_win_more_than_one_bet",
												new CardAndRank(nextCard));
										break advice;
									}

									// We also win when our remaining needs equal our cards above
									// 16, excuse counted.
									if (wishedCard != null && wishedCard.getFigureValue() > winningCardAndRank.getRank()
											&& getBetCount(player) - getFoldCount(player) == countCardsAbove(16, true)) {
										tmp = new AdvicedCardAndRank("advice_middle_26_should_win_the_fold", new CardAndRank(
												wishedCard));
										break advice;
									}
								}
							}

							// if we are not first player we cannot avoid other players to win
							boolean provokeADefeat = peoplePending >= nbPlayerCards && nbCardsAfterChosenCard != 1;

							// provokeADefeat holds when the players after us need at least as many
							// folds as we have cards and more than one player follows. It is acted
							// on only when no opponent who already played needs that many (or one
							// still to play does), and never without choice.
							if (provokeADefeat && (!playerOutside || playerInside) && !withoutChoice) {

								// In a final fold, our highest non-excuse card is tried against
								// two narrow two-card endgames; otherwise the lowest card is
								// played.
								if (finalFold) {
									TACard wishedCard = getHighestCardAtMost(21);
									if (wishedCard != null) {
										if (numTotalCards == nbPlayerCards
												&& countUnseenAbove(wishedCard.getFigureValue(), cardsInFold, false) < nbCardsAfterChosenCard + 1
												&& nbPlayerCards == 2 && !playerInside
												&& winningCardAndRank.getRank() < wishedCard.getFigureValue()) {
											tmp = new AdvicedCardAndRank(
													"advice_middle_40_c_win_with_high_card_one_before_last", new CardAndRank(
															wishedCard));
											break advice;
										}

										int unseenAboveWished = countUnseenAbove(wishedCard.getFigureValue(), cardsInFold, true);

										// The second endgame needs no masters, fewer than three
										// unseen cards above our card, bets over the cards by one,
										// and a dealer who needs one fold and is still within
										// reach of this fold.
										if (nbPlayerCards == 2 && betterCardsFromRemaining.isEmpty()
												&& unseenAboveWished < 3 && betSum == numTotalCards + 1
												&& getBetCount(dealer) - getFoldCount(dealer) == 1
												&& isWithinReach(dealer, cardsInFold.size())) {
											tmp = new AdvicedCardAndRank(
													"advice_middle_40_b_win_with_high_card_one_before_last", new CardAndRank(
															wishedCard));
											break advice;
										}
									}
									tmp = new AdvicedCardAndRank("advice_middle_41_play_low_card",
											new CardAndRank(getLowestCard()));
								}
								else if (!betterCardsFromRemaining.isEmpty()
										&& (betterCardsFromRemaining.size() > 1
												|| betterCardsFromRemaining.get(0).getFigureValue() != 22)) {
									// Outside final folds we win with the first listed master
									// unless the only master has value 22; otherwise a random
									// non-excuse card is played.
									tmp = new AdvicedCardAndRank("advice_middle_21_win_with_master", new CardAndRank(
											betterCardsFromRemaining.get(0)));
								}
								else {
									// pick a random card not to be punished
									tmp = new AdvicedCardAndRank("advice_0_random_card", pickRandomCard(this.player.getHand()));
								}
							}
							else {
								// mostImportantCard is our highest non-excuse card. A random
								// middle-range card other than it is played when the first middle
								// card beats the winner with choice left, or loses to it without
								// choice.
								TACard mostImportantCard = getHighestCardAtMost(21);

								List<TACard> imds = filterMidRangeCards(this.player.getHand());

								imds.remove(mostImportantCard);
								if (!imds.isEmpty()
										&& ((imds.get(0).getFigureValue() > winningCardAndRank.getRank() && !withoutChoice) || (withoutChoice && imds
												.get(0).getFigureValue() < winningCardAndRank.getRank()))) {
									tmp = new AdvicedCardAndRank("advice_middle_31_play_medium", pickRandomCard(imds));
								}
								else {

									TACard sc = getLowestCard();

									// The low-card rules apply unless we are without choice and
									// our lowest card would beat the winner. Very low cards early
									// in the fold are exempt: under 9 with at most one card down,
									// or under 7 with at most two.
									if (!withoutChoice
											|| sc.getFigureValue() < winningCardAndRank.getRank()
											|| (sc.getFigureValue() < 9 && cardsInFold.size() < 2)
											|| sc.getFigureValue() < 7 && cardsInFold.size() < 3) {

										// try to win previous players less card, to avoid that next
										// players get possible winning cards
										if (isHardAi()
												&& !withoutChoice
												&& mostImportantCard != null
												&& betterCardsFromRemaining.size() < ourNeededWins
												&& mostImportantCard.getFigureValue() > winningCardAndRank.getRank()
												&& playerOutside
												&& countUnseenAbove(mostImportantCard.getFigureValue(), cardsInFold, false) == 0) {
											// The hard AI takes the fold with its best non-excuse
											// card when its masters are too few, an opponent who
											// already played needs at least our card count in
											// folds, and no unseen non-excuse card beats that
											// card.
											tmp = new AdvicedCardAndRank(
													"advice_middle_32b_try_to_win_previous_should_win_all", new CardAndRank(
															mostImportantCard));
											break advice;
										}

										// pickSafeCard sorts betterCardsFromRemainingExceptMaster
										// in place, so later reads of that list in this call see
										// it sorted.
										if (isHardAi()
												&& (!withoutChoice || (canStillFulfillBets() && countCardsBelow(5) > 0))
												&& betterCardsFromRemainingExceptMaster.size() == ourNeededWins - 1
												&& !hasExcuseCard() // won't keep the excuse
												&& !hasCardOwner(TACardPackage.quadRank22) // not owned
												&& ourNeededWins > 1 && nbPlayerCards == ourNeededWins + 1
												&& peoplePending == 1) {
											// try other cards
											TACard pickedCard = pickSafeCard(betterCardsFromRemainingExceptMaster);
											if (pickedCard != null) {
												tmp = new AdvicedCardAndRank("advice_middle_37_try_play_big_not_master",
														new CardAndRank(pickedCard));
												break advice;
											}
										}

										// With two cards, one fold needed, a best non-excuse card
										// of value 21, the excuse not yet played and one pending
										// fold after us, that card is played.
										if (isHardAi()
												&& peoplePending == 1
												&& !hasCardOwner(TACardPackage.quadRank22)
												&& mostImportantCard.getFigureValue() == 21 && ourNeededWins == 1
												&& countCardsAbove(15, true) == 1 && nbPlayerCards == 2 && peoplePending == 1) {
											tmp = new AdvicedCardAndRank("advice_middle_34_play_big_to_protect", new CardAndRank(
													mostImportantCard));
											break advice;
										}

										// Late in a short round with avoidFinalStress set and one
										// pending fold, the big card goes when the dealer's bet is
										// one more than the quadRank18 to quadRank21 cards the
										// dealer has already played.
										if (isHardAi()
												&& numTotalCards < 4
												&& nbPlayerCards == 2
												&& peoplePending == 1
												&& avoidFinalStress
												&& getBetCount(dealer) == countSpecialCards(dealer) + 1) {
											tmp = new AdvicedCardAndRank("advice_middle_35_play_big_next_shouldnot_win",
													new CardAndRank(mostImportantCard));
											break advice;
										}

										if (isHardAi()
												&& canStillFulfillBets()
												&& betterCardsFromRemaining.isEmpty()
												&& ourNeededWins == nbPlayerCards - 1
												&& !hasCardOwner(TACardPackage.quadRank22) && peoplePending == 1
												&& mostImportantCard.getFigureValue() > 19) {
											tmp = new AdvicedCardAndRank("advice_middle_36_play_big_to_protect", new CardAndRank(
													mostImportantCard));
											break advice;
										}

										// We need every remaining fold and our best card beats the
										// winner. We play it when betSum minus finished folds, our
										// needs and pending needs gives 0 (bets 6, 5 dealt, 3 in
										// hand, 3 needed, 1 pending: 6 - 2 - 3 - 1 = 0), or when
										// the dealer has already played. Otherwise we play the
										// lowest card at or above the winning rank, falling back
										// to the best card.
										if (isHardAi()
												&& mostImportantCard != null && ourNeededWins == nbPlayerCards
												&& peoplePending > 0
												&& mostImportantCard.getFigureValue() > winningCardAndRank.getRank()) {
											// we have to win all the remaining cards
											if (betSum - (numTotalCards - nbPlayerCards) - ourNeededWins - peoplePending == 0
													|| !unplayedOpponentInFold.contains(dealer)) {
												tmp = new AdvicedCardAndRank("advice_middle_36c_should_win_all", new CardAndRank(
														mostImportantCard));
												break advice;
											}
											if (unplayedOpponentInFold.contains(dealer)) {
												TACard tcpi = getLowestCardAtLeast(winningCardAndRank.getRank(), false);
												if (tcpi == null) {
													tcpi = mostImportantCard;
												}
												tmp = new AdvicedCardAndRank("advice_middle_36d_should_win_all", new CardAndRank(tcpi));
												break advice;
											}
										}

										// This rule needs no masters while the excuse is unseen,
										// but non-excuse masters exactly matching our needs, needs
										// one short of our card count, and one pending fold; it
										// plays the best card.
										if (isHardAi()
												&& betterCardsFromRemaining.isEmpty()
												&& betterCardsFromRemainingExceptMaster.size() == ourNeededWins
												&& ourNeededWins == nbPlayerCards - 1 && peoplePending == 1) {
											tmp = new AdvicedCardAndRank("advice_middle_37_play_big_to_protect", new CardAndRank(
													mostImportantCard));
											break advice;
										}

										// The hard AI without choice and without the excuse,
										// holding small cards and a best card under 17, acts by
										// round length. Short rounds try a card above 12 that
										// beats the winner, longer rounds play the best card at
										// once, and otherwise the highest card up to min(8,
										// winning rank) goes.
										if (isHardAi()
												&& withoutChoice
												&& !hasExcuseCard()
												&& countCardsBelow(8) > 1 && countCardsBelow(5) > 0 && ourNeededWins > 0
												&& mostImportantCard.getFigureValue() < 17 && betSum > 2) {
											TACard candidateCard = getHighestCardBelow(mostImportantCard.getFigureValue());
											if (numTotalCards <= 3 && candidateCard != null
													&& candidateCard.getFigureValue() > winningCardAndRank.getRank() && candidateCard
													.getFigureValue() > 12) {
												tmp = new AdvicedCardAndRank("advice_middle_35_should_try_to_win_medium_early",
														new CardAndRank(candidateCard));
												break advice;
											}
											if (numTotalCards > 3) {
												tmp = new AdvicedCardAndRank("advice_middle_36_should_try_to_win_early", new CardAndRank(
														mostImportantCard));
												break advice;
											}
											// put low card to let next player win
											TACard lcp = getHighestCardAtMost(Math.min(8, winningCardAndRank.getRank()));
											if (lcp != null) {
												tmp = new AdvicedCardAndRank("advice_middle_34_play_low_card_let_next_win",
														new CardAndRank(lcp));
												break advice;
											}
										}

										// This hard-AI rule fires only after at least one fold
										// this round was won with a rank of 12 or less, together
										// with a long list of hand and bet conditions, and it
										// plays the best card.
										if (isHardAi()
												&& !hasExcuseCard()
												&& betSum < numTotalCards
												&& firstCard.getRank() > 10
												&& countCardsAbove(16, true) == 1
												&& countCardsBelow(8) > 0
												&& ourNeededWins > 0
												&& nbPlayerCards <= 3
												&& numTotalCards > 3
												&& betterCardsFromRemaining.isEmpty()
												&& mostImportantCard.getFigureValue() < 20
												&& countCardsAbove(12, true) < 3
												&& betSum - (numTotalCards - nbPlayerCards) >= 2
												&& playerWonWithLowCard > 0) {
											tmp = new AdvicedCardAndRank("advice_middle_37_should_try_to_win_early", new CardAndRank(
													mostImportantCard));
											break advice;
										}

										// This counts unseen cards above our best non-excuse card
										// with the excuse included; the next rule needs that count
										// to be at least our card count minus one.
										int unseenAboveMostImportant = countUnseenAbove(mostImportantCard.getFigureValue(), cardsInFold, true);

										if (isHardAi()
												&& withoutChoice
												&& !hasExcuseCard()
												&& countCardsBelow(10) == nbPlayerCards - ourNeededWins
												&& countCardsBelow(5) > 0 && peoplePending < 2
												&& betterCardsFromRemaining.isEmpty()
												&& countCardsAbove(15, false) < 3
												&& winningCardAndRank.getRank() < mostImportantCard.getFigureValue()
												&& (nbPlayerCards <= 3 || randomChance(nbPlayerCards - 2))
												&& unseenAboveMostImportant >= nbPlayerCards - 1) {
											tmp = new AdvicedCardAndRank("advice_middle_32e_should_try_to_win_not_sure",
													new CardAndRank(mostImportantCard));
											break advice;
										}

										if (isHardAi()
												&& withoutChoice
												&& !hasExcuseCard()
												&& countCardsBelow(7) == nbPlayerCards - ourNeededWins
												&& peoplePending == 0 && betSum != getBetCount(this.player)
												&& betterCardsFromRemaining.isEmpty()
												&& mostImportantCard.getFigureValue() > winningCardAndRank.getRank()) {
											tmp = new AdvicedCardAndRank("advice_middle_32b_should_try_to_win_not_sure",
													new CardAndRank(mostImportantCard));
											break advice;
										}

										// In this two-card endgame against the player who led this
										// fold, the best card is played when that leader has led
										// every finished fold, is already at their bet, and the
										// lowest card they have been seen playing is above our
										// lowest.
										if (isHardAi()
												&& ourNeededWins == 1 && nbPlayerCards == 2 && betterCardsFromRemaining.isEmpty()
												&& peoplePending == 0 && mostImportantCard.getFigureValue() > winningCardAndRank.getRank()
												&& winningPlayerIndex == 0 && betSum != getBetCount(this.player)
												&& sc != null
												&& (getStartedCount(winningPlayer) == numTotalCards - nbPlayerCards
														&& getFoldCount(winningPlayer) >= getBetCount(winningPlayer)
														&& getLowestCardOf(winningPlayer) > sc.getFigureValue())) {
											tmp = new AdvicedCardAndRank("advice_middle_32d_should_try_to_win_not_sure",
													new CardAndRank(mostImportantCard));
											break advice;
										}

										if (isHardAi()
												&& numTotalCards >= 4
												&& nbPlayerCards == numTotalCards - 1
												&& ourNeededWins == 1
												&& !cardsInFold.isEmpty()
												&& betterCardsFromRemaining.isEmpty()
												&& getPosition(this.player) > 0
												&& countCardsAbove(18, true) == 1
												&& mostImportantCard.getFigureValue() < 21 && mostImportantCard.getFigureValue() > 18
												&& peoplePending <= 2 && finalFold) {
											tmp = new AdvicedCardAndRank("advice_middle_32d_play_our_big_card", new CardAndRank(
													mostImportantCard));
											break advice;
										}

										// ax2 is the ceiling for a low-middle card that lets the
										// others win: normally 10, or 7 when we hold more than one
										// card under 6 or no more cards above 10 than folds
										// needed. The card played is our highest at most
										// min(ceiling, winning rank); with a winning rank of 9 and
										// two cards under 6, that is our highest card up to 7.
										int ax2 = 10;
										if (countCardsBelow(6) > 1 || countCardsAbove(ax2, true) <= ourNeededWins) {
											ax2 = 7;
										}
										TACard ccui3 = getHighestCardAtMost(Math.min(ax2, winningCardAndRank.getRank()));
										if (ccui3 != null) {
											tmp = new AdvicedCardAndRank("advice_middle_32c_play_low_mid_card_let_next_win",
													new CardAndRank(ccui3));
											break advice;
										}

										// We need several folds, at most one player follows us,
										// our lowest card lies between 13 and the winner, and our
										// beaters equal our needs. findGapCard then walks up from
										// the lowest card, one more gap is allowed when it returns
										// the lowest itself, and the result is played only if it
										// beats the winner.
										if (ourNeededWins > 1
												&& sc != null
												&& !withoutChoice && numPlayers - cardsInFold.size() < 3
												&& sc.getFigureValue() > 12 && sc.getFigureValue() < winningCardAndRank.getRank()
												&& countCardsAbove(winningCardAndRank.getRank(), false) == ourNeededWins) {
											// we must not play the least card
											TACard tpl = findGapCard(cardsInFold, sc, 0);
											if (tpl == sc) {
												tpl = findGapCard(cardsInFold, sc, 1);
											}
											if (tpl.getFigureValue() > winningCardAndRank.getRank()) {
												tmp = new AdvicedCardAndRank("advice_middle_32d_play_a_suited_card",
														new CardAndRank(tpl));
												break advice;
											}
										}

										// The lowest card is played when it is under 16 or anyone
										// after us still needs a fold; otherwise the fallback
										// below plays the best card.
										if (sc != null && (sc.getFigureValue() < 16 || peoplePending > 0)) {
											tmp = new AdvicedCardAndRank("advice_middle_32_play_low_card_let_next_win",
													new CardAndRank(sc));
											break advice;
										}
									}
									tmp = new AdvicedCardAndRank("advice_middle_33_win_with_high_card",
											new CardAndRank(mostImportantCard));
								}
							}
						}
					}
				}
			}
		}

		// Every path ends here. The advice label stays, but pickRandomAdjacent may trade the card
		// for a neighbouring value in the hand when a Random exists.
		AdvicedCardAndRank returnValue = new AdvicedCardAndRank(tmp.getAdvice(), pickRandomAdjacent(tmp.getCardAndRank()));

		return returnValue;
	}

	/**
	 * Level 0 is the simplest play, level 1 enables the AI rules, and level 2 or more also enables
	 * the hard rules through isHardAi.
	 */
	private boolean isAiEnabled() {
		return aiConfiguration.getAiLevel() > 0;
	}

	private boolean isHardAi() {
		return aiConfiguration.getAiLevel() >= 2;
	}

	/**
	 * Sorts the given list in place with the card comparator, then takes our highest card under
	 * the value of the list's last element. That card is returned only when few unseen non-excuse
	 * cards lie above it, and null otherwise; the list must not be empty.
	 */
	private TACard pickSafeCard(List<TACard> betterCardsUnseen) {

		Collections.sort(betterCardsUnseen, getCardComparator());

		TACard hc = getHighestCardBelow(betterCardsUnseen.get(betterCardsUnseen.size() - 1).getFigureValue());

		if (hc != null) {
			int beuni = countUnseenAbove(hc.getFigureValue(), new ArrayList<CardAndRank>(), false);
			if (numTotalCards == 5 && beuni <= 1) {
				return hc;
			}
			else if (numTotalCards == 4 && beuni <= 2) {
				return hc;
			}
			else if (beuni <= 3) {
				return hc;
			}
		}

		return null;
	}

	/**
	 * Compares i with the number of seats from currentPlayer forward to us, wrapping around. With
	 * four seats, currentPlayer at 3 and us at 1, the distance is 4 - 3 + 1 = 2, so an i of 0 or 1
	 * gives true; the same seat gives a distance of numPlayers.
	 */
	private boolean isWithinReach(TAPlayer currentPlayer, int i) {
		int indexOfPlayer = playerList.indexOf(player);
		int indexOfSecond = playerList.indexOf(currentPlayer);
		if (indexOfSecond < indexOfPlayer) {
			return i < indexOfPlayer - indexOfSecond;
		}
		return i < numPlayers - indexOfSecond + indexOfPlayer;
	}

	/**
	 * A strong opponent holds position 1 after more than two rounds, is still short of their bet,
	 * and wins with a rank above 10 while we hold at most two cards. Focus level 2 always counts
	 * them; level 1 counts them on a one-in-two draw.
	 */
	private boolean isStrongOpponent(TAPlayer jp, CardAndRank wcar) {
		return getPosition(jp) == 1 // the best player
				&& numRounds > 2
				&& player.getHand().size() <= 2
				&& wcar.getRank() > 10
				&& getBetCount(jp) > getFoldCount(jp) // an opponent which needs more folds
				&& (aiConfiguration.getFocusOnFirstPlayer() == 2
						|| (aiConfiguration.getFocusOnFirstPlayer() == 1 && randomChance(2)));
	}

	/**
	 * Queried when we need an advice for the first player
	 * @param nbPlayerCards number of cards in our hand
	 * @param neededWons folds we still need
	 * @param finalFold true if the bets exceed the number of cards
	 * @param forceWon true if bets cannot be fulfilled anymore
	 * @param impt our cards above every unseen card
	 * @param impt2 our cards above every unseen card but the excuse
	 * @return the advice built
	 */
	private AdvicedCardAndRank adviseFirstCard(int nbPlayerCards, int neededWons, boolean finalFold, boolean forceWon, List<TACard> impt,
			List<TACard> impt2) {

		// not to win!
		if (hasWonEnoughFolds()) {
			// With our folds done and choice left, we lead our highest card up to 15, or the
			// lowest. Without choice we lead the lowest card, switched to the excuse at rank 0
			// when even that lowest card is above 10.
			if (!forceWon) {
				TACard mediumCard = getHighestCardAtMost(15);

				if (mediumCard != null) {
					return new AdvicedCardAndRank("advice_first_1_medium_card", new CardAndRank(mediumCard));
				}
				return new AdvicedCardAndRank("advice_first_2_lowest_card", new CardAndRank(getLowestCard()));
			}
			// play low card
			CardAndRank lowestCard = new CardAndRank(getLowestCard());
			if (lowestCard.getRank() > 10 && hasExcuseCard()) {
				lowestCard = new CardAndRank(TACardPackage.quadRank22, 0);
			}
			return new AdvicedCardAndRank("advice_first_3_low_card", lowestCard);
		}

		// playerCouldPending is set when any player, us included, still needs exactly as many
		// folds as we hold cards.
		boolean playerCouldPending = false;
		for (TAPlayer currentPlayer : playerList) {
			if (getBetCount(currentPlayer) - getFoldCount(currentPlayer) == nbPlayerCards) {
				playerCouldPending = true;
				break;
			}
		}

		// Without choice (hard AI, bets out of reach) the lowest card is led.
		if (forceWon) {
			// play the lowest card in order to make a card available for other players
			return new AdvicedCardAndRank("advice_first_20_low_card", new CardAndRank(getLowestCard()));
		}

		if (finalFold) {
			int ourNeededFolds = getBetCount(this.player) - getFoldCount(this.player);

			// In a final fold with too few masters, two cards, one fold needed, nobody needing
			// every fold and a non-excuse master lead that master unless a one-in-numTotalCards
			// draw hits. Otherwise we lead under the card at index needs - 1 of the sorted hand,
			// at most 14.
			if (impt.size() < ourNeededFolds) {
				if (ourNeededFolds == 1 && nbPlayerCards == 2 && !randomChance(numTotalCards) && !playerCouldPending
						&& impt2.size() == ourNeededFolds) {
					return new AdvicedCardAndRank("advice_first_43_try_play_master", new CardAndRank(impt2.get(0)));
				}

				TACard lowestCardShouldWin = getCardAtRank(getBetCount(this.player) - getFoldCount(this.player) - 1);
				// play the highest card below the lowest card that should win
				TACard wishedCard = getHighestCardAtMost(Math.min(14, (lowestCardShouldWin == null ? 14
						: lowestCardShouldWin.getFigureValue() - 1)));
				if (wishedCard != null && lowestCardShouldWin != null) {
					// countCardsAbove(12) minus countCardsAbove(v - 1) counts our non-excuse cards
					// from 13 to v - 1. When exactly one lies there, the lead moves to our highest
					// card under the wished one.
					if (countCardsAbove(12, false) - countCardsAbove(lowestCardShouldWin.getFigureValue() - 1, false) == 1) {
						wishedCard = getHighestCardBelow(wishedCard.getFigureValue());
					}
					if (wishedCard != null) {
						return new AdvicedCardAndRank("advice_first_41_play_medium", new CardAndRank(wishedCard));
					}
				}
			}
			else if (!impt.isEmpty() && (impt.size() > 1 || impt.get(0).getFigureValue() != 22)) {
				TACard lowerBetter = impt.get(0);
				if (impt.size() > 1 && lowerBetter.getFigureValue() == 22) {
					lowerBetter = impt.get(1);
				}

				if (impt.size() == nbPlayerCards || !randomChance(4)) {
					return new AdvicedCardAndRank("advice_first_42_play_master", new CardAndRank(lowerBetter));
				}
			}
			return new AdvicedCardAndRank("advice_first_0_lowest_card", new CardAndRank(getLowestCard()));
		}

		// Outside final folds, any usable master is led at once, skipping the excuse when it is
		// listed first.
		if (!impt.isEmpty() && (impt.size() > 1 || impt.get(0).getFigureValue() != 22)) {
			TACard lowerBetter = impt.get(0);
			if (impt.size() > 1 && lowerBetter.getFigureValue() == 22) {
				lowerBetter = impt.get(1);
			}

			return new AdvicedCardAndRank("advice_first_50_play_master", new CardAndRank(lowerBetter));
		}

		List<TACard> unseenExceptMaster = getCardsAboveUnseen(true);
		// With two cards, one fold needed, no excuse, a card under 11, non-excuse masters matching
		// our needs and no player needing every fold, the non-excuse master is led now.
		if (unseenExceptMaster.size() == neededWons && neededWons == nbPlayerCards - 1 && !hasExcuseCard()
				&& nbPlayerCards == 2 && countCardsBelow(11) > 0 && !playerCouldPending) {
			return new AdvicedCardAndRank("advice_first_53_play_big_to_avoid_late_excuse",
					new CardAndRank(unseenExceptMaster.get(0)));
		}

		// Otherwise we lead our highest card up to 16, or a random non-excuse card when all our
		// cards are higher.
		TACard lowerBetter = getHighestCardAtMost(16);
		if (lowerBetter != null) {
			return new AdvicedCardAndRank("advice_first_51_no_stress_medium_card", new CardAndRank(lowerBetter));
		}
		return new AdvicedCardAndRank("advice_first_52_random_card", pickRandomCard(this.player.getHand()));
	}

	/**
	 * Built on first use because the field is transient and reads null after deserialization.
	 */
	private TACardPackage.CardComparator getCardComparator() {
		if (cardComparator == null) {
			cardComparator = new TACardPackage.CardComparator(false);
		}
		return cardComparator;
	}

	/**
	 * @param c the index in the sorted hand
	 * @return the card at this index, or null
	 */
	private TACard getCardAtRank(int c) {

		// Sorting a copy leaves the player's hand order untouched, and an index out of range gives
		// null.
		List<TACard> cl = new ArrayList<TACard>(player.getHand());
		Collections.sort(cl, getCardComparator());

		return (c < cl.size() && c >= 0) ? cl.get(c) : null;
	}

	/**
	 * @param noMaster if true the excuse is not taken into account
	 * @return our cards above every unseen card
	 */
	private List<TACard> getCardsAboveUnseen(boolean noMaster) {
		return getCardsAboveUnseen(noMaster, new ArrayList<CardAndRank>(0));
	}

	/**
	 * @param noMaster if true the excuse is not taken into account
	 * @param list cards already played
	 * @return our cards above every unseen card
	 */
	private List<TACard> getCardsAboveUnseen(boolean noMaster, List<CardAndRank> list) {

		List<TACard> beuni = new ArrayList<TACard>();

		// The unseen set is remainingCards minus our hand and the given cards, and also minus the
		// excuse when noMaster is set. Every hand card strictly above the last element is kept. At
		// least one unseen card must remain, because get(size - 1) needs an element.
		List<TACard> sortedRando = new ArrayList<TACard>(remainingCards);
		sortedRando.removeAll(player.getHand());
		for (CardAndRank car : list) {
			sortedRando.remove(car.getCard());
		}
		if (noMaster) {
			sortedRando.remove(TACardPackage.quadRank22);
		}

		// highest unseen card
		TACard t2 = sortedRando.get(sortedRando.size() - 1);

		// cards in our hand
		for (TACard current : player.getHand()) {
			if (current.getFigureValue() > t2.getFigureValue()) {
				beuni.add(current);
			}
		}

		return beuni;
	}

	/**
	 * @param excuse true if the excuse is counted
	 * @return the number of unseen cards above the given value
	 */
	private int countUnseenAbove(int i, List<CardAndRank> list, boolean excuse) {
		int beuni = 0;

		// Reversing the unseen list lets the loop walk from the top down: cards equal to i are
		// skipped, higher ones are counted (22 only with excuse), and the first lower card ends
		// the walk. With unseen 22, 20, 18, 15, an i of 18 and excuse false, only 20 is counted.
		List<TACard> rando = new ArrayList<TACard>(remainingCards);
		rando.removeAll(player.getHand());
		Collections.reverse(rando);

		for (CardAndRank car : list) {
			rando.remove(car.getCard());
		}

		for (TACard unseenCard : rando) {
			if (unseenCard.getFigureValue() == i) {
				continue;
			}
			else if (unseenCard.getFigureValue() > i && (excuse || unseenCard.getFigureValue() < 22)) {
				beuni++;
			}
			else if (unseenCard.getFigureValue() < i) {
				break;
			}
		}
		return beuni;
	}

	/**
	 * Unlike countUnseenAbove, this scans every unseen card and counts those strictly under i,
	 * leaving out our hand and the given cards.
	 */
	private int countUnseenBelow(int i, List<CardAndRank> list) {
		int beuni = 0;

		List<TACard> rando = new ArrayList<TACard>(remainingCards);
		rando.removeAll(player.getHand());
		for (CardAndRank car : list) {
			rando.remove(car.getCard());
		}

		for (TACard unseenCard : rando) {
			if (unseenCard.getFigureValue() < i) {
				beuni++;
			}
		}
		return beuni;
	}

	/**
	 * @param hnc the exclusive upper value
	 * @return our highest card strictly below the value
	 */
	private TACard getHighestCardBelow(int hnc) {

		// Null means no card of ours lies under hnc, which callers read as being unable to play
		// under.
		TACard lower = null;
		for (TACard current : player.getHand()) {
			if (current.getFigureValue() < hnc) {
				if (lower == null || current.getFigureValue() > lower.getFigureValue()) {
					lower = current;
				}
			}
		}
		return lower;
	}

	/**
	 * @param c the reference card
	 * @return our lowest card at least as high as the reference, excuse excluded
	 */
	private TACard getNextCardAbove(TACard c) {
		return getLowestCardAtLeast(c.getFigureValue(), false);
	}

	/**
	 * @param excuse true if the excuse may be returned
	 * @return our lowest card at least as high as the value
	 */
	private TACard getLowestCardAtLeast(int i, boolean excuse) {

		TACard higherCard = null;
		for (TACard current : player.getHand()) {
			// The excuse is filtered by figure rather than by value, and null means no card
			// qualifies.
			if (current.getFigureValue() >= i && (excuse || current.getFigure() != TACardPackage.rank22Figure)) {
				if (higherCard == null || current.getFigureValue() < higherCard.getFigureValue()) {
					higherCard = current;
				}
			}
		}
		return higherCard;
	}

	/**
	 * @return our lowest card
	 */
	private TACard getLowestCard() {

		// Ties keep the first card in hand order; the result is null only for an empty hand.
		TACard lower = null;
		for (TACard current : player.getHand()) {
			if (lower == null || current.getFigureValue() < lower.getFigureValue()) {
				lower = current;
			}
		}
		return lower;
	}

	/**
	 * @return true if the card has been played by a player
	 */
	private boolean hasCardOwner(TACard shearingCard) {
		// A card key maps to 0 until a finished fold records its owner, so any other value means
		// played. A null card or a missing map reads as not played.
		return cardOwnerMap != null && shearingCard != null ? cardOwnerMap.get(shearingCard.getUniqueKey()).intValue() != 0 : false;
	}

	/**
	 * @return true if the card has been played by the given player
	 */
	private boolean isCardOwnedBy(TACard shearingCard, TAPlayer currentPlayer) {
		// Owner numbers are seat index plus one, so the stored value is compared with
		// playerList.indexOf plus one.
		return cardOwnerMap != null && shearingCard != null ? cardOwnerMap.get(shearingCard.getUniqueKey()).intValue() == playerList
				.indexOf(currentPlayer) + 1 : false;
	}

	/**
	 * @return the number of our cards above the value
	 */
	private int countCardsAbove(int cardVal, boolean excuse) {

		int c = 0;
		for (TACard current : player.getHand()) {
			if (current.getFigureValue() > cardVal) {
				if (excuse || current.getFigureValue() < 22) {
					c++;
				}
			}
		}
		return c;
	}

	/**
	 * Walks up from the given card over our own cards and played cards, and stops after more than
	 * base free gaps.
	 * @return the highest of our cards reached
	 */
	private TACard findGapCard(List<CardAndRank> list, TACard lowerCard, int base) {
		// A gap is a card above the start that is not in our hand, not played in a finished fold
		// and not in the given list. The walk goes up one value at a time, remembers the last hand
		// card met, and stops once the gaps exceed base. With base 0, starting from 13, holding 14
		// and with 15 unseen, it returns 14.
		if (lowerCard == null) {
			return null;
		}
		boolean found = false;
		int cg = 0;
		TACard cx = lowerCard;
		TACard tmp = cx;
		while (!found) {
			TACard cy = TACardPackage.findByRank(cx.getFigureValue() + 1);
			if (!player.getHand().contains(cy) && !hasCardOwner(cy)) {
				boolean playedAllready = false;
				if (cy != null) {
					for (CardAndRank car : list) {
						if (car.getCard() == cy) {
							playedAllready = true;
							break;
						}
					}
				}

				if (!playedAllready) {
					cg++;
					if (cg > base) {
						found = true;
						continue;
					}
				}
			}
			if (player.getHand().contains(cy)) {
				tmp = cy;
			}
			cx = cy;
		}
		return tmp;
	}

	/**
	 * @return the number of our cards below the value
	 */
	private int countCardsBelow(int i) {
		int c = 0;

		for (TACard current : player.getHand()) {
			if (current.getFigureValue() < i) {
				c++;
			}
		}
		return c;
	}

	/**
	 * @return the medium cards of the list
	 */
	private List<TACard> filterMidRangeCards(List<TACard> cards) {
		// The middle range depends on hand size: 12 to 14 for more than 3 cards, 10 to 15 for 3, 8
		// to 15 for 2, and nothing for smaller hands; hand order is kept.
		List<TACard> tmp = new ArrayList<>();
		for (TACard current : cards) {
			if (numTotalCards > 3) {
				if (current.getFigureValue() >= 12 && current.getFigureValue() < 15) {
					tmp.add(current);
				}
			}
			else if (numTotalCards == 3) {
				if (current.getFigureValue() >= 10 && current.getFigureValue() < 16) {
					tmp.add(current);
				}
			}
			else if (numTotalCards == 2) {
				if (current.getFigureValue() >= 8 && current.getFigureValue() < 16) {
					tmp.add(current);
				}
			}
		}
		return tmp;
	}

	/**
	 * Counts how many of the quadRank18 to quadRank21 cards cardOwnerMap attributes to this
	 * player.
	 */
	private int countSpecialCards(TAPlayer currentPlayer) {
		int cc = 0;
		cc += isCardOwnedBy(TACardPackage.quadRank21, currentPlayer) ? 1 : 0;
		cc += isCardOwnedBy(TACardPackage.quadRank20, currentPlayer) ? 1 : 0;
		cc += isCardOwnedBy(TACardPackage.quadRank19, currentPlayer) ? 1 : 0;
		cc += isCardOwnedBy(TACardPackage.quadRank18, currentPlayer) ? 1 : 0;
		return cc;
	}

	private boolean hasExcuseCard() {
		return player.getHand().contains(TACardPackage.quadRank22);
	}

	/**
	 * @param inclusiveHnc the inclusive upper value, -1 for no limit
	 * @return our highest card at most the value
	 */
	private TACard getHighestCardAtMost(int inclusiveHnc) {

		TACard higher = null;
		for (TACard current : player.getHand()) {
			if (inclusiveHnc == -1 || current.getFigureValue() <= inclusiveHnc) {
				if (higher == null || current.getFigureValue() > higher.getFigureValue()) {
					higher = current;
				}
			}
		}
		return higher;
	}

	/**
	 * Level 0 never counts as done. Otherwise we are done when our folds reach our bet, so a bet
	 * of 0 is done from the first card.
	 */
	private boolean hasWonEnoughFolds() {

		if (aiConfiguration.getAiLevel() == 0) {
			return false;
		}

		return getFoldCount(player) >= getBetCount(player);
	}

	/**
	 * This applies only when bets fall short of the cards: leftBets starts at the shortfall and
	 * loses each player's surplus folds, and the result is true when leftBets reaches 0 or equals
	 * playerWonWithLowCard. With 5 cards and bets of 3, the shortfall is 2; an opponent with 2
	 * folds on a bet of 1 and us with 1 fold on a bet of 0 bring it to 0. Equal or larger bet sums
	 * return false.
	 */
	private boolean canStillFulfillBets() {
		if (betSum < numTotalCards) {
			int leftBets = numTotalCards - betSum;
			for (TAPlayer otherPlayer : playerList) {
				if (otherPlayer != player) {
					int betCount = getBetCount(otherPlayer);
					int foldCount = getFoldCount(otherPlayer);
					if (foldCount > betCount) {
						leftBets -= foldCount - betCount;
					}
				}
			}
			int playerBetCount = getBetCount(player);
			int playerFoldCount = getFoldCount(player);
			if (playerFoldCount > playerBetCount) {
				leftBets -= playerFoldCount - playerBetCount;
			}
			return leftBets == 0 || playerWonWithLowCard == leftBets;
		}
		return false;
	}

	/**
	 * Players absent from the bet history read as 0 bets, and getFoldCount below does the same for
	 * folds.
	 */
	private int getBetCount(TAPlayer otherPlayer) {
		Integer bet = playerBetMap.get(otherPlayer);
		if (bet == null) {
			return 0;
		}
		return bet;
	}

	private int getFoldCount(TAPlayer otherPlayer) {
		Integer folds = playerFoldDoneMap.get(otherPlayer);
		if (folds == null) {
			return 0;
		}
		return folds;
	}

	/**
	 * Works on a copy, drops the excuse when other cards exist, and takes the first card when no
	 * Random is available.
	 */
	private CardAndRank pickRandomCard(List<TACard> cards) {

		List<TACard> random = new ArrayList<>(cards);
		// keep the excuse unless it is the only card
		if (cards.contains(TACardPackage.quadRank22) && random.size() > 1) {
			random.remove(TACardPackage.quadRank22);
		}

		if (getRandom() == null) {
			return new CardAndRank(random.get(0));
		}
		else {
			return new CardAndRank(random.get(getRandom().nextInt(random.size())));
		}
	}

	@Override
	public final void onCardsGiven(int total, TAPlayer dealer) {
		this.dealer = dealer;
	}

	@Override
	public final void onCardsDealt(TAPlayer dealer, int numTotalCards, int players) {
		// Round sizes are set only here; numPlayers is the modulus for the seat arithmetic in
		// advise.
		this.numTotalCards = numTotalCards;
		this.numPlayers = players;
	}

	@Override
	public final void onBetHistoryUpdated(List<TABetHistory> calledBets) {

		// Bets are recomputed from the full history on each call. playerList is rebuilt on each
		// call as well. The order of calledBets
		// defines the seat indexes used by all modulo arithmetic and by cardOwnerMap.
		betSum = 0;
		playerList.clear();
		// Fold counts restart at 0 for every bettor. Entries for players absent from the new
		// history stay in playerBetMap until scoring clears it.
		for (TABetHistory betHistory : calledBets) {
			int bet = betHistory.getBet();
			betSum += bet;
			playerBetMap.put(betHistory.getPlayer(), bet);
			playerFoldDoneMap.put(betHistory.getPlayer(), 0);
			playerList.add(betHistory.getPlayer());
		}

		unplayedOpponentInFold = new ArrayList<TAPlayer>(playerList);
	}

	/**
	 * Returns the smallest value among the cards this player played in finished folds, or
	 * Integer.MAX_VALUE when there are none.
	 */
	private int getLowestCardOf(TAPlayer calPlayer) {
		int indexOfCalPlayer = playerList.indexOf(calPlayer) + 1;
		int lowestValue = Integer.MAX_VALUE;

		for (Map.Entry<Integer, Integer> entry : cardOwnerMap.entrySet()) {
			if (entry.getValue().intValue() == indexOfCalPlayer) {
				TACard tmp = TACardPackage.getCardByKey(entry.getKey().intValue());
				if (tmp.getFigureValue() < lowestValue) {
					lowestValue = tmp.getFigureValue();
				}

			}
		}
		return lowestValue;
	}

	@Override
	public final void onFoldTerminated(TAPlayer startPlayer, TAPlayer winningPlayer, CardAndRank finalCar, List<CardAndRank> cards) {

		// A new fold begins with every seat counted as unplayed.
		unplayedOpponentInFold = new ArrayList<TAPlayer>(playerList);

		// A winning rank of 12 or less counts toward playerWonWithLowCard.
		if (finalCar.getRank() <= 12) {
			playerWonWithLowCard++;
		}

		// count how many times the player started
		if (startedMap == null) {
			startedMap = new HashMap<>();
		}
		startedMap.put(startPlayer, getStartedCount(startPlayer) + 1);

		// Without seats, no cards leave the pool and no fold is counted; only the start count
		// above is recorded.
		if (playerList.size() == 0) {
			return;
		}

		int indexOfStartPlayer = playerList.indexOf(startPlayer);
		for (int i = 0; i < cards.size(); i++) {
			CardAndRank curCar = cards.get(i);

			remainingCards.remove(curCar.getCard());
			int nbPlayers = playerList.size();
			// The i-th card belongs to the seat i places after the starter. With four seats and
			// the starter at seat 3, the cards go to seats 3, 0, 1, 2 and are stored as owners 4,
			// 1, 2, 3. An unknown starter gives -1 for the first card, which is lifted to the last
			// seat.
			int terIndex = (indexOfStartPlayer + i) % nbPlayers;
			if (terIndex < 0) {
				terIndex += nbPlayers;
			}
			cardOwnerMap.put(curCar.getCardId(), terIndex + 1);
		}

		// count how many times the player won a hand
		if (playerFoldDoneMap == null) {
			playerFoldDoneMap = new HashMap<>();
		}
		playerFoldDoneMap.put(winningPlayer, getFoldCount(winningPlayer) + 1);
	}

	private int getStartedCount(TAPlayer currentPlayer) {
		Integer hdp = startedMap.get(currentPlayer);
		if (hdp == null) {
			return 0;
		}
		return hdp;
	}

	@Override
	public final void onCardAddedToFold(TAPlayer actingPlayer, CardAndRank finalCar) {
		// Removal is by equals, and a player already removed leaves the list unchanged.
		unplayedOpponentInFold.remove(actingPlayer);
	}

	private int getPosition(TAPlayer currentPlayer) {
		Integer p = positionMap.get(currentPlayer);
		// Unknown players count as position 1.
		if (p == null) {
			return 1;
		}
		return p;
	}

	@Override
	public final void onPointsComputed(boolean lastRound, int partialPoints, int roundWins, Map<TAPlayer, Integer> currentPoints, Map<TAPlayer, Integer> positions) {

		// Standings and scores merge in, then all per-round state is cleared and the card pool and
		// owner map start fresh, so the next round builds up again from the deal and bet
		// callbacks. numPlayers, dealer and the merged maps survive.
		positionMap.putAll(positions);
		scoreMap.putAll(currentPoints);
		this.numRounds = roundWins;

		betSum = 0;
		numTotalCards = 0;
		playerBetMap.clear();
		playerFoldDoneMap.clear();
		playerList.clear();
		startedMap.clear();
		unplayedOpponentInFold.clear();
		playerWonWithLowCard = 0;

		remainingCards = TACardPackage.getSortedCards();
		cardOwnerMap = TACardPackage.getCounts();

	}

	private boolean isPositionContender(TAPlayer currentPlayer) {
		int z = getPosition(player);
		int z2 = getPosition(currentPlayer);
		// True only after more than one round, and only when both we and the other player hold
		// position 1 or 2.
		return numRounds > 1 && (z == 1 || z == 2) && (z2 == 1 || z2 == 2);
	}

	/**
	 * Returns the first other player found with our position, with position 2 when we are first,
	 * or with the position right above ours. HashMap iteration order decides among several
	 * matches, and the result is null before the second round or when nobody matches.
	 */
	private TAPlayer findNeighborPlayer() {
		TAPlayer player1 = null;

		int p1 = getPosition(player);
		if (numRounds > 1) {
			for (Map.Entry<TAPlayer, Integer> playerScore : positionMap.entrySet()) {
				if (playerScore.getKey() == player) {
					continue;
				}

				int p2 = playerScore.getValue();
				if (p2 == p1) {
					player1 = playerScore.getKey();
					break;
				}
				else if (p1 == 1 && p2 == 2) {
					player1 = playerScore.getKey();
					break;
				}
				else if (p1 > 1 && p2 == p1 - 1) {
					player1 = playerScore.getKey();
					break;
				}

			}
		}

		return player1;
	}

	private long computeSeed() {
		// The seed is 0 when the rules report a clock time of 0. Otherwise it is the clock time
		// plus the absolute hash of our player id, so a given clock time yields a repeatable
		// sequence for each player.
		return gameRules.getClockTime() == 0 ? 0 : gameRules.getClockTime() + java.lang.Math.abs(player.getPlayerId().hashCode());
	}

	/**
	 * Get random
	 * @return the computed random
	 */
	public final Random getRandom() {
		long newSeed = computeSeed();
		// A new Random is built whenever the seed changes, and the same seed keeps the existing
		// generator running. While the seed has only ever been 0, random stays null.
		if (newSeed != randomSeed) {
			random = new Random(newSeed);
			randomSeed = newSeed;
		}

		return random;
	}

	private boolean randomChance(int factor) {

		// A seed at or below 0 makes every draw false. Otherwise the result is true with a chance
		// of 1 in factor, which must be positive for nextInt.
		if (computeSeed() <= 0) {
			return false;
		}

		Random currentRandom = getRandom();
		if (currentRandom == null) {
			return false;
		}

		return currentRandom.nextInt(factor) == 0;

	}

	/** @return the CardAndRank or a random neighbour card of our hand */
	private CardAndRank pickRandomAdjacent(CardAndRank wishedCard) {
		CardAndRank possible = wishedCard;

		// Excuse ranks (22), rank 0 and everything without a Random are returned as is. Otherwise
		// one pass in hand order collects the wished card plus hand cards one value above the
		// growing upper chain and one value below the growing lower chain, then picks one
		// uniformly. For cards whose rank equals their value, a hand of 11, 12, 13, 14, 15 with 13
		// wished gives 13, 12, 14, 15; 11 is missed because it comes before 12 in the pass.
		if (getRandom() == null || wishedCard.getRank() == 22 || wishedCard.getRank() == 0) {
			return possible;
		}
		else {

			List<CardAndRank> planned = new ArrayList<CardAndRank>();
			planned.add(wishedCard);

			for (TACard currentCard : player.getHand()) {
				if (currentCard.getFigureValue() == 22) {
					// don't do that trick with excuse card
					continue;
				}
				if (wishedCard.getRank() == currentCard.getFigureValue() - 1) {
					wishedCard = new CardAndRank(currentCard);
					if (!planned.contains(wishedCard)) {
						planned.add(wishedCard);
					}
				}
				if (possible.getRank() == currentCard.getFigureValue() + 1) {
					possible = new CardAndRank(currentCard);
					if (!planned.contains(possible)) {
						planned.add(possible);
					}
				}
			}

			return planned.get(getRandom().nextInt(planned.size()));

		}

	}

	/**
	 * Writes the played cards of each player after the default fields.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {

		// Writes the default fields first, then five arrays, one per owner number 1 to 5, each
		// listing the keys of the cards played by that seat. Unplayed cards and owners above 5 are
		// not written, each array holds at most 32 keys, and unused slots stay 0, which readObject
		// treats as the end of a list.
		out.defaultWriteObject();

		int[] cards1 = new int[32];
		int[] cards2 = new int[32];
		int[] cards3 = new int[32];
		int[] cards4 = new int[32];
		int[] cards5 = new int[32];
		int i1 = 0, i2 = 0, i3 = 0, i4 = 0, i5 = 0;

		for (Integer integer : cardOwnerMap.keySet()) {
			int key1 = integer;
			switch (cardOwnerMap.get(key1).intValue()) {
				case 1:
					cards1[i1] = key1;
					i1++;
					break;
				case 2:
					cards2[i2] = key1;
					i2++;
					break;
				case 3:
					cards3[i3] = key1;
					i3++;
					break;
				case 4:
					cards4[i4] = key1;
					i4++;
					break;
				case 5:
					cards5[i5] = key1;
					i5++;
					break;

				default:
					break;
			}
		}

		out.writeObject(cards1);
		out.writeObject(cards2);
		out.writeObject(cards3);
		out.writeObject(cards4);
		out.writeObject(cards5);

	}

	/**
	 * Rebuilds the remaining cards and the card owners.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Reads in the same order as writeObject: the default fields, then the five arrays. The
		// transient pool and owner map start fresh, and each listed card is marked as owned and
		// removed from the pool; random, randomSeed and cardComparator keep their defaults and are
		// rebuilt lazily.
		in.defaultReadObject();

		int[] cards1 = (int[]) in.readObject();
		int[] cards2 = (int[]) in.readObject();
		int[] cards3 = (int[]) in.readObject();
		int[] cards4 = (int[]) in.readObject();
		int[] cards5 = (int[]) in.readObject();

		remainingCards = TACardPackage.getSortedCards();
		cardOwnerMap = TACardPackage.getCounts();

		rebuildMap(cards1, 1);
		rebuildMap(cards2, 2);
		rebuildMap(cards3, 3);
		rebuildMap(cards4, 4);
		rebuildMap(cards5, 5);

	}

	private void rebuildMap(int[] cards, int playerNum) {
		for (int i = 0; i < cards.length; i++) {
			int cardRank2 = cards[i];
			// Stops at the first 0 entry, the padding that writeObject leaves after the last key.
			if (cardRank2 == 0) {
				break;
			}

			TACard t = TACardPackage.getCardByKey(cardRank2);
			cardOwnerMap.put(cardRank2, playerNum);
			remainingCards.remove(t);
		}
	}

}
