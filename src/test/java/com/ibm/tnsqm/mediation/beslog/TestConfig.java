/*
 * Builds a ConfigWrapper for tests. It stores the given settings, each key under the prefix, in
 * dir/name.properties and reads that file back through ConfigurationParameters.
 */
package com.ibm.tnsqm.mediation.beslog;

import com.comnitel.sm.sqm.kpiprocessing.ConfigurationParameters;
import com.ibm.tnsqm.mediation.beslog.generic.ConfigWrapper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

/** Writes settings to a .properties file and reads them back as the agents do. */
public class TestConfig {

	/**
	 * Settings {"name" to "BES1"} with prefix "p." become the line p.name=BES1. The wrapper gets
	 * the same prefix, so callers look the value up as "name". Properties.store also writes a
	 * timestamp comment line, which is ignored on reading.
	 */
	public static ConfigWrapper write(File dir, String name, String prefix, Map<String, String> settings) throws IOException {
		Properties p = new Properties();
		for (Map.Entry<String, String> e : settings.entrySet()) {
			p.setProperty(prefix + e.getKey(), e.getValue());
		}
		File file = new File(dir, name + ".properties");
		try (FileWriter w = new FileWriter(file)) {
			p.store(w, null);
		}
		return new ConfigWrapper(new ConfigurationParameters(name, file), prefix);
	}
}
