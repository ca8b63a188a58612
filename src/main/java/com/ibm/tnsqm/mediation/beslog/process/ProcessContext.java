/*
 * Carries the values a NamedProcess reads to build its parameters: mail server type, input and
 * output directories, server name, version, interval start, and user and output selectors that
 * both start as all. It is built from an underscore-separated string or from an interval's
 * composite log data, and its setters can override values later.
 */
package com.ibm.tnsqm.mediation.beslog.process;

import com.ibm.tnsqm.mediation.beslog.generic.MailServType;
import com.ibm.tnsqm.mediation.beslog.parser.LogCompositeRawData;

import java.util.Date;

public class ProcessContext {
	static public String PARAM_ALL = "all";

	String location;
	String outputLocation;
	String serverName;
	String version;
	MailServType type;
	Date timestamp;
	String user;
	String output;

	/**
	 * @param path server name, version and mail server type separated by underscores
	 */
	public ProcessContext(String path) {
		// For example, "srv1_4.1_DOMINO" gives server srv1, version 4.1 and type DOMINO. Fewer
		// than three parts throws an ArrayIndexOutOfBoundsException, and the third part must match
		// an enum constant name exactly, or valueOf throws an IllegalArgumentException.
		String[] besInfo = path.split("_");
		location = null;
		outputLocation = null;
		serverName = besInfo[0];
		version = besInfo[1];
		type = MailServType.valueOf(besInfo[2]);
		user = PARAM_ALL;
		output = PARAM_ALL;
	}

	/**
	 * 
	 * @param lrd composite log data of the interval; its id is used as input and output location
	 */
	public ProcessContext(LogCompositeRawData lrd) {
		location = lrd.getId();
		outputLocation = lrd.getId();
		serverName = lrd.getBesName();
		version = lrd.getBesVersion();
		type = lrd.getMsType();
		timestamp = lrd.getLocalTimeInterval().getStart();
		user = PARAM_ALL;
		output = PARAM_ALL;
	}

	public String getServerName() {
		return serverName;
	}

	public MailServType getType() {
		return type;
	}
	
	public void setLocation(String location) {
		this.location = location;
	}
	
	public String getLocation() {
		return location;
	}
	
	public void setOutputLocation(String outputLocation) {
		this.outputLocation = outputLocation;
	}
	
	public String getOutputLocation() {
		return outputLocation;
	}

	public String getOutput() {
		return output;
	}

	public void setOutput(String output) {
		this.output = output;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

}
