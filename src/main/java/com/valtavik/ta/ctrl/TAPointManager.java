/*
 * Keeps each player's score across rounds of a card game in which every player bets how many folds
 * they will win, and turns a finished game into challenge points for one player. After each round,
 * updateRound scores the bets against the folds won under one of four win types, decides whether
 * the game is over, ranks the players and appends a TAGameRound snapshot to gameRounds. When the
 * game ends, updateRound also fills winnerList and calls computeChallengePoints.
 * computeChallengePoints walks the stored rounds to build a bonus total, records each part in an
 * Advice and scales it by a coefficient drawn from the AI opponents' levels. Points, positions,
 * winners and round history are shared instance state, so updatePositions must run before a round
 * is recorded, and the getters reflect only the latest updateRound.
 */
package com.valtavik.ta.ctrl;

import com.valtavik.ta.ctrl.ai.TAAIPlayerCtrl;
import com.valtavik.ta.model.Advice;
import com.valtavik.ta.model.AdvicedCardAndRankWithPlayer;
import com.valtavik.ta.model.TABetHistory;
import com.valtavik.ta.model.TAFoldHistory;
import com.valtavik.ta.model.TAGameContext;
import com.valtavik.ta.model.TAGameRound;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TAPointManager implements Serializable {

    private static final long serialVersionUID = 4291859716784381446L;
    /**
     * Current score per player: penalty points for win types 0 and 1, gained points for type 2,
     * remaining lives for type 3. A subtraction never takes it below 0.
     */
    private Map<PlayerController, Integer> playerPoints = new HashMap<PlayerController, Integer>();
    /**
     * Copy of playerPoints taken at the start of each updateRound, so it holds the scores from
     * before the latest round; it breaks an all-tied finish in win type 3.
     */
    private Map<PlayerController, Integer> lastPlayerPoints = new HashMap<PlayerController, Integer>();
    /**
     * Filled when the game finishes. It is not cleared at the start of updateRound; the finish
     * logic clears it only when it meets a better score.
     */
    private List<PlayerController> winnerList = new ArrayList<PlayerController>();
    /**
     * Results of the last computeChallengePoints call, read through the getters below.
     */
    private int computedPlayerPoints = 0;
    private int computedCoeff = 0;
    private Advice computedPointAdvice = null;
    /**
     * One snapshot per scored round, oldest first. While updatePositions runs, the last element is
     * the previous round, because the new one is appended afterwards.
     */
    LinkedList<TAGameRound> gameRounds = new LinkedList<TAGameRound>();
    /**
     * Rank per player, 1 being best; tied players share a rank. Created lazily by
     * getPlayerPosition.
     */
    private Map<PlayerController, Integer> playerPosition;
    /**
     * Win type copied from the rules at construction; types 0 and 1 rank lower scores first, types
     * 2 and 3 higher scores first.
     */
    private int winType;

    public TAPointManager(TAGameContext gameContext) {
        initPoints(gameContext);
    }

    private void initPoints(TAGameContext gameContext) {
        int startPoints = 0;
        // In win type 3 players start with the maximum as lives and lose them; every other type
        // starts at 0.
        if (gameContext.getGameRules().getWinType() == 3) {
            startPoints = gameContext.getGameRules().getNumMaxPointsOrRounds();
        }
        for (PlayerController pc : gameContext.getPlayerCtrlList()) {
            playerPoints.put(pc, startPoints);
            lastPlayerPoints.put(pc, startPoints);
        }
        winType = gameContext.getGameRules().getWinType();
    }

    /**
     * Distance between the bet and the folds won, e.g. bet 3 with 1 won gives 2. With the
     * one-life-at-a-time rule any miss costs exactly 1, and an exact bet always gives 0.
     */
    private static int pointDelta(int betVal, int goodVal,
                                  TAGameContext gameContext) {
        if (betVal != goodVal && gameContext.getGameRules().isShouldLooseOnlyOneLifeATime()) {
            return 1;
        }
        return Math.abs(betVal - goodVal);
    }

    /**
     * Updates points, positions and winners at the end of a round.
     */
    public final void updateRound(TAGameContext gameContext) {
        // Snapshot taken before scoring, so lastPlayerPoints and getLastPoints describe the state
        // before this round.
        lastPlayerPoints.clear();
        lastPlayerPoints.putAll(playerPoints);
        // Players whose bet matched their folds exactly this round.
        List<PlayerController> solObtainer = new ArrayList<PlayerController>();
        for (TABetHistory roundBetHistory : gameContext.getBetList()) {
            PlayerController playerCtrl = gameContext.getPlayerCtrl(roundBetHistory.getPlayer());
            int roundBetVal = roundBetHistory.getBet();
            int roundGoodVal = gameContext.getFoldWon(playerCtrl);

            if (roundBetVal == roundGoodVal) {
                solObtainer.add(playerCtrl);
            }

            // Types 0 and 1 add the miss distance as a penalty. Type 2 rewards an exact bet with
            // the bet itself, so bet 0 earns nothing, and takes the distance off otherwise. Type 3
            // removes lives. subtractPoints floors at 0.
            if (winType == 0
                    || winType == 1) {
                addPoints(playerCtrl,
                        pointDelta(roundBetVal, roundGoodVal, gameContext));
            } else if (winType == 2) {
                if (roundBetVal == roundGoodVal) {
                    addPoints(playerCtrl, roundBetVal);
                } else {
                    subtractPoints(playerCtrl,
                            pointDelta(roundBetVal, roundGoodVal, gameContext));
                }
            } else if (winType == 3) {
                subtractPoints(playerCtrl,
                        pointDelta(roundBetVal, roundGoodVal, gameContext));
            }
        }

        // Win-back: if more than two players bet and exactly one of them was exact, that player
        // gains a life in type 3 or loses one penalty point in types 0 and 1. Type 2 is excluded.
        PlayerController solObtainer1 = null;
        if (winType != 2
                && gameContext.getGameRules().isWinBackALife()
                && gameContext.getBetList().size() > 2
                && solObtainer.size() == 1) {
            solObtainer1 = solObtainer.get(0);
            if (winType == 3) {
                addPoints(solObtainer1, 1);
            } else {
                subtractPoints(solObtainer1, 1);
            }
        }

        int maxPoints_int = 10000;
        // Type 0 ends once the round count reaches the limit in a round dealt with one card.
        if (winType == 0
                && gameContext.getNumRound() >= gameContext.getGameRules().getNumMaxPointsOrRounds()
                && gameContext.getNumCardsAtStart() == 1) {
            gameContext.setFinished();
            for (PlayerController pc : gameContext.getPlayerCtrlList()) {
                if (getPoints(pc) == maxPoints_int) {
                    winnerList.add(pc);
                } else if (getPoints(pc) < maxPoints_int) {
                    winnerList.clear();
                    winnerList.add(pc);
                }
            }
        } else if (winType == 1
                || winType == 2) {
            // finish as soon as a player reaches the limit
            for (Integer pts : playerPoints.values()) {
                // Any single player reaching the limit ends the game; further matches only repeat
                // setFinished.
                if ((pts != null) && pts >= gameContext.getGameRules().getNumMaxPointsOrRounds()) {
                    gameContext.setFinished();
                }
            }
        } else if (gameContext.getGameRules().getWinType() == 3) {
            // finish when all players but one are down to 0,
            // or when the only human player is down to 0
            int nbZero = 0;
            // nbRemaining counts human (non-AI) players, and remainingWithoutExcuse records
            // whether any of them has no lives left.
            int nbRemaining = 0;
            boolean remainingWithoutExcuse = false;
            for (PlayerController pc : gameContext.getPlayerCtrlList()) {
                int ptsPlayer = getPoints(pc);
                if (ptsPlayer == 0) {
                    nbZero++;
                }
                if (!pc.isAi()) {
                    nbRemaining++;
                    if (ptsPlayer == 0) {
                        remainingWithoutExcuse = true;
                    }
                }
            }

            // && binds tighter than ||, so the game ends when at most one player still has lives,
            // or when the only human has none. Example: four players with three at 0 gives nbZero
            // 3 ≥ 3.
            if (nbZero >= gameContext.getPlayerCtrlList().size() - 1
                    || nbRemaining == 1 && remainingWithoutExcuse) {
                gameContext.setFinished();
            }
        }

        // Positions must be computed before the snapshot, which copies playerPosition directly;
        // getPlayerPosition creates that map on first use.
        updatePositions(gameContext);
        gameRounds.addLast(createGameRound(gameContext, solObtainer1));

        if (gameContext.isFinished()) {
            // Lowest score wins and ties share the win. Scores 5, 3, 3 clear the list at 5, clear
            // it again at 3, then add the second 3, giving two winners.
            if (winType == 0
                    || winType == 1) {
                // winner is the lowest points
                for (PlayerController pc : gameContext.getPlayerCtrlList()) {
                    if (getPoints(pc) == maxPoints_int) {
                        winnerList.add(pc);
                    } else if (getPoints(pc) < maxPoints_int) {
                        winnerList.clear();
                        winnerList.add(pc);
                        maxPoints_int = getPoints(pc);
                    }
                }
            } else if (winType == 3 || winType == 2) {
                // Highest score wins; the start of -1 lies below any score, so the first player
                // always enters.
                int mMaxPoints = -1;
                for (PlayerController pc : gameContext.getPlayerCtrlList()) {
                    if (getPoints(pc) == mMaxPoints) {
                        winnerList.add(pc);
                    } else if (getPoints(pc) > mMaxPoints) {
                        winnerList.clear();
                        winnerList.add(pc);
                        mMaxPoints = getPoints(pc);
                    }
                }
                // If every player shares the top score in type 3, such as all reaching 0 in the
                // same round, the winners become those who still had lives before this round.
                if (winType == 3
                        && winnerList.size() == gameContext.getPlayerCtrlList().size()) {
                    winnerList.clear();
                    for (Map.Entry<PlayerController, Integer> entry : lastPlayerPoints
                            .entrySet()) {
                        if (entry.getValue() > 0) {
                            winnerList.add(entry.getKey());
                        }
                    }
                }
            }

            // Compute awarded challenge points for the first player.
            computeChallengePoints(gameContext, gameContext.getPlayerCtrlList().get(0));
        }
    }

    /**
     * Builds the record of the round just scored from the context's bets, folds and alive players,
     * together with the current points and positions.
     */
    private TAGameRound createGameRound(TAGameContext gameContext,
                                        PlayerController solutionObtainer) {
        // Scans the folds in play order and keeps the first player who played a card of rank 0 or
        // 22. The inner break stops at that card and the outer break at that fold.
        PlayerController lastExcused = null;
        for (TAFoldHistory roundFoldHistory : gameContext.getFoldHistoryList()) {
            for (AdvicedCardAndRankWithPlayer cardChosenHistory : roundFoldHistory
                    .getFold()) {
                if (cardChosenHistory.getRank() == 0
                        || cardChosenHistory.getRank() == 22) {
                    lastExcused = cardChosenHistory.getPlayerCtrl();
                    break;
                }
            }
            if (lastExcused != null) {
                break;
            }
        }

        HashMap<PlayerController, Integer> betHistories = new HashMap<PlayerController, Integer>();
        // highBet ends up as the controller of the first entry in the bet list, and totalCards
        // receives only the bet of the last entry.
        PlayerController highBet = null;
        int totalCards = 0;
        for (TABetHistory betHistory : gameContext.getBetList()) {
            PlayerController pc = gameContext.getPlayerCtrl(betHistory.getPlayer());
            betHistories.put(pc, betHistory.getBet());
            // Adds only the bet of the final entry of the bet list.
            if (gameContext.getBetList().indexOf(betHistory) == gameContext.getBetList()
                    .size() - 1) {
                totalCards += betHistory.getBet();
            }

            if (highBet == null) {
                highBet = pc;
            }
        }
        // Cards left over after that total, e.g. 5 dealt and 3 gives 2. It is -1 when the total
        // exceeds the deal, or when one card is dealt and the one-card constraint is off.
        int nbCardMore = totalCards <= gameContext.getNumCardsAtStart() ? gameContext
                .getNumCardsAtStart()
                - totalCards : -1;
        if (gameContext.getNumCardsAtStart() == 1 && gameContext.getGameRules().isNoConstraintWith1Card()) {
            nbCardMore = -1;
        }

        // Folds won are recorded only for players still alive this round.
        HashMap<PlayerController, Integer> realCards = new HashMap<PlayerController, Integer>();
        for (PlayerController pc : gameContext.getAlivePlayerList()) {
            realCards.put(pc, gameContext.getFoldWon(pc));
        }

        // Points and positions are copied into new maps, so later rounds do not alter this record.
        // The second-to-last argument is whether totalCards is below the number of cards dealt.
        TAGameRound gameRound = new TAGameRound(betHistories, realCards,
                new HashMap<PlayerController, Integer>(playerPoints),
                new HashMap<PlayerController, Integer>(playerPosition),
                gameContext.getNumCardsAtStart(), nbCardMore, gameContext.getDealer(),
                highBet, lastExcused, solutionObtainer,
                totalCards < gameContext.getNumCardsAtStart(), gameContext.isFinished());
        return gameRound;
    }

    /**
     * Computes the challenge points earned by the given player.
     */
    public final void computeChallengePoints(TAGameContext gameContext,
                                             PlayerController player) {
        // Starts a fresh Advice on each call, so only the latest breakdown remains. Challenge
        // points stay 0 unless the game limit is high enough.
        computedPointAdvice = new Advice();
        int challengePoints = 0;
        int minimumToGetCom = 0;
        // Parsed as (type 0 and limit ≥ 10) or limit ≥ 15, so any win type with a limit of 15 or
        // more qualifies.
        if (gameContext.getGameRules().getWinType() == 0
                && gameContext.getGameRules().getNumMaxPointsOrRounds() >= 10
                || gameContext.getGameRules().getNumMaxPointsOrRounds() >= 15) {
            int playerLevelSum = 0;
            int computedPointCoeff = 1;
            for (PlayerController pc : gameContext.getPlayerCtrlList()) {
                // Only AI opponents count: level 1 adds 1, level 2 adds 3, and other levels add
                // nothing to the coefficient but still go into the level sum.
                if (pc != player && pc instanceof TAAIPlayerCtrl) {
                    TAAIPlayerCtrl aiCtrl = (TAAIPlayerCtrl) pc;
                    switch (aiCtrl.getAiConfiguration().getAiLevel()) {
                        case 1:
                            computedPointCoeff += 1;
                            break;
                        case 2:
                            computedPointCoeff += 3;
                            break;
                        default:
                            break;
                    }
                    playerLevelSum += aiCtrl.getAiConfiguration().getAiLevel();
                }
            }

            // A level sum of exactly 6 earns one more.
            if (playerLevelSum == 6) {
                computedPointCoeff += 1;
            }

            // Fewer than 20 rounds adds 1 and more than 25 removes 1; an active one-card
            // constraint adds 1. Example: three level-2 AIs give 1+9=10, the sum of 6 makes 11, 18
            // rounds makes 12, and the constraint makes 13.
            if (gameContext.getNumRound() < 20) {
                computedPointCoeff += 1;
            } else if (gameContext.getNumRound() > 25) {
                computedPointCoeff -= 1;
            }
            if (!gameContext.getGameRules().isNoConstraintWith1Card()) {
                computedPointCoeff += 1;
            }
            computedCoeff = computedPointCoeff;

            // Base by rank of 10, 4, 2 or 0, multiplied by the coefficient; the advice shows the
            // unscaled base.
            int playerPosition = getPosition(player);
            switch (playerPosition) {
                case 1:
                    minimumToGetCom = 10 * computedPointCoeff;
                    computedPointAdvice.addAdvice("points_winner", Integer.toString(10)
                            + " pts");
                    break;
                case 2:
                    minimumToGetCom = 4 * computedPointCoeff;
                    computedPointAdvice
                            .addAdvice("points_second", Integer.toString(4) + " pts");
                    break;
                case 3:
                    minimumToGetCom = 2 * computedPointCoeff;
                    computedPointAdvice
                            .addAdvice("points_third", Integer.toString(2) + " pts");
                    break;
                default:
                    computedPointAdvice.addAdvice("points_looser",
                            Integer.toString(0) + " pt");
                    break;
            }
            // A sole winner gets 10 more (5 in type 3) plus the gap to the best other score, both
            // times the coefficient. Example in type 0: coefficient 3, own 12 points, lowest other
            // 20, gives 30 + 24.
            if (winnerList.contains(player) && winnerList.size() == 1) {
                // Player is first and only first
                int minGot = 10;
                if (gameContext.getGameRules().getWinType() == 3) {
                    minGot = 5;
                }
                minimumToGetCom += computedPointCoeff * minGot;
                computedPointAdvice.addAdvice("points_winner_alone",
                        Integer.toString(minGot) + " pts");

                int lastDelta = Math.abs(getPoints(player)
                        - getOtherPoints(player, gameContext.getGameRules().getWinType()));
                minimumToGetCom += computedPointCoeff * lastDelta;
                computedPointAdvice.addAdvice("points_winner_advance_on_second",
                        Integer.toString(lastDelta) + " pts");
            }

            // Stays true only if the one-card constraint is on and the player never missed a
            // one-card round.
            boolean oneCardEnabled = !gameContext.getGameRules().isNoConstraintWith1Card();
            int perfectPoints = 0;

            // totalSuccededNextRound counts exact bets. currentSuccededNextRound counts exact bets
            // since the dealer last changed, and maxSuccededNextRound counts dealer stretches that
            // reached exactly five. totalSolutionObtained is the longest run of consecutive exact
            // bets; equipeComplete is the current run. soloEchoue counts rounds where the player
            // alone, among at least three other bettors who were all AI, was exact.
            int totalSuccededNextRound = 0;
            int currentSuccededNextRound = 0;
            int maxSuccededNextRound = 0;
            int totalSolutionObtained = 0;
            int equipeComplete = 0;
            int soloEchoue = 0;
            // Each minChelem flag starts at 1 and drops to 0 at the player's first miss in its
            // category: any round, the player's seat, or the number of cards dealt.
            int minChelem = 1;
            int minChelemFirstSolObt = 1;
            int minChelemMiddleSolObt = 1;
            int minChelemLastSolObt = 1;
            int minChelem2card = 1;
            int minChelem3card = 1;
            int minChelem4card = 1;
            int minChelem5card = 1;

            PlayerController roundDealer = null;
            Map<PlayerController, Integer> nbExcuseList = new HashMap<PlayerController, Integer>();
            Map<PlayerController, Integer> nbMoreCardErrorList = new HashMap<PlayerController, Integer>();
            Map<PlayerController, Integer> nbBestPositionList = new HashMap<PlayerController, Integer>();
            Map<PlayerController, Integer> crumbCardList = new HashMap<PlayerController, Integer>();
            // Counts the five-card rounds seen so far. Once it reaches 26, later exact bets no
            // longer feed streaks, ratios or perfect points, but misses still clear the flags.
            int nb5BetRound = 0;
            for (TAGameRound round : gameRounds) {
                // The first round's dealer seeds the dealer tracking.
                if (roundDealer == null) {
                    roundDealer = round.getDealer();
                }
                if (round.getNumCards() == 5) {
                    nb5BetRound++;
                }
                // Because of the break, only the first rank-1 player met in the map's iteration
                // order is credited; with tied leaders the choice follows HashMap order.
                for (Map.Entry<PlayerController, Integer> entry : round.getPositionMap()
                        .entrySet()) {
                    if (entry.getValue() == 1) {
                        addCount(nbBestPositionList, entry.getKey(), 1);
                        break;
                    }
                }
                PlayerController roundExcused = round.getPlayerWithExcuse();
                // addCount ignores a null holder, so rounds without an excuse card add nothing.
                addCount(nbExcuseList, roundExcused, 1);

                Integer playerBet = round.getBetMap().get(player);
                // Rounds where the player placed no bet are skipped for everything below.
                if (playerBet != null) {
                    for (Map.Entry<PlayerController, Integer> betEntry : round
                            .getBetMap().entrySet()) {
                        // Sums bets and counts misses for every bettor, but only across rounds in
                        // which the player also bet.
                        addCount(crumbCardList, betEntry.getKey(),
                                betEntry.getValue());
                        if (round.getFoldWonMap()
                                .get(betEntry.getKey()).intValue() != betEntry.getValue().intValue()) {
                            addCount(nbMoreCardErrorList, betEntry.getKey(), 1);
                        }
                    }
                    // At each dealer change, a stretch that reached exactly five exact bets is
                    // counted, then the stretch count restarts.
                    if (roundDealer != round.getDealer() && nb5BetRound < 26) {
                        roundDealer = round.getDealer();
                        if (currentSuccededNextRound == 5) {
                            maxSuccededNextRound++;
                        }
                        currentSuccededNextRound = 0;
                    }
                    if (round.getFoldWonMap().get(player).intValue() == playerBet.intValue()) {
                        if (nb5BetRound < 26) {
                            totalSuccededNextRound++;
                            equipeComplete++;
                            // Keeps the longest run seen.
                            if (equipeComplete > totalSolutionObtained) {
                                totalSolutionObtained = equipeComplete;
                            }
                            currentSuccededNextRound++;
                            // nbBroken counts AI bettors who missed. If there are more than two
                            // and they are every other bettor, the player alone was exact.
                            int nbBroken = 0;
                            for (Map.Entry<PlayerController, Integer> betEntry : round
                                    .getBetMap().entrySet()) {
                                if (round.getFoldWonMap().get(betEntry.getKey()).intValue() != betEntry
                                        .getValue().intValue() && betEntry.getKey().isAi()) {
                                    nbBroken++;
                                }
                            }
                            if (nbBroken > 2 && nbBroken == round.getBetMap().size() - 1) {
                                soloEchoue++;
                            }
                        }
                    } else {
                        // A miss ends the run and clears the flag for the player's seat this round
                        // and the flag for this round's card count.
                        equipeComplete = 0;
                        if (round.getDealer() == player) {
                            minChelemLastSolObt = 0;
                        } else if (round.getFirstPlayer() == player) {
                            minChelemFirstSolObt = 0;
                        } else {
                            minChelemMiddleSolObt = 0;
                        }
                        switch (round.getNumCards()) {
                            case 1:
                                oneCardEnabled = false;
                                minChelem = 0;
                                break;
                            case 2:
                                minChelem2card = 0;
                                minChelem = 0;
                                break;
                            case 3:
                                minChelem3card = 0;
                                minChelem = 0;
                                break;
                            case 4:
                                minChelem4card = 0;
                                minChelem = 0;
                                break;
                            case 5:
                                minChelem5card = 0;
                                minChelem = 0;
                                break;
                            default:
                                minChelem = 0;
                                break;
                        }
                    }
                    // Perfect points come from exact bets where the player did not hold the
                    // excuse. As dealer, the bet must be within 1 of the forbidden bet, when there
                    // is one. As first player in a defensive round with several cards, the bet
                    // must be below max(1, cards - 3). As first player otherwise, it must be at
                    // least half the cards rounded, e.g. 5 cards gives Math.round(2.5f) = 3.
                    if (round.getFoldWonMap().get(player).intValue() == playerBet.intValue()) {
                        if (round.getPlayerWithExcuse() != player && nb5BetRound < 26) {
                            if (round.getDealer() == player && round.getForbiddenBet() != -1
                                    && Math.abs(playerBet - round.getForbiddenBet()) < 2) {
                                perfectPoints++;
                            } else if (round.getFirstPlayer() == player
                                    && round.getNumCards() > 1
                                    && round.isDefensiveRound()
                                    && playerBet < Math.max(1,
                                    round.getNumCards() - 3)) {
                                perfectPoints++;
                            } else if (round.getFirstPlayer() == player
                                    && !round.isDefensiveRound()
                                    && playerBet >= Math.round(round.getNumCards() / 2f)) {
                                perfectPoints++;
                            }
                        }
                    }
                }
            }

            // Sets leastExcuse only when the player alone holds the smallest count; a later equal
            // value resets it. Players never given the excuse have no entry, so they take no part.
            int minExcuse = Integer.MAX_VALUE;
            boolean leastExcuse = false;
            for (Map.Entry<PlayerController, Integer> entry : nbExcuseList
                    .entrySet()) {
                if (entry.getValue() < minExcuse) {
                    minExcuse = entry.getValue();
                    if (entry.getKey() == player) {
                        leastExcuse = true;
                    } else {
                        leastExcuse = false;
                    }
                } else if (entry.getValue() == minExcuse) {
                    leastExcuse = false;
                }
            }

            // Same unique-minimum test for miss counts; only players with at least one miss appear
            // in the map.
            int minBetError = Integer.MAX_VALUE;
            boolean leastBetError = false;
            for (Map.Entry<PlayerController, Integer> entry : nbMoreCardErrorList
                    .entrySet()) {
                if (entry.getValue() < minBetError) {
                    minBetError = entry.getValue();
                    if (entry.getKey() == player) {
                        leastBetError = true;
                    } else {
                        leastBetError = false;
                    }
                } else if (entry.getValue() == minBetError) {
                    leastBetError = false;
                }
            }

            // Unique-maximum test; the start of 0 means only players with at least one leader
            // round qualify.
            int maxBestPosition = 0;
            boolean mostBestPosition = false;
            for (Map.Entry<PlayerController, Integer> entry : nbBestPositionList
                    .entrySet()) {
                if (entry.getValue() > maxBestPosition) {
                    maxBestPosition = entry.getValue();
                    if (entry.getKey() == player) {
                        mostBestPosition = true;
                    } else {
                        mostBestPosition = false;
                    }
                } else if (entry.getValue() == maxBestPosition) {
                    mostBestPosition = false;
                }
            }

            // Unique-maximum test on the summed bets; if every total is 0, nobody qualifies.
            int biggestCrum = 0;
            boolean biggestCrumPlayer = false;
            for (Map.Entry<PlayerController, Integer> entry : crumbCardList
                    .entrySet()) {
                if (entry.getValue() > biggestCrum) {
                    biggestCrum = entry.getValue();
                    if (entry.getKey() == player) {
                        biggestCrumPlayer = true;
                    } else {
                        biggestCrumPlayer = false;
                    }
                } else if (entry.getValue() == biggestCrum) {
                    biggestCrumPlayer = false;
                }
            }

            // Perfect points are divided by a round-count factor clamped to 2..4 and truncated. At
            // 80 rounds, 80/37 = 2, so 7 perfect points give 3; at 150 rounds the divisor is 4.
            int applicationRate = (int) ((float) perfectPoints / Math.min(4,
                    Math.max(2, gameRounds.size() / NUMBER_GAMEROUND_TO_SLIP)));
            if (applicationRate > 0) {
                computedPointAdvice.addAdvice("points_perf",
                        Integer.toString(applicationRate) + " pts");
            }
            // Fixed bonuses: 4 for the biggest summed bets, 3 for the fewest misses, 4 for the
            // most leader rounds and 3 for the fewest excuses.
            if (biggestCrumPlayer) {
                applicationRate += 4;
                computedPointAdvice.addAdvice("points_best_cumulated",
                        Integer.toString(4) + " pts");
            }
            if (leastBetError) {
                applicationRate += 3;
                computedPointAdvice.addAdvice("points_lowest_errors",
                        Integer.toString(3) + " pts");
            }
            if (mostBestPosition) {
                applicationRate += 4;
                computedPointAdvice.addAdvice("points_most_leader_position", Integer
                        .toString(4) + " pts");
            }
            if (leastExcuse) {
                applicationRate += 3;
                computedPointAdvice.addAdvice("points_less_excuse",
                        Integer.toString(3)
                                + " pts");
            }
            // Per-event value between 2 and 4 that shrinks as games get longer: 50 rounds gives
            // min(4, 6) = 4, 100 gives 3, and 200 gives 1, raised to 2.
            int pointPerQuestion = Math.max(2,
                    Math.min(PTS_WINTEAM_PERFECTBET,
                            NUMBER_GAMEROUND_PER_GAME / gameRounds.size()));

            // Each five-hit dealer stretch and each round won alone earns pointPerQuestion.
            int winWithoutErrorPts = maxSuccededNextRound * pointPerQuestion;
            int applicationRate2 = applicationRate + winWithoutErrorPts;
            if (maxSuccededNextRound > 0) {
                computedPointAdvice
                        .addAdvice("points_clean_rounds", Integer
                                .toString(winWithoutErrorPts)
                                + " pts ("
                                + maxSuccededNextRound + ")");
            }

            int soloLostPts = soloEchoue * pointPerQuestion;
            applicationRate2 += soloLostPts;
            if (soloEchoue > 0) {
                computedPointAdvice.addAdvice("points_everybody_lost_rounds", Integer
                        .toString(soloLostPts)
                        + " pts ("
                        + soloEchoue
                        + ")");
            }

            // Runs longer than 5 earn a triangular bonus on run/5, or run/7 without the one-card
            // constraint. A run of 12 gives 2, then 2*3/2 = 3.
            if (totalSolutionObtained > 5) {
                int totalSolutionObtainedPoints = totalSolutionObtained
                        / (gameContext.getGameRules().isNoConstraintWith1Card() ? 7 : 5);
                totalSolutionObtainedPoints = totalSolutionObtainedPoints
                        * (totalSolutionObtainedPoints + 1) / 2;
                applicationRate2 += totalSolutionObtainedPoints;
                computedPointAdvice.addAdvice("points_wins_in_a_row", Integer
                        .toString(totalSolutionObtainedPoints)
                        + " pts ("
                        + totalSolutionObtained + ")");
            }

            // The success ratio counts only from 25 rounds on and divides exact bets by all
            // recorded rounds. Example: 27 of 30 is 90%, worth 7. Below 70% an entry with 0 points
            // is still recorded.
            if (gameRounds.size() >= NUMBER_GAMEROUND_TO_RUSH) {
                float tweteRate = totalSuccededNextRound * 100f
                        / gameRounds.size();
                if (tweteRate >= 70) {
                    int pointToadd;
                    String winRateText;
                    if (tweteRate >= 95) {
                        pointToadd = 9;
                        winRateText = "points_excellent_ratio";
                    } else if (tweteRate >= 90) {
                        pointToadd = 7;
                        winRateText = "points_very_good_ratio";
                    } else if (tweteRate >= 85) {
                        pointToadd = 5;
                        winRateText = "points_good_ratio";
                    } else if (tweteRate >= 80) {
                        pointToadd = 3;
                        winRateText = "points_good_ratio";
                    } else if (tweteRate >= 75) {
                        pointToadd = 2;
                        winRateText = "points_nice_ratio";
                    } else {
                        pointToadd = 1;
                        winRateText = "points_nice_ratio";
                    }

                    applicationRate2 += pointToadd;
                    computedPointAdvice.addAdvice(winRateText, Integer
                            .toString(pointToadd)
                            + " pts ("
                            + formatPercent(tweteRate) + "% )");
                } else {
                    int tmpVal = 0;
                    computedPointAdvice.addAdvice("points_no_ratio", Integer
                            .toString(tmpVal)
                            + " pts ("
                            + formatPercent(tweteRate) + "% )");
                }

                // An unbroken record earns 45 on its own. Otherwise one seat bonus applies,
                // checked first seat, middle, then dealer, and one card-count bonus, with the
                // one-card case checked first.
                if (minChelem == 1) {
                    applicationRate2 += PTS_MINCHELEM;
                    computedPointAdvice.addAdvice("points_highchelem", Integer
                            .toString(PTS_MINCHELEM)
                            + " pts");
                } else {
                    if (minChelemFirstSolObt == 1) {
                        applicationRate2 += PTS_MINCHELEM_FIRSTOBT;
                        computedPointAdvice.addAdvice("points_highchelem_first",
                                Integer.toString(PTS_MINCHELEM_FIRSTOBT) + " pts");
                    } else if (minChelemMiddleSolObt == 1) {
                        applicationRate2 += PTS_MINCHELEM_NEXTOBT;
                        computedPointAdvice.addAdvice("points_highchelem_middle",
                                Integer.toString(PTS_MINCHELEM_NEXTOBT) + " pts");
                    } else if (minChelemLastSolObt == 1) {
                        applicationRate2 += PTS_MINCHELEM_FIRSTROUND;
                        computedPointAdvice.addAdvice("points_highchelem_dealing",
                                Integer.toString(PTS_MINCHELEM_FIRSTROUND) + " pts");
                    }

                    if (oneCardEnabled) {
                        applicationRate2 += PTS_MINCHELEM_1Card;
                        computedPointAdvice.addAdvice("points_highchelem_1card",
                                Integer.toString(PTS_MINCHELEM_1Card) + " pts");
                    } else if (minChelem2card == 1) {
                        applicationRate2 += PTS_MINCHELEM_2Card;
                        computedPointAdvice.addAdvice("points_highchelem_2card",
                                Integer.toString(PTS_MINCHELEM_2Card) + " pts");
                    } else if (minChelem3card == 1) {
                        applicationRate2 += PTS_MINCHELEM_3Card;
                        computedPointAdvice.addAdvice("points_highchelem_3card",
                                Integer.toString(PTS_MINCHELEM_3Card) + " pts");
                    } else if (minChelem4card == 1) {
                        applicationRate2 += PTS_MINCHELEM_4Card;
                        computedPointAdvice.addAdvice("points_highchelem_4card",
                                Integer.toString(PTS_MINCHELEM_4Card) + " pts");
                    } else if (minChelem5card == 1) {
                        applicationRate2 += PTS_MINCHELEM_5Card;
                        computedPointAdvice.addAdvice("points_highchelem_5card",
                                Integer.toString(PTS_MINCHELEM_5Card) + " pts");
                    }
                }
            }
            // Bonuses are scaled by the coefficient, then added to the rank and sole-winner part,
            // which is already scaled.
            applicationRate = applicationRate2 * computedPointCoeff;
            computedPointAdvice.addAdvice("points_ia_coeff", "x"
                    + Integer.toString(computedPointCoeff));

            challengePoints += minimumToGetCom + applicationRate;
        } else {
            // Games below the threshold give no points; the advice only states the smallest
            // qualifying limit, 10 for type 0 and 15 otherwise.
            if (gameContext.getGameRules().getWinType() == 0) {
                minimumToGetCom = 10;
            } else {
                minimumToGetCom = 15;
            }
            computedPointAdvice.addAdvice("points_minimum_to_get",
                    Integer.toString(minimumToGetCom));
        }
        // Overwritten on every call and read through getComputedPlayerPoints.
        computedPlayerPoints = challengePoints;
    }

    /**
     * Tuning constants: 25 rounds unlock the ratio and chelem bonuses, 300 and 37 scale the
     * per-event and perfect-point values, and the PTS values are bonuses before the coefficient.
     */
    private static final int NUMBER_GAMEROUND_TO_RUSH = 25;
    private static final int NUMBER_GAMEROUND_PER_GAME = 300;
    private static final int NUMBER_GAMEROUND_TO_SLIP = 37;
    private static final int PTS_MINCHELEM_5Card = 4;
    private static final int PTS_MINCHELEM_4Card = 4;
    private static final int PTS_MINCHELEM_3Card = 4;
    private static final int PTS_MINCHELEM_2Card = 4;
    private static final int PTS_MINCHELEM_1Card = 3;
    private static final int PTS_MINCHELEM_FIRSTROUND = 7;
    private static final int PTS_MINCHELEM_NEXTOBT = 4;
    private static final int PTS_MINCHELEM_FIRSTOBT = 5;
    private static final int PTS_MINCHELEM = 45;
    private static final int PTS_WINTEAM_PERFECTBET = 4;

    /**
     * At most one decimal and no grouping, in the default locale's notation, so 90.0 prints
     * without a fraction.
     */
    private static String formatPercent(double winRate) {
        DecimalFormat decfor = new DecimalFormat();
        decfor.setGroupingUsed(false);
        decfor.setMaximumFractionDigits(1);
        return decfor.format(winRate);
    }

    public final Advice getComputedPointAdvice() {
        return computedPointAdvice;
    }

    /**
     * Adds to a player's tally, starting from 0; a null player is ignored.
     */
    private static void addCount(Map<PlayerController, Integer> map,
                                 PlayerController players, int incrementValue) {
        if (players == null) {
            return;
        }
        Integer nbPlayer = map.get(players);
        if (nbPlayer == null) {
            nbPlayer = 0;
        }
        map.put(players, nbPlayer + incrementValue);
    }

    /**
     * Best score among the other players: the highest for type 2, the lowest otherwise; -1 when
     * there is no other player.
     */
    private int getOtherPoints(PlayerController playerCtrl, int gameType) {
        int totalPoints_int = -1;
        for (PlayerController pc : playerPoints.keySet()) {
            int ptsPLayer = playerPoints.get(pc);
            if (pc != playerCtrl) {
                if (totalPoints_int == -1
                        || (ptsPLayer > totalPoints_int && gameType == 2)
                        || (ptsPLayer < totalPoints_int && gameType != 2)) {
                    totalPoints_int = ptsPLayer;
                }
            }
        }
        return totalPoints_int;
    }

    /**
     * Top score for type 2 (never below 0), lowest score for type 3, and 0 for any other type.
     */
    public final int getExtremePoints(int gameType) {
        int totalPoints_int = 0;
        switch (gameType) {
            case 2:
                for (Integer pts : playerPoints.values()) {
                    totalPoints_int = Math.max(totalPoints_int, pts);
                }
                break;
            case 3:
                totalPoints_int = Integer.MAX_VALUE;
                for (Integer pts : playerPoints.values()) {
                    totalPoints_int = Math.min(totalPoints_int, pts);
                }
                break;
            default:
                break;
        }
        return totalPoints_int;
    }

    public final int getComputedPlayerPoints() {
        return computedPlayerPoints;
    }

    /**
     * Sorts a copy of the player list by score, then gives competition ranks to players still in
     * the round. Example: scores 2, 2, 5 in type 0 give ranks 1, 1, 3.
     */
    private void updatePositions(final TAGameContext gameContext) {
        int nbPlayer = gameContext.getPlayerCtrlList().size();
        List<PlayerController> playerCtrlList = new ArrayList<PlayerController>(
                gameContext.getPlayerCtrlList());
        Collections.sort(playerCtrlList, new Comparator() {
            public int compare(Object o1, Object o2) {
                PlayerController pc1 = (PlayerController) o1;
                PlayerController pc2 = (PlayerController) o2;
                // Nulls sort last.
                if (pc1 == null) {
                    return 1;
                }
                if (pc2 == null) {
                    return -1;
                }
                int ptsPlayer1 = getPoints(pc1);
                int ptsPlayer2 = getPoints(pc2);
                // by default, higher points first
                int coefComp = 1;

                if ((gameContext.getGameRules()
                        .getWinType() == 1)
                        || (gameContext.getGameRules()
                        .getWinType() == 0)) {
                    coefComp = -1;
                }

                // Two type-3 players both at 0 keep their order from the previous round's ranks,
                // since the new round is not yet recorded; before any round both read as 1.
                if (gameContext.getGameRules().getWinType() == 3
                        && ptsPlayer1 == 0 && ptsPlayer2 == 0) {
                    TAGameRound firstGR = gameRounds.isEmpty() ? null
                            : gameRounds.getLast();
                    int pos1 = firstGR == null ? 1 : firstGR.getPositionMap().get(pc1);
                    int pos2 = firstGR == null ? 1 : firstGR.getPositionMap().get(pc2);
                    return pos1 - pos2;
                }

                // Descending by default; a coefComp of -1 for types 0 and 1 makes the order
                // ascending.
                return coefComp * (ptsPlayer2 - ptsPlayer1);
            }
        });

        TAGameRound lastGR = gameRounds.isEmpty() ? null : gameRounds
                .getLast();
        int lastPoints = -1;
        int lastPosition = -1;
        for (int i = 0; i < nbPlayer; i++) {
            PlayerController pc = playerCtrlList.get(i);
            int ptsPlayer = getPoints(pc);

            // Players not in this round keep their previous rank, or 1 before any round, and take
            // no part in tie detection.
            if (!gameContext.getAlivePlayerList().contains(pc)) {
                // this player is not playing the round, keep the position from last round
                int pos = lastGR == null ? 1 : lastGR.getPositionMap().get(
                        pc);
                getPlayerPosition().put(pc, pos);
            } else {
                // lastPoints starts at -1, so the first alive player always takes a new rank.
                if (lastPoints != -1 && lastPoints == ptsPlayer) {
                    // take same position
                    getPlayerPosition().put(pc, lastPosition);
                } else {
                    // take next position
                    getPlayerPosition().put(pc, lastPosition = (i + 1));
                }

                lastPoints = ptsPlayer;
            }
        }
    }

    /**
     * Unranked players read as first.
     */
    public final int getPosition(PlayerController playerCtrl) {
        Integer pos = getPlayerPosition().get(playerCtrl);
        if (pos == null) {
            return 1;
        }
        return pos;
    }

    private Map<PlayerController, Integer> getPlayerPosition() {
        if (playerPosition == null) {
            playerPosition = new HashMap<PlayerController, Integer>();
        }
        return playerPosition;
    }

    /**
     * Scores from before the latest round, or 0 for unknown players; the map is recreated if it is
     * null.
     */
    public final int getLastPoints(PlayerController playerCtrl) {
        if (lastPlayerPoints == null) {
            lastPlayerPoints = new HashMap<PlayerController, Integer>();
        }
        Integer pts = lastPlayerPoints.get(playerCtrl);
        if (pts == null) {
            return 0;
        }
        return pts;
    }

    /**
     * Returns the live list, not a copy.
     */
    public final List<PlayerController> getWinnerList() {
        return winnerList;
    }

    public final int getComputedCoeff() {
        return computedCoeff;
    }

    /**
     * Missing players count as 0.
     */
    private void addPoints(PlayerController playerCtrl, int additionalPoints) {
        Integer ptsPlayer = playerPoints.get(playerCtrl);
        if (ptsPlayer == null) {
            ptsPlayer = 0;
        }
        playerPoints.put(playerCtrl, ptsPlayer + additionalPoints);
    }

    /**
     * The result is floored at 0.
     */
    private void subtractPoints(PlayerController playerCtrl, int p_Points) {
        Integer ptsPlayer = playerPoints.get(playerCtrl);
        if (ptsPlayer == null) {
            ptsPlayer = 0;
        }
        playerPoints.put(playerCtrl, Math.max(ptsPlayer - p_Points, 0));
    }

    public final int getPoints(PlayerController playerCtrl) {
        Integer res = playerPoints.get(playerCtrl);
        if (res == null) {
            res = 0;
        }
        return res;
    }

    /**
     * Player numbers follow the index in the full list, so a player missing from the last round's
     * score map leaves a gap instead of shifting the others.
     */
    public final StringBuilder appendPointsInfo(StringBuilder buf,
                                                TAGameContext gameContext) {
        TAGameRound lastRound = gameRounds.isEmpty() ? null : gameRounds
                .getLast();
        int i = 0;
        if (lastRound != null) {
            buf.append("\n\nLastRoundPoints :\n");
            for (PlayerController pc : gameContext.getPlayerCtrlList()) {
                if (lastRound.getScoreMap().containsKey(pc)) {
                    buf.append("Player");
                    buf.append((i + 1));
                    buf.append(" : ");
                    buf.append(lastRound.getScoreMap().get(pc));
                    buf.append("\n");
                }
                i++;
            }
        }

        buf.append("\n\nCurrentPoints :\n");
        i = 0;
        for (PlayerController pc : gameContext.getPlayerCtrlList()) {
            buf.append("Player");
            buf.append((i + 1));
            buf.append(" : ");
            buf.append(getPoints(pc));
            buf.append("\n");
            i++;
        }
        buf.append("\nChallengePoints : ");
        buf.append(computedPlayerPoints);
        buf.append("\n");

        return buf;
    }

    /**
     * Returns the live list, so changes made by callers affect later rankings and challenge
     * points.
     */
    public final LinkedList<TAGameRound> getGameRounds() {
        return gameRounds;
    }

}
