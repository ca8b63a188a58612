/*
 * Sets up and runs a database-polling agent. init loads this process's configuration, wraps it
 * with PREFIX, and chains a CollectorTimer to a DBQueryModule. start launches the timer and then
 * holds the calling thread until shutdown sets stopRequested under the instance lock. init must
 * run first, because start and shutdown both use the timer it creates.
 */
package com.ibm.tnsqm.mediation.beslog.db;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.comnitel.sm.mediation.simple.ext.CollectorTimer;
import com.comnitel.sm.sqm.kpiprocessing.ConfigurationDirectory;
import com.comnitel.sm.sqm.kpiprocessing.ConfigurationParameters;
import com.comnitel.sm.sqm.kpiprocessing.URLConfigurationDirectory;
import com.comnitel.util.ProcessSystemParameters;
import com.comnitel.util.SystemParametersException;
import com.ibm.tnsqm.mediation.beslog.agent.GenericAgent;
import com.ibm.tnsqm.mediation.beslog.generic.AgentDataSource;
import com.ibm.tnsqm.mediation.beslog.generic.ConfigWrapper;

public class DBConfigAgent implements GenericAgent {
	private static final CTLogger LOGGER = LoggingManager.getLogger(DBConfigAgent.class);

	private final String applicationName;

	public static String PREFIX = "com.comnitel.agent.config.";

	private CollectorTimer timer;

	private boolean stopRequested = false;

	public DBConfigAgent() {
		try {
			// The process name is also the key for the configuration lookup in init, so a failure
			// here becomes an Error rather than an agent with no name.
			applicationName = new ProcessSystemParameters().getProcessName();
		} catch (SystemParametersException ex) {
			ex.printStackTrace();
			throw new Error(ex.getMessage());
		}
	}

	public String getName() {
		return applicationName;
	}

	public void init() {
		try {
			System.out.println("Initializing DB Config");

			final ConfigurationDirectory dir = URLConfigurationDirectory.getRoot();
			final ConfigurationParameters config = dir.getConfigurationParameters(applicationName);
			final ConfigWrapper cfg = new ConfigWrapper(config, PREFIX);

			new AgentDataSource(cfg, applicationName);

			// SourcePoll
			timer = new CollectorTimer();
			timer.setCollectorConfig(cfg);
			timer.setDataSourceConfig(cfg);

			// Producer
			final DBQueryModule dbQueryModule = new DBQueryModule();
			// Missing database, query or local directory settings make this throw a
			// RuntimeException, which the catch below turns into an Error.
			dbQueryModule.setCollectorConfig(cfg);
			timer.setNext(dbQueryModule);

			System.out.println("Initialization complete");
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e);
			throw new Error(e);
		}
	}

	public void shutdown() {
		System.out.println("Shutdown Requested...");
		timer.stop();
		try {
			// The one-second pause after stopping the timer ignores interrupts.
			Thread.sleep(1000);
		} catch (Exception ignore) {
		}
		synchronized (this) {
			stopRequested = true;
			// notify wakes start's loop at once, instead of leaving it waiting for its 2-second
			// timeout.
			this.notify();
		}
		System.out.println("Shutdown complete");
	}

	public void start() {
		System.out.println("Starting DB Config Agent...");
		timer.start();

		System.out.println("Parser waiting for data...");

		// wait for data to exist ...
		while (true) {
			synchronized (this) {
				if (stopRequested) {
					System.out.println("Stopping...");
					if (LOGGER.isDebug1On()) {
						LOGGER.debug1("Leaving Service Wait loop");
					}
					this.notify();
					// The whole JVM exits with status 0, so start never returns normally.
					System.exit(0);
				}

				try {
					wait(2000);
				} catch (Exception e) {
					LOGGER.error(e);
				}
			}
		}
	}
}
