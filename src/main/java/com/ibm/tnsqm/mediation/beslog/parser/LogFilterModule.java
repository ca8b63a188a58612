/*
 * Buffers composite log file sets between newData and noMoreData, then decides which sets go on to
 * the next module. newData keeps only sets whose start falls into a mapped time window. noMoreData
 * discards sets whose interval has not ended yet and forwards all others except the last one
 * unchanged. The last set is forwarded only when it has the configured number of files, or when
 * the compose timeout after its newest file has passed. The buffer is emptied after every
 * noMoreData, commit and reset.
 */
package com.ibm.tnsqm.mediation.beslog.parser;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.comnitel.sm.mediation.simple.bootstrap.util.TimeWindowMapper;
import com.comnitel.sm.mediation.simple.raw.LabelRawData;
import com.comnitel.sm.mediation.simple.spi.CollectorModule;
import com.comnitel.sm.mediation.spi.ConfigurationItem;
import com.comnitel.sm.mediation.spi.TimeInterval;
import com.comnitel.sm.mediation.spi.TimeIntervalDetails;
import com.comnitel.sm.sqm.util.TimeOffset;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class LogFilterModule extends CollectorModule {

	private TimeWindowMapper timeMapper;
	
	private static final CTLogger trace = LoggingManager.getLogger(LogFilterModule.class);
	
	private List<LogCompositeRawData> intervals = new ArrayList<LogCompositeRawData>();
	
	/**
	 * A value of 0 disables the completeness check, because a subset count is never below 0.
	 */
	private int  numberOfFiles;
	
	private TimeOffset composeTimeout;
	
	@Override
	public boolean newData(LabelRawData rawData) { 
		LogCompositeRawData lrd = (LogCompositeRawData) rawData;
		// The window is chosen from the chunk start only. A chunk ending past the window end is
		// still kept, with a warning.
		long chunkStart = rawData.getLocalTimeInterval().getStart().getTime();
		long chunkEnd = rawData.getLocalTimeInterval().getEnd().getTime();
		TimeIntervalDetails ts = timeMapper.mapTimeWindow(chunkStart);
		if (ts == null) {
			trace.trace(94, new Object[]{rawData.getId(), rawData.getLocalTimeInterval()}); // event 94
			// Unmapped data is dropped but still acknowledged with true.
			return true;
		}
		if (trace.isDebug3On()) {
			if (!ts.equals(rawData.getLocalTimeInterval())) {
				trace.debug3("Raw data " + rawData.toString() + " is associated with batch " + ts);
			}
		}
		if (chunkEnd > ts.getEnd().getTime()) {
			trace.warn(58, new Object[]{rawData.toString(),  ts});
		}
		intervals.add(lrd);
		return true;
	}

	@Override
	public boolean noMoreData() {
		long now = System.currentTimeMillis();
		for (int i = 0; i < intervals.size(); ++i) {
			LogCompositeRawData lrd = intervals.get(i);
			TimeInterval ts = lrd.getLocalTimeInterval();
			// An interval ending now or later is not forwarded. Its child files are marked
			// discarded, and a child ending in the future stops the process.
			if (ts.getEnd().getTime() >= now) {
				if (trace.isDebug1On()) {
					trace.debug1("Skipping time interval " + ts.toString() + " because of it is not yet finished");
				}
				for (LogRawData d : lrd.getSubsets().values()) {
					d.setDiscarded(true);
					if (d.getLocalTimeInterval().getEnd().getTime() > now) {
						trace.fatal(93, new Object[]{d.getId(), d.getLocalTimeInterval().toString()});
						System.exit(1);
					}
				}
			} else if (i < intervals.size()-1) {	
					trace.trace(109, new Object[]{lrd}); // event 109
					next.newData(lrd);
			} else {
				// incomplete file set: wait until compose timeout after the last modification
				if (lrd.getSubsets().size() < numberOfFiles) {
					if (lrd.getSubsets().size() == 0) { 
						if (trace.isDebug1On()) {
							trace.debug1("No files yet for " + lrd.getLocalTimeInterval());
						}
						intervals.clear();
						// Returns without calling next.noMoreData. The buffer is cleared, so the
						// set must be delivered again on a later pass.
						return false;
					}
					long lmd = 0;
					for (Iterator iterator = lrd.getSubsets().values().iterator(); iterator
							.hasNext();) {
						LabelRawData d = (LogRawData) iterator.next();
						lmd = Math.max(lmd, d.getLastModificationTime().getTime());
					}
					// For example, a newest file modified at 10:00 with the 15-minute default
					// timeout holds the set back until 10:15.
					long lmdPlusTimeout = composeTimeout.add(lmd); 
					if (trace.isDebug4On()) {
						trace.debug4(lrd.getId() + " Last modified timeout " + new Date(lmdPlusTimeout));
					}
					if (lmdPlusTimeout > System.currentTimeMillis()) {
						Date until = new Date(lmdPlusTimeout);
						if (trace.isDebug1On()) {
							trace.debug1("Skipping " + lrd.getId() + " because of compose timeout until " + until);
						}
						intervals.clear();
						return false;
					} 
				}
				next.newData(lrd);
			}
		}
		intervals.clear();
		return next.noMoreData();
	}
	
	@Override
	public void commit() {
		intervals.clear();
		super.commit();
	}
	
	@Override
	public void reset() {
		intervals.clear();
		super.reset();
	}
	
	public void setDataSourceConfig(ConfigurationItem cfg) {
		// The default window is 900000 ms, which is 15 minutes.
		long windowSize = cfg.getTimeOffset("windowsize", 900000);			
		timeMapper = new TimeWindowMapper(windowSize);
	}

	public void setCollectorConfig(ConfigurationItem cfg) {
		// The default Integer.MAX_VALUE means every final set is incomplete and must wait for the
		// timeout. Values of 1 or less become 0, which turns the check off. composeTimeout is
		// created only when numberOfFiles is above 0, and that is the only case in which
		// noMoreData reads it.
		numberOfFiles = cfg.getInt("composer.files", Integer.MAX_VALUE);
		if (numberOfFiles <= 1) {
			numberOfFiles = 0;
		}
		if (numberOfFiles > 0) {
			composeTimeout = new TimeOffset(cfg.getTimeOffset("composer.timeout", 15 * 60 * 1000));
		}
	}
	
}
