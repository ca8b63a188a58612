/*
 * Stand-in for the mediation framework's time interval value: start included, end excluded.
 */
package com.comnitel.sm.mediation.spi;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeIntervalDetails implements TimeInterval, Serializable {

	private static final long serialVersionUID = 1L;

	private final Date start;
	private final Date end;

	public TimeIntervalDetails(Date start, Date end) {
		this.start = start;
		this.end = end;
	}

	public Date getStart() {
		return start;
	}

	public Date getEnd() {
		return end;
	}

	public int compareTo(TimeInterval that) {
		int rc = start.compareTo(that.getStart());
		return rc != 0 ? rc : end.compareTo(that.getEnd());
	}

	public boolean equals(Object o) {
		if (!(o instanceof TimeInterval)) {
			return false;
		}
		TimeInterval that = (TimeInterval) o;
		return start.equals(that.getStart()) && end.equals(that.getEnd());
	}

	public int hashCode() {
		return start.hashCode() * 31 + end.hashCode();
	}

	public String toString() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		return "[" + f.format(start) + " - " + f.format(end) + "]";
	}
}
