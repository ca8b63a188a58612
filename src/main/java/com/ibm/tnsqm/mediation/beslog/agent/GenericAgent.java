/*
 * Lifecycle of an agent driven by AgentFramework, which calls init, then start, and shutdown on
 * exit.
 */
package com.ibm.tnsqm.mediation.beslog.agent;

public interface GenericAgent {

	
	void init();
	
	String getName();
	
	void start();    	  
	
	void shutdown();
}
