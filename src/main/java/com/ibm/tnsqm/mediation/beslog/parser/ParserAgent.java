package com.ibm.tnsqm.mediation.beslog.parser;

import com.comnitel.jdbc.type.xml.TypeXMLBroker;
import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.comnitel.sm.mediation.simple.ext.CollectorTimer;
import com.comnitel.sm.mediation.simple.ext.TimeStampSorter;
import com.comnitel.sm.sqm.kpiprocessing.ConfigurationDirectory;
import com.comnitel.sm.sqm.kpiprocessing.ConfigurationParameters;
import com.comnitel.sm.sqm.kpiprocessing.URLConfigurationDirectory;
import com.comnitel.util.ProcessSystemParameters;
import com.comnitel.util.SystemParametersException;
import com.comnitel.xml.sax.util.XMLReader;
import com.ibm.tnsqm.mediation.beslog.agent.GenericAgent;
import com.ibm.tnsqm.mediation.beslog.generic.AgentDataSource;
import com.ibm.tnsqm.mediation.beslog.generic.ConfigWrapper;
import com.ibm.tnsqm.mediation.beslog.slicer.SliceBatchCreator;

import java.util.Date;

/**
 * The agent controlling the flow of files to be parsed
 */

public class ParserAgent implements GenericAgent {

	// A Logger for this class
	private static final CTLogger LOGGER = LoggingManager.getLogger(ParserAgent.class);

	// The name of this application
	private final String applicationName;

	// A prefix taken in account for this agent for the configuration items
	public static String PREFIX = "com.comnitel.agent.";

	// The timer that controls the activities of this agent
	private CollectorTimer timer;

	// Called to stop the agent
	private boolean stopRequested = false;

	/*******************************************************************************************************************************************************
	 *  CONCRETE Public interface of GenericAgent
	 *******************************************************************************************************************************************************/
	/**
	 * Default constructor.
	 */
	public ParserAgent()
	{
		// The process name is also the key for this agent's configuration. If it cannot be read an
		// Error is thrown, so the agent is never built.
		try {
			applicationName = (new ProcessSystemParameters()).getProcessName();
		} catch (SystemParametersException ex) {
			ex.printStackTrace();
			throw new Error(ex.getMessage());
		}
	}

	public String getName() {
		return applicationName;
	}

	/**
	 * Initialize agent before starts it
	 * The <code>init</code> method builds the processing chain that is used by the
	 * <code>start</code> method.
	 * 
	 * If a fatal error occurs it can throw a <code>RuntimeException</code>
	 */
	public void init()
	{
		System.out.println("Initializing Parser");
		// Types are loaded before any configuration is read, and any failure aborts init.
		try {
			// load type from xml type configuration file
			XMLReader.parse("resources/publisher/types/types.xml", new TypeXMLBroker());
		} catch (Exception ex)
		{
			ex.printStackTrace();
			throw new RuntimeException(LOGGER.fatal(2019, new Object[]{ex.getMessage()}, ex));
		}

		ConfigurationDirectory dir = URLConfigurationDirectory.getRoot();
		ConfigurationParameters config = dir.getConfigurationParameters(applicationName);

		ConfigWrapper cfg = new ConfigWrapper(config, PREFIX);

		// Data source for the agent's reference data
		new AgentDataSource(cfg, this.applicationName);

		// Processing chain: timer, subdirectory module, TimeStampSorter, LogFilterModule,
		// SliceBatchCreator, LogParser.
		timer = new CollectorTimer();
		timer.setCollectorConfig(cfg);
		timer.setDataSourceConfig(cfg);

		BESSubdirectoryModule subDirModule = new BESSubdirectoryModule();
		subDirModule.setCollectorConfig(cfg);
		timer.setNext(subDirModule);

		TimeStampSorter ts = new TimeStampSorter();
		subDirModule.setNext(ts);

		LogFilterModule lfm = new LogFilterModule();
		lfm.setCollectorConfig(cfg);
		lfm.setDataSourceConfig(cfg);
		ts.setNext(lfm);

		SliceBatchCreator batchCreator = new SliceBatchCreator(cfg);
		// lastInterval is the start of the last batch, or 0 when there is none. The timer resume
		// time is set only when it is positive.
		long lastInterval = 0L;
		if(batchCreator.getLastBatch() != null)
			lastInterval = batchCreator.getLastBatch().getStart().getTime();
		lfm.setNext(batchCreator);
		// Besides the chain link, the subdirectory module keeps its own reference to batchCreator.
		subDirModule.updateModuleReferences(batchCreator); // Save a reference to batchCreator in the BESSubdirectoryModule instance

		if(lastInterval > 0)
			timer.setResumeTime(new Date(lastInterval));

		LogParser parser = new LogParser(cfg);
		batchCreator.setNext(parser);

		// Clean up work newer than lastInterval so that it is processed again
		subDirModule.clean(lastInterval);
		// Both cleanups run with the same lastInterval, after the whole chain is built.
		parser.clean(lastInterval);

		System.out.println("Initialization complete");
	}

	/**
	 * Stops the timer and signals the wait loop in <code>start</code> to exit.
	 */
	public void shutdown() {

		System.out.println("Shutdown Requested...");

		// We need to stop our agent
		timer.stop();

		// we let the thread complete its operation
		try {Thread.sleep(1000);} catch (Exception e) {}

		// stopRequested is written and read only inside synchronized(this), so start sees the
		// change. notify wakes start's wait early.
		synchronized(this)
		{
			stopRequested = true;
			notify();
		}

		System.out.println("Shutdown complete");
	}

	/**
	 * Starting point for Collector Service
	 */
	public void start()
	{
		System.out.println("Starting Parser...");
		timer.start();

		System.out.println("Parser waiting for data...");
		// main loop where the timer runs until a stop is requested
		while (true)
		{
			synchronized (this)
			{
				if (stopRequested)
				{
					System.out.println("Stopping...");
					if (LOGGER.isDebug1On()) {
						LOGGER.debug1("Leaving Service Wait loop");
					}
					notify();
					// A requested stop ends the process with status 0, so start never returns
					// normally.
					System.exit(0);
				}
				try
				{
					// The timeout makes the loop recheck stopRequested at least every 2 seconds,
					// even without a notify.
					wait(2000);
				}
				catch (Exception e)
				{
					LOGGER.error(e);
				}
			}
		}
	}
}
