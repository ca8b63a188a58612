/*
 * Presents a ConfigurationItem and a name as a DataSource with zero lag and time shift and no time
 * zone. Its type object reports the same name and a window size read once from configuration.
 */
package com.ibm.tnsqm.mediation.beslog.generic;

import com.comnitel.sm.mediation.spi.ConfigurationItem;
import com.comnitel.sm.shared.interfaces.datasource.DataSource;
import com.comnitel.sm.shared.interfaces.datasource.DataSourceType;

import java.util.TimeZone;

public class AgentDataSource implements DataSource {
	
	private final String name;
	private final ConfigurationItem cfg;
	private long windowSize;
	
	public AgentDataSource(ConfigurationItem cfg, String name) {
		this.name = name;
		this.cfg = cfg;
		// The setting is read as a time offset with a default of 15 * 60 * 1000 = 900000 ms. It is
		// read only once here, so later configuration changes are not picked up.
		windowSize = cfg.getTimeOffset("windowSize", 15 * 60 * 1000);
	}

	public ConfigurationItem getConfiguration() {
		return cfg;
	}

	public DataSourceType getDataSourceType() {
		// A new type object is created on every call, but each one reads the enclosing name and
		// windowSize, so they all report the same values.
		return new AgentDataSourceType();
	}

	public long getLag() {
		return 0;
	}

	public long getTimeShift() {
		return 0;
	}

	public TimeZone getTimezone() {
		return null;
	}

	public String getName() {
		return name;
	}
	
	/**
	 * Inner, not static, so it can read the outer instance's name and windowSize.
	 */
	private class AgentDataSourceType implements DataSourceType {

		public long getWindowSize() {
			return windowSize;
		}

		public String getName() {
			return name;
		}
		
	}

}
