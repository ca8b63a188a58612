/*
 * Collects per-batch statistics from DISP log lines. The constructor registers one listener per
 * DISP message number with the LogParser. The user listeners keep per-user maximum message sizes
 * by content type in userMap. The general listener counts SRP connect errors per BES in
 * detailsMap. Listeners create entries on first use, getUser/getBES read them, and endOfBatch
 * empties both maps. The 30222 and 30308 listeners share state through UserDISPStats.lastType, so
 * a 30222 line must come before the 30308 line it describes.
 */
package com.ibm.tnsqm.mediation.beslog.parser;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.ibm.tnsqm.mediation.beslog.generic.Acronym;
import com.ibm.tnsqm.mediation.beslog.generic.BESKey;
import com.ibm.tnsqm.mediation.beslog.generic.ConfigWrapper;
import com.ibm.tnsqm.mediation.beslog.generic.Event;
import com.ibm.tnsqm.mediation.beslog.generic.EventListener;
import com.ibm.tnsqm.mediation.beslog.generic.MailServType;

import java.util.HashMap;
import java.util.Map;

/**
 * Maintains state over all log files seen per mailbox
 * 
 */
public class DISPCache {
	private static final CTLogger LOGGER = LoggingManager.getLogger(DISPCache.class);
	private static final String EQUAL_STRING = "=";
	private static final String COMMA_STRING = ",";
	
	/**
	 * envelope/content type
	 */
	enum ContentType {
		/** contentType = CICAL */
		CICAL,
		/** contentType = CMIME */
		CMIME
	}
	
	/**
	 * Cumulative statistics for each user per envelope/content type
	 */
	public static class UserDISPStats {
		/** maximum size of a CICAL (calendar item) smtp message delivered to user */
		int cicalMaxTo;
		/** maximum size of a CMIME (mime coded smtp message) delivered to user */
		int cmimeMaxTo;
		/** maximum size of a CICAL (calendar item) smtp message processed from user */
		int cicalMaxFrom;
		/** maximum size of a CMIME (mime coded smtp message) processed from user */
		int cmimeMaxFrom;
		/** envelope/content type of the last DISP 30222 logged line */
		ContentType lastType;
	}

	/**
	 * SRP errors per BES/file
	 */
	public static class BESDISPStats {
		String besName;
		int totalErrors;
		int hostNotFoundErrors;
		int addressInUseErrors;
		int nonRecoverableErrors;
		int noRouteErrors;
		int connRefusedErrors;
		int connResetErrors;
		int connTimeoutErrors;
		int hostDownErrors;
	}

	/**
	 * Each listener is bound to exactly one DISP message number, so a line reaches a listener only
	 * when its number matches.
	 */
	public DISPCache(LogParser lp, ConfigWrapper cfg) {
		lp.subscribe(Acronym.DISP, 20000, new DISP20000());
		lp.subscribe(Acronym.DISP, 30310, new DISP30310MAXTo());
		lp.subscribe(Acronym.DISP, 30222, new DISP30222MAXFrom_E());
		lp.subscribe(Acronym.DISP, 30308, new DISP30308MAXFrom_E());		
		lp.subscribe(Acronym.DISP, 40700, new DISP40700MAXFrom_D());
	}
	
	/**
	 * Extract field value from DISP log line
	 * @param line complete log line (starting after "]) at beginning
	 * @param sidx search start index
	 * @param name field name, without =
	 * @return value as string or null if field is not found
	 */
	String extractField(String line, int sidx, String name) {
		// Finds the first occurrence of name at or after sidx, then the first '=' after it, and
		// returns the text up to the next comma or the end of the line. For example, name "size"
		// in "type=X, size=2048, id=7" yields "2048".
		int idx1 = line.indexOf(name, sidx);
		if (idx1 == -1) {
			return null;
		}
		idx1 = line.indexOf(EQUAL_STRING, idx1);
		if (idx1 == -1) {
			return null;
		}
		++idx1;
		int idx2 = line.indexOf(COMMA_STRING, idx1);
		if (idx2 == -1) {
			idx2 = line.length();
		}
		return line.substring(idx1, idx2);
	}
	
	/**
	 * Both maps are emptied here, so statistics cover one batch and getUser/getBES return null
	 * afterwards until new lines arrive.
	 */
	public void endOfBatch() {
		userMap.clear();
		detailsMap.clear();
	}
	
