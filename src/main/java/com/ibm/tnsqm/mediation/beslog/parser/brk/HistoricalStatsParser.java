package com.ibm.tnsqm.mediation.beslog.parser.brk;

import com.comnitel.sm.mediation.spi.ConfigurationItem;
import com.ibm.tnsqm.mediation.beslog.generic.MailServType;
import com.ibm.tnsqm.mediation.beslog.parser.LogParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Parser class for reading a historical stats file 
 * 
 *
 */
public class HistoricalStatsParser extends BRKOutputParser {

	/**
	 * data for users in relation
	 */
	Map<String, UserHistoricalStats> userCache = new HashMap<String, UserHistoricalStats>();
	int numUsersNoPin = 0;

	int mailServerNameIdx;
	int userNameIdx;
	int emailIdx;
	int dispNameIdx;
	int devicePINIdx;

	int numRepliedForwardedIdx;
	int numOTAFMToIdx;
	int numOTAFMFromIdx;
	int numCICALToIdx;
	int numCICALFromIdx;
	int numCMIMEToIdx;
	int numCMIMEFromIdx;

	boolean isDomino;
	
	/**
	 * Constructor
	 * @param cfg Configuration File
	 * @param lp Log Parser
	 */
	public HistoricalStatsParser(ConfigurationItem cfg, LogParser lp) {
		// The relation file depends on the mail server type's abbreviation in lower case.
		super("resources/agent/relations/historicalstats_" + lp.getMsType().getAbbrev().toLowerCase() + ".xml", 
				"HistoricalStats_.*\\.csv", cfg, lp);
		
		// findNdx throws if any column is missing, so construction fails for an incompatible
		// relation.
		mailServerNameIdx = findNdx(super.relation,"Server");
		userNameIdx = findNdx(super.relation,"User");
		dispNameIdx = findNdx(super.relation,"Disp name");
		devicePINIdx = findNdx(super.relation,"DeviceID");
		
		numRepliedForwardedIdx = findNdx(super.relation,"Replied/Forwarded FROM");
		numOTAFMToIdx = findNdx(super.relation,"OTAFM TO");
		numOTAFMFromIdx = findNdx(super.relation,"OTAFM FROM");
		numCICALToIdx = findNdx(super.relation,"CICAL TO (in bytes)");
		numCICALFromIdx = findNdx(super.relation,"CICAL FROM (in bytes)");
		numCMIMEToIdx = findNdx(super.relation,"CMIME TO (in bytes)");
		numCMIMEFromIdx = findNdx(super.relation,"CMIME FROM (in bytes)");
		
		// check for domino, get addtl fields if so
		if (lp.getMsType().equals(MailServType.DOMINO)) {
			isDomino = true;
			emailIdx = findNdx(super.relation,"Email address");
		}
		else {
			isDomino = false;
		}
	}
	
	@Override
	public void process(Object[] row) {
		// An empty server name is only warned about, and the row is still processed.
		String mailServerName = (String) row[mailServerNameIdx]; 
		if (null == mailServerName || mailServerName.trim().length() == 0) {
			LOGGER.warn(12, new Object[] {mailServerName, "SERVER"});
		}
		else {
			// Rows whose server column starts with this text are skipped entirely.
			if (mailServerName.startsWith("Number of attachment requests")) {
				return;
			}
			if (lrd.getMsType().equals(MailServType.DOMINO)) {
				int idx1 = mailServerName.indexOf("=");
				int idx2 = mailServerName.indexOf("/");
				// Keeps the text between the first '=' and the first '/', e.g. "CN=Srv1/O=Org"
				// gives "Srv1". Without both characters the full name is kept and an error is
				// logged.
				if (idx1 >= 0 && idx2 >=0)
					mailServerName = mailServerName.substring(idx1+1, idx2);
				else {
					LOGGER.error(13, new Object[] {mailServerName, "SERVER"});
				}
			}
		}
		
		String userName = (String) row[userNameIdx];
		
		String email;
		if (isDomino)
			email = (String) row[emailIdx];		
		else
			email = (String) row[userNameIdx];
		
		String displayName = (String) row[dispNameIdx];
		String devicePIN = (String) row[devicePINIdx];
		
		// Counted once per user, on the first row seen for that user.
		if (null != devicePIN && "<none>".equals(devicePIN.trim()) && !userCache.containsKey(userName)) {
			numUsersNoPin++;
		}
			
		// Keyed by user name; the identity fields come only from the first row seen for that user.
		UserHistoricalStats uhs = userCache.get(userName);
		if (null == uhs) {
			uhs = new UserHistoricalStats();
			uhs.setBesName(lrd.getBesName());
			uhs.setMailServer(mailServerName);
			uhs.setMsType(lrd.getMsType());
			uhs.setEmail(email);
			uhs.setDisplayName(displayName);
			uhs.setUserName(userName);	
			uhs.setDevicePIN(devicePIN);
			userCache.put(userName, uhs);
		}

		// A null column leaves the stored value unchanged.
		if (null != row[numRepliedForwardedIdx])
			uhs.setNumRepliedForwardedFrom( (Integer) row[numRepliedForwardedIdx]);
		if (null != row[numOTAFMToIdx])
			uhs.setNumOTAFMTo((Integer) row[numOTAFMToIdx]);
		if (null != row[numOTAFMFromIdx])
			uhs.setNumOTAFMFrom((Integer) row[numOTAFMFromIdx]);
		if (null != row[numCICALToIdx])
			uhs.setNumCICALTo((Integer) row[numCICALToIdx]);
		if (null != row[numCICALFromIdx])
			uhs.setNumCICALFrom((Integer) row[numCICALFromIdx]);
		if (null != row[numCMIMEToIdx])
			uhs.setNumCMIMETo((Integer) row[numCMIMEToIdx]);
		if (null != row[numCMIMEFromIdx])
			uhs.setNumCMIMEFrom((Integer) row[numCMIMEFromIdx]);
	}
	
	/**
	 * Get number of users with no PINs
	 * @return the number of users with no PINs
	 */
	public int getNumUsersNoPIN() {
		return numUsersNoPin;
	}

	/**
	 * Getter function for all rows of cached data
	 * @return all rows of cached data
	 */
	public Map<String, UserHistoricalStats> getRows() {
		// Returns the live cache map, not a copy.
		return userCache;
	}

	/**
	 * Getter for data on a specified user
	 * @param userName User Name (key in Map)
	 * @return data on a specified user, or null if not found
	 */
	public UserHistoricalStats getUser(String userName) {
		return userCache.get(userName);
	}
	
	/**
	 * Clean up cache
	 */
	public void endOfBatch() {
		// The no-PIN counter starts again with the next batch.
		userCache.clear();
		numUsersNoPin = 0;
	}

}
