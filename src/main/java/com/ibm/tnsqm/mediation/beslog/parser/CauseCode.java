/*
 * Lists cause codes, each with a display name and a numeric id exposed through getName and getId.
 */
package com.ibm.tnsqm.mediation.beslog.parser;

/**
 * Ids are not unique: USER_CONFIG_LOAD_FAIL, HUNG_THREAD and PENDING all carry 1, so an id alone
 * cannot pick out one constant.
 */
public enum CauseCode {
	USER_CONFIG_LOAD_FAIL("User Config Load fail",1),
	HUNG_THREAD("Hung Thread",1),
	RETRY("Retry",6),
	SEND_MAILBOX_FULL("Send Mailbox Full",2),
	REPLIED_FORWARDED("Replied_Forwarded",4),
	PENDING("Pending messages",1),
	ATTACHMENT_SUCCESSFUL_RETRIEVAL("Attachment Successful Retrieval",0),
	ATTACH_UNKNOWN("Unknown",1),
	FILE_NOT_FOUND("File Not Found",2),
	UNKNOWN_FILE_FORMAT("Unknown File Format",3),
	INVALID_FILENAME("Invalid Filename",9),
	SUMMARY_FAILED("Summary Failed",10),
	EMAIL_DELAY("Email Delay",1), 
	CALENDAR_DELAY("Calendar Delay",2),
	OUT_OF_COVERAGE("Out Of Coverage",1),
	COMPRESSENCRYPT_FAILED("CompressEncrypt failed",1),	
	DECRYPTDECOMPRESS_FAILED("DecryptDecompress failed",2),
	ACTIVATION_SUCCESS("Activation Success", 0),
	ACTIVATION_FAILED_INCORRECT_PASSWORD("User Entered Incorrect Password", 1),
	ACTIVATION_FAILED_PASSWORD_NOT_DEFINED("User Password Not Defined on BES", 2);
	
	private String name;
	private int id;

	CauseCode(String name, int id) {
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
