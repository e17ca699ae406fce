/*
 * Holds twenty-two registered cards and many more named card constants, and manages one draw pile
 * kept in static state shared by the whole program. The static block registers the cards into an
 * ordered list, a sorted list and two maps keyed by each card's unique key. resetDeck copies the
 * registration order into the draw pile, shuffleDeck permutes that pile in place and drawCard
 * takes from its front, so callers must reset before drawing. Lookups go through the key map or a
 * linear scan by figure value. Serialization writes the static draw pile as an int array, which
 * readObject resolves back through the key map, and CardComparator orders cards by figure value.
 */
package com.valtavik.ta.model;

import com.valtavik.ta.util.IdListConverter;
import com.valtavik.ta.util.RandomProvider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Represents the card package.
 */
public class TACardPackage implements Serializable {

  /**
   * Used for serialization.
   */
  private static final long serialVersionUID = -3684824840079690978L;

  /**
   * lowestFigure is used only by the single, zero, pair and triple lowest constants; it passes the
   * same first and second arguments as rank1Figure but a different third one.
   */
  public static final Figure lowestFigure = new Figure(1, 1, 0);

  /**
   * These thirteen figures step their first argument down from 14 to 2, and in each one the second
   * argument equals the third plus one.
   */
  public static final Figure aceFigure = new Figure(14, 2, 1);
  public static final Figure kingFigure = new Figure(13, 3, 2);
  public static final Figure queenFigure = new Figure(12, 4, 3);
  public static final Figure jackFigure = new Figure(11, 5, 4);
  public static final Figure tenFigure = new Figure(10, 6, 5);
  public static final Figure nineFigure = new Figure(9, 7, 6);
  public static final Figure eightFigure = new Figure(8, 8, 7);
  public static final Figure sevenFigure = new Figure(7, 9, 8);
  public static final Figure sixFigure = new Figure(6, 10, 9);
  public static final Figure fiveFigure = new Figure(5, 11, 10);

  public static final Figure fourFigure = new Figure(4, 12, 11);
  public static final Figure threeFigure = new Figure(3, 13, 12);
  public static final Figure twoFigure = new Figure(2, 14, 13);

  /**
   * Each rankN figure passes N as its first and third argument and 1 as its second, for N from 1
   * to 22; these are the only figures behind the cards that the static block registers.
   */
  public static final Figure rank1Figure = new Figure(1, 1, 1);
  public static final Figure rank2Figure = new Figure(2, 1, 2);
  public static final Figure rank3Figure = new Figure(3, 1, 3);
  public static final Figure rank4Figure = new Figure(4, 1, 4);
  public static final Figure rank5Figure = new Figure(5, 1, 5);
  public static final Figure rank6Figure = new Figure(6, 1, 6);
  public static final Figure rank7Figure = new Figure(7, 1, 7);
  public static final Figure rank8Figure = new Figure(8, 1, 8);
  public static final Figure rank9Figure = new Figure(9, 1, 9);
  public static final Figure rank10Figure = new Figure(10, 1, 10);
  public static final Figure rank11Figure = new Figure(11, 1, 11);
  public static final Figure rank12Figure = new Figure(12, 1, 12);
  public static final Figure rank13Figure = new Figure(13, 1, 13);
  public static final Figure rank14Figure = new Figure(14, 1, 14);
  public static final Figure rank15Figure = new Figure(15, 1, 15);
  public static final Figure rank16Figure = new Figure(16, 1, 16);
  public static final Figure rank17Figure = new Figure(17, 1, 17);
  public static final Figure rank18Figure = new Figure(18, 1, 18);
  public static final Figure rank19Figure = new Figure(19, 1, 19);
  public static final Figure rank20Figure = new Figure(20, 1, 20);
  public static final Figure rank21Figure = new Figure(21, 1, 21);
  public static final Figure rank22Figure = new Figure(22, 1, 22);

