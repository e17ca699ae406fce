package com.valtavik.ta.ctrl;

import com.valtavik.ta.listener.GameListener;
import com.valtavik.ta.model.AdvicedCardAndRank;
import com.valtavik.ta.model.AdvicedCardAndRankWithPlayer;
import com.valtavik.ta.model.CardAndRank;
import com.valtavik.ta.model.CycleList;
import com.valtavik.ta.model.TABetHistory;
import com.valtavik.ta.model.TACardPackage;
import com.valtavik.ta.model.TAFoldHistory;
import com.valtavik.ta.model.TAGameContext;
import com.valtavik.ta.model.TAGameListener;
import com.valtavik.ta.model.TAGameRules;
import com.valtavik.ta.model.TAPlayer;
import com.valtavik.ta.util.RandomProvider;
import com.valtavik.ta.util.ServerLog;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Game controller that manages the game and its context
 * 
 */
public class TAGameCtrl implements Serializable {

	/**
	 * Stored in version and passed to TAGameContext, and hasInitialVersion compares against it.
	 */
	public static int INITIAL_VERSION = 6;
	public static int SECOND_VERSION = 11;
	
	private int version = INITIAL_VERSION;
	
	/**
	 * Controllers of all players
	 */
	private CycleList<PlayerController> ctrlList = new CycleList<PlayerController>();
	/**
	 * Controller of alive players following {@link #ctrlList} order
	 */
	private CycleList<PlayerController> alivePlayerList = new CycleList<PlayerController>();
	/**
	 * Listeners of the game
	 */
	protected transient List<GameListener> listeners = new ArrayList<GameListener>(6);
	/**
	 * The package card of the game
	 */
	private TACardPackage cardPackage = new TACardPackage();
	/**
	 * The context of entire game
	 */
	private TAGameContext gameContext;
	/**
	 * The game rules
	 */
	private TAGameRules gameRules;
	/**
	 * The point manager
	 */
	private TAPointManager pointManager;
	/**
	 * The database adapter related to this game
	 */
	private transient TAGameListener dbAdapter;
	/**
	 * The current game id
	 */
	private long gameId;
	/**
	 * Incremented by advanceTimestamp on each step of the game. A changed value means the game
	 * advanced.
	 */
	public long timestamp;
	/**
	 * The start date of the game
	 */
	private Date startDate;
	/**
	 * The game duration
	 */
	private long gameDuration;
	/**
	 * Clean flag
	 */
	private boolean clean;

	private int lastAdsRound;

	/**
	 * Returns the duration of the game
	 * 
	 * @return the duration of the game
	 */
	public final long getGameDuration() {
		return gameDuration;
	}

	/**
	 * Add the duration of the game
	 * 
	 * @param d
	 *            the duration to add
	 */
	public final void addGameDuration(long d) {
		gameDuration += d;
	}

	/**
	 * Sets the database adapter to this controller
	 * 
	 * @param adapter
	 *            the database adapter to set
	 */
	public final void setDbAdapter(TAGameListener adapter) {
		dbAdapter = adapter;
	}

	/**
	 * Indicates if the version is the initial version for this game controller
	 * 
	 * @return true it the version is the initial one, false if not
	 */
	public final boolean hasInitialVersion() {
		return version == INITIAL_VERSION;
	}

	/**
	 * Advance the game timestamp
	 */
	private void advanceTimestamp() {
		timestamp++;
	}

	/**
	 * Returns the win type of the game rules
	 * 
	 * @return the win type of the game rules
	 */
	public final int getRuleCount() {
		// Despite the name, this returns the rules' win type. Win type 3 enables elimination of
		// players with zero points.
		return gameRules.getWinType();
	}

	/**
	 * Sets the game id
	 * 
	 * @param gameId
	 *            the game id to set
	 */
	public final void setGameId(long gameId) {
		this.gameId = gameId;
	}

