package com.ibm.tnsqm.mediation.beslog.process;

import java.util.Map;

/**
 * A batch executable run by ProcessController. Its name builds the path dir/name/name.exe, and the
 * env map supplies the command-line values.
 */
public interface NamedProcess {
	/**
	 * Batch file sequence is {@link #PARAM_SEQUENCE} against:
	 * {@link #PARAM_PLATFORM}, {@link #PARAM_USER}, {@link #PARAM_LOCATION}, {@link #PARAM_OUTPUT_LOCATION}
	 */
	public static final String PARAM_SEQUENCE = "-p %s -u %s -l %s -ol %s";
	public static final String PARAM_PLATFORM = "-p";		// platform
	public static final String PARAM_USER = "-u";			// mail user to analyse
	public static final String PARAM_LOCATION = "-l";		// input dir for batch file
	public static final String PARAM_OUTPUT_LOCATION = "-ol";	// output dir for batch file
	/**
	 * PARAM_OUTPUT is stored in each env map but is not part of PARAM_SEQUENCE. Only the four
	 * pairs above reach the command line.
	 */
	public static final String PARAM_OUTPUT = "-output";
	public static final String PARAM_ALL = "all";
	
	/**
	 * Mandatory
	 * @return The name of the batch file
	 */
	String getName();
	
	/**
	 * Mandatory<br>
	 * Method to be invoked before {@link #start()}<br>
	 * See {@link #setEnv(ProcessContext)}<br>
	 * Assumes "all" users and ALL available output functions<br>
	 * 
	 * @param platform Mail server platform abbreviation
	 * @param user user to monitor log info for
	 * @param location Input directory for parser
	 * @param outputLocation Output directory for parser
	 */
	void setEnv(String platform, String user, String location, String outputLocation);

	/**
	 * Mandatory<br>
	 * Method to be invoked before {@link #start()}
	 * Assumes "all" users and ALL available output functions<br>
	 * 
	 * @param context source of platform, input and output directories
	 */
	void setEnv(ProcessContext context);

	/**
	 * Optional - stub method provided
	 */
	void start();

	/**
	 * Optional - stub method provided
	 */
	void finish();
	
	/**
	 * Mandatory - 
	 * @return Configured properties for batch file
	 */
	Map<String,String> getEnv();

}
