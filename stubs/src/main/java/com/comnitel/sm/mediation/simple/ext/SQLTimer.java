/*
 * Stand-in for the mediation framework's window timer: every "period" ms it hands next.newData
 * one LabelRawData for each complete window of "windowsize" ms (default 900000) not yet handed,
 * starting at the resume time or else at the last complete window, then calls noMoreData and
 * commit.
 */
package com.comnitel.sm.mediation.simple.ext;

import com.comnitel.sm.mediation.simple.bootstrap.util.TimeWindowMapper;
import com.comnitel.sm.mediation.simple.raw.LabelRawData;
import com.comnitel.sm.mediation.spi.ConfigurationItem;
import com.comnitel.sm.mediation.spi.TimeIntervalDetails;

import java.util.Date;

public class SQLTimer extends CollectorTimer {

	private long windowSize = 900000L;
	private long nextStart = -1L;

	public void setDataSourceConfig(ConfigurationItem cfg) {
		windowSize = cfg.getTimeOffset("windowsize", windowSize);
	}

	protected void tick() {
		long now = System.currentTimeMillis();
		TimeWindowMapper mapper = new TimeWindowMapper(windowSize);
		if (nextStart < 0) {
			nextStart = resumeTime != null ? mapper.mapTimeWindow(resumeTime.getTime()).getStart().getTime()
					: mapper.mapTimeWindow(now).getStart().getTime() - windowSize;
		}
		while (nextStart + windowSize <= now) {
			LabelRawData window = new LabelRawData();
			window.setTimeInterval(new TimeIntervalDetails(new Date(nextStart), new Date(nextStart + windowSize)));
			window.setId(window.getLocalTimeInterval().toString());
			next.newData(window);
			nextStart += windowSize;
		}
		super.tick();
	}
}
