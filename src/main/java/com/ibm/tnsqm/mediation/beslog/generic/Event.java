package com.ibm.tnsqm.mediation.beslog.generic;

import com.ibm.tnsqm.mediation.beslog.parser.LogRawData;

import java.util.Date;

/**
 * One log line as LogParser hands it to the listeners: the file it came from, the line and its
 * number, and the event id, time, thread id and user name read from it. The header offset is the
 * position after which listeners look for their text.
 */
public class Event {

	private LogRawData fileDetails;
	private String line;
	private int lineNo;
	private int eventId;
	private long eventTime;
	private String threadId;
	private int headerOffset;
	private String userName;

	public LogRawData getFileDetails() {
		return fileDetails;
	}

	public void setFileDetails(LogRawData fileDetails) {
		this.fileDetails = fileDetails;
	}

	public String getLine() {
		return line;
	}

	public void setLine(String line) {
		this.line = line;
	}

	public int getLineNo() {
		return lineNo;
	}

	public void setLineNo(int lineNo) {
		this.lineNo = lineNo;
	}

	public int getEventId() {
		return eventId;
	}

	public void setEventId(int eventId) {
		this.eventId = eventId;
	}

	public long getEventTime() {
		return eventTime;
	}

	public void setEventTime(long eventTime) {
		this.eventTime = eventTime;
	}

	public String getThreadId() {
		return threadId;
	}

	public void setThreadId(String threadId) {
		this.threadId = threadId;
	}

	public int getHeaderOffset() {
		return headerOffset;
	}

	public void setHeaderOffset(int headerOffset) {
		this.headerOffset = headerOffset;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("[file=");
		buf.append(fileDetails == null ? null : fileDetails.getId());
		buf.append(", lineNo=");
		buf.append(lineNo);
		buf.append(", eventId=");
		buf.append(eventId);
		buf.append(", eventTime=");
		buf.append(new Date(eventTime));
		buf.append(", threadId=");
		buf.append(threadId);
		buf.append(", userName=");
		buf.append(userName);
		buf.append(", line=");
		buf.append(line);
		buf.append("]");
		return buf.toString();
	}
}
