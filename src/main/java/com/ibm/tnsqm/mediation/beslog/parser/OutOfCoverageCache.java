/*
 * Tracks, per user name, whether a device is in or out of wireless coverage and how long it has
 * been out, and turns that into one out-of-coverage row per user. The constructor loads saved
 * state from a cache file and registers two listeners on the LogParser, one for
 * MailServType.DOMINO lines and one for MailServType.EXCHANGE lines, which parse the coverage text
 * and feed updateStatus. generate adds any still-open out-of-coverage period up to the interval
 * end and writes a CSV row through the parser's row helpers; endOfBatch then drops users back in
 * coverage and rewrites the file. The one map holds the state all these paths share.
 */
package com.ibm.tnsqm.mediation.beslog.parser;

import com.comnitel.csv.CSVWriter;
import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.comnitel.sm.mediation.spi.TimeInterval;
import com.ibm.tnsqm.mediation.beslog.generic.Acronym;
import com.ibm.tnsqm.mediation.beslog.generic.ConfigWrapper;
import com.ibm.tnsqm.mediation.beslog.generic.Event;
import com.ibm.tnsqm.mediation.beslog.generic.EventListener;
import com.ibm.tnsqm.mediation.beslog.generic.MailServType;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class OutOfCoverageCache {

	private static final CTLogger LOGGER = LoggingManager.getLogger(OutOfCoverageCache.class);

	enum Status {
		OUTOFCOVERAGE,
		INCOVERAGE,
		UNKNOWN
	}

	/**
	 * Per-user state: lastStatusChange and lastStatusBatchStart are millisecond times taken from
	 * event and Date values, and totalOOCDuration is out-of-coverage milliseconds not yet
	 * reported. Only the status and the two times pass through writeCache and readCache, so the
	 * total restarts at 0 after a reload.
	 */
	static class CacheEntry {
		Status currentStatus = Status.UNKNOWN;
		long lastStatusChange;
		long totalOOCDuration;
		long lastStatusBatchStart;
		/**
		 * Folds an open out-of-coverage period into the stored total and returns it, so it changes
		 * the entry rather than only reading it. For lastStatusChange 2000 and a batch from 1000
		 * to 5000 it adds 3000; a change at 500 is clipped to the batch start, adding 4000.
		 */
		long getTotalOOCDuration(long batchStart, long batchEnd) {
			if (currentStatus.equals(Status.OUTOFCOVERAGE)) {
				long st = lastStatusChange; 
				if (st < batchStart) {
					st = batchStart;
				}
				totalOOCDuration += batchEnd - st;
			}
			return totalOOCDuration;
		}
	};

	private static String OOC_CACHE_FILENAME = "oocCache.dat";


	String cacheFile;
	/**
	 * Keyed by the event's user name; readCache fills it from disk before any event arrives.
	 */
	Map<String,CacheEntry> cache = new HashMap<String,CacheEntry>();
	LogParser lp;

	public OutOfCoverageCache(LogParser lp, ConfigWrapper cfg) {
		this.lp = lp;
		String cacheDir = cfg.getDirectory("cachedir",true);
		File dir = new File(cacheDir);
		if (!dir.exists() || !dir.isDirectory() || !dir.canRead()) {
			throw new RuntimeException(LOGGER.fatal(35, new Object[] { cacheDir }));
		}
		cacheFile = cacheDir + System.getProperty("file.separator") + OOC_CACHE_FILENAME;
		readCache();
		// Listeners for ids 40000 and 40913 under MAGT; each checks the mail server type itself
		// and declines events of the other type.
		lp.subscribe(Acronym.MAGT,40000, new MAGTParserOOC40000_D());
		lp.subscribe(Acronym.MAGT,40913, new MAGTParserOOC40913_E());

	}

	/* When a new status event occurs, we need to decide if we've just exited a period of 
	 * time during which the user was out of coverage.  Perform the necessary book-keeping. 
	 */    
	public void updateStatus(Event ev, Status newStatus) {
		CacheEntry ce = null;
		boolean wasUnknown = true;

		// A user without an entry gets a new one, and the earlier state is treated as unknown.
		ce = cache.get(ev.getUserName());
		if (ce == null) {
			ce = new CacheEntry();
			cache.put(ev.getUserName(), ce);
		} else {
			wasUnknown = false;
		}
		long eventTime = ev.getEventTime();
		long batchStart = ev.getFileDetails().getLocalTimeInterval().getStart().getTime();

		if (wasUnknown) {
			// For a first event, the time from batch start to event counts as out of coverage only
			// if the user is now reported in coverage; a batch starting at 1000 and an event at
			// 4000 add 3000. Events stamped before the batch start add nothing.
			long diff = Math.max(eventTime - batchStart, 0);
			if (newStatus.equals(Status.INCOVERAGE)) {
				ce.totalOOCDuration += diff;
			}
			ce.lastStatusChange = eventTime;
			ce.lastStatusBatchStart = batchStart;
			ce.currentStatus = newStatus;
		} else {
			// A repeat of the current status is only logged; the time and total stay as they were.
			if (newStatus.equals(ce.currentStatus)) {
				LOGGER.warn(701, new Object[] { ev.toString(), ce.currentStatus, new Date(ce.lastStatusChange) });
			} else {
				// At this point the new status is different to the current status.
				// If the new status is INCOVERAGE then we have just exited a period 
				// which was out of coverage, so update the totalOOCDuration
				if (newStatus.equals(Status.INCOVERAGE) && ce.currentStatus.equals(Status.OUTOFCOVERAGE)) {
					// Within the same batch the period is accumulated; in a new batch
					// only the time since the start of that batch is counted.
					if (batchStart == ce.lastStatusBatchStart) {
						ce.totalOOCDuration += eventTime - ce.lastStatusChange;
					} else {
						ce.totalOOCDuration = eventTime - batchStart;
					}
					// Apart from a first event, this transition is the only place
					// lastStatusBatchStart changes.
					ce.lastStatusBatchStart = batchStart;
				}
				// Every actual change, including one into OUTOFCOVERAGE, restarts the period from
				// this event's time.
				ce.lastStatusChange = eventTime;
				ce.currentStatus = newStatus;
			}
		}
	}


	/**
	 * purge runs before writeCache, so users back in coverage are not saved and their next event
	 * starts a fresh entry.
	 */
	public void endOfBatch() {
		purge();
		writeCache();
	}

	public void generate(CSVWriter out, TimeInterval ti) throws IOException {
		for (Map.Entry<String,CacheEntry> entry : cache.entrySet()) {
			String key = entry.getKey();
			CacheEntry ce = entry.getValue();
			// This call also adds any still-open out-of-coverage time up to the interval end to
			// the entry's total.
			long total = ce.getTotalOOCDuration(ti.getStart().getTime(),ti.getEnd().getTime());
			// Users with no out-of-coverage time in the interval produce only a warning, no row.
			if (total <= 0) {
				LOGGER.warn(551, new Object[] { Long.valueOf(total) });
				continue;
			}
			// Cleared once reported so the next interval starts from zero; the entry itself, with
			// its status and change time, stays until purge.
			ce.totalOOCDuration = 0L;
			String[] baseData = lp.getUserBaseData(key);
			String[] data = lp.createUserRow(baseData,
					CauseType.WIRELESS_OUTOFCOVERAGE.getId(),					
					TransactionType.OUT_OF_COVERAGE.getId(),
					CauseCode.OUT_OF_COVERAGE.getId());
			// Each row counts one occurrence, with the duration converted from milliseconds by
			// milliToMin.
			data[LogParser.COUNT_IDX] = lp.userTds[LogParser.COUNT_IDX].formatForSQLStatement(1);
			double duration = LogParser.milliToMin(total); 
			data[LogParser.DURATION_IDX] = lp.userTds[LogParser.DURATION_IDX].formatForSQLStatement(duration);
			out.writeRecord(Arrays.asList(data));
		}
	}	

	// Entries that are back in coverage are dropped at the end of each batch
	private void purge() {
		for (Iterator<Map.Entry<String,CacheEntry>> it = cache.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, CacheEntry> e = it.next();
			CacheEntry ce = e.getValue();
			// OUTOFCOVERAGE and UNKNOWN entries are kept so an open period can carry into the next
			// batch.
			if (ce.currentStatus.equals(Status.INCOVERAGE)) {
				it.remove();
			}
		}
	}

	class MAGTParserOOC40000_D implements EventListener {

		private static final String PATTERN = "coverage state";
		
		@Override
		public Type getType() {
			return Type.USER;
		}

		@Override
		public boolean process(Event ev) {
			if (!ev.getFileDetails().getMsType().equals(MailServType.DOMINO)) {
				return false;
			}
			int idx;
			// The search starts at the header offset; the status is whatever follows the first =
			// after coverage state, trimmed, so a line ending coverage state = Out of Coverage
			// yields Out of Coverage, matched case-insensitively.
			idx = ev.getLine().indexOf(PATTERN,ev.getHeaderOffset());
			if (idx < 0) return false;
			idx += PATTERN.length();
			idx = ev.getLine().indexOf("=",idx);
			if (idx < 0) return false;
			String statusStr = ev.getLine().substring(idx+1).trim();
			if (statusStr == null) return false;

			if (statusStr.compareToIgnoreCase("out of coverage") == 0) {
				updateStatus(ev, Status.OUTOFCOVERAGE);
			} else if (statusStr.compareToIgnoreCase("in coverage") == 0) {
				updateStatus(ev, Status.INCOVERAGE);
			} else {
				// Don't know this state
				LOGGER.warn(602, new Object[] { ev, statusStr });
				// The cache is left unchanged and false is returned, as for lines without the
				// pattern.
				return false;
			}
			return true;
		}
	}

	class MAGTParserOOC40913_E implements EventListener {

		// Exchange lines carry the coverage state after "state: "
		private static final String PATTERN = "state: ";

		@Override
		public Type getType() {
			return Type.USER;
		}

		@Override
		public boolean process(Event ev) {
			if (!ev.getFileDetails().getMsType().equals(MailServType.EXCHANGE)) {
				return false;
			}
			// Here the status is the rest of the line after state: with no = step, so a line
			// ending state: In Coverage gives In Coverage.
			int idx = ev.getLine().indexOf(PATTERN,ev.getHeaderOffset());
			if (idx < 0) return false;
			idx += PATTERN.length();
			String statusStr = ev.getLine().substring(idx).trim();
			if (statusStr == null) return false;

			if (statusStr.compareToIgnoreCase("out of coverage") == 0) {
				updateStatus(ev, Status.OUTOFCOVERAGE);
			} else if (statusStr.compareToIgnoreCase("in coverage") == 0) {
				updateStatus(ev, Status.INCOVERAGE);
			} else {
				// Don't know this state
				LOGGER.warn(602, new Object[] { ev, statusStr });
				return false;
			}
			return true;
		}
	}
    
	/**
	 * Layout: a count line, then four lines per user with the name, status name, lastStatusChange
	 * and lastStatusBatchStart, all written to a .tmp file first.
	 */
	public void writeCache() {
		String tempFileName = cacheFile + ".tmp";
    	BufferedWriter wr = null;
		try {
			wr = new BufferedWriter (new FileWriter(tempFileName));
			wr.write(""+cache.size());
			wr.newLine();
			for (Map.Entry<String,CacheEntry> e : cache.entrySet() ) {
				wr.write(e.getKey());
				wr.newLine();
				wr.write(e.getValue().currentStatus.name());
				wr.newLine();
				wr.write(new Long(e.getValue().lastStatusChange).toString());
				wr.newLine();
				wr.write(new Long(e.getValue().lastStatusBatchStart).toString());
				wr.newLine();
			}
			// Closed here, so that a failure to write it out keeps the old cache.
			wr.close();
		} catch (IOException ioex) {
			// A write failure stops here with a RuntimeException, before the existing cache file
			// is touched.
			throw new RuntimeException(LOGGER.fatal(37, new Object[] { cacheFile, ioex.getMessage() }));
		} finally {
			if (wr != null) {
				try {
					wr.close();
				} catch (IOException ioex) {				
				}
			}
		}
		File from = new File(tempFileName);
		File to = new File(cacheFile);
		try {
			// The old file is removed first so the rename target is free.
			if (to.exists()) {
				//noinspection ResultOfMethodCallIgnored
				to.delete();
			}
		} catch (SecurityException ex) {
			LOGGER.fatal(23, new Object[] { tempFileName, cacheFile, ex.getMessage() }, ex);
			System.exit(1);
		}
		try {
			// A failed rename, like a refused delete, ends the whole process with exit code 1
			// after logging.
			if (!from.renameTo(to)) {
				LOGGER.fatal(23, new Object[] { tempFileName, cacheFile, "Operation failed" });
				System.exit(1);
			}
		} catch (SecurityException ex) {
			LOGGER.fatal(23, new Object[] { tempFileName, cacheFile, ex.getMessage() }, ex);
			System.exit(1);
		}
	}

/**
 * Read cache data from disk file.
 * If the cache file does not exist, don't throw an exception, just return quietly, to allow
 * possibility of creating the cache on a subsequent run.
 */
	private long readCache() {
		long lastInterval = 0;
		File cacheF = new File(cacheFile);
		if (!cacheF.exists() || !cacheF.canRead()) {
			return lastInterval;
		}
		BufferedReader rdr = null;
		try {
			rdr = new BufferedReader (new FileReader(cacheF));
			// The first line is the user count and each user then takes four lines, matching
			// writeCache; a read error is rethrown unchecked.
			int numUsers = Integer.parseInt(rdr.readLine().trim());
			for (int i=0; i<numUsers; i++) {
				String email = rdr.readLine().trim();
				String statusName = rdr.readLine().trim();
				// Status.valueOf throws IllegalArgumentException for a name outside the enum,
				// which the IOException handler does not catch.
				Status st = Status.valueOf(statusName);

				CacheEntry ce = new CacheEntry();
				ce.currentStatus = st;
				ce.lastStatusChange = Long.valueOf(rdr.readLine().trim()).longValue();
				ce.lastStatusBatchStart = Long.valueOf(rdr.readLine().trim()).longValue();
				
				// A duplicate name keeps the last entry read.
				cache.put(email, ce);
			}
		} catch (IOException ioex) {
			throw new RuntimeException(LOGGER.fatal(2019, new Object[] { cacheFile, ioex.getMessage() }));
		} finally {
			if (rdr != null) {
				try {
					rdr.close();
				} catch (IOException ioex) {				
				}
			}
		}
		return lastInterval;
	}

}
