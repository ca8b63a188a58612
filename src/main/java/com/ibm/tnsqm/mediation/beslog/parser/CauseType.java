/*
 * Lists cause types, each with a display name and a numeric id exposed through getName and getId.
 */
package com.ibm.tnsqm.mediation.beslog.parser;

/**
 * Ids run from 560 to 572 in declaration order, one distinct id for each constant.
 */
public enum CauseType {
	MESSAGE_DELIVERY("Message Delivery",560), 
	MESSAGE_PENDING("Message Pending",561),
	SEND_MAILBOX("Send mailbox",562),
	NONRESPONSIVE_THREAD("Non-Responsive Thread",563),
	MAPI_CDO_ERRORS("MAPI_CDO_Errors",564),
	ATTACHMENT_RETRIEVAL("Attachment Retrieval",565),
	ACTIVATION("Activation",566),
	ENCRYPTION_FAILURES("Encryption Failures",567),
	RESCAN_ACTIVITY("Rescan Activity",568),
	MESSAGE_DELAY("Message Delay",569),
	MESSAGE_RECONCILIATION("Message Reconciliation",570),
	WIRELESS_OUTOFCOVERAGE("Wireless Out Of Coverage",571),
	USERDB_CONFIG_FAILURE("User DB Config Failure",572);
	
	private String name;
	private int id;

	CauseType(String name, int id) {
		this.name = name;
		this.id = id;
	}
	
	public int getId() {
		return this.id;
	}
	
	public String getName() {
		return this.name;
	}

}
