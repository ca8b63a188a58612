/*
 * Totals delayed mail and calendar notifications per user from DelayedNotifications CSV files,
 * then writes one output row per user for each kind with a non-zero count. parse first fixes the
 * start of the report day from the log interval, then runs the base directory scan, which calls
 * process for each row. process adds counts and start-to-end durations into the per-user cache,
 * and generate reads that cache afterwards. When a BES time zone is configured, the constructor
 * gives it to the time formats and the calendar, so day boundaries and parsed times use that zone.
 */
package com.ibm.tnsqm.mediation.beslog.parser.brk;

import com.comnitel.csv.CSVWriter;
import com.comnitel.sm.mediation.spi.ConfigurationItem;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.TimeZone;
import com.ibm.tnsqm.mediation.beslog.parser.CauseCode;
import com.ibm.tnsqm.mediation.beslog.parser.CauseType;
import com.ibm.tnsqm.mediation.beslog.parser.LogCompositeRawData;
import com.ibm.tnsqm.mediation.beslog.parser.LogParser;
import com.ibm.tnsqm.mediation.beslog.parser.TransactionType;

import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Delayed Notifications Parser class parses the Delayed Notification file and
 * generates delayed notification rows per user
 * 
 *
 */
public class DelayedNotificationsParser extends BRKOutputParser {

	/**
	 * Class for storing Delayed Notification Stats for a user
	 */
	public static class UserDelayedNotificationStats {
			int numEmailDelays;
			int numCalendarDelays;
			long totalEmailDelayDuration;
			long totalCalendarDelayDuration;
	};
	
	/**
	 * data for users in relation
	 */
	Map<String, UserDelayedNotificationStats> userCache = new HashMap <String, UserDelayedNotificationStats>();
	SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	SimpleDateFormat hf = new SimpleDateFormat("HH:mm:ss");
	Calendar cal = Calendar.getInstance();
	String yStr;
	/**
	 * Midnight of the report day in milliseconds, set by parse before any row is processed.
	 */
	long startOfDay = 0;


	/**
	 * Parse Log File
	 * @param lrd
	 *            data
	 */
	public void parse(LogCompositeRawData lrd) {
		// get base day of this report by pulling the year, month, day from the
		// Log Interval
		cal.setTime(lrd.getLocalTimeInterval().getStart());
		yStr = "" + cal.get(Calendar.YEAR) + "/";

		// Cutting the time back to midnight gives the base that each row's time of day is added
		// to.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		startOfDay = cal.getTimeInMillis();

		super.parse(lrd);
	}
	
	/**
	 * Parser Constructor
	 * @param cfg Configuration File
	 * @param lp Log Parser Pipe
	 */
	public DelayedNotificationsParser(ConfigurationItem cfg, LogParser lp) {
		super("resources/agent/relations/delayednotifications.xml", "DelayedNotifications_.*\\.csv", cfg, lp);

		// Without a BES time zone, the formats and the calendar keep their default zone.
		TimeZone tz = lp.getTZU().getBESTimeZone();
		if (tz != null) {
			df.setTimeZone(tz);
			hf.setTimeZone(tz);
			cal.setTimeZone(tz);
		}
	}

	@Override
	public void process(Object[] row) {

		String email = (String) row[1];
		if (null == email || email.trim().length() == 0) {
			LOGGER.error(12, new Object[] {email, "EMAIL"});
			return;
		}

		// A row without a count, like one without an email, is logged and dropped before any cache
		// entry is made.
		Integer count = (Integer) row[7];
		if (null == count) {
			LOGGER.error(12, new Object[] {count, "COUNT"});
			return;
		}
		
		long start = 0, end = 0;
		
		String startStr = (String) row[5];		
		if (null != startStr) {
			try {
				// The same base is added to both start and end, so only their difference is used:
				// 10:00:00 to 10:05:30 gives 330000 ms.
				start = hf.parse(startStr).getTime() + startOfDay;
			}
			catch (ParseException pex) {
				LOGGER.error(12, new Object[] {startStr, "START"});
				return;
			}
		}

		String endStr = (String) row[6];			
		if (null != endStr) {
			try {
				end = hf.parse(endStr).getTime() + startOfDay;
			}
			catch (ParseException pex) {
				LOGGER.error(12, new Object[] {endStr, "END"});
				return;
			}
		}
		
		// An end time earlier than the start gives a negative duration. Without a start or an end
		// there is nothing to measure, and the duration is 0.
		long duration = (null == startStr || null == endStr) ? 0 : end - start;

		// The user entry is created before the type is checked, so a row of any other type leaves
		// a zeroed entry for which generate writes nothing.
		UserDelayedNotificationStats udns = userCache.get(email);
		if (null == udns) {
			udns = new UserDelayedNotificationStats();
			userCache.put(email, udns);
		}

		String typeStr = (String) row[8];
		
		// Counts and durations build up across rows and files for the same email.
		if (typeStr.equals("Mail")) {
			udns.numEmailDelays += count;
			udns.totalEmailDelayDuration += duration;
		}
		else if (typeStr.equals("Calendar")) {
			udns.numCalendarDelays += count;
			udns.totalCalendarDelayDuration += duration;			
		}
		else {
			return;
		}

	}

	public void generate(CSVWriter out) throws IOException {
		for (Map.Entry<String, UserDelayedNotificationStats> entry : userCache
				.entrySet()) {
			String key = entry.getKey();
			UserDelayedNotificationStats udns = entry.getValue();
			String[] baseData = lp.getUserBaseData(key);

			String data[] = null;

			// A user gets an email row, a calendar row, both or neither, depending on which counts
			// are positive.
			if (udns.numEmailDelays > 0) {
				data = lp.createUserRow(baseData, CauseType.MESSAGE_DELAY.getId(),
						TransactionType.DELAYED_NOTIFICATION.getId(), CauseCode.EMAIL_DELAY.getId());
				
				data[LogParser.COUNT_IDX] = lp.userTds[LogParser.COUNT_IDX].formatForSQLStatement(udns.numEmailDelays);
				// The summed milliseconds are converted to minutes for the duration cell.
				data[LogParser.DURATION_IDX] = lp.userTds[LogParser.DURATION_IDX].formatForSQLStatement(LogParser.milliToMin(udns.totalEmailDelayDuration));
				out.writeRecord(Arrays.asList(data));
			}

			if (udns.numCalendarDelays > 0) {
				data = lp.createUserRow(baseData, CauseType.MESSAGE_DELAY.getId(),
						TransactionType.DELAYED_NOTIFICATION.getId(), CauseCode.CALENDAR_DELAY.getId());
				
				data[LogParser.COUNT_IDX] = lp.userTds[LogParser.COUNT_IDX].formatForSQLStatement(udns.numCalendarDelays);
				data[LogParser.DURATION_IDX] = lp.userTds[LogParser.DURATION_IDX].formatForSQLStatement(LogParser.milliToMin(udns.totalCalendarDelayDuration));
				out.writeRecord(Arrays.asList(data));
			}
		}		
	}
}
