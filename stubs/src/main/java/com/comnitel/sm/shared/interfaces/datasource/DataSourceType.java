/*
 * Stand-in for the mediation framework's data source type.
 */
package com.comnitel.sm.shared.interfaces.datasource;

public interface DataSourceType {

	long getWindowSize();

	String getName();
}
