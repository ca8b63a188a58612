/*
 * Runs an OMServerThread inside the PmgtProcessProvider lifecycle. init runs the base init and
 * then creates the thread. start starts the thread before the base start, and shutdown stops the
 * thread, if one was created, before the base shutdown. register and unregister wrap
 * default-session registration and log any failure.
 */
package com.ibm.tnsqm.mediation.beslog.generic;

import com.comnitel.bootstrap.spi.ProcessController;
import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.comnitel.om.discovery.SessionRegistry;
import com.comnitel.om.logging.session.LoggingSessionServant;
import com.comnitel.om.sessions.SessionRemote;
import com.comnitel.processmgmt.process.provider.PmgtProcessProvider;
import com.comnitel.service.server.OMServerThread;

public class AgentOMServer extends PmgtProcessProvider {

	protected OMServerThread provider = null;
	protected CTLogger category = null;
	protected LoggingSessionServant loggingServant = null;
	
	public AgentOMServer() {
		// The logger is looked up by runtime class, so subclasses log under their own name.
		category = LoggingManager.getLogger(getClass());
	}
	
	public AgentOMServer(boolean register) {		
		this();
	}
	
	public void init(ProcessController controller, String[] args) throws Exception {
		super.init(controller, args);
		initialise();
	}
	

	public void initialise() throws Exception {
		provider = new OMServerThread();
	}
	
	public void start() throws Exception {
		// provider is created only in initialise, so calling start before init throws a
		// NullPointerException here.
		provider.start();	
		super.start();
	}
	
	public void shutdown() {
		// The null check lets shutdown run even when init never created the thread.
		if (provider != null) { 
			provider.shutdown();
		}
		super.shutdown();
	}      
	
	protected void register(SessionRegistry registry, SessionRemote servant) throws Exception {
		try {
			registry.registerDefaultSession(servant);					
		}
		catch (Exception e) {
			category.error(e);
			// register logs and rethrows so the caller sees the failure; unregister below logs and
			// carries on.
			throw e;
		}
	}
	
	protected void unregister(SessionRegistry registry, SessionRemote servant) { 
		try {
			registry.unregisterDefaultSession(servant);
			servant.release();
			servant = null;			
		}
		catch (Exception e) {
			category.error(e);			
		}		
	}
	
	
}
