/*
 * Runs complete games through the controller the way the game view would, with one human seat and
 * three AI seats built by newGame. playDeal drives a single deal by hand. It sets the context
 * states itself, takes bets from the seat after the dealer round to the dealer, and plays every
 * fold until playCard reports it complete. It then checks hands, fold totals and each seat's new
 * score against a score it predicts from the bet and the folds won. playToEnd repeats deals,
 * eliminating players and restarting rounds between them, until the context reports the game
 * finished. The second test serializes a game in mid-round and plays the copy on to its end.
 */
package com.valtavik.ta.ctrl;

import static org.junit.Assert.*;

import com.valtavik.ta.ctrl.ai.TAAIPlayerCtrl;
import com.valtavik.ta.model.AdvicedCardAndRank;
import com.valtavik.ta.model.CardAndRank;
import com.valtavik.ta.model.TAAIConfiguration;
import com.valtavik.ta.model.TABetHistory;
import com.valtavik.ta.model.TACard;
import com.valtavik.ta.model.TAGameContext;
import com.valtavik.ta.model.TAGameRules;
import com.valtavik.ta.model.TAPlayer;

import java.io.*;
import java.util.*;
import org.junit.Test;

/** Whole games through TAGameCtrl, driven the way TAGameView drives it. */
public class TAGameCtrlTest {

    /** Builds the game as TarotAfricainActivity.startNewGame does: a human and three AIs. */
    static TAGameCtrl newGame(TAGameRules rules) {
        // One configuration per seat is stored in the rules; the human at seat 0 is handed none,
        // and the AIs at seats 1 to 3 take entries 1 to 3.
        List<TAAIConfiguration> ais = new ArrayList<TAAIConfiguration>();
        for (int i = 0; i < 4; i++) ais.add(new TAAIConfiguration());
        rules.setPlayersAIConfigurations(ais);
        List<PlayerController> ctrlList = new ArrayList<PlayerController>();
        ctrlList.add(new TAPlayerCtrl(new TAPlayer("ID0", "Human"), rules, 0));
        for (int i = 1; i <= 3; i++) {
            ctrlList.add(new TAAIPlayerCtrl(new TAPlayer("ID" + i, "Bot" + i), rules, ais.get(i), i));
        }
        TAGameCtrl g = new TAGameCtrl();
        // The first argument is the current time in milliseconds as text; startRound follows at
        // once, so a returned game already has a round open and the first deal of playToEnd must
        // not start another.
        g.startGame(Long.toString(System.currentTimeMillis()), rules, ctrlList);
        g.startRound();
        return g;
    }

    /** Plays one deal: bets, folds, scoring; checks the bets and the round scores against the rules. */
    static void playDeal(TAGameCtrl g, boolean deal) {
        TAGameContext ctx = g.getGameContext();
        // Passing false plays the cards already in the players' hands, as after restoring a game
        // saved in the dealt state.
        if (deal) g.dealCards();
        // The test sets each state itself, as the view would between its steps.
        ctx.setCurrentState(TAGameContext.STATE_BETTING);
        int cards = ctx.getNumCardsAtStart();
        PlayerController dealer = ctx.getDealer();
        // Starting from the dealer and advancing before each bet makes the seat after the dealer
        // bet first and the dealer bet last, the one seat that can face a barred value.
        PlayerController p = dealer;
        do {
            p = g.nextAlivePlayer(p);
            assertEquals(cards, p.getPlayer().getHand().size());
            // getRemainingBet is -1 while nothing is barred, and otherwise the one bet that would
            // make the total equal the cards: with 5 cards after bets 1, 2 and 0 it is 2.
            int forbidden = ctx.getRemainingBet();
            int bet;
            if (!p.isAi()) {
                // The human bets 0, or 1 when 0 is the barred value, so it never places a
                // non-negative forbidden bet.
                bet = forbidden == 0 ? 1 : 0;
            } else if (cards > 1) {
                bet = p.decideBet(ctx.getBetList(), forbidden);
            } else {
                // With one card the AI decides through decideAction and is given every card held
                // by the other alive players.
                List<TACard> others = new ArrayList<TACard>();
                for (PlayerController o : ctx.getAlivePlayerList()) if (o != p) others.addAll(o.getPlayer().getHand());
                bet = p.decideAction(ctx.getBetList(), others, forbidden);
            }
            // A negative forbidden value means no constraint, so any bet passes.
            assertTrue("forbidden bet " + forbidden + " placed", bet != forbidden || forbidden < 0);
            g.placeBet(p, bet);
        } while (p != dealer);
        g.announceGameStart();
        ctx.setCurrentState(TAGameContext.STATE_PLAYING);
        // The first fold is led by the seat after the dealer; later leads are read back through
        // getFirstFoldPlayer, which the context moves to each fold's winner.
        ctx.setFirstFoldPlayer(g.nextAlivePlayer(dealer));
        for (int fold = 0; fold < cards; fold++) {
            PlayerController first = ctx.getFirstFoldPlayer();
            PlayerController next;
            // playCard returns true once the fold is complete, which ends this loop; a null next
            // seat also ends it.
            while ((next = g.getNextPlayerToAct()) != null) {
                // The human always plays the first card of its hand.
                AdvicedCardAndRank card = next.isAi() ? next.adviseCard(first.getPlayer(), ctx.getFoldCards())
                        : new AdvicedCardAndRank("HumanCard", new CardAndRank(next.getPlayer().getHand().get(0)));
                if (g.playCard(next, card)) break;
            }
        }
        int sumBets = 0, sumFolds = 0;
        Map<PlayerController, Integer> expected = new HashMap<PlayerController, Integer>();
        // Expected scores are worked out before finishGame, from the points held before this deal,
        // the bet and the folds won.
        for (TABetHistory b : ctx.getBetList()) {
            PlayerController pc = ctx.getPlayerCtrl(b.getPlayer());
            int won = ctx.getFoldWon(pc);
            sumBets += b.getBet();
            sumFolds += won;
            assertTrue(pc.getPlayer().getHand().isEmpty());
            int pts = g.getPointManager().getPoints(pc), gap = Math.abs(b.getBet() - won);
            int winType = ctx.getGameRules().getWinType();
            // Win type 0 or 1 adds the miss; win type 2 adds the folds won on an exact bet and
            // otherwise takes the miss off; win type 3 takes the miss off, floored at 0. Example:
            // points 3, bet 2, won 1 gives 4, 2 and 2 for win types 0, 2 and 3.
            expected.put(pc, winType < 2 ? pts + gap : winType == 2 && gap == 0 ? pts + won : Math.max(0, pts - gap));
        }
        // Every fold has exactly one winner, so folds won add up to the cards dealt; the barred
        // bet keeps the bets from doing the same.
        assertEquals(cards, sumFolds);
        assertTrue("bets must not add up to the cards", sumBets != cards);
        g.finishGame();
        for (Map.Entry<PlayerController, Integer> e : expected.entrySet()) {
            assertEquals(e.getValue().intValue(), g.getPointManager().getPoints(e.getKey()));
        }
    }