  /**
   * Only these quadRank cards are registered in the static block, so they are the only cards that
   * findByRank, getCardByKey, getSortedCards or the draw pile can ever return.
   */
  public static final TACard quadRank1 = new TACard(4, rank1Figure);
  public static final TACard quadRank2 = new TACard(4, rank2Figure);
  public static final TACard quadRank3 = new TACard(4, rank3Figure);
  public static final TACard quadRank4 = new TACard(4, rank4Figure);
  public static final TACard quadRank5 = new TACard(4, rank5Figure);
  public static final TACard quadRank6 = new TACard(4, rank6Figure);
  public static final TACard quadRank7 = new TACard(4, rank7Figure);
  public static final TACard quadRank8 = new TACard(4, rank8Figure);
  public static final TACard quadRank9 = new TACard(4, rank9Figure);
  public static final TACard quadRank10 = new TACard(4, rank10Figure);
  public static final TACard quadRank11 = new TACard(4, rank11Figure);
  public static final TACard quadRank12 = new TACard(4, rank12Figure);
  public static final TACard quadRank13 = new TACard(4, rank13Figure);
  public static final TACard quadRank14 = new TACard(4, rank14Figure);
  public static final TACard quadRank15 = new TACard(4, rank15Figure);
  public static final TACard quadRank16 = new TACard(4, rank16Figure);
  public static final TACard quadRank17 = new TACard(4, rank17Figure);
  public static final TACard quadRank18 = new TACard(4, rank18Figure);
  public static final TACard quadRank19 = new TACard(4, rank19Figure);
  public static final TACard quadRank20 = new TACard(4, rank20Figure);
  public static final TACard quadRank21 = new TACard(4, rank21Figure);
  public static final TACard quadRank22 = new TACard(4, rank22Figure);

  /**
   * The five strongest cards, the Excuse (22) first, that the bet decider looks for in a hand.
   */
  public static final TACard HIGHEST_CARD = quadRank22;
  /**
   * These constants are the same instances as quadRank21 down to quadRank18, so identity
   * comparisons with them match the registered cards.
   */
  public static final TACard SECOND_HIGHEST_CARD = quadRank21;
  public static final TACard THIRD_HIGHEST_CARD = quadRank20;
  public static final TACard FOURTH_HIGHEST_CARD = quadRank19;
  public static final TACard FIFTH_HIGHEST_CARD = quadRank18;

  /**
   * The single, zero, pair and triple groups build one card per named figure, with first argument
   * 1, 0, 2 and 3 respectively; none of them is registered, so they never enter the lists or maps
   * of the package.
   */
  public static final TACard singleLowest = new TACard(1, lowestFigure);
  public static final TACard singleSix = new TACard(1, sixFigure);
  public static final TACard singleTwo = new TACard(1, twoFigure);
  public static final TACard singleThree = new TACard(1, threeFigure);
  public static final TACard singleFour = new TACard(1, fourFigure);
  public static final TACard singleFive = new TACard(1, fiveFigure);
  public static final TACard singleSeven = new TACard(1, sevenFigure);
  public static final TACard singleEight = new TACard(1, eightFigure);
  public static final TACard singleNine = new TACard(1, nineFigure);
  public static final TACard singleTen = new TACard(1, tenFigure);
  public static final TACard singleJack = new TACard(1, jackFigure);
  public static final TACard singleQueen = new TACard(1, queenFigure);
  public static final TACard singleKing = new TACard(1, kingFigure);
  public static final TACard singleAce = new TACard(1, aceFigure);

  public static final TACard zeroLowest = new TACard(0, lowestFigure);
  public static final TACard zeroSix = new TACard(0, sixFigure);
  public static final TACard zeroTwo = new TACard(0, twoFigure);
  public static final TACard zeroThree = new TACard(0, threeFigure);
  public static final TACard zeroFour = new TACard(0, fourFigure);
  public static final TACard zeroFive = new TACard(0, fiveFigure);
  public static final TACard zeroSeven = new TACard(0, sevenFigure);
  public static final TACard zeroEight = new TACard(0, eightFigure);
  public static final TACard zeroNine = new TACard(0, nineFigure);
  public static final TACard zeroTen = new TACard(0, tenFigure);
  public static final TACard zeroJack = new TACard(0, jackFigure);
  public static final TACard zeroQueen = new TACard(0, queenFigure);
  public static final TACard zeroKing = new TACard(0, kingFigure);
  public static final TACard zeroAce = new TACard(0, aceFigure);

  public static final TACard pairLowest = new TACard(2, lowestFigure);
  public static final TACard pairSix = new TACard(2, sixFigure);
  public static final TACard pairTwo = new TACard(2, twoFigure);
  public static final TACard pairThree = new TACard(2, threeFigure);
  public static final TACard pairFour = new TACard(2, fourFigure);
  public static final TACard pairFive = new TACard(2, fiveFigure);
  public static final TACard pairSeven = new TACard(2, sevenFigure);
  public static final TACard pairEight = new TACard(2, eightFigure);
  public static final TACard pairNine = new TACard(2, nineFigure);
  public static final TACard pairTen = new TACard(2, tenFigure);
  public static final TACard pairJack = new TACard(2, jackFigure);
  public static final TACard pairQueen = new TACard(2, queenFigure);
  public static final TACard pairKing = new TACard(2, kingFigure);
  public static final TACard pairAce = new TACard(2, aceFigure);