	/**
	 * One entry per BES key, created lazily by addBES when a DISP 20000 error line is counted.
	 */
	Map<BESKey, BESDISPStats> detailsMap = new HashMap<BESKey, BESDISPStats>();
	/**
	 * One entry per user name, created lazily by addUser from the user-type listeners.
	 */
	Map<String, UserDISPStats> userMap = new HashMap<String, UserDISPStats>();

	public void close() {
		// do nothing
	}

	public void open() {
		// do nothing
	}
	
	/**
	 * Returns null when no listener has created an entry for this user in the current batch.
	 */
	public UserDISPStats getUser(String uName) {
		return userMap.get(uName);
	}
	
	public BESDISPStats getBES(BESKey besKey) {
		return detailsMap.get(besKey);
	}
	
	/**
	 * Get-or-create, so repeated lines for the same user keep updating a single stats object.
	 */
	private UserDISPStats addUser(String uName) {
		UserDISPStats udd = userMap.get(uName);
		if (udd == null) {
			udd = new UserDISPStats();
			userMap.put(uName, udd);
		}
		return udd;
	}
	
	private BESDISPStats addBES(BESKey besKey) {
		BESDISPStats bdd = detailsMap.get(besKey);
		if (bdd == null) {
			bdd = new BESDISPStats();
			detailsMap.put(besKey, bdd);
		}
		return bdd;
	}
	
	/**
	 * Get maximum envelope sizes that can be send to a user
	 */
	class DISP30310MAXTo implements EventListener {
		private static final String CICAL_STRING = "CICAL";
		private static final String CMIME_STRING = "CMIME";
		private static final String SIZE_STRING = "size";
		public Type getType() {
			return Type.USER;
		}
		
		public boolean process(Event ev) {
			// The type is the text between "contentType=" and the next comma, and the size search
			// starts at that comma. For example, "contentType=CICAL, size=4096" raises cicalMaxTo
			// to 4096 if it was lower. Other types still create the user entry but change no
			// maximum.
			int idx = ev.getLine().indexOf("contentType=", ev.getHeaderOffset());
			if (idx < 0) {
				return false;
			}
			int idx2 = ev.getLine().indexOf(COMMA_STRING, idx + "contentType=".length());
			String type = ev.getLine().substring(idx + "contentType=".length(), idx2);
			
			String szStr = extractField(ev.getLine(), idx2, SIZE_STRING);
			int sz = Integer.parseInt(szStr);
			UserDISPStats udd = addUser(ev.getUserName());
			if (type.equals(CICAL_STRING)) {
				udd.cicalMaxTo = Math.max(udd.cicalMaxTo, sz);
			} else if (type.equals(CMIME_STRING)) {
				udd.cmimeMaxTo = Math.max(udd.cmimeMaxTo, sz);
			}
			return true;
		}
	}
	
	/**
	 * Remember envelope type from DISP 30222
	 */
	class DISP30222MAXFrom_E implements EventListener {
		public Type getType() {
			return Type.USER;
		}
		@Override
		public boolean process(Event ev) {
			// Only Exchange files are handled here; Domino sizes come from DISP 40700.
			if (!ev.getFileDetails().getMsType().equals(MailServType.EXCHANGE)) {
				return false;
			}
			int idx = ev.getLine().indexOf("contentType=", ev.getHeaderOffset());
			if (idx < 0) {
				return false;
			}
			int idx2 = ev.getLine().indexOf(COMMA_STRING, idx + "contentType=".length());
			String type = ev.getLine().substring(idx + "contentType=".length(), idx2);
			ContentType ct = null;
			try {
				// valueOf needs an exact, case-sensitive match with CICAL or CMIME. Any other type
				// returns false and leaves the user untouched.
				ct = ContentType.valueOf(type);
			} catch (IllegalArgumentException iaex) {
				return false;
			}
			UserDISPStats udd = addUser(ev.getUserName());
			// The type is held until the next DISP 30308 line for the same user consumes it.
			udd.lastType = ct;
			return true;
		}
	}
	
	/**
	 * maintain max. message sizes from user
	 */
	class DISP30308MAXFrom_E implements EventListener {
		private static final String SIZE_FIELD = "size";

		public Type getType() {
			return Type.USER;
		}

