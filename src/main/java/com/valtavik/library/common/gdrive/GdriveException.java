/*
 * Checked exception carrying a numeric error code that also appears in the message, e.g. code 3
 * gives "Gdrive Error : 3".
 */
package com.valtavik.library.common.gdrive;

public class GdriveException extends Exception {

	private int errorCode;

	public GdriveException(int error) {
		super("Gdrive Error : " + error);
		this.errorCode = error;
	}

	public GdriveException(int error, Exception e) {
		super("Gdrive Error : " + error, e);
		this.errorCode = error;
	}

	public final int getErrorCode() {
		return errorCode;
	}

}