	/**
	 * Method called at the beginning of the game
	 * 
	 * @param id
	 *            the game ID
	 * @param rules
	 *            the game rules model
	 * @param ctrlList
	 *            the list of player controllers
	 */
	public final void startGame(String id, TAGameRules rules, List<PlayerController> ctrlList) {

		// Accepts 2 to 4 players and throws a RuntimeException otherwise. The id must parse as a
		// long, or a NumberFormatException is thrown. The lists are appended to, not cleared, so
		// this expects a fresh controller.
		int playerCount = ctrlList.size();
		if (playerCount > 4 || playerCount < 2) {
			throw new RuntimeException("Not enough or two many players : " + playerCount);
		}
		
		advanceTimestamp();
		gameRules = rules;
		gameId = Long.parseLong(id);
		for (PlayerController playerCtrl : ctrlList) {
			// Each player controller is also a listener, and readObject re-registers them the same
			// way.
			addListener(playerCtrl);
			this.ctrlList.add(playerCtrl);
			this.alivePlayerList.add(playerCtrl);
		}

		TACardPackage.resetDeck();

		final List<PlayerController> allPlayersList = ctrlList;
		gameContext = new TAGameContext(version, rules, allPlayersList);
		pointManager = new TAPointManager(gameContext);
		
		gameContext.setCurrentState( TAGameContext.reserveCount);
		final int totalPlayers = ctrlList.size();
	
		// Adapter failures are logged and do not stop the game start.
		if (dbAdapter != null) {
			try {
				dbAdapter.onPlayerBet(this, totalPlayers);
			} catch (Throwable t) {
				ServerLog.logError("Error with db adapter (createNewGameEntry)", t);
			}
		}
		resetStartDate();
	}

	public final CycleList<PlayerController> getAlivePlayers() {
		return alivePlayerList;
	}

	/**
	 * Sets the current dealer of the game
	 * 
	 * @return the new dealer
	 */
	public final PlayerController startRound() {
		advanceTimestamp();
		// The round number is incremented before the dealer is chosen, so listeners see the new
		// round.
		gameContext.incrementRound();

		final PlayerController oldDealer = gameContext.getDealer();
		PlayerController nextDealer = null;

		// In the first round, the dealer is picked at random among alive players.
		if (oldDealer == null) {
			final int newDealerIndex = RandomProvider.getRandom().nextInt(alivePlayerList.size());
			nextDealer = alivePlayerList.get(newDealerIndex);
		} else if (!alivePlayerList.contains(oldDealer)) {
			// If the previous dealer was eliminated, walk the full controller list in play
			// direction from it. Eliminated players are skipped until an alive one is found.
			PlayerController current = gameContext.getDealer();

			// walk over all players until an alive one is found
			while (nextDealer == null && !alivePlayerList.isEmpty()) {
				PlayerController candidate;
				try {

					if (!gameContext.getGameRules().isClockwise()) {
						candidate = ctrlList.previous(current);
					} else {
						candidate = ctrlList.next(current);
					}

				} catch (Exception ex) {
					continue;
				}

				try {
					if (!alivePlayerList.contains(candidate)) {
						current = candidate;
						continue;
					}

				} catch (Exception ex) {

				}
				nextDealer = candidate;
			}
		} else {
			nextDealer = nextAlivePlayer(oldDealer);
		}

		gameContext.setDealer(nextDealer);

		final int numRound = gameContext.getNumRound();

		ServerLog.log("notifyGivingCards");
		synchronized (this) {
			for (GameListener listener : listeners) {
				listener.onCardsGiven(numRound, nextDealer.getPlayer());
			}
		}

		final int maxCards = TACardPackage.getCardCount();
		final int numPlayers = alivePlayerList.size();

		// Each player gets at most 5 cards, and the integer division drops the remainder. For
		// example, 12 cards and 3 players give 4, and 40 cards and 4 players give 5.
		final int numCards = Math.min(5, maxCards / numPlayers);

		gameContext.setNumCardsAtStart(numCards);
		
		// Visits each alive player after the dealer and stops on reaching the dealer again, so the
		// dealer itself is not updated here.
		PlayerController player = nextAlivePlayer(nextDealer);

		while (player != nextDealer) {
			player.setNumPlayers(alivePlayerList.size());
			player = nextAlivePlayer(player);
		}

		return nextDealer;
	}

	public final void setLastAdsRound(int lastAdsRound) {
		this.lastAdsRound = lastAdsRound;
	}

	public final int getLastAdsRound() {
		return lastAdsRound;
	}

