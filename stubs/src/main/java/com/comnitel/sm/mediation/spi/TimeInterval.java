/*
 * Stand-in for the mediation framework's time interval: a start and an end, ordered by start,
 * then end.
 */
package com.comnitel.sm.mediation.spi;

import java.util.Date;

public interface TimeInterval extends Comparable<TimeInterval> {

	Date getStart();

	Date getEnd();
}
