/*
 * Stand-in for the process-management host's logging session of a process.
 */
package com.comnitel.om.logging.session;

import com.comnitel.om.sessions.SessionRemote;

public class LoggingSessionServant implements SessionRemote {

	private final String processName;
	private boolean released;

	public LoggingSessionServant(String processName) {
		this.processName = processName;
	}

	public void release() {
		released = true;
	}

	public String toString() {
		return "LoggingSession[" + processName + (released ? ", released" : "") + "]";
	}
}
