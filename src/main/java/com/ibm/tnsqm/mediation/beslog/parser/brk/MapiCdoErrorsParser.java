package com.ibm.tnsqm.mediation.beslog.parser.brk;

import com.comnitel.csv.CSVWriter;
import com.comnitel.sm.mediation.spi.ConfigurationItem;
import com.ibm.tnsqm.mediation.beslog.parser.CauseType;
import com.ibm.tnsqm.mediation.beslog.parser.LogParser;
import com.ibm.tnsqm.mediation.beslog.parser.TransactionType;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Parser for MAPI/CDO errors
 * 
 *
 */
public class MapiCdoErrorsParser extends BRKOutputParser {

	/**
	 * Class for storing MAPI/CDO data for a user
	 */
	public static class UserMapiCdoErrors {
		Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
		
		/**
		 * Returns the live map of error code to occurrence count.
		 */
		public Map<Integer, Integer> getCounts() {
			return counts;
		}
	};

	/**
	 * data for users in relation
	 */
	Map<String, UserMapiCdoErrors> userCache = new HashMap<String, UserMapiCdoErrors>();
	private static final String SERVERSTR = "SERVER";
	
	/**
	 * Parser Constructor
	 * @param cfg Configuration File
	 * @param lp Log Parser Pipe
	 */
	public MapiCdoErrorsParser(ConfigurationItem cfg, LogParser lp) {
		super("resources/agent/relations/mapicdoerrors.xml", "MapiCdoErrors_.*\\.csv", cfg, lp);
	}

	@Override
	public void process(Object[] row) {
		String email = (String) row[1];
		if (null == email || email.trim().length() == 0) {
			LOGGER.error(12, new Object[] {email, "EMAIL"});
			return;
		}
		// Rows whose email column is exactly "SERVER" are skipped.
		if (email.equals(SERVERSTR))
			return;
		
		// have valid email
		String errorStr = (String) row[5];
		Integer hex = null;
		if (null != errorStr) {
			// the first paren must exist; values are taken from the parens after it
			int idx = errorStr.indexOf("(");
			if (idx >= 0) {
				// get string out of parens
				int idx2 = 0;
				do {
					idx = errorStr.indexOf("(", idx+1);
					// if none, give up
					if (idx >= 0) {
						// if none, give up
						idx2 = errorStr.indexOf(")", idx+1);
						if (idx2 >= 0) {
							String hexStr = errorStr.substring(idx+1, idx2);
							// parse hex value after its two-character prefix
							try {
								int len = idx2 - idx - 1;
								if (len >= 2)
									hex = (int) Long.parseLong(hexStr.substring(2), 16);
							} catch (NumberFormatException nfex) {
								// couldn't get anything
								
							}
							// Every group that fails to parse is logged.
							if (null == hex)
								LOGGER.error(505, new Object[] {hexStr});
						}
					}
				} while ((null == hex) && idx >=0 && idx2 >= 0);
			}
		}

		// Rows with no parsable code are not counted, and no user entry is created for them.
		if (null != hex) {
			UserMapiCdoErrors umce = userCache.get(email);
			if (null == umce) {
				umce = new UserMapiCdoErrors();
				userCache.put(email, umce);
			}
			Integer tot = umce.counts.get(hex);
			if (null != tot) {
				tot++;
				umce.counts.put(hex, tot);
			}
			else {
				umce.counts.put(hex, 1);
			}
		}
	}
	
	/**
	 * Getter function for all rows of cached data
	 * @return all rows of cached data
	 */
	public Map<String, UserMapiCdoErrors> getRows() {
		return userCache;
	}

	/**
	 * Getter for data on a specified user
	 * @param email Email Name (key in Map)
	 * @return data on a specified user, or null if not found
	 */
	public UserMapiCdoErrors getUser(String email) {
		return userCache.get(email);
	}

	public void generate(CSVWriter out) throws IOException {
		for (Map.Entry<String, UserMapiCdoErrors> entry : userCache
				.entrySet()) {
			String email = entry.getKey();
			UserMapiCdoErrors umce = entry.getValue();
			Map<Integer,Integer> counts = umce.getCounts();
			
			for (Map.Entry<Integer, Integer> e : counts.entrySet()) {
				String[] baseData = lp.getUserBaseData(email);
				String[] data = lp.createUserRow(
						baseData, CauseType.MAPI_CDO_ERRORS.getId(),
						TransactionType.MAIL_SERVER_THREAD.getId(), e.getKey());
				if (e.getValue() > 0) {
					data[LogParser.COUNT_IDX] = lp.userTds[LogParser.COUNT_IDX].formatForSQLStatement(e.getValue());
					// These rows carry no duration, so 0 is written.
					data[LogParser.DURATION_IDX] = lp.userTds[LogParser.DURATION_IDX].formatForSQLStatement(0);
					out.writeRecord(Arrays.asList(data));
				}
			}
		}		
	}
	
}
