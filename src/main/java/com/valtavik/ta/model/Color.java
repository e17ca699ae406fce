package com.valtavik.ta.model;

import java.io.Serializable;

/**
 * 
 * Define TACard colors. 
 * Refined version of color can be used for display but 
 * all other use should rely on color as an int 
 */
public class Color implements Serializable {
	private static final long serialVersionUID = 1381700087990410631L;
	private int color;
	
	/**
	 * Values 0 to 3 are the suits and 4 is trump. Any other value gives an empty string.
	 */
	public static String getSymbol(int col){
		switch(col){
			case 0: return "♦";
			case 1:	return "♠";
			case 2: return "♥";
			case 3: return "♣";
			case 4: return "Trump";
		}
		return "";
	}
	
	/**
	 * Unknown values give "none".
	 */
	public static String getName(int col){
		switch(col){
			case 0: return "square";
			case 1:	return "spade";
			case 2: return "heart";
			case 3: return "clover";
			case 4: return "trump";
		}
		return "none";
	}
}
