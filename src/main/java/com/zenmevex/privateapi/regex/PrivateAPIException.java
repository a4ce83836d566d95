/*
 * Checked exception that carries an int error code, such as the PrivateAPIInterface constants,
 * alongside its message and optional cause.
 */
package com.zenmevex.privateapi.regex;

public class PrivateAPIException extends Exception {
	private int errorCode;

	public int getErrorCode() {
		return errorCode;
	}

	public PrivateAPIException(int errorCode, String message,
			Throwable cause) {
		super(message, cause);
		
		this.errorCode = errorCode;
	}

	public PrivateAPIException(int errorCode, String message) {
		super(message);
		
		this.errorCode = errorCode;
	}
}
