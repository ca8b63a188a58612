/*
 * Stand-in for the process-management host's controller handed to a process provider: the
 * process name and the host's session registry.
 */
package com.comnitel.bootstrap.spi;

import com.comnitel.om.discovery.SessionRegistry;

public class ProcessController {

	private final String processName;
	private final SessionRegistry sessionRegistry;

	public ProcessController(String processName, SessionRegistry sessionRegistry) {
		this.processName = processName;
		this.sessionRegistry = sessionRegistry;
	}

	public String getProcessName() {
		return processName;
	}

	public SessionRegistry getSessionRegistry() {
		return sessionRegistry;
	}
}
