package com.ibm.tnsqm.mediation.beslog.agent;

/**
 * Plays a service wrapper: starts the launcher with the given arguments in a thread of its own,
 * and once the agent runs, stops it through AgentFramework.shutdown in the same JVM.
 */
public class ServiceWrapper {

	public static void main(String[] args) throws Exception {
		new Thread(() -> AgentFramework.main(args)).start();
		Thread.sleep(Long.getLong("wrapper.wait", 3000L));
		AgentFramework.shutdown(new String[0]);
	}
}
