/*
 * Keeps an ordered list of advice texts describing an AI choice: addAdvice builds each entry by
 * appending every parameter after the shared separator, and toString joins all entries with a dash
 * for display.
 */
package com.valtavik.ta.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * List of advice strings; an advice may be followed by a parameter
 * joined with the separator.
 */
public class Advice implements Serializable {
	public static String separator ="_P=_";
	private static final long serialVersionUID = -238157228384755976L;
	private List<String> adviceList = new ArrayList<String>();
	
	public Advice(){
		adviceList = new ArrayList<String>();
	}
	
	public Advice(String firstAdvice){
		adviceList = new ArrayList<String>();
		// A null first advice leaves the list empty instead of storing null.
		if (firstAdvice != null){
			adviceList.add(firstAdvice);
		}
	}
	
	// each parameter is appended after the separator
	final public void addAdvice(String advice, String...params){
		// For example addAdvice("keep", "3", "7") stores keep_P=_3_P=_7, while with no parameters
		// the advice is stored as given.
		StringBuilder sb = new StringBuilder(advice);
		for (int i = 0 ; i < params.length ; i++){
			String  t = params[i];
			sb.append(separator);
			sb.append(t);
		}
		adviceList.add(sb.toString());
	}
	
	final public List<String> getAdviceList() {
		return adviceList;
	}

	@Override
	public String toString() {
		final String advSeparator= " - ";
		StringBuilder sb = new StringBuilder(adviceList.size() * 10);
		for(String a : adviceList){
			if (sb.length() >  0){
				sb.append(advSeparator);
			}
			sb.append(a);
		}
		return sb.toString();
	}
	
}