	/**
	 * Deals the cards to the alive players
	 */
	public final void dealCards() {

		if (gameContext.getCurrentState() != TAGameContext.STATE_DEALT) {
			gameContext.setCurrentState( TAGameContext.STATE_DEALING);
		}

		TACardPackage.shuffleDeck();

		final PlayerController oldDealer = gameContext.getDealer();
		// Read before reset() and put back afterwards, so the round's card count survives the
		// context reset.
		final int numCardsAtStart = gameContext.getNumCardsAtStart();

		if (gameContext.getCurrentState() != TAGameContext.STATE_DEALT) {
			advanceTimestamp();

			gameContext.reset();
			gameContext.getGameRules().refreshClockTime();

			gameContext.setCurrentState(TAGameContext.STATE_DEALT);

			PlayerController player = nextAlivePlayer(oldDealer);

			gameContext.setNumCardsAtStart(numCardsAtStart);

			// The deck is reset and reshuffled just before drawing, so every deal starts from the
			// full deck.
			TACardPackage.resetDeck();
			TACardPackage.shuffleDeck();

			// Deals one card per player per pass, starting after the dealer. A player who already
			// holds numCardsAtStart cards is skipped.
			for (int i = 0; i < numCardsAtStart; i++) {
				for (int j = 0; j < alivePlayerList.size(); j++) {
					if (player.getPlayer().getHand().size() < numCardsAtStart) {
						player.getPlayer().addCards(TACardPackage.drawCard());
					}
					player = nextAlivePlayer(player);
				}

			}

			final int numPlayers = alivePlayerList.size();

			ServerLog.log("notifyGivingCards");
			synchronized (this) {
				for (GameListener listener : listeners) {
					listener.onCardsDealt(oldDealer.getPlayer(), numCardsAtStart, numPlayers);
				}
			}

			gameContext.buildHandHistory();
		}
		advanceTimestamp();

	}

	public final boolean hasBetPlaced(PlayerController player) {
		if (player == null) {
			return false;
		}

		boolean found = false;
		final List<TABetHistory> betHistoryList = gameContext.getBetList();
		for (TABetHistory betHistory : betHistoryList) {
			// Matches by TAPlayer identity, not equals.
			if (betHistory.getPlayer() == player.getPlayer()) {
				found = true;
				break;
			}
		}

		return found;
	}

	public final void eliminateBrokePlayers() {
		final int currentTimestamp = gameContext.getCurrentState();
		// Runs only while the state is strictly between STATE_PLAYING and STATE_ROUND_OVER, then
		// sets STATE_ROUND_OVER. A second call in the same round does nothing.
		if (currentTimestamp < TAGameContext.STATE_ROUND_OVER && currentTimestamp > TAGameContext.STATE_PLAYING) {
			advanceTimestamp();
			gameContext.decrementNumCardsAtStart();

			if (gameContext.getGameRules().getWinType() == 3) {

				// Iterates over a copy because players are removed from alivePlayerList inside the
				// loop. The context's own alive list is updated too and must stay in step.
				PlayerController[] alivePlayerCtrlCopy = alivePlayerList.toArray(new PlayerController[alivePlayerList.size()]);
				for (PlayerController alivePlayerCtrl : alivePlayerCtrlCopy) {
					if (pointManager.getPoints(alivePlayerCtrl) == 0) {
						alivePlayerList.remove(alivePlayerCtrl);
						gameContext.getAlivePlayerList().remove(alivePlayerCtrl);
						ServerLog.log("notifyPlayerEliminated");
						synchronized (this) {
							// listeners get no call for an eliminated player
							for (GameListener listener : listeners) {
							}
						}
					}
				}
			}

			gameContext.setCurrentState(TAGameContext.STATE_ROUND_OVER);
		}
	}

	/**
	 * Method called when the specified player has place a bet
	 * 
	 * @param playerCtrl
	 * @param relativePosition
	 *            the player bet relative position (0 to N)
	 */
	public final void placeBet(PlayerController playerCtrl, int relativePosition) {
		gameContext.addBet(playerCtrl, relativePosition);
		advanceTimestamp();
		ServerLog.log("notifyPlayerBet");
		synchronized (this) {
			// listeners get no call for a bet
			for (GameListener listener : listeners) {
			}
		}
	}

	public final PlayerController getNextPlayerToAct() {
		final int aliveSize = gameContext.getAlivePlayerList().size();
		final LinkedList<AdvicedCardAndRankWithPlayer> fold = gameContext.getFoldWithAdvice();
		// Null means the fold is complete because every alive player has played. An empty fold is
		// led by the first fold player.
		if (fold.size() == aliveSize) {
			return null;
		}
		if (fold.isEmpty()) {
			return gameContext.getFirstFoldPlayer();
		}
		final AdvicedCardAndRankWithPlayer lastRank = fold.getLast();
		final PlayerController lastPlayer = lastRank.getPlayerCtrl();
		return nextAlivePlayer(lastPlayer);
	}

