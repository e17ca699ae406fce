/*
 * Checks the game's rule logic against small hand-built cases: the barred last bet, who wins a
 * fold when the Excuse is played high or low, the score change under each win type, a game ending
 * at its limit, elimination in survival play and one AI bet. Most cases build a context of human
 * controllers directly, feed it bets and folds won through betAndWin, and score it with a new
 * point manager. The fold and elimination cases go through a full controller from
 * TAGameCtrlTest.newGame.
 */
package com.valtavik.ta.ctrl;

import static org.junit.Assert.*;

import com.valtavik.ta.model.AdvicedCardAndRank;
import com.valtavik.ta.ctrl.ai.TAAIPlayerCtrl;
import com.valtavik.ta.model.CardAndRank;
import com.valtavik.ta.model.TAAIConfiguration;
import com.valtavik.ta.model.TABetHistory;
import com.valtavik.ta.model.TACard;
import com.valtavik.ta.model.TACardPackage;
import com.valtavik.ta.model.TAGameContext;
import com.valtavik.ta.model.TAGameRules;
import com.valtavik.ta.model.TAPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/** The rules the game rests on: forbidden bet, fold winner, scoring, elimination. */
public class TAGameRulesTest {

    /**
     * All seats are human controllers and no cards are dealt, so the cards at start are set
     * directly for the bet and score rules to read.
     */
    private static TAGameContext context(TAGameRules rules, int players, int cards) {
        List<PlayerController> list = new ArrayList<PlayerController>();
        for (int i = 0; i < players; i++) list.add(new TAPlayerCtrl(new TAPlayer("ID" + i, "P" + i), rules, i));
        TAGameContext ctx = new TAGameContext(TAGameCtrl.INITIAL_VERSION, rules, list);
        ctx.setNumCardsAtStart(cards);
        return ctx;
    }

    /**
     * Bets are added in list order and each seat's folds won are counted up one at a time; the two
     * arrays must have the same length and cover no more seats than exist.
     */
    private static void betAndWin(TAGameContext ctx, int[] bets, int[] won) {
        for (int i = 0; i < bets.length; i++) {
            PlayerController pc = ctx.getPlayerCtrlList().get(i);
            ctx.addBet(pc, bets[i]);
            for (int f = 0; f < won[i]; f++) ctx.incrementFoldWon(pc);
        }
    }

    @Test
    public void forbiddenBetIsTheOneMakingBetsEqualCards() {
        TAGameContext ctx = context(new TAGameRules(), 4, 5);
        ctx.addBet(ctx.getPlayerCtrlList().get(0), 1);
        ctx.addBet(ctx.getPlayerCtrlList().get(1), 2);
        // With two of four bets placed the next bettor is not last, so nothing is barred yet.
        assertEquals(-1, ctx.getRemainingBet());
        ctx.addBet(ctx.getPlayerCtrlList().get(2), 0);
        // The last bettor may not bring the total to 5: 5 minus 1, 2 and 0 gives 2.
        assertEquals(2, ctx.getRemainingBet());

        TAGameRules easy = new TAGameRules();
        easy.setNoConstraintWith1Card(true);
        TAGameContext one = context(easy, 2, 1);
        one.addBet(one.getPlayerCtrlList().get(0), 0);
        // With the one-card option set, the constraint is dropped, so the result is -1.
        assertEquals(-1, one.getRemainingBet());
        one = context(new TAGameRules(), 2, 1);
        one.addBet(one.getPlayerCtrlList().get(0), 0);
        // Under default rules the second of two players may not bet 1, which would make the bets
        // equal the single card.
        assertEquals(1, one.getRemainingBet());
    }

    /**
     * The rank is given apart from the card, so the same Excuse card can be played high as 22 or
     * low as 0; true means this card closed the fold.
     */
    private static boolean play(TAGameCtrl g, int player, TACard card, int rank) {
        return g.playCard(g.getCtrl(player), new AdvicedCardAndRank("Test", new CardAndRank(card, rank)));
    }

    @Test
    public void foldWinnerWithExcuseHighAndLow() {
        TAGameCtrl g = TAGameCtrlTest.newGame(TAGameCtrlTest.rules(0, 5));
        TAGameContext ctx = g.getGameContext();
        ctx.setFirstFoldPlayer(g.getCtrl(0));
        assertFalse(play(g, 0, TACardPackage.quadRank21, 21));
        assertFalse(play(g, 1, TACardPackage.quadRank22, 22));
        assertFalse(play(g, 2, TACardPackage.quadRank3, 3));
        // Rank 22 beats 21, so seat 1 wins, leads the next fold and is stored as winner by its
        // index among alive seats.
        assertTrue(play(g, 3, TACardPackage.quadRank1, 1));
        assertSame(g.getCtrl(1), ctx.getFirstFoldPlayer());
        assertEquals(1, ctx.getFoldWon(g.getCtrl(1)));
        assertEquals(g.getAlivePlayers().indexOf(g.getCtrl(1)), ctx.getFoldHistoryList().getLast().getWinnerPosition());

        // played low, the Excuse loses even to trump 1
        assertFalse(play(g, 1, TACardPackage.quadRank22, 0));
        assertFalse(play(g, 2, TACardPackage.quadRank1, 1));
        assertFalse(play(g, 3, TACardPackage.quadRank2, 2));
        // Rank 0 falls below every trump, so seat 0's 4 takes the fold, leaving seats 0 and 1 with
        // one fold each.
        assertTrue(play(g, 0, TACardPackage.quadRank4, 4));
        assertSame(g.getCtrl(0), ctx.getFirstFoldPlayer());
        assertEquals(1, ctx.getFoldWon(g.getCtrl(0)));
        assertEquals(1, ctx.getFoldWon(g.getCtrl(1)));
    }

