package com.valtavik.ta.model;

import java.util.LinkedList;

/**
 * Linked list treated as a ring: next and previous find an element by its first equal occurrence
 * and step to its neighbour, wrapping around at both ends.
 */
public class CycleList<E> extends LinkedList<E> {
	private static final long serialVersionUID = -757397485176343076L;

	public final E next(E element) {
		E nextElement = null;
		 // With [A, B, C], next(C) gives A.
		 int i = indexOf(element);
		 if (i == size()-1){
			// last element
			nextElement = getFirst();
		 }
		 else{
			 nextElement = get(i+1);
		 }
		
		return nextElement;
	}

	public final E previous(E element) {
		E previousElement= null;
		 int i = indexOf(element);
		 if (i == 0){
			// first element, wrap around
			 previousElement =getLast();
		 }
		 else{
			 previousElement = get(i-1);
		 }
		
		return previousElement;
	}
	
}