  public static final TACard tripleLowest = new TACard(3, lowestFigure);
  public static final TACard tripleSix = new TACard(3, sixFigure);
  public static final TACard tripleTwo = new TACard(3, twoFigure);
  public static final TACard tripleThree = new TACard(3, threeFigure);
  public static final TACard tripleFour = new TACard(3, fourFigure);
  public static final TACard tripleFive = new TACard(3, fiveFigure);
  public static final TACard tripleSeven = new TACard(3, sevenFigure);
  public static final TACard tripleEight = new TACard(3, eightFigure);
  public static final TACard tripleNine = new TACard(3, nineFigure);
  public static final TACard tripleTen = new TACard(3, tenFigure);
  public static final TACard tripleJack = new TACard(3, jackFigure);
  public static final TACard tripleQueen = new TACard(3, queenFigure);
  public static final TACard tripleKing = new TACard(3, kingFigure);
  public static final TACard tripleAce = new TACard(3, aceFigure);


  /**
   * A default card.
   */
  public static TACard defaultZeroNine = new TACard(0, nineFigure);

  /**
   * Card counts by unique key, all zero initially.
   */
  private static Map<Integer, Integer> countsByRank = new HashMap<Integer, Integer>(
      22);

  /**
   * All cards of the package.
   */
  private static LinkedList<TACard> allCards = new LinkedList<TACard>();

  /**
   * All cards of the package, sorted ascending by figure value.
   */
  private static LinkedList<TACard> sortedCards = new LinkedList<TACard>();

  /**
   * Our draw pile in which the cards are given to the players.
   */
  private static LinkedList<TACard> drawPile = new LinkedList<TACard>();

  /**
   * Cards by unique key.
   */
  private static Map<Integer, TACard> cardsByRank = new HashMap<Integer, TACard>(
      22);


  static {
    // Registration order fixes the order of allCards, which decides the order of a fresh pile
    // after resetDeck and which card findByRank returns first. This block must stay after the
    // collection fields above, because static initialisers run in textual order and register would
    // otherwise reach fields that are still null. Each rank from 1 to 22 is registered exactly
    // once.
    register(quadRank1);
    register(quadRank22);
    register(quadRank16);
    register(quadRank20);
    register(quadRank9);
    register(quadRank3);
    register(quadRank5);
    register(quadRank14);
	register(quadRank4);
	register(quadRank21);
	register(quadRank13);
	register(quadRank15);
	register(quadRank7);
	register(quadRank18);
	register(quadRank8);
	register(quadRank2);
	register(quadRank10);
	register(quadRank17);
	register(quadRank11);
	register(quadRank12);
	register(quadRank19);
	register(quadRank6);

    // Sorting runs once, after every register call; Collections.sort is stable, so cards with
    // equal figure values keep their registration order, and getSortedCards later copies this list
    // instead of sorting again.
    Collections.sort(sortedCards, new CardComparator(true));
  }


  /**
   * Registers a card to the card package.
   */
  private static void register(final TACard card) {
    // Both lists receive every card, so a card registered twice would appear twice in them, while
    // the maps below would keep only the later card for a repeated unique key.
    allCards.add(card);
	sortedCards.add(card);

    cardsByRank.put(card.getUniqueKey(), card);
    // Every registered key starts with a count of 0.
    countsByRank.put(card.getUniqueKey(), 0);
  }


  /**
   * @return a copy of the map of card counts by unique key.
   */
  public static Map<Integer, Integer> getCounts() {
    // Returns a fresh HashMap, so callers can alter the result without touching the shared counts.
    return new HashMap<Integer, Integer>(countsByRank);
  }

  /**
   * Shuffles the deck.
   */
  public static void shuffleDeck() {
    // Works on the shared drawPile itself, so the new order holds for every later drawCard; with
    // zero or one card the loop body never runs. Example with three cards: i=2 swaps position 2
    // with a random index from 0 to 2, then i=1 swaps position 1 with index 0 or 1.
    List<TACard> list = drawPile;

    for (int i = list.size() - 1; i > 0; i--) {
      // nextInt(i + 1) yields 0 to i, so a card may also stay where it is (Fisher-Yates).
      Collections.swap(list, RandomProvider.getRandom().nextInt(i + 1), i);
    }
  }

  /**
   * Generates a copy of the TA deck sorted ascending by figure value.
   */
  public static LinkedList<TACard> getSortedCards() {

    // Each call returns a new list, so reordering or removing from it leaves sortedCards intact;
    // the copy is shallow, so the TACard objects themselves are shared.
    return new LinkedList<TACard>(sortedCards);
  }

