/*
 * Stand-in for the mediation framework's configuration parameters: the settings of one
 * .properties file. A missing key gives the default (null for a String); values in the encoded
 * form of DefaultPropertyEncoder are decoded when the file is read. Time offsets are in
 * milliseconds.
 */
package com.comnitel.sm.sqm.kpiprocessing;

import com.comnitel.config.url.DefaultPropertyEncoder;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

public class ConfigurationParameters {

	private final String id;
	private final Properties properties = new Properties();

	public ConfigurationParameters(String id, File file) {
		this.id = id;
		try (Reader in = new FileReader(file)) {
			properties.load(in);
		} catch (IOException ex) {
			throw new RuntimeException("Cannot read configuration " + file + ": " + ex.getMessage(), ex);
		}
		DefaultPropertyEncoder encoder = new DefaultPropertyEncoder();
		for (String key : properties.stringPropertyNames()) {
			properties.setProperty(key, encoder.decode(properties.getProperty(key)));
		}
	}

	public String getId() {
		return id;
	}

	public Properties getProperties() {
		return properties;
	}

	public String getString(String key) {
		return getString(key, null);
	}

	public String getString(String key, String defaultValue) {
		String value = properties.getProperty(key);
		return value == null ? defaultValue : value.trim();
	}

	private String required(String key) {
		String value = getString(key);
		if (value == null || value.length() == 0) {
			throw new IllegalArgumentException("Missing configuration parameter " + key);
		}
		return value;
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		String value = getString(key);
		return value == null || value.length() == 0 ? defaultValue : Boolean.parseBoolean(value);
	}

	public int getInt(String key) {
		return Integer.parseInt(required(key));
	}

	public int getInt(String key, int defaultValue) {
		String value = getString(key);
		return value == null || value.length() == 0 ? defaultValue : Integer.parseInt(value);
	}

	public long getLong(String key) {
		return Long.parseLong(required(key));
	}

	public long getLong(String key, long defaultValue) {
		String value = getString(key);
		return value == null || value.length() == 0 ? defaultValue : Long.parseLong(value);
	}

	public long getTimeOffset(String key) {
		return getLong(key);
	}

	public long getTimeOffset(String key, long defaultValue) {
		return getLong(key, defaultValue);
	}

	/** Dates are written yyyy/MM/dd HH:mm:ss. */
	public Date getDate(String key) {
		try {
			return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(required(key));
		} catch (ParseException ex) {
			throw new IllegalArgumentException("Bad date in " + key + ": " + ex.getMessage());
		}
	}

	public Date getDate(String key, Date defaultValue) {
		return getString(key) == null ? defaultValue : getDate(key);
	}

	/** The folder named by key, created with its parents when autoCreate is set. */
	public String getDirectory(String key, boolean autoCreate) {
		File dir = new File(required(key));
		if (autoCreate && !dir.exists()) {
			dir.mkdirs();
		}
		return dir.getPath();
	}

	public String getFilename(String key, boolean mustExist) {
		File file = new File(required(key));
		if (mustExist && !file.exists()) {
			throw new IllegalArgumentException("File " + file + " of " + key + " does not exist");
		}
		return file.getPath();
	}
}
