/*
 * Stand-in for the mediation framework's exception that stops a collector chain.
 */
package com.comnitel.sm.mediation.simple.spi;

public class FatalException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FatalException(String message) {
		super(message);
	}
}
