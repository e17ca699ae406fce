/*
 * Works out how many tricks an AI player bets, from its hand, its AI level, the bets already
 * placed and the number of AI players. It first sorts the hand into very small, medium, big and
 * very big cards, using rank limits that depend on the level, the player count and the hand size.
 * The very big count is the first guess, and a separate chain of rules refines it for hands of
 * five, four, three or two cards. A final step moves the bet off `lastBetCount`. The three private
 * helpers count cards on either side of a rank and draw random chances.
 */
package com.valtavik.ta.ctrl.ai;

import com.valtavik.ta.model.TABetHistory;
import com.valtavik.ta.model.TACard;
import com.valtavik.ta.model.TACardPackage;

import java.util.List;
import java.util.Random;

/**
 * Computes the number of tricks an AI player bets for the current hand.
 */
public final class BetDecider {

  /**
   * Returns the bet of the AI player. The returned bet never equals {@code lastBetCount}.
   */
  public static int chooseBetCount(TAAIPlayerCtrl ctrl, int lastBetCount, List<TABetHistory> betsHistory,
      int nbAIPlayers, Random random) {
    // The level gates the rules: 0 uses only the first guesses, at least 1 turns on the hand-size
    // rules and at least 2 adds further rules and stricter limits.
    int handRank = ctrl.getAiConfiguration().getAiLevel();
    boolean trucOuPlus = 0 < handRank;
    boolean queneuleuOuPlus = 1 < handRank;
    List<TACard> hand = ctrl.getPlayer().getHand();
    int nbCardsInHand = hand.size();
    // Both flags stay false at level 0 even when the card is held, so every later test on them is
    // skipped for that level.
    boolean possedeA91 = (trucOuPlus) ? hand.contains(TACardPackage.HIGHEST_CARD) : false;
    boolean possedeA72 = (trucOuPlus) ? hand.contains(TACardPackage.SECOND_HIGHEST_CARD) : false;

    int nbAIPlayersWhoBet = betsHistory.size();

    int totBets = 0;
    for (TABetHistory history : betsHistory) {
      totBets += history.getBet();
    }

    // True when the bets already placed cover at least as many tricks as there are cards in the
    // hand. For example, bets of 2 and 3 with a 5-card hand give 5 >= 5. This is only ever set at
    // level 2 and above.
    boolean gameLeftUnderControlByAIPlayers =
        (queneuleuOuPlus) ? (totBets >= hand.size()) : false;

    int verySmallCardLimit = hand.size();

    // Rank under which a card counts as very small, depending on the level and the number of players
    int bigCardWeakLimit = 0;
    // Level 1 is checked before the player count, so at level 1 the limit is 14 for any number of
    // players.
    if (handRank == 1) bigCardWeakLimit = 14;
    else if (nbAIPlayers < 4) bigCardWeakLimit = 10;
    else bigCardWeakLimit = 12;

    // The limit tightens as the hand shrinks: with 3 cards a card must be below the limit minus 2,
    // and with 2 cards below the limit minus 4. With 4 players at level 2, the 12 becomes 10 and
    // then 8. Hands of 0 or 1 card count none here unless the level is 0.
    int nbVerySmallCardsInHand = 0;
    for (TACard card : hand) {
      if (handRank == 0) {
        if (card.getFigureValue() < 14) ++nbVerySmallCardsInHand;
      } else if (verySmallCardLimit > 3) {
        if (card.getFigureValue() < bigCardWeakLimit) ++nbVerySmallCardsInHand;
      } else if (verySmallCardLimit == 3) {
        if (card.getFigureValue() < bigCardWeakLimit - 2) ++nbVerySmallCardsInHand;
      } else if (verySmallCardLimit == 2) {
        if (card.getFigureValue() < bigCardWeakLimit - 4) ++nbVerySmallCardsInHand;
      }

    }

    verySmallCardLimit = hand.size();

    // Rank range of the medium cards
    int mediumCardMaxLimit = 0;
    int mediumCardMinLimit = 0;
    if (handRank == 1) {
      mediumCardMaxLimit = 17;
      mediumCardMinLimit = 6;
    } else if (nbAIPlayers < 4) {
      mediumCardMaxLimit = 14;
      mediumCardMinLimit = 6;
    } else {
      mediumCardMaxLimit = 16;
      mediumCardMinLimit = 8;
    }

    // With more than 3 cards the range narrows to [min+4, max-1), with 3 cards to [min+2, max),
    // and with 2 cards it is [min, max). At level 1 with 5 cards, ranks 10 to 15 count.
    int nbMediumCardsInHand = 0;
    for (TACard card : hand) {
      if (handRank == 0) {
        if (card.getFigureValue() >= 10 && card.getFigureValue() < 15) ++nbMediumCardsInHand;
      } else if (verySmallCardLimit > 3) {
        if (card.getFigureValue() < mediumCardMaxLimit - 1 && card.getFigureValue() >= mediumCardMinLimit + 4) ++nbMediumCardsInHand;
      } else if (verySmallCardLimit == 3) {
        if (card.getFigureValue() < mediumCardMaxLimit && card.getFigureValue() >= mediumCardMinLimit + 2) ++nbMediumCardsInHand;
      } else if (verySmallCardLimit == 2) {
        if (card.getFigureValue() < mediumCardMaxLimit && card.getFigureValue() >= mediumCardMinLimit) ++nbMediumCardsInHand;
      }
    }

    verySmallCardLimit = hand.size();

    // Rank above which a card counts as big
    int bigCardStrongLimit = 0;
    if (handRank == 1) bigCardStrongLimit = 13;
    else if (nbAIPlayers < 3) bigCardStrongLimit = 12;
    else if (nbAIPlayers < 4) bigCardStrongLimit = 13;
    else bigCardStrongLimit = 14;

    // The threshold rises by 1 for a 3-card hand and by 2 for a 2-card hand. At level 0 it is the
    // plain player-based limit, because level 0 falls through to that branch.
    int nbBigCardStrongInHand = 0;
    for (TACard card : hand) {
      if (handRank == 0) {
        if (card.getFigureValue() > bigCardStrongLimit) ++nbBigCardStrongInHand;
      } else if (verySmallCardLimit > 3) {
        if (card.getFigureValue() > bigCardStrongLimit) ++nbBigCardStrongInHand;
      } else if (verySmallCardLimit == 3) {
        if (card.getFigureValue() > bigCardStrongLimit + 1) ++nbBigCardStrongInHand;
      } else if (verySmallCardLimit == 2) {
        if (card.getFigureValue() > bigCardStrongLimit + 2) ++nbBigCardStrongInHand;
      }
    }

    verySmallCardLimit = hand.size();

    // Rank above which a card counts as very big
    int veryBigCardStrongLimit = 0;
    if (handRank == 1) veryBigCardStrongLimit = 16;
    else if (nbAIPlayers < 3) veryBigCardStrongLimit = 14;
    else if (nbAIPlayers < 4) veryBigCardStrongLimit = 15;
    else veryBigCardStrongLimit = 17;

    // Every hand of 3 cards or fewer uses the threshold plus 1, and level 0 ignores the player
    // count and uses ranks above 15.
    int nbVeryBigCardStrongInHand = 0;
    for (TACard card : hand) {
      if (handRank == 0) {
        if (card.getFigureValue() > 15) ++nbVeryBigCardStrongInHand;
      } else if (verySmallCardLimit > 3) {
        if (card.getFigureValue() > veryBigCardStrongLimit) ++nbVeryBigCardStrongInHand;
      } else {
        if (card.getFigureValue() > veryBigCardStrongLimit + 1) ++nbVeryBigCardStrongInHand;
      }
    }

    // Counts how many of the five top cards are held. One is then taken off for each of the top
    // four that is missing, so the value can go negative. A hand with only the highest and
    // fifth-highest cards gives 2 - 3 = -1.
    int nbStrongCardties = 0;
    for (TACard card : hand) {
      if (card == TACardPackage.HIGHEST_CARD
          || card == TACardPackage.SECOND_HIGHEST_CARD
          || card == TACardPackage.THIRD_HIGHEST_CARD
          || card == TACardPackage.FOURTH_HIGHEST_CARD
          || card == TACardPackage.FIFTH_HIGHEST_CARD) ++nbStrongCardties;
    }

    if (!hand.contains(TACardPackage.HIGHEST_CARD)) --nbStrongCardties;
    if (!hand.contains(TACardPackage.SECOND_HIGHEST_CARD)) --nbStrongCardties;
    if (!hand.contains(TACardPackage.THIRD_HIGHEST_CARD)) --nbStrongCardties;
    if (!hand.contains(TACardPackage.FOURTH_HIGHEST_CARD)) --nbStrongCardties;

    // totBets / nbAIPlayersWhoBet is float division. Bets of 3 from 2 players give 1.5, so
    // "averageBets <= 1" fails.
    float averageBets = (nbAIPlayersWhoBet == 0) ? 0 : ((float) totBets / nbAIPlayersWhoBet);

    // The first guess is the number of very big cards, adjusted below depending on the hand size
    int betCount = nbVeryBigCardStrongInHand;

    // The hand-size blocks only run from level 1 up. At level 0 the 5, 4 and 3 card hands keep the
    // very big count as their bet.
    if (nbCardsInHand == 5) {
      if (trucOuPlus) {

        // With many very big cards but few top cards, the bet drops by one. A hand that has no
        // very big cards but more than two big ones bids 1, unless the earlier bets already cover
        // the hand.
        if ((betCount > 3 && nbStrongCardties < 2)) {
          --betCount;
        } else if (betCount == 0 && nbBigCardStrongInHand > 2) {
          if (!gameLeftUnderControlByAIPlayers) betCount = 1;
        }

        if (betCount == 0) {
          if ((nbVerySmallCardsInHand < 3) && !gameLeftUnderControlByAIPlayers) {
            if (totBets < 2 && nbAIPlayersWhoBet > 1) betCount = 1;
          }
        }

        // Only the first or second bettor reaches this. It gives a 1-in-4 chance of bidding 1 with
        // at least two cards above 15, or above 13 at level 1.
        if (betCount == 0 && nbAIPlayersWhoBet < 2) {
          int dataLimit = (queneuleuOuPlus) ? 15 : 13;
          if (countAbove(hand, dataLimit) > 1) {
            if (randomChance(random, 4)) betCount = 1;
          }
        }

        if (betCount == 0) {
          int nbWeakCard = (queneuleuOuPlus) ? 8 : 6;
          if (countBelow(hand, nbWeakCard) == 0) {
            if (nbAIPlayersWhoBet > 0 && (totBets < nbAIPlayersWhoBet)) betCount = 1;
          }
        }

        if (betCount == 0) {
          if (countAbove(hand, 14) > 1) {
            if (averageBets <= 1) betCount = 1;
          }
        }

        if (betCount == 1) {
          // A hand of 1 with no card below 12 is raised when the total bet is under 4: to 3 for
          // the first bettor holding three cards above 14 without the highest card, and otherwise
          // to 2.
          if (countBelow(hand, 12) == 0) if (totBets < 4) {
            if (nbAIPlayersWhoBet == 0 && !possedeA91 && countAbove(hand, 14) > 2) betCount = 3;
            else betCount = 2;
          }
        }

        // Only the first bettor gets this extra trick, and only with at most one card below 10,
        // none below 5 and two cards above 15.
        if (betCount < 2) {
          if (nbAIPlayersWhoBet == 0) {
            if (countBelow(hand, 10) <= 1 && countBelow(hand, 5) == 0) {
              if (countAbove(hand, 15) >= 2) ++betCount;
            }
          }
        }

      }
    } else if (nbCardsInHand == 4) {
      if (trucOuPlus) {

        int newBetCount;
        // `&&` binds tighter than `||`, so this reads: the last bettor, or the second-to-last with
        // chance 2/3, or the third-to-last with chance 1/3. Random draws happen only when their
        // own branch is reached. The first condition requires earlier bets that are all zero and
        // no very small cards.
        if (betCount < 3 && nbVerySmallCardsInHand == 0 && totBets == 0 && nbAIPlayersWhoBet > 0) {
          if ((nbAIPlayersWhoBet == nbAIPlayers - 1)
              || ((nbAIPlayersWhoBet == nbAIPlayers - 2)) && !randomChance(random, 3)
              || ((nbAIPlayersWhoBet == nbAIPlayers - 3)) && randomChance(random, 3)) newBetCount = nbBigCardStrongInHand;
          else newBetCount = betCount;
        } else if ((betCount > 2 && nbStrongCardties < 2)) {
          newBetCount = betCount - 1;
        } else if (betCount == 0 && nbBigCardStrongInHand > 2 && !gameLeftUnderControlByAIPlayers) {
          newBetCount = 1;
        } else {
          newBetCount = betCount;
        }

        if (newBetCount == 0) {
          // The first bettor with no weak card bids the number of cards above 15, kept between 1
          // and 3.
          if (countBelow(hand, (queneuleuOuPlus) ? 10 : 12) == 0
              && nbAIPlayersWhoBet == 0) newBetCount = Math.min(3, Math.max(1, countAbove(hand, 15)));
        }

        if (queneuleuOuPlus) {
          if (newBetCount == 0) {
            if ((nbVerySmallCardsInHand < 3) && !gameLeftUnderControlByAIPlayers) {
              if (totBets < 2 && nbAIPlayersWhoBet > 1) newBetCount = 1;
            }
          }
        }

        if (newBetCount == 0 && nbAIPlayersWhoBet < 2) {
          if (countAbove(hand, 15) > 1) {
            if (randomChance(random, 3)) newBetCount = 1;
          }
        }


        if (newBetCount == 0) {
          int nbVerySmallCardLimit = (queneuleuOuPlus) ? 8 : 6;
          if (countBelow(hand, nbVerySmallCardLimit) == 0) {
            if (nbAIPlayersWhoBet == 0 || (totBets < nbAIPlayersWhoBet)) if (countAbove(hand, 14) > 0 || randomChance(random, 2)) newBetCount = 1;
          }
        }

        int nbCardAbove15 = countAbove(hand, 15);
        // This raises an unchanged bet by one, capped below 3. It needs one more card above 15
        // than the bet, more cards above 12 than above 15, being the first bettor and winning a
        // coin flip.
        if (newBetCount == betCount) if (nbCardAbove15 == newBetCount + 1) if (countAbove(hand, 12) > nbCardAbove15) if (nbAIPlayersWhoBet == 0) if (randomChance(random, 2)) if (newBetCount < 3) newBetCount += 1;

        if (newBetCount == 0) {
          int nbVerySmallCardLimit = 11;
          if (countBelow(hand, nbVerySmallCardLimit) == 0) if (nbAIPlayersWhoBet > 0 && !gameLeftUnderControlByAIPlayers) if (countAbove(hand, 14) > 1) ++newBetCount;
        }

        // When this holds, the first bettor bids `newBetCount + 1`. Any later bettor adds one to
        // the initial very big count instead, and `newBetCount` is then dropped.
        if (newBetCount <= 1 && countBelow(hand, 10) == 0 && countAbove(hand, 14) > 2 && averageBets <= 1 && !possedeA91) {
          if (nbAIPlayersWhoBet == 0) betCount = newBetCount + 1;
          else ++betCount;
        } else betCount = newBetCount;

      }
    } else if (nbCardsInHand == 3) {
      if (trucOuPlus) {

        if ((betCount == 3 && nbStrongCardties < 2)) {
          --betCount;
        } else if (betCount == 0 && nbBigCardStrongInHand > 2) {
          if (!gameLeftUnderControlByAIPlayers) betCount = 1;
        }

        // Bidding 1 needs a card above 13 with at least two earlier bettors, or a card above 15
        // with at least one. It also needs fewer than 3 very small cards, bets that do not already
        // cover the hand, and a total bet below 2.
        if (betCount == 0
            && nbVerySmallCardsInHand < 3
            && ((countAbove(hand, 13) > 0 && nbAIPlayersWhoBet > 1) || (countAbove(hand, 15) > 0 && nbAIPlayersWhoBet > 0))
            && !gameLeftUnderControlByAIPlayers) {
          if (totBets < 2) betCount = 1;
        }

        if (queneuleuOuPlus) {
          // At level 2 and above, the second-to-last bettor bids 1 when the total bet is at most
          // 2. It must hold a card above 15 plus at least one more card above 12.
          if (betCount == 0 && nbAIPlayersWhoBet == nbAIPlayers - 2) {
            if (totBets <= 2) {
              int nbBigCardInReserve = countAbove(hand, 15);
              int nbCardAbove12 = countAbove(hand, 12);
              if (nbBigCardInReserve > 0 && nbCardAbove12 > nbBigCardInReserve) betCount = 1;
            }
          }
        }

        if (queneuleuOuPlus) {
          if (betCount == 0) {
            int nbWeakCard = 8;
            if (countBelow(hand, nbWeakCard) == 0) if (nbAIPlayersWhoBet == 0 || (totBets < nbAIPlayersWhoBet)) {
              if (countAbove(hand, 14) > 0 || randomChance(random, 2)) betCount = 1;
            }
          }
        }

        if (betCount == 0 && countBelow(hand, 10) == 0) if (countAbove(hand, 14) > 0) if (averageBets <= 1) if (!possedeA91) betCount = 1;

        if (betCount == 0 && countAbove(hand, 14) > 1 && countAbove(hand, 17) > 0) if (nbAIPlayersWhoBet == 0) ++betCount;

      }
    } else if (nbCardsInHand == 2) {
      if (trucOuPlus) {

        // This limit sets the rank both cards must pass for a bet of 2. At level 2 and above it is
        // 19 for the first bettor and 18 after exactly one bet or any positive total, otherwise
        // 17; at level 1 it is always 17.
        int capBigCardCompareBet = (queneuleuOuPlus) ? ((nbAIPlayersWhoBet == 0) ? 19 : ((nbAIPlayersWhoBet == 1 || totBets > 0) ? 18 : 17)) : 17;

        if (countAbove(hand, capBigCardCompareBet) == 2) betCount = 2;
        else if (nbBigCardStrongInHand == 2 && totBets > 0 && nbStrongCardties < 2) betCount = nbBigCardStrongInHand - 1;
        else betCount = nbBigCardStrongInHand;

        if (betCount == 2) {
          if (nbStrongCardties < 2 && possedeA91) --betCount;
        }

        if (betCount == 0 && nbAIPlayersWhoBet > 1) if (nbBigCardStrongInHand == 2 && totBets == 0) ++betCount;

        if (betCount == 0 && nbVerySmallCardsInHand == 0 && !gameLeftUnderControlByAIPlayers) if (totBets == 0 && nbAIPlayersWhoBet > 1) ++betCount;

        if (betCount == 0) {
          if (totBets == 0) {
            if (nbBigCardStrongInHand > 0) ++betCount;
          }
        }

        if (queneuleuOuPlus) {
          if (betCount == 0 && (totBets == 0 || (totBets == 1 && nbAIPlayersWhoBet >= 2))) {
            int capCardCompare = (nbAIPlayersWhoBet == 0) ? 14 : 15;
            int nbBigCard = countAbove(hand, capCardCompare);
            int nbLowCard = countBelow(hand, 12);
            if (nbBigCard == 2) {
              betCount = 1;
            } else if (nbBigCard == 1 && nbAIPlayersWhoBet >= 2) {
              // With one big card, the second or later bettor bids 1 if its best card is above 17,
              // and otherwise on a coin flip.
              int maxPoint = 0;
              for (TACard card : hand)
                if (card.getFigureValue() > maxPoint) maxPoint = card.getFigureValue();
              if (maxPoint > 17 || randomChance(random, 2)) betCount = 1;
            } else if ((nbBigCard == 1 && totBets == 0 && randomChance(random, 3))
                || (nbLowCard == 0 && nbAIPlayersWhoBet == 0 && randomChance(random, 3))) {
              betCount = 1;
            }
          }
        }

        if (queneuleuOuPlus) {
          if (betCount == 0) {
            if (nbAIPlayersWhoBet == nbAIPlayers - 1) {
              if (totBets == 0 && countAbove(hand, 12) > 0) ++betCount;
            }
          }
        }

        // For a 2-card hand, a total bet of 4 or more means the earlier bets exceed the hand size
        // by more than one. The bet then drops to 0 unless the hand holds a card of rank 21 or 22,
        // looked up by rank.
        if (totBets > nbCardsInHand + 1) {
          boolean winningCardie = hand.contains(TACardPackage.findByRank(21)) || hand.contains(TACardPackage.findByRank(22));
          if (!winningCardie) betCount = 0;
        }

      } else betCount = nbBigCardStrongInHand;
    } else {
      // Hands of any size other than 2 to 5 bid 0.
      betCount = 0;
    }

    // The bet must differ from lastBetCount
    if (betCount == lastBetCount) {
      if (trucOuPlus) {
        // Each return below moves the bet by one or jumps to a value that differs from it. A bet
        // of `nbCardsInHand - 1` made with the highest card, where every card is above 18, goes up
        // to the full hand.
        if (betCount == nbCardsInHand - 1) if (possedeA91) {
          int nbCardHigh18 = countAbove(hand, 18);
          if (nbCardHigh18 == nbCardsInHand) return nbCardsInHand;
        }

        if (betCount == 0) return 1;
        if (betCount < hand.size()) {
          int niveauCarteTresFaible = 8;
          // The bet goes down when the cards below 8 fill exactly the tricks it does not claim.
          // For example, 5 cards with a bet of 3 and two cards below 8 give 2.
          if (countBelow(hand, niveauCarteTresFaible) == nbCardsInHand - betCount) return betCount - 1;
          if ((betCount >= 3)) {
            if ((possedeA91 && countBelow(hand, 10) >= nbCardsInHand - betCount - 1) || countBelow(hand, 10) > nbCardsInHand - betCount - 1) return betCount - 1;
          }
          if (countAbove(hand, 18) == betCount) {
            if (countAbove(hand, 14) > betCount) return betCount + 1;
          }
        }

        // This block runs only without the highest card. It also needs the earlier bets not to
        // cover the hand, or the big and medium cards to fill it. Inside, the bet rises unless one
        // of the lowering rules applies, and a bet of 1 with the second-highest card becomes 2.
        if ((!possedeA91) && (!gameLeftUnderControlByAIPlayers || (nbBigCardStrongInHand + nbMediumCardsInHand >= hand.size()))) {
          if (possedeA72 && (betCount == 1 && countAbove(hand, 7) > 1)) return 2;
          if (nbVerySmallCardsInHand > nbBigCardStrongInHand) return betCount - 1;
          if (betCount == nbCardsInHand) return betCount - 1;
          if ((betCount == 2)) {
            if (nbCardsInHand > 3 && countAbove(hand, 17) == 2 && countBelow(hand, 10) > 1) return betCount - 1;
          }
          if ((betCount == 3)) {
            if (nbStrongCardties < 3 && countAbove(hand, 14) < 4 && countBelow(hand, 10) > 0) return betCount - 1;
          }
          return betCount + 1;
        }
        // A bet of 0 already returned 1 above, so every `betCount - 1` from here on is at least 0.
        return betCount - 1;
      } else {
        // At level 0 there are no hand rules: 0 goes to 1 and a full-hand bet goes down by one.
        // Otherwise a draw from `random` picks up or down, and unlike the other helpers this draw
        // is made on `random` directly.
        if (betCount == 0) return 1;
        if (betCount == nbCardsInHand) return betCount - 1;
        if (random.nextInt(2) == 0) return betCount + 1;
        return betCount - 1;
      }
    }

    return betCount;
  }

  /**
   * Returns true with chance 1 in `nbBounds`, so 3 gives a one-in-three chance. A null `Random`
   * always yields false, so every optional rule that uses it is skipped.
   */
  private static boolean randomChance(Random random, int nbBounds) {
    return (random == null) ? false : (random.nextInt(nbBounds) == 0);
  }

  /**
   * The comparison is strict, so a card whose value equals `number` is not counted.
   */
  private static int countBelow(List<TACard> hand, int number) {
    int count = 0;
    for (TACard card : hand)
      if (card.getFigureValue() < number) ++count;
    return count;
  }

  /**
   * The comparison is strict: `countAbove(hand, 14)` counts ranks 15 and up.
   */
  private static int countAbove(List<TACard> hand, int number) {
    int count = 0;
    for (TACard card : hand)
      if (card.getFigureValue() > number) ++count;
    return count;
  }

}
