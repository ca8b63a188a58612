/*
 * Presents a ConfigurationParameters object as a ConfigurationItem scoped to one key prefix. Every
 * typed getter adds the prefix to the parameter name and delegates to the matching method. For
 * example, with prefix "bes1." a call to getInt("port", 21) reads key "bes1.port". getProperty
 * reads the raw Properties instead and normalises empty values, and getId is passed through
 * without a prefix.
 */
package com.ibm.tnsqm.mediation.beslog.generic;

import com.comnitel.sm.mediation.spi.ConfigurationItem;
import com.comnitel.sm.sqm.kpiprocessing.ConfigurationParameters;

import java.util.Date;

public class ConfigWrapper implements ConfigurationItem {

	private final ConfigurationParameters cfg;
	private final String prefix;
	
	public ConfigWrapper(ConfigurationParameters cfg, String prefix) {
		this.cfg = cfg;
		// The prefix is joined to parameter names with no separator, so it must carry its own
		// trailing dot or similar, e.g. "bes1." rather than "bes1".
		this.prefix = prefix;
	}

	/* (non-Javadoc)
	 * @see com.comnitel.sm.mediation.spi.ConfigurationItem#getBoolean(java.lang.String, boolean)
	 */
	public boolean getBoolean(String param, boolean defaultValue) {
		// Each getter follows the same pattern: prefix + param is the full key, and any default or
		// flag is passed on unchanged.
		return cfg.getBoolean(prefix + param, defaultValue);
	}

	/* (non-Javadoc)
	 * @see com.comnitel.sm.mediation.spi.ConfigurationItem#getConfigurationItem(java.lang.String)
	 */
	public ConfigurationItem getConfigurationItem(String prefix) {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.comnitel.sm.mediation.spi.ConfigurationItem#getDate(java.lang.String)
	 */
	public Date getDate(String param) {
		return cfg.getDate(prefix + param);
	}

	/* (non-Javadoc)
	 * @see com.comnitel.sm.mediation.spi.ConfigurationItem#getDate(java.lang.String, java.util.Date)
	 */
	public Date getDate(String param, Date defaultValue) {
		return cfg.getDate(prefix + param, defaultValue);
	}

	/* (non-Javadoc)
	 * @see com.comnitel.sm.mediation.spi.ConfigurationItem#getDirectory(java.lang.String, boolean)
	 */
	public String getDirectory(String param, boolean autoCreate) {
		// autoCreate is passed through, so the wrapped parameters decide whether the directory is
		// created.
		return cfg.getDirectory(prefix + param, autoCreate);
	}

	/* (non-Javadoc)
	 * @see com.comnitel.sm.mediation.spi.ConfigurationItem#getFilename(java.lang.String, boolean)
	 */
	public String getFilename(String param, boolean mustExist) {		
		return cfg.getFilename(prefix + param, mustExist);
	}

	/* (non-Javadoc)
	 * @see com.comnitel.sm.mediation.spi.ConfigurationItem#getId()
	 */
	public String getId() {
		// The id belongs to the whole wrapped configuration and is not affected by the prefix.
		return cfg.getId();
	}

	/* (non-Javadoc)
	 * @see com.comnitel.sm.mediation.spi.ConfigurationItem#getInt(java.lang.String)
	 */
	public int getInt(String param) {
		return cfg.getInt(prefix + param);
	}

	/* (non-Javadoc)
	 * @see com.comnitel.sm.mediation.spi.ConfigurationItem#getInt(java.lang.String, int)
	 */
	public int getInt(String param, int defaultValue) {
		return cfg.getInt(prefix + param, defaultValue);
	}

	/* (non-Javadoc)
	 * @see com.comnitel.sm.mediation.spi.ConfigurationItem#getLong(java.lang.String)
	 */
	public long getLong(String param) {
		return cfg.getLong(prefix + param);
	}

	/* (non-Javadoc)
	 * @see com.comnitel.sm.mediation.spi.ConfigurationItem#getLong(java.lang.String, long)
	 */
	public long getLong(String param, long defaultValue) {
		return cfg.getLong(prefix + param, defaultValue);
	}

	/**
	 * If the given property value is empty a null is returned
	 */
	public String getProperty(String param) {
		// Reads the underlying Properties directly rather than a typed getter, so no default is
		// applied and a missing key gives null.
		String property = cfg.getProperties().getProperty(prefix + param);
		if (property == null) {
			return null;
		}
		else if (property.length() == 0) {
			// An empty value such as "bes1.user=" is reported as null, the same as a missing key.
			return null;
		}
		// Surrounding whitespace is removed, so "  abc " becomes "abc". A value of only spaces
		// passes the length check and comes back as an empty string.
		return property.trim();		
	}
	
	/* (non-Javadoc)
	 * @see com.comnitel.sm.mediation.spi.ConfigurationItem#getString(java.lang.String)
	 */
	public String getString(String param) {
		return cfg.getString(prefix + param);
	}

	/* (non-Javadoc)
	 * @see com.comnitel.sm.mediation.spi.ConfigurationItem#getString(java.lang.String, java.lang.String)
	 */
	public String getString(String param, String defaultValue) {
		return cfg.getString(prefix + param, defaultValue);
	}

	/* (non-Javadoc)
	 * @see com.comnitel.sm.mediation.spi.ConfigurationItem#getTimeOffset(java.lang.String)
	 */
	public long getTimeOffset(String param) {
		// Time offsets are returned as a long; AgentDataSource reads its windowSize through this
		// form in milliseconds.
		return cfg.getTimeOffset(prefix + param);
	}

	/* (non-Javadoc)
	 * @see com.comnitel.sm.mediation.spi.ConfigurationItem#getTimeOffset(java.lang.String, long)
	 */
	public long getTimeOffset(String param, long defaultValue) {
		return cfg.getTimeOffset(prefix + param, defaultValue);
	}

}
