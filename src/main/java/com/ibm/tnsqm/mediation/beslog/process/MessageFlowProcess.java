/*
 * Describes the MessageFlow run for ProcessController: getName gives the name used to locate the
 * executable, and setEnv fills the map that getEnv returns, so getEnv yields null before any
 * setEnv call; start and finish do nothing.
 */
package com.ibm.tnsqm.mediation.beslog.process;

import java.util.HashMap;
import java.util.Map;

public class MessageFlowProcess implements NamedProcess {

	/**
	 * PROPERTIES---
	 */
	private static String NAME = "MessageFlow";

	/**
	 * Each setEnv call swaps in a new map, so no entry from an earlier call survives.
	 */
	private Map<String, String> envMap;

	/**
	 * FUNCTIONS---
	 */

	@Override
	public void start() {
		// Stub method
	}	

	@Override
	public void finish() {
		// Stub method
	}	


	@Override
	public void setEnv(String platform, String user, String location, String outputLocation) {
		envMap = new HashMap<String, String>();
		envMap.put(PARAM_PLATFORM, platform);
		// The user argument is ignored; the user entry is always all.
		envMap.put(PARAM_USER, "all");
		envMap.put(PARAM_LOCATION, location);
		envMap.put(PARAM_OUTPUT_LOCATION, outputLocation );
		envMap.put(PARAM_OUTPUT, PARAM_ALL );

	}

	@Override
	public void setEnv(ProcessContext context) {
		envMap = new HashMap<String, String>();
		envMap.put(PARAM_PLATFORM, context.getType().getAbbrev() );
		envMap.put(PARAM_USER, "all");
		envMap.put(PARAM_LOCATION, context.getLocation() );
		envMap.put(PARAM_OUTPUT_LOCATION, context.getOutputLocation() );
		envMap.put(PARAM_OUTPUT, PARAM_ALL );
	}

	@Override
	public Map<String,String> getEnv() {
		return envMap;
	}

	@Override
	public String getName() {
		return NAME;
	}

}
