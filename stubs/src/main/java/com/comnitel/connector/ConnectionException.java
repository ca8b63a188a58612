/*
 * Stand-in for the mediation framework's connection failure.
 */
package com.comnitel.connector;

import com.comnitel.lang.CTException;

public class ConnectionException extends CTException {

	private static final long serialVersionUID = 1L;

	public ConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
