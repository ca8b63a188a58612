/*
 * Standalone agent process that builds a pipeline in which SQLTimer feeds SliceBatchCreator, which
 * feeds LogSlicer, and keeps the calling thread alive until shutdown. The methods rely on call
 * order: the constructor sets the process name, init loads configuration under that name, start
 * needs cfg from init, and shutdown uses the timer that start created. start blocks in a wait loop
 * on this object's monitor. shutdown stops the timer, sets stopRequested under the same monitor
 * and notifies, after which the loop calls System.exit(0).
 */
package com.ibm.tnsqm.mediation.beslog.slicer;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.comnitel.sm.mediation.simple.ext.SQLTimer;
import com.comnitel.sm.sqm.kpiprocessing.ConfigurationDirectory;
import com.comnitel.sm.sqm.kpiprocessing.ConfigurationParameters;
import com.comnitel.sm.sqm.kpiprocessing.URLConfigurationDirectory;
import com.comnitel.util.ProcessSystemParameters;
import com.comnitel.util.SystemParametersException;
import com.ibm.tnsqm.mediation.beslog.agent.GenericAgent;
import com.ibm.tnsqm.mediation.beslog.generic.AgentDataSource;
import com.ibm.tnsqm.mediation.beslog.generic.ConfigWrapper;

import java.util.Date;

/**
 * Agent that drives a timer feeding batches into a LogSlicer.
 *
 */
public class SlicerAgent implements GenericAgent {

	private static final CTLogger LOGGER = LoggingManager
			.getLogger(SlicerAgent.class);
	private final String applicationName;
	public static String PREFIX = "com.comnitel.agent.";

	private SQLTimer timer;
	private ConfigWrapper cfg;
	private boolean stopRequested;

	public SlicerAgent() {
		stopRequested = false;

		try {
			// applicationName is final, so a failure to read the process name becomes an Error and
			// no agent is created.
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

		System.out.println("Initializing Agent...");
		// Configuration is looked up by the process name, and its keys are read through PREFIX.
		ConfigurationDirectory dir = URLConfigurationDirectory.getRoot();

		ConfigurationParameters config = dir
				.getConfigurationParameters(applicationName);

		cfg = new ConfigWrapper(config, PREFIX);

		System.out.println("Initialization complete");
	}

	public void shutdown() {
		System.out.println("Shutdown Requested...");
		timer.stop();
		try {
			// Waits one second after the timer stops before the wait loop in start is released.
			Thread.sleep(1000);
		} catch (Exception e) {
		}

		// The flag is set and notify is called while holding the monitor, so the loop in start
		// sees the change when it wakes.
		synchronized (this) {
			stopRequested = true;
			this.notify();
		}

		System.out.println("Shutdown complete");
	}

	public void start() {

		System.out.println("Starting Agent...");

		new AgentDataSource(cfg, applicationName);

		// It is necessary to have this persist the time/sequence it
		// processed so far
		SliceBatchCreator batchCreator = new SliceBatchCreator(cfg);

		// Resumes from the start of the cached interval, not its end, so that interval is
		// collected again. For example, a cache of 10:00,10:05 resumes at 10:00. A value of 0
		// means there is no cache and no resume time is set.
		long lastInterval = 0;
		if (batchCreator.getLastBatch() != null) {
			lastInterval = batchCreator.getLastBatch().getStart().getTime();
		}

		timer = new SQLTimer();
		timer.setCollectorConfig(cfg);
		timer.setDataSourceConfig(cfg);

		if (lastInterval > 0) {
			timer.setResumeTime(new Date(lastInterval));
		}

		// The rows flow from the timer to batchCreator, which records the interval and then hands
		// each row to the slicer.
		timer.setNext(batchCreator);

		LogSlicer slicer = new LogSlicer(cfg);
		batchCreator.setNext(slicer);


		timer.start();

		System.out.println("Agent waiting for data...");

		// start never returns normally. It polls every two seconds until shutdown sets
		// stopRequested, then ends the process with exit status 0.
		while (true) {
			synchronized (this) { // Loop to wait until we receive a
				// stopService call
				if (stopRequested) {
					System.out.println("Stopping Agent...");
					if (LOGGER.isDebug1On())
						LOGGER.debug1("Leaving Service Wait loop");
					this.notify();
					System.exit(0);
				}
				try {
					// A notify from shutdown ends this wait early; otherwise the wait times out
					// after two seconds and the flag is checked again.
					wait(2000);
				} catch (Exception e) {
					LOGGER.error(e);
				}
			}
		}

	}
}
