/*
 * Stand-in for the mediation framework's base checked exception.
 */
package com.comnitel.lang;

public class CTException extends Exception {

	private static final long serialVersionUID = 1L;

	public CTException(String message) {
		super(message);
	}

	public CTException(String message, Throwable cause) {
		super(message, cause);
	}
}
