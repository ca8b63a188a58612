/*
 * Plain holder for one user's BES name, mail server, mail server type, user name, email address
 * and device PIN. It has a getter and a setter for each field and no validation, so every field is
 * null until set.
 */
package com.ibm.tnsqm.mediation.beslog.parser;

import com.ibm.tnsqm.mediation.beslog.generic.MailServType;

public class UserDetails {
	
	/**
	 * The fields are package-private, so classes in this package can read and write them without
	 * the accessors.
	 */
	String besName;
	String mailServer;
	MailServType msType;
	String userName;
	String email;
	String devicePIN;
	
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
}
