package com.valtavik.ta.model;

import com.valtavik.ta.ctrl.PlayerController;
import com.valtavik.ta.ctrl.ai.TAAIPlayerCtrl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The Class TAGameContext.
 */
public class TAGameContext implements Serializable{

	/**
	 * Keep this value unchanged while the serialized form stays compatible, or saved contexts will
	 * fail to deserialize.
	 */
	private static final long serialVersionUID = 2543806271987153743L;
	
	/**
	 * The states of a round, in the order they follow each other. The state is saved with the
	 * game and compared after a restore, so these values must never change.
	 */
	public static final int reserveCount = 0;
	public static final int STATE_DEALING = 5;
	public static final int STATE_DEALT = 10;
	public static final int STATE_BETTING = 20;
	public static final int STATE_PLAYING = 30;
	public static final int STATE_POINTS_COMPUTED = 40;
	public static int LEVEL_43 = 43;
	public static int LEVEL_44 = 44;
	public static final int STATE_ROUND_OVER = 45;
	public static int OFFSET_0;
	public static int OFFSET_1 = 1;

	/** The players ctrl. */
	private List<PlayerController> playerCtrlList;

	/** The alive players ctrl. */
	private List<PlayerController> alivePlayerList;

	/** The game rules. */
	private TAGameRules gameRules;

	/** The current fold. */
	private LinkedList<AdvicedCardAndRankWithPlayer> currentFoldWithAdvice;

	/** The current bet list. */
	private LinkedList<TABetHistory> betList;

	/** The fold won map. */
	private Map<PlayerController, Integer> foldWonMap;

	/** The current state index. */
	private int currentState;

	/** The current bet sum. */
	private int currentBetSum;

	/** true if the game is finished. **/
	private boolean finished;
	
	/** The first player of the fold. **/
	private PlayerController firstFoldPlayer;
	
	/** The fold history list **/
	private LinkedList<TAFoldHistory> foldHistoryList;

	/** The number of cards by player at the start of the game. */
	private int numCardsAtStart;

	/** The dealer. */
	private PlayerController dealer;

	/** The winner. */
	private PlayerController winner;
	
	/** Version of this game code at the creation time. **/
	private int version;
	
	/** String containing the hands of the alive players. **/
	private StringBuilder handHistory;
	
	/** Current number of rounds played. **/
	private int numRound; 

	/**
	 * The Constructor.
	 *
	 * @param version the version
	 * @param gameRules the game rules
	 * @param playerCtrlList the player ctrl list
	 */
	public TAGameContext(final int version, final TAGameRules gameRules, final List<PlayerController> playerCtrlList){
		foldHistoryList = new LinkedList<TAFoldHistory>();
		betList = new LinkedList<TABetHistory>();
		foldWonMap = new HashMap<PlayerController, Integer>();
		// -1 means no state has been set yet. reset() does not touch this field.
		currentState = -1;
		currentBetSum = 0;
		// Stays null until buildHandHistory runs. appendCardCount skips the hand section while it
		// is null.
		handHistory = null;
		
		this.version = version;
		
		this.gameRules = gameRules;
		this.playerCtrlList = playerCtrlList;
		// The alive list is a copy, so removing players from it leaves playerCtrlList intact.
		// playerCtrlList itself is kept by reference, and a null list throws here.
		alivePlayerList = new ArrayList<PlayerController>(playerCtrlList);
		
		currentFoldWithAdvice = new LinkedList<AdvicedCardAndRankWithPlayer>();
	}

	/**
	 * Increments the number of rounds played.
	 */
	public final void incrementRound(){
		numRound++;
	}
	
	/**
	 * Gets the number of rounds played.
	 *
	 * @return the number of rounds played
	 */
	public final int getNumRound(){
		return numRound;
	}
	
	/**
	 * Clear the fold advice.
	 */
	public final void clearFoldAdvice(){
		currentFoldWithAdvice.clear();
	}
	
	/**
	 * Adds the fold history.
	 *
	 * @param foldHistory the fold history
	 */
	public final void addFoldHistory(final TAFoldHistory foldHistory){
		foldHistoryList.add(foldHistory);
	}
	
	/**
	 * Gets the fold history list.
	 *
	 * @return the fold history list
	 */
	public final LinkedList<TAFoldHistory> getFoldHistoryList(){
		return foldHistoryList;
	}
	
