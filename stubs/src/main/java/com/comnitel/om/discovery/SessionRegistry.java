/*
 * Stand-in for the process-management host's session registry: the default sessions of the
 * providers that run in the host.
 */
package com.comnitel.om.discovery;

import com.comnitel.om.sessions.SessionRemote;

import java.util.ArrayList;
import java.util.List;

public class SessionRegistry {

	private final List<SessionRemote> defaultSessions = new ArrayList<SessionRemote>();

	public synchronized void registerDefaultSession(SessionRemote session) throws Exception {
		if (defaultSessions.contains(session)) {
			throw new Exception("Session " + session + " is already registered");
		}
		defaultSessions.add(session);
	}

	public synchronized void unregisterDefaultSession(SessionRemote session) throws Exception {
		if (!defaultSessions.remove(session)) {
			throw new Exception("Session " + session + " is not registered");
		}
	}

	public synchronized List<SessionRemote> getDefaultSessions() {
		return new ArrayList<SessionRemote>(defaultSessions);
	}
}
