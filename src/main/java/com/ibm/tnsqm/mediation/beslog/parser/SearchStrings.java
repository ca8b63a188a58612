package com.ibm.tnsqm.mediation.beslog.parser;

/**
 * Collection of all search strings used when evaluating file data in order to establish 
 * whether an event is found, and decide on its direction and classification.
 */
@SuppressWarnings("unused")
public interface SearchStrings {
	// MAGT
	String MAGT10000MAILBOXFULL = "mail file is over quota";
	String MAGT20000MAILBOXFULL = "ERR_MAILBOX_FULL";

	// DISP
	String DISP20221ENCRYPT_FAIL = "CompressEncrypt() failed";
	String DISP20209DECRYPT_FAIL = "DecryptDecompress() failed";

	// Number of users
	String MAGT30000NUMUSERS_E = "Optimize ThreadPools, total number of started users ";
	/**
	 * The trailing space in these texts is part of the match.
	 */
	String MAGT30000NUMUSERS_D = "Optimize ThreadPools, total number of users ";
	// Exchange
	String MAGT30362NUMUSERS_E = "This agent will handle ";

	// MAGT30000
	String MAGT30000ATTACH_FAIL_ID = "Error: TransID";
	String MAGT30000ATTACH_FAIL_TOC = "Table of Contents not available";
	String MAGT30000ATTACH_FAIL_UFE = "Unrecognized file extension";
	String MAGT30000ATTACH_FAIL_EXT = "Extension is not valid";
	String MAGT30000ATTACH_FAIL_UDF = "Unrecognized document format";

	String MAGT30000THREADNAME = "THREADNAME=";
	String MAGT30000UWTHREAD = "THREADNAME=\"UserWorkerThread";

	String MAGT30005MAPI_ERROR = "MAPI_E_NETWORK_ERROR";

	// MAGT30002
	String MAGT30002OUTOFMEM = "E_OUTOFMEMORY";

	// Other MAGT
	String MAGT30000MEMDUMP = "Memory dump";
	String MAGT20315WAITCOUNT = "WaitCount=";
	String MAGTDBERRORS = "DB=SQL Server,LoginConnectionTimeOut";

	// Number of worker threads
	String MAGTNUMTHREADS = "After optimization: total number of worker threads ";
	/**
	 * Same text as MAGT30000UWTHREAD.
	 */
	String MAGT30000NUMTHREADS_E = "THREADNAME=\"UserWorkerThread";

	// MAGT30064
	String MAGT30064STARTUP1 = "BlackBerry started";
	String MAGT30065SHUTDOWN1 = "Shutdown complete";

	// APB
	String APBSTARTED = "BESApbEngine has started";
	String APBSTOPPED = "BESApbEngine stopped";

	// Coverage state
	String MAGT40000OUTCOVERAGE = "out of coverage";
	/**
	 * The coverage parsers compare against their own literals, so changing these does not change
	 * their matching.
	 */
	String MAGT40000INCOVERAGE = "in coverage";

	// DISP
	String DISP20000 = "SRPClient::Connect: Error";
	String DISP30310 = "contentType=";
	
	// For historical statistics
	String HISTORICALSTATS_DEVICEID_NONE = "<none>";

	// These are used to identify "user activation status" log statements
	String MAGT40000_USERACT_SUCCESS = "Completed OTAKEYGEN transaction";
	String MAGT40000_USERACT_E_INCORRECTPWD = "HandleDatabaseChange- Failed to read Cal Sync State use previous value";
	String MAGT40000_USERACT_E_PWDNOTDEFINED = "*** OTAKEYGEN *** Failed to get password for the ACTIVATION request";
	String MAGT40000_USERACT_D_INCORRECTPWD = "*** OTAKEYGEN *** receiving ABORT_TRANSACTION";

	// ROUT
	String ROUT30000_ENGINE = "[ENGINE]";
	String ROUT30000_START = "Starting";
	String ROUT30000_STOP = "Stopping";
	String ROUT30000_FAIL = "failed";

	// SRP
	String SRPSTARTED = "[SRP] Connection established";
	/**
	 * Same text as DISP20000, so one log line can match both.
	 */
	String SRPSTOPPED = "SRPClient::Connect: Error";
}