    /** Three players, 3 cards: bets 1, 0, 1 and folds won 1, 2, 0 miss by 0, 2 and 1. */
    private static int[] score(int winType, boolean oneLife, boolean winBack) {
        // The limit 5 acts as each seat's starting count in survival play, so misses of 0, 2 and 1
        // leave 5, 3 and 4.
        TAGameRules rules = TAGameCtrlTest.rules(winType, 5);
        rules.setShouldLooseOnlyOneLifeATime(oneLife);
        rules.setWinBackALife(winBack);
        TAGameContext ctx = context(rules, 3, 3);
        betAndWin(ctx, new int[] {1, 0, 1}, new int[] {1, 2, 0});
        // A new point manager starts every seat from its initial score, and updateRound applies
        // this one round.
        TAPointManager pm = new TAPointManager(ctx);
        pm.updateRound(ctx);
        int[] pts = new int[3];
        for (int i = 0; i < 3; i++) pts[i] = pm.getPoints(ctx.getPlayerCtrlList().get(i));
        return pts;
    }

    @Test
    public void scoringForEachWinType() {
        // Win types 0 and 1 add each miss: 0, 2 and 1.
        assertArrayEquals(new int[] {0, 2, 1}, score(0, false, false));
        assertArrayEquals(new int[] {0, 2, 1}, score(1, false, false));
        // Win type 2 gives only the exact bettor its folds won, 1; the others stay at 0 because
        // the score is floored there.
        assertArrayEquals(new int[] {1, 0, 0}, score(2, false, false));
        assertArrayEquals(new int[] {5, 3, 4}, score(3, false, false));
        // One life at a time caps each loss at 1, so seat 1 keeps 4 instead of 3.
        assertArrayEquals(new int[] {5, 4, 4}, score(3, true, false));
        // the only player on his bet wins back a life
        assertArrayEquals(new int[] {6, 3, 4}, score(3, false, true));
    }

    @Test
    public void lowestScoreEndsAtTheLimitAndLowestWins() {
        // Win type 1 with limit 2: the same round gives 0, 2 and 1, so seat 1 reaches the limit
        // and the game ends.
        TAGameContext ctx = context(TAGameCtrlTest.rules(1, 2), 3, 3);
        betAndWin(ctx, new int[] {1, 0, 1}, new int[] {1, 2, 0});
        TAPointManager pm = new TAPointManager(ctx);
        pm.updateRound(ctx);
        assertTrue(ctx.isFinished());
        // The lowest score wins, so seat 0 alone is the winner, and seat 1 with the most points is
        // third.
        assertEquals(ctx.getPlayerCtrlList().subList(0, 1), pm.getWinnerList());
        assertEquals(3, pm.getPosition(ctx.getPlayerCtrlList().get(1)));
    }

    @Test
    public void survivalEliminatesPlayersAtZero() {
        // Survival with limit 1: each seat starts with one life, which a single miss takes.
        TAGameCtrl g = TAGameCtrlTest.newGame(TAGameCtrlTest.rules(3, 1));
        TAGameContext ctx = g.getGameContext();
        // The misses are 0, 1, 0 and 1, so seats 1 and 3 drop to 0 while seats 0 and 2 keep their
        // life.
        betAndWin(ctx, new int[] {0, 0, 1, 1}, new int[] {0, 1, 1, 0});
        g.finishGame();
        // Two seats are still alive, so the game goes on.
        assertFalse(ctx.isFinished());
        // getLastPoints keeps the score from before the round, 1, while getPoints holds the new 0.
        assertEquals(1, g.getPointManager().getLastPoints(g.getCtrl(1)));
        assertEquals(0, g.getPointManager().getPoints(g.getCtrl(1)));
        // Elimination leaves the round over, with seats 0 and 2 in both the controller's and the
        // context's alive lists, and the next deal set to 4 cards.
        g.eliminateBrokePlayers();
        assertEquals(TAGameContext.STATE_ROUND_OVER, ctx.getCurrentState());
        List<PlayerController> alive = new ArrayList<PlayerController>();
        alive.add(g.getCtrl(0));
        alive.add(g.getCtrl(2));
        assertEquals(alive, g.getAlivePlayers());
        assertEquals(alive, ctx.getAlivePlayerList());
        assertEquals(4, ctx.getNumCardsAtStart());
    }

    @Test
    public void aiBetWeighsTheAverageOfEarlierBetsInFractions() {
        TAAIConfiguration conf = new TAAIConfiguration();
        conf.setAiLevel(1);
        TAAIPlayerCtrl ai = new TAAIPlayerCtrl(new TAPlayer("ID1", "Bot1"), new TAGameRules(), conf, 1);
        // The AI gets its seat count directly and decides from its own five trumps and the two
        // earlier bets, with nothing barred (-1).
        ai.setNumPlayers(4);
        ai.getPlayer().addCards(Arrays.asList(TACardPackage.quadRank15, TACardPackage.quadRank16,
                TACardPackage.quadRank12, TACardPackage.quadRank11, TACardPackage.quadRank10));
        // bets of 2 and 1 average 1.5, which is above 1
        List<TABetHistory> history = Arrays.asList(new TABetHistory(new TAPlayer("ID2", "P2"), 2),
                new TABetHistory(new TAPlayer("ID3", "P3"), 1));
        assertEquals(0, ai.decideBet(history, -1));
    }
}
