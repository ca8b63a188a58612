/*
 * Holds fixed text fragments that log listeners search for inside BES log lines, grouped by
 * component and message number in each constant's name. Fields declared in an interface are
 * implicitly public, static and final, so any class can use them through the interface name.
 * StatusCache looks for the startup, shutdown, engine and connection fragments after each line's
 * header offset to find UP and DOWN events. Those searches are case-sensitive substring matches;
 * only the ROUT30000 words are compared whole and ignoring case.
 */
package com.ibm.tnsqm.mediation.beslog.parser;

public interface SearchStrings {

    public static final String MAGT10000MAILBOXFULL = "mail file is over quota";
    public static final String MAGT20000MAILBOXFULL = "ERR_MAILBOX_FULL";
    public static final String MAGT20221ENCRYPT_FAIL = "CompressEncrypt() failed";
    public static final String MAGT20209DECRYPT_FAIL = "DecryptDecompress() failed";
    /**
     * The trailing space is part of the match, so the log text must have a space right after these
     * words.
     */
    public static final String MAGT30000NUMUSERS_E = "Optimize ThreadPools, total number of started users ";
    public static final String MAGT30000NUMUSERS_D = "Optimize ThreadPools, total number of users ";
    public static final String MAGT30362NUMUSERS_E = "This agent will handle ";
    public static final String MAGT30000ATTACH_FAIL_ID = "Error: TransID";
    public static final String MAGT30000ATTACH_FAIL_TOC = "Table of Contents not available";
    public static final String MAGT30000ATTACH_FAIL_UFE = "Unrecognized file extension";
    public static final String MAGT30000ATTACH_FAIL_EXT = "Extension is not valid";
    public static final String MAGT30000ATTACH_FAIL_UDF = "Unrecognized document format";
    public static final String MAGT30000THREADNAME = "THREADNAME=";
    /**
     * Built by concatenation, this yields exactly the same text as MAGT30000NUMTHREADS_E below.
     */
    public static final String MAGT30000UWTHREAD = MAGT30000THREADNAME + "\"UserWorkerThread";
    public static final String MAGT30005MAPI_ERROR = "MAPI_E_NETWORK_ERROR";
    public static final String MAGT30002OUTOFMEM = "E_OUTOFMEMORY";
    public static final String MAGT30000MEMDUMP = "Memory dump";
    public static final String MAGT20315WAITCOUNT = "WaitCount=";
    public static final String MAGTDBERRORS = "DB=SQL Server,LoginConnectionTimeOut";
    public static final String MAGTNUMTHREADS = "After optimization: total number of worker threads ";
    public static final String MAGT30000NUMTHREADS_E = "THREADNAME=\"UserWorkerThread";

    /**
     * StatusCache also searches for this text and the shutdown text in DISP lines from Exchange
     * servers, not only in MAGT lines.
     */
    public static final String MAGT30064STARTUP1 = "BlackBerry started";
    public static final String MAGT30065SHUTDOWN1 = "Shutdown complete";

    public static final String APBSTARTED = "BESApbEngine has started";
    public static final String APBSTOPPED = "BESApbEngine stopped";

    public static final String MAGT40000OUTCOVERAGE = "out of coverage";
    public static final String MAGT40000INCOVERAGE = "in coverage";

    public static final String DISP20000 = "SRPClient::Connect: Error"; //host not found
    public static final String DISP30310 = "contentType=";

    public static final String HISTORICALSTATS_DEVICEID_NONE = "<none>";

    public static final String MAGT40000_USERACT_SUCCESS = "Completed OTAKEYGEN transaction";
    public static final String MAGT40000_USERACT_E_INCORRECTPWD = "HandleDatabaseChange- Failed to read Cal Sync State use previous value";
    public static final String MAGT40000_USERACT_E_PWDNOTDEFINED = "*** OTAKEYGEN *** Failed to get password for the ACTIVATION request";
    public static final String MAGT40000_USERACT_D_INCORRECTPWD = "*** OTAKEYGEN *** receiving ABORT_TRANSACTION";
    
    /**
     * The text after this tag is trimmed and compared whole, ignoring case, with the three words
     * below. So "Starting" matches, but "Starting engine" does not.
     */
    public static final String ROUT30000_ENGINE = "[ENGINE]";
    public static final String ROUT30000_START = "Starting";
    public static final String ROUT30000_STOP = "Stopping";
    public static final String ROUT30000_FAIL = "failed";
    
    public static final String SRPSTARTED = "[SRP] Connection established";
    /**
     * Same text as DISP20000. A DISP message 20000 containing it marks the SRP connection DOWN.
     */
    public static final String SRPSTOPPED = "SRPClient::Connect: Error";

}
