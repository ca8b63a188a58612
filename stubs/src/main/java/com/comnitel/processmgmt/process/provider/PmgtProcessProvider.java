/*
 * Stand-in for the process-management host's process provider: start registers the provider's
 * logging session in the host's registry through register, shutdown removes it through
 * unregister.
 */
package com.comnitel.processmgmt.process.provider;

import com.comnitel.bootstrap.spi.ProcessController;
import com.comnitel.om.discovery.SessionRegistry;
import com.comnitel.om.logging.session.LoggingSessionServant;
import com.comnitel.om.sessions.SessionRemote;

public abstract class PmgtProcessProvider {

	private ProcessController controller;
	private SessionRemote servant;

	public void init(ProcessController controller, String[] args) throws Exception {
		this.controller = controller;
	}

	public void start() throws Exception {
		servant = new LoggingSessionServant(controller.getProcessName());
		register(controller.getSessionRegistry(), servant);
	}

	public void shutdown() {
		if (servant != null) {
			unregister(controller.getSessionRegistry(), servant);
			servant = null;
		}
	}

	protected abstract void register(SessionRegistry registry, SessionRemote servant) throws Exception;

	protected abstract void unregister(SessionRegistry registry, SessionRemote servant);
}