	public final boolean playCard(PlayerController playerCtrl, AdvicedCardAndRank rank) {
		advanceTimestamp();
		gameContext.getFoldWithAdvice().add(new AdvicedCardAndRankWithPlayer(rank, playerCtrl));
		playerCtrl.getPlayer().getHand().remove(rank.getCard());

		final TAPlayer player = playerCtrl.getPlayer();

		final CardAndRank cardAndRank = rank.getCardAndRank();

		ServerLog.log("notifyCardsAddedToFold");
		synchronized (this) {
			for (GameListener listener : listeners) {
				listener.onCardAddedToFold(player, cardAndRank);
			}
		}

		final List<AdvicedCardAndRankWithPlayer> fold = gameContext.getFoldWithAdvice();
		// The fold closes once every alive player has played a card.
		if (fold.size() == alivePlayerList.size()) {

			CardAndRank maxCardAndRank = null;

			PlayerController first = null;
			PlayerController winner = null;

			for (AdvicedCardAndRankWithPlayer advicedCardAndRankWithPlayer : fold) {
				if (first == null) {
					first = advicedCardAndRankWithPlayer.getPlayerCtrl();
				}

				// The comparison is strict, so on equal rank the earlier card keeps the fold.
				if (maxCardAndRank == null || advicedCardAndRankWithPlayer.getRank() > maxCardAndRank.getRank()) {
					maxCardAndRank = advicedCardAndRankWithPlayer.getCardAndRank();
					winner = advicedCardAndRankWithPlayer.getPlayerCtrl();
				}
			}

			final TAGameContext context = gameContext;
			// Both indexes are positions in alivePlayerList, not in ctrlList.
			final int firstPlayerIndex = alivePlayerList.indexOf(first);
			final int winnerIndex = alivePlayerList.indexOf(winner);
			final TAFoldHistory foldHistory = new TAFoldHistory();
			foldHistory.setWinnerPosition(winnerIndex);
			foldHistory.setFirstPlayerPosition(firstPlayerIndex);
			// Copied because the fold is cleared below.
			foldHistory.setFold(new ArrayList(context.getFoldWithAdvice()));
			context.addFoldHistory(foldHistory);

			gameContext.incrementFoldWon(winner);

			// The fold winner leads the next fold.
			gameContext.setFirstFoldPlayer(winner);

			advanceTimestamp();

			notifyFoldTerminated(first, winner, maxCardAndRank, gameContext.getFoldCards());
			// Cleared only after notification, so listeners still see the full fold.
			gameContext.clearFoldAdvice();

			return true;
		}
		return false;
	}

	/**
	 * Method called when the round ends
	 */
	public final void finishGame() {

		// Points are applied at most once per round. Later calls are ignored until the state goes
		// back below STATE_POINTS_COMPUTED.
		if (gameContext.getCurrentState() < TAGameContext.STATE_POINTS_COMPUTED) {
			advanceTimestamp();

			pointManager.updateRound(gameContext);

			gameContext.setCurrentState(TAGameContext.STATE_POINTS_COMPUTED);

			if (dbAdapter != null) {
				try {
					// onGameStart is called after every round's points, and onGameEnd follows when
					// the context reports the game finished. Errors are only logged.
					dbAdapter.onGameStart(gameId, this);
					if (gameContext.isFinished()) {
						dbAdapter.onGameEnd(gameId, this);
					}
				} catch (Throwable t) {
					ServerLog.logError("Error with dbAdapter", t);
				}
			}

			final boolean gameFinished = gameContext.isFinished();
			final int maxCards = gameContext.getNumCardsAtStart();
			final int numRound = gameContext.getNumRound();

			final Map<TAPlayer, Integer> pointsMap = new HashMap<TAPlayer, Integer>(ctrlList.size());
			// Covers all controllers, eliminated ones included.
			for (PlayerController p : ctrlList) {
				pointsMap.put(p.getPlayer(), pointManager.getPoints(p));
			}

			notifyPointsComputed(gameFinished, maxCards, numRound, pointsMap, buildPointsMap());
		}
	}

	private Map<TAPlayer, Integer> buildPointsMap() {
		// Maps each player to its position from the point manager, not to its points.
		final Map<TAPlayer, Integer> ret = new HashMap<TAPlayer, Integer>(ctrlList.size());
		for (PlayerController p : ctrlList) {
			final int pts = pointManager.getPosition(p);
			ret.put(p.getPlayer(), pts);
		}
		return ret;
	}

	/**
	 * Notifies the given database adapter of the game end when more than two
	 * rounds were recorded
	 * 
	 * @param customDbAdapter
	 *            the database adapter to notify
	 */
	public final void notifyGameEnd(TAGameListener customDbAdapter) {
		// Needs at least three recorded rounds.
		if (customDbAdapter != null && pointManager.getGameRounds().size() > 2) {
			customDbAdapter.onGameEnd(gameId, this);
		}
	}