	/**
	 * Gets the fold won.
	 *
	 * @param player the player
	 * @return the fold won
	 */
	public final int getFoldWon(final PlayerController player){
		Integer won = foldWonMap.get(player);
		// A player with no entry counts as 0, so the map only holds players who won at least one
		// fold.
		return won == null ? 0 : won;
	}

	/**
	 * Increments the fold won.
	 *
	 * @param player the player
	 */
	public final void incrementFoldWon(final PlayerController player){
		foldWonMap.put(player, getFoldWon(player) + 1);
	}

	/**
	 * Resets the game state.
	 */
	public final void reset(){
		// Clears per-deal data only. The player lists, dealer, first fold player, finished flag,
		// state index, round count and version all survive.
		currentFoldWithAdvice.clear();
		numCardsAtStart = 0;
		currentBetSum = 0;
		betList.clear();
		foldWonMap.clear();
		foldHistoryList.clear();
		handHistory = null;
	}
	
	/**
	 * Sets the first player.
	 *
	 * @param firstPlayer the new first fold player
	 */
	public final void setFirstFoldPlayer(final PlayerController firstPlayer) {
		this.firstFoldPlayer = firstPlayer;
	}
	
	/**
	 * Gets the first player.
	 *
	 * @return the first player
	 */
	public final PlayerController getFirstFoldPlayer(){
		return firstFoldPlayer;
	}
	
	/**
	 * Sets the dealer.
	 *
	 * @param dealer the new dealer
	 */
	public final void setDealer(final PlayerController dealer) {
		this.dealer = dealer;
	}
	
	/**
	 * Gets the dealer.
	 *
	 * @return the dealer
	 */
	public final PlayerController getDealer(){
		return dealer;
	}
	
	/**
	 * Gets the remaining bet or -1 if this bet is not the last one.
	 *
	 * @return the remaining bet
	 */
	public final int getRemainingBet(){
		// With one card and this rule on, even the last bettor is unconstrained, so the result is
		// -1 for every bet.
		if(numCardsAtStart == 1 && gameRules.isNoConstraintWith1Card()){
			return -1;
		}
		// Only the last alive player gets a value, once all the others have bet. Example: 4 alive
		// players, 5 cards and bets 1, 2, 0 give size 3 == 4 - 1, so the result is 5 - 3 = 2. It
		// can be 0 or negative.
		if(betList.size() == alivePlayerList.size() - 1){
			return numCardsAtStart - currentBetSum;
		}else{
			return -1;
		}
	}

	/**
	 * Adds a new bet of the given value.
	 *
	 * @param playerCtrl the player ctrl
	 * @param bet the bet
	 */
	public final void addBet(final PlayerController playerCtrl, final int bet){
		// The sum and the list grow together, so getRemainingBet sees a matching count and total.
		// The bet value is not checked.
		currentBetSum += bet;
		// Stores the TAPlayer, not the controller. appendBetList maps it back to a position by
		// identity.
		betList.add(new TABetHistory(playerCtrl.getPlayer(), bet));
	}

	/**
	 * Gets the current bet list.
	 *
	 * @return the current bet list
	 */
	public final List<TABetHistory> getBetList(){
		return betList;
	}

	/**
	 * Gets the cards of the current fold.
	 *
	 * @return the cards of the current fold
	 */
	public final List<CardAndRank> getFoldCards(){
		// Builds a new list on each call, so changing it does not affect the current fold.
		List<CardAndRank> cardList = new ArrayList<CardAndRank>(currentFoldWithAdvice.size());
		for(AdvicedCardAndRankWithPlayer advicedCard : currentFoldWithAdvice){
			cardList.add(advicedCard.getCardAndRank());
		}
		return cardList;
	}

	/**
	 * Gets the current fold.
	 *
	 * @return the current fold
	 */
	public final LinkedList<AdvicedCardAndRankWithPlayer> getFoldWithAdvice(){
		// Returns the live list. Changes made through it alter the current fold.
		return currentFoldWithAdvice;
	}

	/**
	 * Sets the game as finished.
	 */
	public final void setFinished(){
		this.finished = true;
	}

	/**
	 * Checks if is game finished.
	 *
	 * @return true, if is game finished
	 */
	public final boolean isFinished(){
		return this.finished;
	}

	/**
	 * Sets the current state index.
	 *
	 * @param currentState the new current state index
	 */
	public final void setCurrentState(final int currentState){
		this.currentState = currentState;
	}

