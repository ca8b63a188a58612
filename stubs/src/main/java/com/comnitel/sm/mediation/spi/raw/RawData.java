/*
 * Stand-in for the mediation framework's raw data: a unit of collected data with an id.
 */
package com.comnitel.sm.mediation.spi.raw;

public interface RawData {

	String getId();
}