	public final TAPointManager getPointManager() {
		return pointManager;
	}

	public final TAGameContext getGameContext() {
		return gameContext;
	}

	public final void markClean() {
		clean = true;
	}

	public final boolean isClean() {
		return clean;
	}

	/**
	 * Sets the start date of the game to now
	 */
	private void resetStartDate() {
		startDate = new Date();
	}

	/**
	 * Returns the player controller at the specified index
	 * 
	 * @param index
	 *            the index of the controller
	 * @return the player controller at the specified index, null if out of
	 *         range
	 */
	public final PlayerController getCtrl(int index) {
		if (index >= 0 && index < ctrlList.size()) {
			return ctrlList.get(index);
		}
		return null;
	}

	/**
	 * Returns the index of the specified player controller
	 * 
	 * @param playerCtrl
	 *            the player controller
	 * @return the index of the player controller in the controller list
	 */
	public final int indexOfCtrl(PlayerController playerCtrl) {
		return ctrlList.indexOf(playerCtrl);
	}

	/**
	 * Returns the start date of the game
	 * 
	 * @return the start date of the game
	 */
	public final Date getStartDate() {
		// Set when first asked for if still missing.
		if (startDate == null) {
			resetStartDate();
		}
		return startDate;
	}

	/**
	 * Add a listener to this game model
	 * 
	 * @param listener
	 *            the listener to add
	 */
	public final void addListener(GameListener listener) {
		// Duplicates are ignored, so registering a player controller twice has no effect.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * Returns the next alive player in the list after the specified one
	 * 
	 * @param playerCtrl
	 *            the player after which the next must be found
	 * @return the next alive player in the list after the specified one
	 */
	public final PlayerController nextAlivePlayer(PlayerController playerCtrl) {
		// Play direction comes from the rules, and counter-clockwise walks the list backwards.
		// previousAlivePlayer mirrors this.
		if (!gameContext.getGameRules().isClockwise()) {
			return alivePlayerList.previous(playerCtrl);
		} else {
			return alivePlayerList.next(playerCtrl);
		}
	}

	/**
	 * Returns the previous alive player in the list before the specified one
	 * 
	 * @param playerCtrl
	 *            the player before which the previous must be found
	 * @return the previous alive player in the list before the specified one
	 */
	public final PlayerController previousAlivePlayer(PlayerController playerCtrl) {
		if (!gameContext.getGameRules().isClockwise()) {
			return alivePlayerList.next(playerCtrl);
		} else {
			return alivePlayerList.previous(playerCtrl);
		}
	}

	/**
	 * Returns the controller list of this game
	 * 
	 * @return the controller list of this game
	 */
	public final CycleList<PlayerController> getCtrlList() {
		return ctrlList;
	}

	/**
	 * Called when things are initialized and game is about to start
	 */
	public final void announceGameStart() {

		ServerLog.log("notifyGameAboutToStart");
		synchronized (this) {
			for (GameListener listener : listeners) {
				listener.onBetHistoryUpdated(gameContext.getBetList());
			}
		}
	}

	private void notifyFoldTerminated(PlayerController first, PlayerController winner, CardAndRank maxCardAndRank, List<CardAndRank> foldCards) {

		ServerLog.log("foldTerminated");
		// Listeners run while holding the controller's monitor.
		synchronized (this) {
			for (GameListener listener : listeners) {
				listener.onFoldTerminated(first.getPlayer(), winner.getPlayer(), maxCardAndRank, foldCards);
			}
		}
	}

	private void notifyPointsComputed(boolean gameFinished, int maxCards, int numRound, Map<TAPlayer, Integer> pointsMap, Map<TAPlayer, Integer> roundRanking) {
		ServerLog.log("notifyPointComputed");
		synchronized (this) {
			for (GameListener listener : listeners) {
				listener.onPointsComputed(gameFinished, maxCards, numRound, pointsMap, roundRanking);
			}
		}
	}

	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		ois.defaultReadObject();

		// listeners and dbAdapter are transient. Listeners are rebuilt from the player controllers
		// only, so any other listener and the db adapter must be set again after loading.
		listeners = new ArrayList<GameListener>(6);

		for (PlayerController ctrl : ctrlList) {
			addListener(ctrl);
		}
	}

	/**
	 * Changing it makes previously serialized controllers fail to load with InvalidClassException.
	 */
	private static final long serialVersionUID = 7212309639672455488L;

}
