/*
 * Stand-in for the mediation framework's file-transfer connection request: the credential, the
 * transfer type ("I" binary, "A" text) and the source path of the transfer.
 */
package com.comnitel.net.ftp.common.connector;

import com.comnitel.jaas.GenericPasswordCredential;

public class FTPConnectionRequest {

	private final GenericPasswordCredential credential;
	private String transferType = "I";
	private String sourcePath;

	public FTPConnectionRequest(GenericPasswordCredential credential) {
		this.credential = credential;
	}

	public GenericPasswordCredential getCredential() {
		return credential;
	}

	public String getTransferType() {
		return transferType;
	}

	public void setTransferType(String transferType) {
		this.transferType = transferType;
	}

	public String getSourcePath() {
		return sourcePath;
	}
}
