/*
 * Two granularities: fixed intervals, or whole days.
 */
package com.ibm.tnsqm.mediation.beslog.generic;

public enum Frequency {
    INTERVAL,
    DAILY
}