  /**
   * @return the number of cards in the package
   */
  public static int getCardCount() {
    // Counts allCards, which holds the twenty-two registered cards and does not shrink as cards
    // are drawn, unlike drawPile.
    return allCards.size();
  }


  /**
   * Resets decks back to initial state.
   */
  public static void resetDeck() {
    // The old pile is emptied and a fresh copy of allCards in registration order takes its place,
    // so the pile stays unshuffled until shuffleDeck runs; drawPile is empty until this method or
    // readObject first sets it.
    drawPile.clear();
    drawPile = new LinkedList<TACard>(allCards);

  }

  /**
   * Draws a single card from the draw pile.
   *
   * @return a list holding the drawn card
   */
  public static List<TACard> drawCard() {
    // The loop runs exactly once because amount is 1. removeFirst takes from the front of drawPile
    // and throws NoSuchElementException when the pile is empty, for example before resetDeck or
    // once every card has been drawn.
    int amount = 1;
    List<TACard> pile = new ArrayList<TACard>(1);

    for (int i = 0; i <= amount - 1; i++) {
      pile.add(drawPile.removeFirst());
    }

    return pile;
  }


  /**
   * To find an card by rank.
   *
   * @param rank the value to find
   * @return the card corresponding to rank or null
   */
  public static TACard findByRank(final int rank) {
    // Linear scan in registration order, so among cards with equal figure values the one
    // registered first wins; null comes back when no registered card matches.
    for (TACard c : allCards) {
      if (c.getFigureValue() == rank) {
        return c;
      }
    }

    return null;
  }

  /**
   * Finds a card by its unique key.
   *
   * @param key the unique key of the card
   * @return TACard or null
   */
  public static TACard getCardByKey(final int key) {
    // HashMap lookup on the autoboxed key; any key that no registered card produced gives null.
    return cardsByRank.get(key);
  }

  /**
   * Custom serialization of Custom Object Type
   * serializes only the key of TACard in drawpile
   */
  private void writeObject(ObjectOutputStream aOutputStream)
      throws IOException {
    // The class declares no instance fields, so the default write carries no field values of its
    // own; readObject must read the default data first and then the array, in the same order as
    // written here.
    aOutputStream.defaultWriteObject();

    // TACard keys of drawpile
    int[] deckConverted = IdListConverter.toIntArray(drawPile);
    // Written as a single int array object, which readObject reads back with one readObject call
    // and a cast.
    aOutputStream.writeObject(deckConverted);
  }

  /**
   * Custom Deserialization of writeObject
   */
  private void readObject(ObjectInputStream aInputStream)
      throws IOException, ClassNotFoundException {
    aInputStream.defaultReadObject();

    int[] deckConverted = (int[]) aInputStream.readObject();

    LinkedList<TACard> deckCardsConverted = new LinkedList<TACard>();
    // A null array leaves an empty pile, and keys with no registered card are dropped silently, so
    // the restored pile can be shorter than the one written. Deserializing any instance replaces
    // the static pile that the whole program shares.
    if (deckConverted != null) {
      for (int cardID : deckConverted) {
        TACard card = getCardByKey(cardID);
        if (card != null) {
          deckCardsConverted.add(card);
        }
      }
    }

    // replace the draw pile
    drawPile = deckCardsConverted;
  }


  /**
   * Compares cards by figure value; null cards are sorted last.
   */
  public static final class CardComparator implements Comparator {

    /**
     * Descend if false, ascends if true.
     */
    private boolean ascending;

    /**
     * Compares two TACards with each other and determines which one is the
     * greater one.
     */
    @Override
    public final int compare(final Object obj1, final Object obj2) {

      // The comparator is raw, so these casts throw ClassCastException for any argument that is
      // not a TACard.
      TACard tMC1 = (TACard) obj1;
      TACard tMC2 = (TACard) obj2;

      // A null first argument is reported as greater, so nulls sort last in either direction.
      if (tMC1 == null) {
        return 1;
      }

      if (tMC2 == null) {
        return -1;
      }


      // The sign comes from the difference of figure values; for example, values 3 and 20 give -17
      // when ascending (3 first) and 17 when descending (20 first).
      if (ascending) {
        return tMC1.getFigureValue() - tMC2.getFigureValue();
      } else {
        return tMC2.getFigureValue() - tMC1.getFigureValue();
      }
    }

    /**
     * Sets the direction of the comparison.
     *
     * @param ascendungAllowed whether to ascend or descend.
     */
    public CardComparator(final boolean ascendungAllowed) {
      // The direction is fixed at construction; the static block uses true.
      this.ascending = ascendungAllowed;
    }
  }

}
