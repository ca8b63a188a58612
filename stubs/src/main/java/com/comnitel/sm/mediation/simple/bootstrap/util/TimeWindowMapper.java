/*
 * Stand-in for the mediation framework's window mapper: the window of the given size, aligned
 * on the epoch, that holds a time.
 */
package com.comnitel.sm.mediation.simple.bootstrap.util;

import com.comnitel.sm.mediation.spi.TimeIntervalDetails;

import java.util.Date;

public class TimeWindowMapper {

	private final long windowSize;

	public TimeWindowMapper(long windowSize) {
		this.windowSize = windowSize;
	}

	public TimeIntervalDetails mapTimeWindow(long time) {
		long start = Math.floorDiv(time, windowSize) * windowSize;
		return new TimeIntervalDetails(new Date(start), new Date(start + windowSize));
	}
}
