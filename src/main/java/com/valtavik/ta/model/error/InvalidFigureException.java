package com.valtavik.ta.model.error;

/**
 * Occurs when a figure is not known
 */
public class InvalidFigureException extends IllegalStateException {

	private static final long serialVersionUID = -2278938749161185338L;

	public InvalidFigureException() {
	}

	/**
	 * The message joins figure and card key, e.g. key 7 gives "... -- CardKey : 7".
	 */
	public InvalidFigureException(String figure, int key) {
		super(figure + " -- CardKey : " + key);
	}
}
