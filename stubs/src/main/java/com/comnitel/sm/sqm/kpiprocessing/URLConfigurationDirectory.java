/*
 * Stand-in for the mediation framework's configuration directory: the settings named N are read
 * from <config.dir>/N.properties (system property config.dir, default "config").
 */
package com.comnitel.sm.sqm.kpiprocessing;

import java.io.File;

public class URLConfigurationDirectory implements ConfigurationDirectory {

	private final File dir;

	private URLConfigurationDirectory(File dir) {
		this.dir = dir;
	}

	public static ConfigurationDirectory getRoot() {
		return new URLConfigurationDirectory(new File(System.getProperty("config.dir", "config")));
	}

	public ConfigurationParameters getConfigurationParameters(String name) {
		return new ConfigurationParameters(name, new File(dir, name + ".properties"));
	}
}
