package com.valtavik.ta.model;

import com.valtavik.ta.util.IdListConverter;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The Class TAPlayer.
 */
public class TAPlayer implements Serializable {

	/** serial version uuid. **/
	private static final long serialVersionUID = 1515222242935384206L;

	/** The name. */
	private String name;

	/** The current hand. */
	private transient List<TACard> hand;

	/** The player id. */
	private String playerId;

	/**
	 * The Constructor.
	 *
	 * @param playerIdValue the playerIdValue
	 * @param playerName the player name
	 */
	public TAPlayer(final String playerIdValue, final String playerName){
		// 8 is only the starting capacity; the list grows as cards are added.
		this.hand = new ArrayList<TACard>(8);
		this.name = playerName;
		this.playerId = playerIdValue;
	}

	/**
	 * Gets the name.
	 *
	 * @return the name
	 */
	public final String getName(){
		return name;
	}
	
	/**
	 * Adds the cards.
	 *
	 * @param newCards the cards you want to add
	 */
	public final void addCards(final List<TACard> newCards){
		// Duplicates are not filtered, and a null list throws.
		this.hand.addAll(newCards);
	}

	/**
	 * Gets the cards.
	 *
	 * @return the hand
	 */
	public final List<TACard> getHand() {
		// Returns the live list, so callers change the hand through it.
		return hand;
	}

	/**
	 * Gets the player's id.
	 *
	 * @return String the player's id
	 */
	public final String getPlayerId(){
		return playerId;
	}
	
    /**
     * Custom serialization writing the hand as an array of card keys.
     *
     * @param out the ObjectOutputStream
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private void writeObject(final ObjectOutputStream out) throws IOException {
    	// The non-transient fields are written first, then the transient hand as an int array.
    	// readObject must read them back in this same order.
    	out.defaultWriteObject();
		out.writeObject(IdListConverter.toIntArray(hand));
    }
    
    /**
     * Custom object reading rebuilding the hand from the card keys.
     *
     * @param in the ObjectInputStream
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws ClassNotFoundException the class not found exception
     */
    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        
        // A null array gives an empty hand. Keys with no matching card are dropped without error.
        int[] keys = (int[])in.readObject();
        List<TACard> serializedHand = new ArrayList<TACard>(8);
        if(keys != null){
        	for(int key : keys){
        		TACard card = TACardPackage.getCardByKey(key);
        		if(card != null){
        			serializedHand.add(card);
        		}
        	}
        }
        // After reading, the hand is never null, even though it is transient.
        hand = serializedHand;
    }
    
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder(50);
		sb.append("Player : ");
		sb.append(name);
		sb.append(" (AI : ");
		// This always prints false, whatever controller holds the player.
		sb.append("false");
		sb.append(") ");
		sb.append("\nHand : ");
		for(TACard card : hand){
			sb.append(" | ");
			sb.append(card.toString());
		}
		return sb.toString();
	}
}
