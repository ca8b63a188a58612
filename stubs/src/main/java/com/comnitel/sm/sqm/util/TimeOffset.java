/*
 * Stand-in for the mediation framework's time offset: a fixed number of milliseconds added to a
 * time.
 */
package com.comnitel.sm.sqm.util;

import java.util.Date;

public class TimeOffset {

	private final long offset;

	public TimeOffset(long offset) {
		this.offset = offset;
	}

	public long add(long time) {
		return time + offset;
	}

	public Date add(Date date) {
		return new Date(date.getTime() + offset);
	}
}