	/**
	 * Gets the current state index.
	 *
	 * @return the current state index
	 */
	public final int getCurrentState(){
		return this.currentState;
	}

	/**
	 * Gets the game rules.
	 *
	 * @return the game rules
	 */
	public final TAGameRules getGameRules(){
		return this.gameRules;
	}

	/**
	 * Gets the list of players.
	 *
	 * @return the list of players
	 */
	public final List<PlayerController> getPlayerCtrlList(){
		return playerCtrlList;
	}

	/**
	 * Gets the alive player list.
	 *
	 * @return the alive player list
	 */
	public final List<PlayerController> getAlivePlayerList(){
		return alivePlayerList;
	}

	/**
	 * Gets the number of cards at start.
	 *
	 * @return the number of cards at start
	 */
	public final int getNumCardsAtStart(){
		return this.numCardsAtStart;
	}

	/**
	 * Sets the number of cards at start.
	 *
	 * @param numCards the new number of cards at start
	 */
	public final void setNumCardsAtStart(final int numCards){
		this.numCardsAtStart = numCards;
	}

	/**
	 * Decrements the number of cards at start.
	 */
	public final void decrementNumCardsAtStart(){
		// There is no lower bound, so calling this at 0 gives -1.
		this.numCardsAtStart--;
	}

	/**
	 * Write game history to StringBuilder.
	 *
	 * @param gameId the game id
	 * @param sb the sb
	 * @return the string builder in parameter
	 */
	public final StringBuilder describe(final long gameId, final StringBuilder sb){
		sb.append("Tarot ");
		sb.append("\nGame Rules : ");
		sb.append(gameId);
		sb.append("\nVersion : ");
		sb.append(version);
		sb.append("\nDate : ");
		// This is the time describe is called, not when the game was created.
		sb.append(new Date().toString());
		// Win type 0 is printed as turns. Any other accepted value (1 to 3) is printed as points.
		if(gameRules.getWinType() == 0){
			sb.append("\nWin : ");
			sb.append(gameRules.getNumMaxPointsOrRounds());
			sb.append(" turns");
		}else{
			sb.append("\nWin : ");
			sb.append(gameRules.getNumMaxPointsOrRounds());
			sb.append(" points");
		}
		sb.append("\nWinType : ");
		sb.append(gameRules.getWinType());
		sb.append("\nShouldLooseOnlyOneLifeATime : ");
		sb.append(gameRules.isShouldLooseOnlyOneLifeATime());
		sb.append("\nNoConstraintWith1Card : ");
		sb.append(gameRules.isNoConstraintWith1Card());
		sb.append("\nWinBackALife : ");
		sb.append(gameRules.isWinBackALife());
		sb.append("\nClockWise : ");
		sb.append(gameRules.isClockwise());
		sb.append("\nClockTime : ");
		sb.append(gameRules.getClockTime());
		sb.append("\nNumRounds : ");
		sb.append(numRound);
		sb.append("\n");
		for(int i=0; i<playerCtrlList.size(); i++){
			PlayerController playerCtrl = playerCtrlList.get(i);
			sb.append("Player");
			sb.append(i+1);
			sb.append(" name : ");
			sb.append(playerCtrl.getPlayer().getName());
			sb.append(" id : ");
			sb.append(playerCtrl.getPlayer().getPlayerId());
			sb.append("\n");
			TAAIConfiguration aic;
			// Non-AI players get a default configuration, so every player section has the same
			// layout.
			if(playerCtrl instanceof TAAIPlayerCtrl){
				aic = ((TAAIPlayerCtrl)playerCtrl).getAiConfiguration();
			}else{
				aic = new TAAIConfiguration();
			}
			sb.append(aic.describe());
		}
		
		sb.append("\nGame History : \n");

		appendCardCount(sb);
		if(dealer != null){
			sb.append("Dealer : Player");
			// The dealer is numbered by position in the alive list, while fold lines use
			// playerCtrlList positions. The two can differ once players are removed from the alive
			// list. A dealer not in the alive list prints as Player0.
			sb.append(alivePlayerList.indexOf(dealer) + 1);
			sb.append("\n");
		}
		appendBetList(sb);
		sb.append("Folds won :");
		for(PlayerController playerCtrl : alivePlayerList){
			sb.append("\nPlayer");
			sb.append(alivePlayerList.indexOf(playerCtrl) + 1);
			sb.append(" : ");
			sb.append(getFoldWon(playerCtrl));
		}
		sb.append("\n\n");
		appendFoldHistory(sb);
		return sb;
	}

