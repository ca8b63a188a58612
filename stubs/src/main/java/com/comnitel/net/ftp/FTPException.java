/*
 * Stand-in for the mediation framework's failed file-transfer command.
 */
package com.comnitel.net.ftp;

import com.comnitel.lang.CTException;

public class FTPException extends CTException {

	private static final long serialVersionUID = 1L;

	public FTPException(String message) {
		super(message);
	}

	public FTPException(String message, Throwable cause) {
		super(message, cause);
	}
}
