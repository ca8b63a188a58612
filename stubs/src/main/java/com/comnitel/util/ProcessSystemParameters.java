/*
 * Stand-in for the mediation framework's process parameters: the process name comes from the
 * system property process.name.
 */
package com.comnitel.util;

public class ProcessSystemParameters {

	public String getProcessName() throws SystemParametersException {
		String name = System.getProperty("process.name");
		if (name == null || name.trim().length() == 0) {
			throw new SystemParametersException("System property process.name is not set");
		}
		return name.trim();
	}
}
