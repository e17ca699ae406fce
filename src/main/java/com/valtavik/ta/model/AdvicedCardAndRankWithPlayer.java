/*
 * Attaches the owning player controller to an advised card. It keeps its own AdvicedCardAndRank,
 * built from the given one's Advice and CardAndRank, and passes card, rank and advice reads on to
 * it.
 */
package com.valtavik.ta.model;

import com.valtavik.ta.ctrl.PlayerController;
import java.io.Serializable;

/**
 * Couples an AdvicedCardAndRank with the player controller it belongs to.
 */
public class AdvicedCardAndRankWithPlayer implements Serializable  {
	private static final long serialVersionUID = 7212309639672455499L;
	private PlayerController playerCtrl;
	private AdvicedCardAndRank advicedCardAndRank;
	

	public AdvicedCardAndRankWithPlayer(AdvicedCardAndRank advicedCardAndRank, PlayerController playerCtrl) {
		// new wrapper sharing the same Advice and CardAndRank
		this.advicedCardAndRank = new AdvicedCardAndRank(advicedCardAndRank.getAdvice(), advicedCardAndRank.getCardAndRank());
		this.playerCtrl = playerCtrl;
	}
	
	

	/**
	 * Returns the controller stored at construction; this class never replaces it.
	 */
	final public PlayerController getPlayerCtrl() {
		return playerCtrl;
	}

	final public Advice getAdvice() {
		return advicedCardAndRank.getAdvice();
	}

	final public TACard getCard() {
		return advicedCardAndRank.getCard();
	}

	final public CardAndRank getCardAndRank() {
		return advicedCardAndRank.getCardAndRank();
	}
	

	/**
	 * Works like AdvicedCardAndRank.getRank: -1 when no CardAndRank is held.
	 */
	final public int getRank(){
		if (advicedCardAndRank.getCardAndRank() != null){
			return advicedCardAndRank.getCardAndRank().getRank();
		}
		return -1;
	}
	
	@Override
	public String toString() {
		// Builds the same text as AdvicedCardAndRank.toString, the card followed by its advice
		// between brackets; the player is not included.
		StringBuilder sb = new StringBuilder(20);
		if (advicedCardAndRank.getCardAndRank() != null){
			sb.append(advicedCardAndRank.getCardAndRank().toString());
		}
		if (advicedCardAndRank.getAdvice() != null){
			sb.append(" [ ");
			sb.append(advicedCardAndRank.getAdvice().toString());
			sb.append(" ] ");
		}
		return sb.toString();
	}
	
}
