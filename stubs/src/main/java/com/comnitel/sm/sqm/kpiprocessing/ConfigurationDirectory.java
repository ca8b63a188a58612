/*
 * Stand-in for the mediation framework's configuration directory: finds the settings of a
 * process by its name.
 */
package com.comnitel.sm.sqm.kpiprocessing;

public interface ConfigurationDirectory {

	ConfigurationParameters getConfigurationParameters(String name);
}
