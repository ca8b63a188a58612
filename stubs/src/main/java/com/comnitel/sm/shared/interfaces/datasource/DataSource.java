/*
 * Stand-in for the mediation framework's data source description.
 */
package com.comnitel.sm.shared.interfaces.datasource;

import com.comnitel.sm.mediation.spi.ConfigurationItem;

import java.util.TimeZone;

public interface DataSource {

	ConfigurationItem getConfiguration();

	DataSourceType getDataSourceType();

	long getLag();

	long getTimeShift();

	TimeZone getTimezone();

	String getName();
}
