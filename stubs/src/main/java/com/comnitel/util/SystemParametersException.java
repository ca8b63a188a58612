/*
 * Stand-in for the mediation framework's exception for a missing process parameter.
 */
package com.comnitel.util;

public class SystemParametersException extends Exception {

	private static final long serialVersionUID = 1L;

	public SystemParametersException(String message) {
		super(message);
	}
}