    static int playToEnd(TAGameCtrl g, int deals) {
        // deals counts the deals already played. With 0, the first pass skips elimination and the
        // new round, because newGame has started one. The total returned includes the count passed
        // in.
        while (!g.getGameContext().isFinished()) {
            if (deals > 0) {
                g.eliminateBrokePlayers();
                // A new round starts when the current one's deals are used up, shown by zero cards
                // at start, or when the dealer has just been eliminated.
                if (g.getGameContext().getNumCardsAtStart() == 0
                        || !g.getAlivePlayers().contains(g.getGameContext().getDealer())) {
                    g.startRound();
                }
            }
            playDeal(g, true);
            deals++;
        }
        return deals;
    }

    static TAGameRules rules(int winType, int limit) {
        TAGameRules rules = new TAGameRules();
        rules.setWinType(winType);
        rules.setNumMaxPointsOrRounds(limit);
        return rules;
    }

    @Test
    public void wholeGameFromFirstDealToWinner() {
        TAGameCtrl g = newGame(rules(0, 2));
        // two rounds of deals of 5, 4, 3, 2 and 1 cards
        assertEquals(10, playToEnd(g, 0));
        TAPointManager pm = g.getPointManager();
        assertEquals(10, pm.getGameRounds().size());
        // The lowest score is best under win type 0; every seat holding it, ties included, must be
        // a winner at position 1, and no other seat may be.
        int best = Integer.MAX_VALUE;
        for (PlayerController pc : g.getCtrlList()) best = Math.min(best, pm.getPoints(pc));
        assertFalse(pm.getWinnerList().isEmpty());
        for (PlayerController pc : g.getCtrlList()) {
            assertEquals(pm.getPoints(pc) == best, pm.getWinnerList().contains(pc));
            assertEquals(pm.getPoints(pc) == best, pm.getPosition(pc) == 1);
        }
    }

    @Test
    public void savedGameRestoredPlaysOn() throws Exception {
        TAGameCtrl g = newGame(rules(2, 6));
        playDeal(g, true);
        // Elimination and a second deal leave the game in the dealt state with 4 cards, the deal
        // that follows the opening 5.
        g.eliminateBrokePlayers();
        g.dealCards();
        // Java serialization writes the whole controller with its context, players and point
        // manager; reading it back gives new objects.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(g);
        out.close();
        TAGameCtrl r = (TAGameCtrl) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        TAGameContext ctx = r.getGameContext();
        assertEquals(TAGameContext.STATE_DEALT, ctx.getCurrentState());
        assertEquals(4, ctx.getNumCardsAtStart());
        for (int i = 0; i < 4; i++) {
            // Hands and points are compared seat by seat between the original and the copy.
            assertEquals(g.getCtrl(i).getPlayer().getHand(), r.getCtrl(i).getPlayer().getHand());
            assertEquals(g.getPointManager().getPoints(g.getCtrl(i)), r.getPointManager().getPoints(r.getCtrl(i)));
        }
        // The dealer must come back as one of the restored controllers, because the betting loop
        // compares seats by identity.
        assertTrue(r.getCtrlList().contains(ctx.getDealer()));
        // the restored game plays the dealt hands, then goes on until someone reaches 6 points
        playDeal(r, false);
        // The 2 counts the deal before saving and the one just played, so playToEnd eliminates
        // players, and may restart a round, before its next deal.
        playToEnd(r, 2);
        assertTrue(r.getPointManager().getExtremePoints(2) >= 6);
    }
}
