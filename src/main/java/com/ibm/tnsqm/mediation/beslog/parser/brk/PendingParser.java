/*
 * Reads rows of Pending CSV output and keeps, for each user, the latest pending count and the
 * count on rows whose High cell starts with '*'. Users are keyed by email, or by common name on
 * Domino servers. generate later writes one CSV record per user with a positive latest count: base
 * columns from the log parser, the count, a zero duration and the max pending count in column 23.
 */
package com.ibm.tnsqm.mediation.beslog.parser.brk;

import com.comnitel.csv.CSVWriter;
import com.comnitel.sm.mediation.spi.ConfigurationItem;
import com.ibm.tnsqm.mediation.beslog.generic.MailServType;
import com.ibm.tnsqm.mediation.beslog.parser.CauseCode;
import com.ibm.tnsqm.mediation.beslog.parser.CauseType;
import com.ibm.tnsqm.mediation.beslog.parser.LogParser;
import com.ibm.tnsqm.mediation.beslog.parser.TransactionType;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Process AGS 'Pending' task output. 
 *
 */
public class PendingParser
    extends BRKOutputParser {

    /**
     * Per-user pending details keyed by email, or by common name on Domino.
     */
    Map<String, UserPendingDetails> userCache = new HashMap<String, UserPendingDetails>();

    int pendingIdx;
    int highIdx;
    int eMailAddressIdx;
    int commonNameIdx;
    /**
     * Set once in the constructor; commonNameIdx is resolved only when this is true.
     */
    boolean isDomino = false;

    public PendingParser(ConfigurationItem cfg, LogParser lp) {

	super("resources/agent/relations/pending_"+lp.getMsType().getAbbrev().toLowerCase()+".xml",
	      "Pending_.*\\.csv", cfg, lp);

	pendingIdx = findNdx(super.relation, "Pending");
	highIdx = findNdx(super.relation, "High");
	eMailAddressIdx = findNdx(super.relation, "Email address");

	if (lp.getMsType().equals(MailServType.DOMINO)) {
	    isDomino = true;
	    commonNameIdx = findNdx(super.relation, "Commonname");
	}
    }

    public void process(Object[] row) {

	// Every row needs an email, even on Domino, where it is only used in log messages.
	String email = (String)row[eMailAddressIdx];

	if (email == null || email.trim().length() == 0) {
	    LOGGER.error(12, new Object[] { email, "EMAIL" });
	    return;
	}
	
	// Where Domino is involved the entries are aggregated by common name
	// rather than by eMailAddress.

	// Default user to email - when not Domino
	String userKey = email;

	if (isDomino) {
	    String commonName = (String)row[commonNameIdx];
	    if (commonName == null || commonName.trim().length() == 0) {
		LOGGER.error(12, new Object[] { email, "COMMONNAME" });
		return;
	    }
	    userKey = commonName;
	}

	// The user is registered before the counts are checked, so a row with no pending value still
	// leaves an entry, at zero counts.
	UserPendingDetails upd = addUser(userKey);

	Integer pending = null;

	if (row[pendingIdx] != null) {
	    pending = (Integer)(row[pendingIdx]);
	    // This overwrites rather than adds, so the last row with a value wins.
	    upd.latestCount = pending;
	}


	if (row[highIdx] != null) {
	    String highStr = ((String)row[highIdx]).trim();
	    // A leading '*' marks the high row. maxCount is set only when that row also has a pending
	    // value; for example, High "*" with Pending 7 sets it to 7.
	    if (highStr.length() > 0 && highStr.charAt(0) == '*' && pending != null) {
		upd.maxCount = pending;
	    }
	}
    }

    private UserPendingDetails addUser(String key) {

	UserPendingDetails upd = userCache.get(key);

	if (upd == null) {
	    upd = new UserPendingDetails();
	    userCache.put(key, upd);
	}
	
	return upd;
    }

    public static class UserPendingDetails {
	public int latestCount;
	public int maxCount;
    }

    public Map<String, UserPendingDetails> getRows() { return userCache; }

    public UserPendingDetails getUser(String key) {
        return userCache.get(key);
    }

    public void generate(CSVWriter out)
	throws IOException {

	for(Map.Entry<String, UserPendingDetails> entry : userCache.entrySet()) {

	    String key = entry.getKey();
	    UserPendingDetails upd = entry.getValue();

	    String[] baseData = lp.getUserBaseData(key);

	    String[] data = lp.createUserRow(baseData,
					     CauseType.MESSAGE_PENDING.getId(),
					     TransactionType.MESSAGE_TO_HANDHELD.getId(),
					     CauseCode.PENDING.getId());

	    // Users whose latest count is 0 produce no record, even if maxCount is set.
	    if (upd.latestCount > 0) {

		data[LogParser.COUNT_IDX] = lp.userTds[LogParser.COUNT_IDX].
		    formatForSQLStatement(upd.latestCount);

		data[LogParser.DURATION_IDX] = lp.userTds[LogParser.DURATION_IDX].
		    formatForSQLStatement(0);

		// max pending column
		data[23] = lp.userTds[23].
		    formatForSQLStatement(upd.maxCount);
		
		out.writeRecord(Arrays.asList(data));
	    }
	}
    }
}
