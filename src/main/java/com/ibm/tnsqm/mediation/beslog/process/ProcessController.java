/*
 * Runs the external BRK executables for one interval of log data, one after another and each to
 * completion. processData builds a ProcessContext from the data, then picks a fixed sequence of
 * NamedProcess objects by frequency and mail server type. startProcess has each process fill its
 * parameters from the context and launches its executable under the configured brkdir. A launch
 * error or a nonzero exit raises a RuntimeException, which also stops the rest of the sequence.
 */
package com.ibm.tnsqm.mediation.beslog.process;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.comnitel.sm.mediation.spi.ConfigurationItem;
import com.ibm.tnsqm.mediation.beslog.generic.MailServType;
import com.ibm.tnsqm.mediation.beslog.parser.LogCompositeRawData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProcessController {

	private static final CTLogger LOGGER = LoggingManager.getLogger(ProcessController.class);

	/**
	 * An exit code of 0 means success, and -1 marks a process not yet terminated;
	 * ProcessExitHandler starts from that value.
	 */
	private static int OK = 0;
	private static int STILLRUNNING = -1;

	List<String> processParams = null;

	private ProcessContext context = null;
	private MailServType msType;
	private String brkDir;
	private static String BRK_SEPARATOR = "/";
	private static String BRK_EXE = ".exe";

	public ProcessController(ConfigurationItem cfg) {

		brkDir = cfg.getDirectory("brkdir", false);
	}

	/**
	 * Sets the data used to populate the BRK executable parameters.
	 * 
	 * Replaces any previously set context.
	 * 
	 * @param lrd composite log data of the interval, must not be null
	 */
	public void setIntervalData(LogCompositeRawData lrd) {
		if (lrd == null) {
			throw new RuntimeException(LOGGER.error(700));
		}
		this.msType = lrd.getMsType();

		// Minimum process context
		context = new ProcessContext(lrd);

	}

	/**
	 * INTERVAL data runs four processes on DOMINO and seven on EXCHANGE, and DAILY data runs only
	 * HistoricalStats. Any other frequency or mail server type throws a RuntimeException with
	 * message 602.
	 */
	public void processData(LogCompositeRawData lrd) {
		setIntervalData(lrd);

		switch (lrd.getFrequency()) {
		case INTERVAL:
			switch (msType) {
			case DOMINO:
				processDominoIntervalData();
				break;
			case EXCHANGE:
				processExchangeIntervalData();
				break;
			default:
				throw new RuntimeException(LOGGER.error(602));
			}
			break;
		case DAILY:
			processDailyData();
			break;
		default:
			throw new RuntimeException(LOGGER.error(602));
		}
	}

	/**
	 * Uses the context from the last setIntervalData call; without one, setEnv receives null and
	 * fails on it.
	 */
	public void processDailyData() {
		startProcess(new HistoricalStatsProcess());
	}

	// 4 processes
	private void processDominoIntervalData() {
		NamedProcess[] processSequence = new NamedProcess[] 
				{ new HistoricalStatsProcess(),
				  new MessageFlowProcess(),
				  new NoResponseCheckProcess(),
				  new PendingProcess() };

		for (NamedProcess processItem : processSequence) {
			startProcess(processItem);
		}
	}

	// 7 processes
	private void processExchangeIntervalData() {
		NamedProcess[] processSequence = new NamedProcess[] 
				{ new HistoricalStatsProcess(),
				  new MessageFlowProcess(),
				  new NoResponseCheckProcess(),
				  new PendingProcess(),
				  new AvailIndexProcess(),
				  new DelayedNotificationsProcess(),
				  new MapiCdoErrorsProcess() };

		for (NamedProcess processItem : processSequence) {
			startProcess(processItem);
		}
	}

	/**
	 * @return Path of the executable of the given process
	 */
	private static String getExecutablePath(String dir, NamedProcess p) {
		// For example, brkDir /opt/brk and the process Pending give /opt/brk/Pending/Pending.exe.
		return dir + BRK_SEPARATOR + p.getName() + BRK_SEPARATOR + p.getName()
				+ BRK_EXE;
	}

	private void startProcess(NamedProcess process) {
		process.setEnv(context);
		Map<String, String> parameters = process.getEnv();
		long start = System.currentTimeMillis();

		// Only the platform, user, location and output location pairs are passed, in the order
		// PARAM_SEQUENCE gives, such as -p, the type's abbreviation, -u, all, -l, the interval id,
		// -ol, the interval id; the map's output entry is not passed.
		ProcessBuilder pb = new ProcessBuilder(
				getExecutablePath(brkDir, process), NamedProcess.PARAM_PLATFORM,
				parameters.get(NamedProcess.PARAM_PLATFORM),
				NamedProcess.PARAM_USER,
				parameters.get(NamedProcess.PARAM_USER),
				NamedProcess.PARAM_LOCATION,
				parameters.get(NamedProcess.PARAM_LOCATION),
				NamedProcess.PARAM_OUTPUT_LOCATION,
				parameters.get(NamedProcess.PARAM_OUTPUT_LOCATION));

		LOGGER.trace(60, new Object[] { pb.command() });
		try {
			runSingleThreaded(pb);
		} catch (Exception e) {
			throw new RuntimeException(LOGGER.error(603,
					new Object[] { pb.command() }), e);
		}
		long end = System.currentTimeMillis();
		LOGGER.trace(61,
				new Object[] { pb.command(), end - start });
	}

	private void runSingleThreaded(ProcessBuilder pb) throws IOException {
		Process p = pb.start();
		// The child's streams are closed at once, so its output is neither read nor kept here.
		p.getErrorStream().close();
		p.getInputStream().close();
		p.getOutputStream().close();

		ProcessExitHandler exitHandler = new ProcessExitHandler(p);

		// If the process has not exited yet, run() is called directly instead of starting a
		// thread, so this thread blocks in waitFor.
		if (exitHandler.getExitStatus() == STILLRUNNING) {
			// Wait for the process in the current thread
			exitHandler.run();
		}

		if (exitHandler.getExitStatus() != OK)
			throw new RuntimeException(LOGGER.error(604,
					new Object[] { pb.command() }));

	}

	class ProcessExitHandler extends Thread {
		private Process p = null;
		private int exitStatus = STILLRUNNING;
		private List<ProcessListener> processListeners;

		/**
		 * exitValue throws an IllegalThreadStateException while the process is still running; only
		 * in that case is the process kept for run() to wait on.
		 */
		ProcessExitHandler(Process process) {
			super();
			processListeners = new ArrayList<ProcessListener>();
			try {
				// Return the exit value for the subprocess. ...
				exitStatus = process.exitValue();
				for (ProcessListener processListener : processListeners) {
					processListener.processFinish(this.p);
				}
			} catch (IllegalThreadStateException e) {
				// Process has not terminated yet
				this.p = process;
			}
		}

		public int getExitStatus() {
			return exitStatus;
		}

		public void addListener(ProcessListener listener) {
			processListeners.add(listener);
		}

		public void removeListener(ProcessListener listener) {
			processListeners.remove(listener);
		}

		@Override
		public void run() {
			try {
				for (ProcessListener processListener : processListeners) {
					processListener.processStart(this.p);
				}
				this.exitStatus = p.waitFor();
				for (ProcessListener processListener : processListeners) {
					processListener.processFinish(this.p);
				}
				return;
			} catch (Exception e) {
				throw new RuntimeException(LOGGER.error(604), e);
			}
		}
	}

}
