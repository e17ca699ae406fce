/*
 * Holds one card figure's numeric type, its points and its rank in normal play, and turns the type
 * code into a short label for display.
 */
package com.valtavik.ta.model;

import java.io.Serializable;

/**
 * Define TACard figures: type, points and rank for normal play.
 */
public class Figure implements Serializable  {
	private static final long serialVersionUID = 2997540367049425776L;
	private int type;
	/** points */
	private int normalPoints;
	/** order in normal play case */
	private int normalRank;
	
	
	/**
	 * Package-private, so figures are created only inside this package.
	 */
	Figure(int type, int points, int rank){
		super();
		this.type = type;
		this.normalPoints = points;
		this.normalRank = rank;
	}

	final public int getType() {
		return type;
	}

	final public int getNormalRank() {
		return normalRank;
	}

	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(6);
		// Codes without a case, such as 4 or anything above 14, leave the label empty; numeric
		// labels below 10 are padded with a leading space, so type 7 prints " 9".
		switch(type){
			case 0:		sb.append("JOCKER");break;
			case 1: 	sb.append("AS");break;
			case 2:		sb.append("KING");break;
			case 3:		sb.append("QUEEN");break;
			case 5: 	sb.append("JACK");break;
			case 6:		sb.append("10");break;
			case 7:		sb.append(" 9");break;
			
			// ---------------- no special name from 8 down
			case 8: sb.append(" 8");break;
			case 9: sb.append(" 7");break;
			case 10: sb.append(" 6");break;
			case 11: sb.append(" 5");break;
			case 12: sb.append(" 4");break;
			case 13: sb.append(" 3");break;
			case 14: sb.append(" 2");break;
		} 
		return sb.toString();
	}
	
}
