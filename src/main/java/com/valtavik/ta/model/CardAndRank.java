package com.valtavik.ta.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

/**
 * Stores a TACard object and its rank.
 * Only for one special card the given rank is kept; otherwise the rank
 * comes from the card. The card is serialized through its unique key.
 */
public class CardAndRank implements Serializable  {
	private static final long serialVersionUID = -6897977313584326548L;
	/**
	 * Not written by default serialization; writeObject stores the unique key and readObject looks
	 * the card up again.
	 */
	private transient TACard card;
	private int rank;
	
	public CardAndRank(TACard card, int rank) {
		this.card = card;
		// Identity check: only the quadRank22 instance keeps the given rank. Every other card
		// takes its figure value and ignores the argument.
		if (card == TACardPackage.quadRank22){
			this.rank = rank;
		}
		else {
			this.rank = card.getFigureValue();
		}
		
	}
	
	public CardAndRank(TACard card) {
		// card must not be null.
		this(card, card.getFigure().getNormalRank());
	}
	
	final public TACard getCard() {
		return card;
	}
	
	final public int getRank() {
		return rank;
	}
	
	/**
	 * Return TACard uniquekey; or -1 if card is null
	 * @return int
	 */
	final public int getCardId(){
		if (this.card != null){
			return card.getUniqueKey();
		}
		else{
			return -1;
		}
	}
	
	
	static public String join(List<CardAndRank> listCRK){
		final String advSeparator= " | ";
		// An empty list gives an empty string.
		StringBuilder sb = new StringBuilder(listCRK.size() * 7);
		for(CardAndRank c : listCRK){
			if (sb.length() >  0){
				sb.append(advSeparator);
			}
			sb.append(c.toString());
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(20);
		if (card != null){
			sb.append(card.toString());
			// show rank only when it differs from the normal rank
			if (rank != card.getFigure().getNormalRank()){
				sb.append(" ("+rank+")");
			}
		}
		String str = sb.toString();
	
		return str;
	}
	
	private void writeObject(java.io.ObjectOutputStream out) throws IOException{
        //Serialize default
        out.defaultWriteObject();
        
        // Written after the default fields. readObject must read the values in the same order.
        Integer istr = card == null ? null : card.getUniqueKey();
        out.writeObject(istr);
     }

     private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException{
        //Deserialize default
    	 in.defaultReadObject();
        
        Integer cardKey = (Integer)in.readObject();
        // A key of 0 is read back as no card, the same as null.
        if (cardKey == null || cardKey == 0){
        	card = null;
        }
        else{
        	card = TACardPackage.getCardByKey((int)cardKey);
        }

    }

}
