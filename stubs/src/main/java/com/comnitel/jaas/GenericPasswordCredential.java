/*
 * Stand-in for the mediation framework's user name and password credential.
 */
package com.comnitel.jaas;

public class GenericPasswordCredential {

	private final String userName;
	private final String password;

	public GenericPasswordCredential(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}
}