		@Override
		public boolean process(Event ev) {
			if (!ev.getFileDetails().getMsType().equals(MailServType.EXCHANGE)) {
				return false;
			}
				
			String szStr = extractField(ev.getLine(), ev.getHeaderOffset(), SIZE_FIELD);
			int sz = Integer.parseInt(szStr);
			UserDISPStats udd = addUser(ev.getUserName());
			// A 30308 line with no pending type still creates the user entry but records no size.
			// Resetting lastType afterwards pairs each 30222 type with only one size line.
			if (udd.lastType != null) {
				if (udd.lastType.equals(ContentType.CICAL)) {
					udd.cicalMaxFrom = Math.max(udd.cicalMaxFrom, sz);
				} else if (udd.lastType.equals(ContentType.CMIME)) {
					udd.cmimeMaxFrom = Math.max(udd.cmimeMaxFrom, sz);
				}
				udd.lastType = null;
			}
			return true;
		}
	}
	/**
	 * maintain max. message sizes from user
	 */
	class DISP40700MAXFrom_D implements EventListener {
		private static final String SIZE_FIELD = "size";
		private static final String SUBSTR_FIELDTYPE = "content type=";

		public Type getType() {
			return Type.USER;
		}

		@Override
		public boolean process(Event ev) {
			if (!ev.getFileDetails().getMsType().equals(MailServType.DOMINO)) {
				return false;
			}
			// Domino lines spell the key "content type=" with a space, unlike the Exchange
			// "contentType=".
			int idx = ev.getLine().indexOf(SUBSTR_FIELDTYPE, ev.getHeaderOffset());
			if (idx < 0) {
				return false;
			}
			int idx2 = ev.getLine().indexOf(COMMA_STRING, idx + SUBSTR_FIELDTYPE.length());
			String type = ev.getLine().substring(idx + SUBSTR_FIELDTYPE.length(), idx2);
			
			ContentType ct = null;
			try {
				ct = ContentType.valueOf(type);
			} catch (IllegalArgumentException iaex) {
				return false;
			}

			// The size search starts at the header offset, not after the content type, so the
			// first "size" field anywhere after the header is used.
			String szStr = extractField(ev.getLine(), ev.getHeaderOffset(), SIZE_FIELD);
			int sz = Integer.parseInt(szStr);
			UserDISPStats udd = addUser(ev.getUserName());
			if (ct.equals(ContentType.CICAL)) {
				udd.cicalMaxFrom = Math.max(udd.cicalMaxFrom, sz);
			} else if (ct.equals(ContentType.CMIME)) {
				udd.cmimeMaxFrom = Math.max(udd.cmimeMaxFrom, sz);
			}
			return true;
		}
	}
	
	/**
	 * SRP connect errors per BES
	 */
	class DISP20000 implements EventListener {
		private static final String OPEN_BRACKET = "(";
		private static final String CLOSE_BRACKET = ")";

		public Type getType() {
			return Type.GENERAL;
		}
		
		public boolean process(Event ev) {
			// Extract srp error code
			int idx = ev.getLine().indexOf("SRPClient::Connect: Error", ev.getHeaderOffset());
			if (idx < 0) {
				return false;
			}
			// The error code is the text between the first '(' after the marker and the next ')'.
			// For example, "SRPClient::Connect: Error (10060)" gives 10060, which counts as
			// connTimeoutErrors.
			int idx1 = ev.getLine().indexOf(OPEN_BRACKET, idx + "SRPClient::Connect: Error".length());
			if (idx1 < 0) {
				return false;
			}
			int idx2 = ev.getLine().indexOf(CLOSE_BRACKET, idx1);
			int srpErrorId = Integer.parseInt(ev.getLine().substring(idx1 + 1, idx2));
			
			BESDISPStats bs = addBES(ev.getFileDetails().getBesKey());
			// totalErrors is raised before the switch, so codes outside the listed cases are still
			// counted in the total even though they are logged and return false.
			bs.totalErrors++;
			switch (srpErrorId) {
			case 10060:
				bs.connTimeoutErrors++;
				break;
			case 10054:
				bs.connResetErrors++;
				break;
			case 10061:
				bs.connRefusedErrors++;
				break;
			case 10048:
				bs.addressInUseErrors++;
				break;
			case 10064:
				bs.hostDownErrors++;
				break;
			case 11001:
				bs.hostNotFoundErrors++;
				break;
			case 11003:
				bs.nonRecoverableErrors++;
				break;
			case 10065:
				bs.noRouteErrors++;
				break;
			default:
				LOGGER.warn(100, new Object[]{ev.getLineNo(), srpErrorId});
				return false;
			}
			return true;
		}
	}

}
