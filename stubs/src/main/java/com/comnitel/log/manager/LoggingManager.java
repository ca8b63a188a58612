/*
 * Stand-in for the mediation framework's logging manager: hands out a CTLogger per class.
 */
package com.comnitel.log.manager;

import com.comnitel.log.spi.CTLogger;

public class LoggingManager {

	public static CTLogger getLogger(Class<?> cls) {
		return new CTLogger(cls.getSimpleName());
	}
}
