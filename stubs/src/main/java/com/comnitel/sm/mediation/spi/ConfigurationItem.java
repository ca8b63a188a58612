/*
 * Stand-in for the mediation framework's configuration item: typed access to named settings.
 */
package com.comnitel.sm.mediation.spi;

import java.util.Date;

public interface ConfigurationItem {

	boolean getBoolean(String param, boolean defaultValue);

	ConfigurationItem getConfigurationItem(String prefix);

	Date getDate(String param);

	Date getDate(String param, Date defaultValue);

	String getDirectory(String param, boolean autoCreate);

	String getFilename(String param, boolean mustExist);

	String getId();

	int getInt(String param);

	int getInt(String param, int defaultValue);

	long getLong(String param);

	long getLong(String param, long defaultValue);

	String getString(String param);

	String getString(String param, String defaultValue);

	long getTimeOffset(String param);

	long getTimeOffset(String param, long defaultValue);
}
