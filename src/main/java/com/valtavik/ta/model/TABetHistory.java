/*
 * Records one bet, pairing the player who made it with the bet value; toString prints the player's
 * name, a space and the value.
 */
package com.valtavik.ta.model;

import java.io.Serializable;

public class TABetHistory implements Serializable {
	private static final long serialVersionUID = -8300047887153387418L;

	/** player who bet */
	private TAPlayer player;
	/** bet value */
	private int bet;

	/**
	 * Both values are fixed once constructed.
	 */
	public TABetHistory(TAPlayer player, int bet){
		this.player = player;
		this.bet = bet;
	}
	
	
	public final TAPlayer getPlayer(){
		return player;
	}
	
	
	public final int getBet() {
		return bet;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(100);
		sb.append(player.getName()).append(" ").append(bet);
		return sb.toString();
	}
	

}
