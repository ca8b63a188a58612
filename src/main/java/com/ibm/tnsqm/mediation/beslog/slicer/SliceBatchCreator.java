/*
 * A collector stage that sits between a timer and the next module, remembers the latest local time
 * interval it has passed on, and keeps that interval in a one-line file named slice.dat in the
 * configured cache directory. The constructor checks the directory and loads the file through
 * readCache, so getLastBatch can report where an earlier run stopped. Each newData call first
 * updates the remembered interval, then forwards the row to next, then rewrites the file. The
 * rewrite goes through a temp file, followed by a delete and a rename.
 */
package com.ibm.tnsqm.mediation.beslog.slicer;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.comnitel.sm.mediation.simple.ext.SQLTimer;
import com.comnitel.sm.mediation.simple.raw.LabelRawData;
import com.comnitel.sm.mediation.simple.spi.CollectorModule;
import com.comnitel.sm.mediation.spi.TimeInterval;
import com.comnitel.sm.mediation.spi.TimeIntervalDetails;
import com.comnitel.util.FastTokenizer;
import com.ibm.tnsqm.mediation.beslog.generic.ConfigWrapper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class SliceBatchCreator extends CollectorModule {

	private static final CTLogger LOGGER = LoggingManager.getLogger(SliceBatchCreator.class);
	String cacheFileName = "slice.dat";
	String cacheFile;
	TimeInterval lastInterval = null;
	SQLTimer timer;

	/**
	 * Used both to write and to parse the cache line, so the file always has the shape start,end
	 * with both parts in this pattern.
	 */
	SimpleDateFormat tsf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	public SliceBatchCreator(ConfigWrapper cfg) {
		String cacheDir = cfg.getDirectory("cachedir", true);

		File dir = new File(cacheDir);
		// A missing, non-directory or unreadable cache directory stops construction, using the
		// message that LOGGER.fatal returns.
		if (!dir.exists() || !dir.isDirectory() || !dir.canRead()) {
			throw new RuntimeException(LOGGER.fatal(35, new Object[] { cacheDir }));
		}

		cacheFile = cacheDir + System.getProperty("file.separator") + cacheFileName;
		// Stays null when there is no readable cache file or the first line is empty.
		lastInterval = readCache();
	}

	/**
	 * Tracks the latest interval seen, forwards the row to the next module
	 * and persists the latest interval to the cache file.
	 */
	@Override
	public boolean newData(LabelRawData rawData) {

		// Picks the interval by end time. A later end replaces it. An equal end also replaces it,
		// so a row with the same end but a different start wins. An earlier end keeps the old one.
		// For example, if the stored interval ends at 10:05, a row ending at 10:00 leaves it
		// unchanged and a row ending at 10:10 replaces it.
		if (lastInterval == null
				|| rawData.getLocalTimeInterval().getEnd().getTime() > lastInterval.getEnd().getTime()) {// everything
																											// new
			LOGGER.trace(104, new Object[] { lastInterval, rawData.getLocalTimeInterval() });
			lastInterval = rawData.getLocalTimeInterval();

		} else if (rawData.getLocalTimeInterval().getEnd().getTime() == lastInterval.getEnd().getTime()) {
			lastInterval = rawData.getLocalTimeInterval();
		}

		// An exception from the next module is logged and swallowed, so the cache is still written
		// and true is still returned.
		try {
			next.newData(rawData);
		} catch (Exception ex) {

			LOGGER.error(2000, new Object[] { rawData.getLocalTimeInterval() }, ex);
		}
		// The cache is written after every row, so the file always holds the newest interval seen.
		writeCache();

		return true;
	}

	@Override
	public boolean noMoreData() {
		return true;
	}

	@Override
	public void commit() {
	}

	public void start() {
	}

	public void stop() {
	}

	/**
	 * Returns null when no usable cache existed and no row has arrived yet.
	 */
	public TimeInterval getLastBatch() {
		return lastInterval;
	}

	@Override
	public void reset() {
	}

	/**
	 * The first comma-separated field is parsed as the start and the second as the end. A
	 * ParseException goes to readCache, which turns it into a fatal error.
	 */
	private TimeInterval readTimeInterval(String time) throws ParseException {
		FastTokenizer ft = new FastTokenizer(",");

		List<String> interval = ft.parse(time);

		Date start = tsf.parse(interval.get(0));
		Date end = tsf.parse(interval.get(1));

		TimeIntervalDetails ti = new TimeIntervalDetails(start, end);
		LOGGER.trace(36, new Object[] { ti });
		return ti;

	}

	private TimeInterval readCache() {
		// This local shadows the field; the constructor assigns the returned value.
		TimeInterval lastInterval = null;

		File cache = new File(cacheFile);
		if (cache.exists() && cache.canRead()) {

			BufferedReader rdr = null;
			try {
				rdr = new BufferedReader(new FileReader(cache));

				String line = rdr.readLine();
				if (line == null || line.length() == 0) {
					// probably inconsistent
					LOGGER.warn(59, new Object[] { cacheFileName });
				} else
					lastInterval = readTimeInterval(line);

			} catch (IOException ioex) {
				// An unreadable or unparsable cache aborts the constructor, so the agent does not
				// start with an unknown resume point.
				throw new RuntimeException(
						LOGGER.fatal(2019, new Object[] { cacheFile, ioex.getMessage() }));

			} catch (ParseException pex) {
				throw new RuntimeException(
						LOGGER.fatal(2019, new Object[] { cacheFile, pex.getMessage() }));

			} finally {
				if (rdr != null)
					try {
						rdr.close();

					} catch (IOException ioex) {
					}
			}

		}
		return lastInterval;
	}

	private void writeCache() {

		// With no interval, the file is removed so that the next start has no resume time.
		if (lastInterval == null) { // just delete it
			deleteFile(cacheFile);
			return;
		}
		// to prevent corruption..
		String tempCacheFile = cacheFile + ".tmp";

		BufferedWriter wr = null;
		try {
			wr = new BufferedWriter(new FileWriter(tempCacheFile));
			wr.write(tsf.format(lastInterval.getStart()));
			wr.write(",");
			wr.write(tsf.format(lastInterval.getEnd()));
			// Closed here, so that a failure to write it out keeps the old cache.
			wr.close();

		} catch (IOException ioex) {
			// A failed write throws before the delete and rename below are reached.
			throw new RuntimeException(
					LOGGER.fatal(37, new Object[] { cacheFile, ioex.getMessage() }));

		} finally {
			if (wr != null)
				try {
					wr.close();

				} catch (IOException ioex) {
				}
		}

		// the old file is replaced only after the temp file has been written,
		// so a failure before this point leaves it intact.
		deleteFile(cacheFile);
		renameFile(tempCacheFile, cacheFile);
	}

	/**
	 * The result of delete is not checked.
	 */
	protected void deleteFile(String path) {
		File file = new File(path);
		if (file.exists())
			file.delete();
	}

	protected void renameFile(String origPath, String newPath) {
		File origFile = new File(origPath);
		File newFile = new File(newPath);

		// The rename happens only when the temp file exists, and its result is not checked.
		if (origFile.exists())
			origFile.renameTo(newFile);

	}

}
