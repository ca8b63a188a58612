/*
 * Turns each availability-index CSV row into per-user rescan counts and durations, then writes one
 * output row per user for each rescan cause. The constructor finds, for every RescanCauseCode, the
 * relation columns that hold its count and its duration, and stores those positions on the enum
 * constants themselves. process reads each row through those positions, and generate later walks
 * the cache and emits rows through the LogParser helpers. process must run over all rows before
 * generate is called. Because the positions live on the enum, every instance shares them.
 */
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
 * Availability Index Parser
 * 
 *
 */
public class AvailIndexParser extends BRKOutputParser {

	/**
	 * enumeration for cause data
	 */
	public enum RescanCauseCode {
		
		/**
		 * Each constant pairs a display name and cause code with the relation column names for its
		 * count and total duration; its ordinal is also its slot in UserAvailIndexStats.stats.
		 */
		TOTAL_BUSY_RESCAN("Total Busy Rescan", 1, "Operation Count", "Busy Time"),
		MESSAGE_RESCAN("Message Rescan", 2,"MESSAGE_RESCAN Count", "MESSAGE_RESCAN Total in seconds"),
		CALENDAR_RESCAN("Calendar Rescan", 3, "CALENDAR_RESCAN Count", "CALENDAR_RESCAN Total in seconds"),
		MESSAGE_STATUS("Message Status", 4, "MESSAGE_STATUS_RESCAN Count", "MESSAGE_STATUS_RESCAN Total in seconds"),
		PIN_MEMO_RESCAN("PIN Memo Rescan", 5, "PIM_MEMO_RESCAN Count", "PIM_MEMO_RESCAN Total in seconds"),
		PIM_TASK("PIM Task", 6, "PIM_TASK_RESCAN Count", "PIM_TASK_RESCAN Total in seconds"), 
		EMAIL_RECONCILIATION("Email Reconciliation", 1, "EMAIL_RECONCILIATION Count", "EMAIL_RECONCILIATION Total in seconds");

		private String name;
		private int causeCode;
		private String countField;
		private String durationField;
		/**
		 * Column positions are set by the AvailIndexParser constructor and stay 0 until then.
		 */
		private int countIdx;
		private int durationIdx;

		private RescanCauseCode(String name, int causeCode, String countField, String durationField) {
			this.name = name;
			this.causeCode = causeCode;
			this.countField = countField;
			this.durationField = durationField;
		}

		/**
		 * @return the name
		 */
		public String getName() {
			return name;
		}

		/**
		 * @return the causeCode
		 */
		public int getCauseCode() {
			return causeCode;
		}

		/**
		 * @return the countField
		 */
		public String getCountField() {
			return countField;
		}

		/**
		 * @return the durationField
		 */
		public String getDurationField() {
			return durationField;
		}

		/**
		 * @param countIdx
		 *            the countIdx to set
		 */
		public void setCountIdx(int countIdx) {
			this.countIdx = countIdx;
		}

		/**
		 * @param durationIdx
		 *            the durationIdx to set
		 */
		public void setDurationIdx(int durationIdx) {
			this.durationIdx = durationIdx;
		}

		/**
		 * @return the countIdx
		 */
		public int getCountIdx() {
			return countIdx;
		}

		/**
		 * @return the durationIdx
		 */
		public int getDurationIdx() {
			return durationIdx;
		}
	};

	/**
	 * Class for storing cause data for a user
	 */
	static class AvailIndexStats {
		int count;
		long totalDuration;
	}

	public static class UserAvailIndexStats {
		/**
		 * One slot per RescanCauseCode ordinal, seven in all, and process fills each of them.
		 */
		AvailIndexStats[] stats = new AvailIndexStats[7];
	}
	
	/**
	 * data for users in relation
	 */
	Map<String, UserAvailIndexStats> userCache = new HashMap<String, UserAvailIndexStats>();

	/**
	 * Parser Constructor
	 * @param cfg Configuration File
	 * @param lp Log Parser Pipe
	 */
	public AvailIndexParser(ConfigurationItem cfg, LogParser lp) {
		super("resources/agent/relations/availindex.xml", "AvailIndex_.*\\.csv", cfg, lp);
		
		// This overwrites the positions on the shared enum constants, so the relation loaded last
		// decides them for every instance.
		for (RescanCauseCode rcc : RescanCauseCode.values()) {
			rcc.setCountIdx(relation.lookupIndex(rcc.getCountField()));
			rcc.setDurationIdx(relation.lookupIndex(rcc.getDurationField()));
		}
	}

	
	@Override
	public void process(Object[] row) {
		String email = (String) row[1];
		if (null == email || email.trim().length() == 0) {
			LOGGER.error(12, new Object[] {email, "EMAIL"});
			return;
		}
		
		// got valid email
		UserAvailIndexStats uais = new UserAvailIndexStats();
		// A later row with the same email replaces this entry rather than adding to it.
		userCache.put(email, uais);
		
		for (RescanCauseCode rcc : RescanCauseCode.values()) {
			
			AvailIndexStats ais = new AvailIndexStats();
			uais.stats[rcc.ordinal()] = ais;
			Double count = (Double) row[rcc.getCountIdx()];
			if (null != count) {
				// Rounds half up to the nearest whole count: 2.4 becomes 2, and 2.5 becomes 3.
				ais.count = (int) (count + .5);
			}
			
			// A null cell leaves the count or duration at 0, so every slot still holds a stats
			// object when generate reads it.
			Integer duration = (Integer) row[rcc.getDurationIdx()];
			if (null != duration)
				ais.totalDuration = duration;
		}
	}


	public void generate(CSVWriter out) throws IOException {
		for (Map.Entry<String, UserAvailIndexStats> entry : userCache.entrySet()) {
			String key = entry.getKey();
			UserAvailIndexStats uais = entry.getValue();
			String[] baseData = lp.getUserBaseData(key);
			for (RescanCauseCode rcc : RescanCauseCode.values()) {
				int count = uais.stats[rcc.ordinal()].count;
				long totalDuration = uais.stats[rcc.ordinal()].totalDuration;
				
				// Email reconciliation is reported under the message reconciliation cause and
				// transaction types; every other code counts as rescan activity.
				int ct = 0, tt = 0;
				if (rcc.equals(RescanCauseCode.EMAIL_RECONCILIATION)) {
					ct = CauseType.MESSAGE_RECONCILIATION.getId();
					tt = TransactionType.EMAIL_RECONCILIATION.getId();
				}
				else {
					ct = CauseType.RESCAN_ACTIVITY.getId();
					tt = TransactionType.MESSAGE_RESCAN.getId();
				}
				// A row is written for every cause code, including those whose count and duration
				// are both 0.
				String[] data = lp.createUserRow(baseData, ct, tt, rcc.getCauseCode());
				data[LogParser.COUNT_IDX] = lp.userTds[LogParser.COUNT_IDX].formatForSQLStatement(count);
				// The duration cell holds seconds, which are converted to minutes before
				// formatting.
				data[LogParser.DURATION_IDX] = lp.userTds[LogParser.DURATION_IDX].formatForSQLStatement(LogParser.secToMin(totalDuration));
				out.writeRecord(Arrays.asList(data));
			}
		}
	}
}
