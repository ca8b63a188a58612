/*
 * Stand-in for the mediation framework's logger. Messages are numbered; each is printed to
 * stderr as "LEVEL code: args" and the text is returned. Debug output follows the system
 * property log.debug (0 to 4, off by default); localise only builds the text.
 */
package com.comnitel.log.spi;

import java.util.Arrays;

public class CTLogger {

	private static final int DEBUG_LEVEL = Integer.getInteger("log.debug", 0);

	private final String name;

	public CTLogger(String name) {
		this.name = name;
	}

	private String log(String level, int code, Object[] args, Throwable t) {
		String text = localise(code, args);
		System.err.println(level + " " + text + " (" + name + ")");
		if (t != null && DEBUG_LEVEL > 0) {
			t.printStackTrace();
		}
		return text;
	}

	public String localise(int code, Object... args) {
		return code + ": " + (args == null ? "" : Arrays.deepToString(args));
	}

	public String fatal(int code, Object... args) {
		return log("FATAL", code, args, null);
	}

	public String fatal(int code, Object[] args, Throwable t) {
		return log("FATAL", code, args, t);
	}

	public String error(int code, Object... args) {
		return log("ERROR", code, args, null);
	}

	public String error(int code, Object[] args, Throwable t) {
		return log("ERROR", code, args, t);
	}

	public String error(Throwable t) {
		String text = String.valueOf(t);
		System.err.println("ERROR " + text + " (" + name + ")");
		return text;
	}

	public String warn(int code, Object... args) {
		return log("WARN", code, args, null);
	}

	public String warn(int code, Object[] args, Throwable t) {
		return log("WARN", code, args, t);
	}

	public String trace(int code, Object... args) {
		return log("TRACE", code, args, null);
	}

	private void debug(int level, String text) {
		if (DEBUG_LEVEL >= level) {
			System.err.println("DEBUG" + level + " " + text + " (" + name + ")");
		}
	}

	public void debug1(String text) {
		debug(1, text);
	}

	public void debug3(String text) {
		debug(3, text);
	}

	public void debug4(String text) {
		debug(4, text);
	}

	public boolean isDebug1On() {
		return DEBUG_LEVEL >= 1;
	}

	public boolean isDebug3On() {
		return DEBUG_LEVEL >= 3;
	}

	public boolean isDebug4On() {
		return DEBUG_LEVEL >= 4;
	}
}
