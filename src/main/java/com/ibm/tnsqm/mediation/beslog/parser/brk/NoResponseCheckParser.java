package com.ibm.tnsqm.mediation.beslog.parser.brk;

import com.comnitel.csv.CSVWriter;
import com.comnitel.sm.mediation.spi.ConfigurationItem;
import com.ibm.tnsqm.mediation.beslog.parser.CauseCode;
import com.ibm.tnsqm.mediation.beslog.parser.CauseType;
import com.ibm.tnsqm.mediation.beslog.parser.LogParser;
import com.ibm.tnsqm.mediation.beslog.parser.TransactionType;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Process AGSy 'NoResponseCheck' task output.
 *
 */
public class NoResponseCheckParser 
    extends BRKOutputParser {

    /**
     * The cache of user details read from the input file.
     */
    Map<String, UserNoResponseDetails> userCache = new HashMap<String, UserNoResponseDetails>();

    /**
     * Constructor.
     *
     * @param cfg The mediation configuration.
     * @param lp the log parser.
     */
    public NoResponseCheckParser(ConfigurationItem cfg, LogParser lp) {
	
	super("resources/agent/relations/noresponsecheck.xml",
	      "NoResponseCheck_.*\\.csv",
	      cfg, lp);
    }

    /**
     * Process a row of data from a AGSy log, adding deltas to the in-memory store.
     *
     * Rows with a value in column 5 are skipped; the user is taken from the
     * second "{...}" group of column 8.
     *
     * @param row The row to process.
     */
    public void process(Object[] row) {
	
	if (row[5] != null) {
	    return;
	}
	
	String lastActivityStr = (String)row[8];
	if (lastActivityStr == null) {
	    return;
	}

	String email = null;
	
	// For example, "{a} x {b} y" yields "b". A value with fewer than two groups, or with no
	// closing brace after the second, counts for nobody. "{a}{}" yields an empty key.
	int idx = lastActivityStr.indexOf("{");
	if (idx >= 0) {
	    idx = lastActivityStr.indexOf("{", idx+1);
	    if (idx >= 0) {
		int idx2 = lastActivityStr.indexOf("}", idx+1);
		if (idx2 >= 0) {
		    email = lastActivityStr.substring(idx + 1, idx2);
		}
	    }
	}

	if (email != null) {
	    UserNoResponseDetails unrd = userCache.get(email);

	    if (unrd == null) {
		unrd = new UserNoResponseDetails();
		userCache.put(email, unrd);
	    }

	    unrd.count++;
	}
    }


    /**
     * Holds the counters for a single user in the organisation.
     *
     */
    public static class UserNoResponseDetails {
	/**
	 * Number of qualifying rows seen for this user across all files parsed.
	 */
	int count;
	public int getCount() { return count; }
    }


    public Map<String, UserNoResponseDetails> getRows() { return userCache; }

    public UserNoResponseDetails getUser(String email) {
        return userCache.get(email);
    }

    /**
     * Writes one record per user with at least one hit. The duration column is always 0, because
     * only occurrences are counted.
     */
    public void generate(CSVWriter out)
	throws IOException {

	for(Map.Entry<String, UserNoResponseDetails> entry : userCache.entrySet()) {

	    String key = entry.getKey();
	    UserNoResponseDetails unrd = entry.getValue();

	    String baseData[] = lp.getUserBaseData(key);

	    String data[] = lp.createUserRow(baseData,
					     CauseType.NONRESPONSIVE_THREAD.getId(),
					     TransactionType.MAIL_SERVER_THREAD.getId(),
					     CauseCode.HUNG_THREAD.getId());

	    if (unrd.getCount() > 0) {

		data[LogParser.COUNT_IDX] = lp.userTds[LogParser.COUNT_IDX].
		    formatForSQLStatement(unrd.getCount());

		data[LogParser.DURATION_IDX] = lp.userTds[LogParser.DURATION_IDX].
		    formatForSQLStatement(0);

		out.writeRecord(Arrays.asList(data));
	    }

	}
    }

}