	/**
	 * Append card count.
	 *
	 * @param sb the sb
	 */
	public final void appendCardCount(final StringBuilder sb){
		sb.append("\nNumCards : ");
		sb.append(numCardsAtStart);
		sb.append("\n");
		if(handHistory != null){
			sb.append(handHistory);
			sb.append("\n");
		}
	}

	/**
	 * Append the fold list to the StringBuilder.
	 *
	 * @param sb the sb
	 */
	public final void appendFoldHistory(final StringBuilder sb){
		if(foldHistoryList == null){
			return;
		}
		
		int foldIndex = 1;
		for(TAFoldHistory foldHistory : foldHistoryList){
			sb.append("Fold n°");
			sb.append(foldIndex);
			sb.append("\n");
			sb.append(" FirstPlayer : Player");
			sb.append(foldHistory.getFirstPlayerPosition() + 1);
			sb.append("\n");
			// Advice goes into its own buffer, so the card line and the advice line print one
			// after the other in the same player order.
			StringBuilder adviceSb = new StringBuilder(100);
			for(AdvicedCardAndRankWithPlayer adviceWithPlayer : foldHistory.getFold()){
				// Positions come from the full player list, so numbering stays stable as players
				// leave the alive list. An unknown controller gives -1 and prints as Player0.
				int playerPosition = getPlayerCtrlIndex(adviceWithPlayer.getPlayerCtrl());
				sb.append("Player");
				sb.append(playerPosition + 1);
				sb.append(": ");
				sb.append(adviceWithPlayer.getCard());
				sb.append(" - ");
				adviceSb.append("Player");
				adviceSb.append(playerPosition + 1);
				adviceSb.append(": ");
				adviceSb.append(adviceWithPlayer.getAdvice());
				adviceSb.append(" - ");
			}
			sb.append("\n");
			sb.append(adviceSb);
			sb.append("\n");
			sb.append(" Winner : Player");
			sb.append(foldHistory.getWinnerPosition() + 1);
			sb.append("\n\n");

			foldIndex++;
		}
	}

	/**
	 * Append the bet list to the StringBuilder.
	 *
	 * @param sb the sb
	 */
	private void appendBetList(final StringBuilder sb){
		sb.append("\nBetList :\n");
		for(TABetHistory bet : betList){
			sb.append("Player");
			// getPlayerIndex returns 0 for an unknown player, so such a bet prints as Player1.
			sb.append(getPlayerIndex(bet.getPlayer()) + 1);
			sb.append(" bet ");
			sb.append(bet.getBet());
			sb.append("\n");
		}
		sb.append("\n");
	}

	/**
	 * Builds the hand history from the hands of the alive players.
	 */
	public final void buildHandHistory(){
		// Captures the hands at call time and is numbered by alive position. Cards played later do
		// not update it.
		handHistory = new StringBuilder(200);
		handHistory.append("\nHandHistory : \n");
		for(int i=0; i<alivePlayerList.size(); i++){
			handHistory.append("Player")
			.append(i+1)
			.append(" : ")
			.append(TACard.joinCards(alivePlayerList.get(i).getPlayer().getHand()))
			.append("\n");
		}
	}
	
	/**
	 * Gets the player ctrl.
	 *
	 * @param player the player
	 * @return the player ctrl
	 */
	public final PlayerController getPlayerCtrl(final TAPlayer player){
		for(PlayerController playerCtrl : playerCtrlList){
			// Matches by reference identity, not equals.
			if(playerCtrl.getPlayer() == player){
				return playerCtrl;
			}
		}
		return null;
	}
	
	/**
	 * Gets the player ctrl index in the player list.
	 *
	 * @param playerCtrl the player ctrl
	 * @return the player ctrl index
	 */
	public final int getPlayerCtrlIndex(final PlayerController playerCtrl){
		return playerCtrlList.indexOf(playerCtrl);
	}
	
	/**
	 * Gets the player index in the player list.
	 *
	 * @param player the player
	 * @return the player index
	 */
	public final int getPlayerIndex(final TAPlayer player){
		int index = 0;
		for(PlayerController playerCtrl : playerCtrlList){
			if(playerCtrl.getPlayer() == player){
				return index;
			}
			index++;
		}
		// A missing player also returns 0, the same as the first player. getPlayerCtrlIndex
		// returns -1 instead.
		return 0;
	}
}
