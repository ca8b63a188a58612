/*
 * Stand-in for the process-management host's remote session.
 */
package com.comnitel.om.sessions;

public interface SessionRemote {

	void release();
}
