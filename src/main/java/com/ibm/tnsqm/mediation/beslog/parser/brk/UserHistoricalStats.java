/*
 * Holds one user's historical statistics as a mutable bean: identity fields for the server and the
 * user (BES name, mail server, its type, user name, email, display name and device PIN) plus seven
 * integer counters. Values arrive through the setters, and getUserKey picks which identity field
 * keys the user by mail server type, so msType must be set before that call.
 */
package com.ibm.tnsqm.mediation.beslog.parser.brk;

import com.ibm.tnsqm.mediation.beslog.generic.MailServType;

public class UserHistoricalStats {

	private String besName;
	private String mailServer;
	private MailServType msType;
	private String userName;
	private String email;
	private String displayName;
	private String devicePIN;

	// Fields of the historical stats record:
	int numOTAFMTo;
	int numOTAFMFrom;
	int numCICALTo;
	int numCICALFrom;
	int numCMIMETo;
	int numCMIMEFrom;
	int numRepliedForwardedFrom;

	public String getBesName() {
		return besName;
	}
	public void setBesName(String besName) {
		this.besName = besName;
	}
	public String getDevicePIN() {
		return devicePIN;
	}
	public void setDevicePIN(String devicePIN) {
		this.devicePIN = devicePIN;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getDisplayName() {
		return displayName;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	public String getMailServer() {
		return mailServer;
	}
	public void setMailServer(String mailServer) {
		this.mailServer = mailServer;
	}
	public MailServType getMsType() {
		return msType;
	}
	public void setMsType(MailServType msType) {
		this.msType = msType;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public int getNumCICALFrom() {
		return numCICALFrom;
	}
	public void setNumCICALFrom(int numCICALFrom) {
		this.numCICALFrom = numCICALFrom;
	}
	public int getNumCICALTo() {
		return numCICALTo;
	}
	public void setNumCICALTo(int numCICALTo) {
		this.numCICALTo = numCICALTo;
	}
	public int getNumCMIMEFrom() {
		return numCMIMEFrom;
	}
	public void setNumCMIMEFrom(int numCMIMEFrom) {
		this.numCMIMEFrom = numCMIMEFrom;
	}
	public int getNumCMIMETo() {
		return numCMIMETo;
	}
	public void setNumCMIMETo(int numCMIMETo) {
		this.numCMIMETo = numCMIMETo;
	}
	public int getNumOTAFMFrom() {
		return numOTAFMFrom;
	}
	public void setNumOTAFMFrom(int numOTAFMFrom) {
		this.numOTAFMFrom = numOTAFMFrom;
	}
	public int getNumOTAFMTo() {
		return numOTAFMTo;
	}
	public void setNumOTAFMTo(int numOTAFMTo) {
		this.numOTAFMTo = numOTAFMTo;
	}
	public int getNumRepliedForwardedFrom() {
		return numRepliedForwardedFrom;
	}
	public void setNumRepliedForwardedFrom(int numRepliedForwardedFrom) {
		this.numRepliedForwardedFrom = numRepliedForwardedFrom;
	}
	/**
	 * Returns the user name for a DOMINO mail server and the email address for every other type,
	 * so an EXCHANGE user is keyed by email; if msType is still null, the equals call throws a
	 * NullPointerException.
	 */
	public String getUserKey() {
		if(msType.equals(MailServType.DOMINO)) {
			return this.userName;
		}
		return this.email;
	}

	
}
