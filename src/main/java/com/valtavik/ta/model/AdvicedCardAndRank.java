/*
 * Pairs a ranked card with the Advice that explains it, passes card and rank reads on to the
 * CardAndRank, and prints both together.
 */
package com.valtavik.ta.model;

import java.io.Serializable;

/**
 * Couples a CardAndRank object with an Advice
 * giving details of the AI computation.
 */
public class AdvicedCardAndRank implements Serializable  {
	private static final long serialVersionUID = -6897977313584326448L;
	private CardAndRank cardAndRank;
	private Advice advice;
	

	public AdvicedCardAndRank(Advice advice, CardAndRank cardAndRank) {
		this.advice = advice;
		this.cardAndRank = cardAndRank;;
	}
	
	/**
	 * The string form wraps the text in a new Advice, so a null string gives an empty Advice
	 * rather than a null one.
	 */
	public AdvicedCardAndRank(String advice, CardAndRank cardAndRank) {
		this.advice = new Advice(advice);
		this.cardAndRank=cardAndRank;
	}
	
	final public Advice getAdvice() {
		return advice;
	}

	final public TACard getCard() {
		return cardAndRank.getCard();
	}

	final public CardAndRank getCardAndRank() {
		return cardAndRank;
	}
	
	final public int getRank(){
		if (cardAndRank != null){
			return cardAndRank.getRank();
		}
		// Returns -1 when no CardAndRank is held.
		return -1;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(20);
		if (cardAndRank != null){
			sb.append(cardAndRank.toString());
		}
		if (advice != null){
			sb.append(" [ ");
			sb.append(advice.toString());
			sb.append(" ] ");
		}
		return sb.toString();
	}
	
}
