/*
 * Turns rows of BES message-flow CSV logs into per-user delivery statistics, and joins the rows of
 * one message across rows and batches through a shared MessageCache. parse sets the year string,
 * start-of-day values and the cache's current start from the interval start before handing on to
 * the base class's parse. process reads those fields for each row, so they must be set before any
 * row is handled. process checks a row and parses its times. An incomplete status stores those
 * times in the cache under the AGT tag; any other status computes a duration and a total time,
 * taking missing times from the cache entry it removes. Results accumulate in userCache, keyed by
 * user email, and are read through getRows and getUser.
 */
package com.ibm.tnsqm.mediation.beslog.parser.brk;

import com.comnitel.sm.mediation.spi.ConfigurationItem;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.TimeZone;
import com.ibm.tnsqm.mediation.beslog.parser.LogCompositeRawData;
import com.ibm.tnsqm.mediation.beslog.parser.LogParser;
import com.ibm.tnsqm.mediation.beslog.parser.MessageCache;
import com.ibm.tnsqm.mediation.beslog.parser.TransactionType;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MessageFlowParser extends BRKOutputParser {
	
	/**
	 * Totals for one status slot: how many rows landed there, and the sum and maximum of their
	 * durations in milliseconds. Rows with an incomplete status add to count only.
	 */
	public static class CauseCodeStats {
		public int count;
		public long totalDuration;
		public long maxDuration;
	}
	
	/**
	 * Per-user totals. Of these fields, process updates only retryCnt, totalTime, totalTimeMax and
	 * the two slot arrays. A slot stays null until a row with that status index arrives.
	 */
	public static class MessageFlowStats {
		public long serverTimeDelMax;
		public long serverTimeSendMax;
		public long totalMFHDuration;
		public long totalMTHDuration;
		public long totalTime;
		public long totalTimeMax;
		public int retryCnt;
		public CauseCodeStats[] mthStats = new CauseCodeStats[6];		// one slot for each val of AGT Status except 'Sent'
		public CauseCodeStats[] mfhStats = new CauseCodeStats[1];		// only one slot for val of 'Sent'
	}
	
	/**
	 * Column header names of the message-flow relation. The constructor finds each column's
	 * position by this name, and through toString the constants also serve as field labels in log
	 * messages.
	 */
	enum MESSAGE_FLOW {
		SERVER("Server"),
		USER("User"),
		AGT_TAG("AGT Tag"),
		AGT_STATUS("Agt Status"),
		POSTED("Posted"),
		MAIL_DELSENT("Mail Del/Sent"),
		DISP_RECV("Disp Recv"),
		STATUS_TIME("Status time"),
		RETRY_CNT("Retry CNT"),
		TYPE("Type");

        private String name;
            
        private MESSAGE_FLOW (String name) {
            this.name = name;
        }
            
        public String getName() {
            return name;
        }
            
        @Override
        public String toString() {
            return getName();
        }
     }
	
	/**
	 * Values of the AGT status column. idx is the status's slot in mthStats (0 to 5) or mfhStats
	 * (0), according to its direction. INCOMPLETE also stands for a blank column, and with idx 0
	 * it fits either array.
	 */
	public enum AgtStatus {
		INCOMPLETE("Incomplete", 0, TransactionType.MESSAGE_TO_HANDHELD, 0), 
		DELIVERED("Delivered", 1, TransactionType.MESSAGE_TO_HANDHELD,  1), 
		EXPIRED("Expired", 2, TransactionType.MESSAGE_TO_HANDHELD,  2), 
		FILTERED("Filtered", 3, TransactionType.MESSAGE_TO_HANDHELD,  3), 
		CANCELLED("Cancelled", 4, TransactionType.MESSAGE_TO_HANDHELD,  4), 
		ERROR("Error", 5, TransactionType.MESSAGE_TO_HANDHELD, 5), 
		SENT("Sent", 1, TransactionType.MESSAGE_FROM_HANDHELD, 0);

		private String desc;
		private int causeCode;
		private int idx;
		private TransactionType type;

		private AgtStatus(String desc, int causeCode, TransactionType type, int idx) {
			this.desc = desc;
			this.causeCode = causeCode;
			this.type = type;
			this.idx = idx;
		}

		public String getDesc() {
			return desc;
		}
		
		public int getCauseCode() {
			return causeCode;
		}
		
		public TransactionType getType() {
			return type;
		}
		
		public int getIdx() {
			return idx;
		}

		/**
		 * Uses an exact, case-sensitive match on the description, with no trimming. A null or
		 * blank value means INCOMPLETE, and an unknown value returns null, which process treats as
		 * a bad row. For example, "Delivered" gives DELIVERED, while "delivered" or " Delivered"
		 * gives null.
		 */
		public static AgtStatus resolve(String desc) {
			if (desc == null || desc.trim().length() == 0) 
				return INCOMPLETE;
			for (AgtStatus as : values()) {
				if (desc.equals(as.getDesc())) {
					return as;
				}
			}
			return null;
		}
	}
	
	// userCache is keyed by user email address
	Map<String, MessageFlowStats> userCache = new HashMap<String, MessageFlowStats>();

	/**
	 * Every time column is parsed with this pattern after process has inserted any missing year or
	 * date into the string.
	 */
	SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
    SimpleDateFormat startOfDayf = new SimpleDateFormat("MM/dd/yyyy");		// used to derive epoch for start of day
	SimpleDateFormat hf = new SimpleDateFormat("HH:mm:ss");
	Calendar cal = Calendar.getInstance();
	/**
	 * Holds "/" + year + " " and is spliced into month/day values that lack a year. parse sets it
	 * for each interval.
	 */
	String yStr;
	long startOfDay = 0;
	/**
	 * Month/day/year of the interval's day. It is put in front of columns that hold only a time of
	 * day.
	 */
	String startOfDayStr = null;
	MessageCache messageCache;
	
	/**
	 * Column positions in each row, looked up once in the constructor from the relation's header
	 * names.
	 */
	int mailServerNameIdx;
	int emailIdx;
	int agtTagIdx;
	int agtStatusIdx;
	int postedIdx;
	int mailDelSentIdx;
	int dispRecvIdx;
	int statusTimeIdx;
	int typeIdx;
	int retryCntIdx;

	private static String TYPE_MTH = "MTH";
	private static String TYPE_MFH = "MFH";
	
	/**
	 * The relation file is picked by the log parser's MS type abbreviation in lower case, and only
	 * files matching MessageFlow_*.csv are read. When the BES time zone is known, all formats and
	 * the calendar use it, so the dates built here are parsed in the same zone.
	 */
	public MessageFlowParser(ConfigurationItem cfg, LogParser lp, MessageCache messageCache) {
		super ("resources/agent/relations/messageflow_" + lp.getMsType().getAbbrev().toLowerCase() + ".xml", "MessageFlow_.*\\.csv", cfg, lp);
		this.messageCache = messageCache;
		mailServerNameIdx = findNdx(super.relation, MESSAGE_FLOW.SERVER.getName());
		emailIdx = findNdx(super.relation, MESSAGE_FLOW.USER.getName());
		agtTagIdx = findNdx(super.relation, MESSAGE_FLOW.AGT_TAG.getName());
		agtStatusIdx = findNdx(super.relation, MESSAGE_FLOW.AGT_STATUS.getName());
		postedIdx = findNdx(super.relation, MESSAGE_FLOW.POSTED.getName());
		mailDelSentIdx = findNdx(super.relation, MESSAGE_FLOW.MAIL_DELSENT.getName());
		dispRecvIdx = findNdx(super.relation, MESSAGE_FLOW.DISP_RECV.getName());
		statusTimeIdx = findNdx(super.relation, MESSAGE_FLOW.STATUS_TIME.getName());
		retryCntIdx = findNdx(super.relation, MESSAGE_FLOW.RETRY_CNT.getName());
		typeIdx = findNdx(super.relation, MESSAGE_FLOW.TYPE.getName());
		TimeZone tz = lp.getTZU().getBESTimeZone();
		if (tz != null) {
			df.setTimeZone(tz);
			startOfDayf.setTimeZone(tz);
			hf.setTimeZone(tz);
			cal.setTimeZone(tz);
		}
	}
	
	/**
	 * cal is moved to the interval start and then truncated to midnight. yStr therefore takes the
	 * start's year, and startOfDayStr its day; all bare times in the file are placed on that day.
	 */
	@Override
	public void parse(LogCompositeRawData lrd) {
		cal.setTime(lrd.getLocalTimeInterval().getStart());
		this.messageCache.setCurrentStart(lrd.getLocalTimeInterval().getStart().getTime());
		yStr = "/" + cal.get(Calendar.YEAR) + " ";		// derives year for all date/times in file because BES logs do not give this
		// calc epoch for start of day so can create epoch for other date/times in the day
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);	
		cal.set(Calendar.MILLISECOND, 0);
		this.startOfDay = cal.getTimeInMillis();
		this.startOfDayStr = startOfDayf.format(cal.getTime());
		super.parse(lrd);
	}


	/**
	 * Handles one row. Any failed check or parse logs an error and returns without touching the
	 * stats or the cache. The four flags record which times the row lacks, so that the cache can
	 * supply them.
	 */
	@Override
	public void process(Object[] row) {

		boolean noMailDelSentTime = false;
		boolean noDiscRecvTime = false;
		boolean noPostedTime = false;
		boolean incomplete = false;
		
		// email
		String email = (String) row[emailIdx]; 
		if (email == null || email.trim().length() == 0) {
			LOGGER.error(12, new Object[] {email, MESSAGE_FLOW.USER});
			return;
		}
		
		// AGT Tag
		String agtTag = (String) row[agtTagIdx]; 
		if (agtTag == null || agtTag.trim().length() == 0) {
			LOGGER.error(12, new Object[] {email, MESSAGE_FLOW.AGT_TAG});
			return;
		}

		// type
		String typeStr = (String) row[typeIdx];
		// A null type is reported here. Any other value that is not exactly MTH or MFH, a blank
		// one included, is reported below with the label TYPE.
		if (typeStr == null) {
			LOGGER.error(12, new Object[] {typeStr, MESSAGE_FLOW.TYPE});
			return;
		}
		TransactionType tt = null;

		if (typeStr.equals(TYPE_MTH)) {
			tt = TransactionType.MESSAGE_TO_HANDHELD;
		}
		else {
			if (typeStr.equals(TYPE_MFH)) {
				tt = TransactionType.MESSAGE_FROM_HANDHELD;
			}
			else {
				LOGGER.error(12, new Object[] {typeStr, "TYPE"});
				return;
			}
		}

		// agtStatus - resolve to object
		String agtStatusStr = (String) row[agtStatusIdx];
		AgtStatus agtStatus = AgtStatus.resolve(agtStatusStr);
		if (agtStatus == null) {
			LOGGER.error(12, new Object[] {agtStatusStr, MESSAGE_FLOW.AGT_STATUS});
			return;
		}
		// A status of the other direction is warned about. A blank status (INCOMPLETE) belongs to
		// either direction and the row proceeds; any other such status has no slot in the row
		// type's stats array, and the row is dropped.
		if (agtStatus.getType() != tt) {
			LOGGER.warn(112, new Object[] {typeStr, agtStatusStr});
			if (agtStatus != AgtStatus.INCOMPLETE) {
				return;
			}
		}

		// posted
		long postedTime = 0L;
		// Posted time is read only for to-handheld rows. A from-handheld row keeps 0 here, with
		// noPostedTime false.
		if (tt.equals(TransactionType.MESSAGE_TO_HANDHELD)) {
			if (row[postedIdx] == null) {
				noPostedTime = true;
				incomplete = true;
			}
			else {
				try {
					String dateStr = (String) row[postedIdx];
					// The column holds "MM/dd HH:mm:ss". The first five characters are kept, yStr
					// adds "/yyyy ", and the character at index 5 is skipped, which gives
					// "MM/dd/yyyy HH:mm:ss". A value shorter than six characters throws
					// StringIndexOutOfBoundsException, which this catch does not handle.
					String dayMonthStr = dateStr.substring(0,5);
					StringBuilder buf = new StringBuilder(dayMonthStr);
					buf.append(yStr);
					buf.append(dateStr.substring(6));
					postedTime = df.parse(buf.toString()).getTime();		// date string with year inserted is in this.df format
				}
				catch (ParseException pex) {
					LOGGER.error(12, new Object[] {typeStr, MESSAGE_FLOW.POSTED});
					return;
				}	
				if (LOGGER.isDebug4On()) {
					LOGGER.debug4(LOGGER.localise(1100, new Object[] {MESSAGE_FLOW.POSTED, new Date(postedTime)}));
				}
			}
		}
		
		// del/sent
		long mailDelSentTime = 0L;
		// A missing del/sent time marks the row incomplete in either direction.
		if (row[mailDelSentIdx] == null) {
			incomplete = true;
			noMailDelSentTime = true;
		}
		else {
			String mailDelSentStr = null;
			try {
				switch (tt) {
					case MESSAGE_TO_HANDHELD:
						String dateStr = (String) row[mailDelSentIdx];
						String dayMonthStr = dateStr.substring(0,5);
						StringBuilder buf = new StringBuilder(dayMonthStr);
						buf.append(yStr);
						buf.append(dateStr.substring(6));
						mailDelSentTime = df.parse(buf.toString()).getTime();		// date string with year inserted is in this.df format
						break;
					case MESSAGE_FROM_HANDHELD:
						// From-handheld rows carry the full date with its year, so the value is
						// parsed unchanged.
						mailDelSentStr = (String) row[mailDelSentIdx];
						mailDelSentTime = df.parse(mailDelSentStr).getTime();
						break;
					default:
						break;
				}
				if (LOGGER.isDebug4On()) {
					LOGGER.debug4(LOGGER.localise(1100, new Object[] {MESSAGE_FLOW.MAIL_DELSENT, new Date(mailDelSentTime)}));
				}
			}
			catch (ParseException pex) {
				LOGGER.error(12, new Object[] {typeStr, MESSAGE_FLOW.MAIL_DELSENT});
				return;
			}
		}
		
		// disp recv
		long dispRecvTime = 0L;
		// Display-received time exists only for from-handheld rows and is a bare time of day. For
		// example, "HH:mm:ss" becomes "<startOfDayStr> HH:mm:ss" before parsing.
		if (tt.equals(TransactionType.MESSAGE_FROM_HANDHELD)) {
			if (row[dispRecvIdx] == null) {
				incomplete = true;
				noDiscRecvTime = true;
			}
			else {
				try {
					String timeStr = (String) row[dispRecvIdx];
					StringBuilder buf = new StringBuilder(this.startOfDayStr);
					buf.append(" ");
					buf.append(timeStr);
					dispRecvTime = df.parse(buf.toString()).getTime();		// time string is in this.hf format			
					if (LOGGER.isDebug4On()) {
						LOGGER.debug4(LOGGER.localise(1100, new Object[] {MESSAGE_FLOW.DISP_RECV, new Date(dispRecvTime)}));
					}
				}
				catch (ParseException pex) {
					LOGGER.error(12, new Object[] {typeStr, MESSAGE_FLOW.DISP_RECV});
					return;
				}
			}
		}
		
		// status time
		long statusTime = 0L;
		// A missing status time does not mark the row incomplete. statusTime stays 0, so a
		// duration measured to it comes out negative and is clamped, and a total measured to it is
		// rejected below.
		if (tt.equals(TransactionType.MESSAGE_TO_HANDHELD) && row[statusTimeIdx] != null) {
			try {
				String timeStr = (String) row[statusTimeIdx];
				StringBuilder buf = new StringBuilder(this.startOfDayStr);
				buf.append(" ");
				buf.append(timeStr);
				statusTime = df.parse(buf.toString()).getTime();		// time string is in this.hf format			
				if (LOGGER.isDebug4On()) {
					LOGGER.debug4(LOGGER.localise(1100, new Object[] {MESSAGE_FLOW.STATUS_TIME, new Date(statusTime)}));
				}
			}
			catch (ParseException pex) {
				LOGGER.error(12, new Object[] {typeStr, MESSAGE_FLOW.STATUS_TIME});
				return;
			}
		}
		
		// at this point all fields required for this transaction type have been converted into an appropriate native type or marked as unset 

		MessageFlowStats mfs = userCache.get(email);
		// The first row for an email creates its stats entry, even when the status is incomplete.
		if (mfs == null) {
			mfs = new MessageFlowStats();
			userCache.put(email, mfs);
		}
		CauseCodeStats[] ccss = null;
		if (tt.equals(TransactionType.MESSAGE_TO_HANDHELD)) {
			ccss = mfs.mthStats;
		}
		else {
			ccss = mfs.mfhStats;
		}
		long duration = 0L;
		long totalTime = 0L;
		
		// get previous stats for this transaction
		if (agtStatus.equals(AgtStatus.INCOMPLETE)) {
			// An incomplete status stores this row's times under the AGT tag and fills only the
			// fields still unset, so the first value seen for each field is kept across rows and
			// batches. Adding a new entry may purge older ones.
			MessageCache.CacheEntry ce = this.messageCache.get(agtTag);		// find cache entry for this transaction
			if (ce == null) {
				ce = new MessageCache.CacheEntry();
				this.messageCache.add(agtTag, ce);
			}
			if (ce.getEmail() == null && email != null) 
				ce.setEmail(email);
			if (ce.getPostedTime() == 0L && !noPostedTime) 
				ce.setPostedTime(postedTime);
			if (ce.getMailDelSentTime() == 0L && !noMailDelSentTime) 
				ce.setMailDelSentTime(mailDelSentTime);
			if (ce.getDispRecvTime() == 0L && !noDiscRecvTime) 
				ce.setDispRecvTime(dispRecvTime);
		}
		else {
			// fields missing from this row are picked up from the cache
			MessageCache.CacheEntry ce = null;
			// The cache entry is taken out only when this row lacks a time. A row that has every
			// time leaves any cached entry for its tag in place. Without an entry, the missing
			// times stay 0.
			if (incomplete) {
				ce = this.messageCache.remove(agtTag);		// find cache entry for this transaction
				if (ce == null) {
					LOGGER.warn(114, new Object[] {agtTag});		// was not in cache so can't complete
				}
			}
			// To-handheld duration runs from mail delivered to status time, and from-handheld
			// duration from display received to mail sent. For example, delivered at 10:00:00 with
			// status at 10:00:07 gives 7000 ms.
			if (tt.equals(TransactionType.MESSAGE_TO_HANDHELD)) {
				if (noMailDelSentTime) {
					if (ce != null) {
						if (ce.getMailDelSentTime() == 0L) {
							LOGGER.warn(2020, new Object[] {agtTag, MESSAGE_FLOW.MAIL_DELSENT});
						}
						else {
							duration = statusTime - ce.getMailDelSentTime();
						}
					}
				}
				else {
					duration = statusTime - mailDelSentTime;
				}
			}
			else {
				if (noDiscRecvTime) {
					if (ce != null) {
						if (ce.getDispRecvTime() == 0L) {
							LOGGER.warn(2020, new Object[] {agtTag, MESSAGE_FLOW.DISP_RECV});
						}
						else {
							duration = mailDelSentTime - ce.getDispRecvTime();
						}
					}
				}
				else {
					duration = mailDelSentTime - dispRecvTime;
				}
			}
			// A time missing from the row is 0, and a duration measured to it is negative: it is
			// clamped to 0.
			if (duration < 0L) {
				duration = 0L;
			}
			// Total time runs from posted to status time. A from-handheld row has both at 0 and so
			// adds 0. A to-handheld row without a status time has statusTime 0, so any positive
			// posted time logs error 2001 and the total stays 0.
			if (noPostedTime) {
				if (ce != null) {
					if (ce.getPostedTime() == 0L) {
						LOGGER.warn(2020, new Object[] {agtTag, MESSAGE_FLOW.POSTED});
					}
					else {
						if (ce.getPostedTime() > statusTime) {
							LOGGER.error(2001, new Object[] {email, new Date(ce.getPostedTime()), new Date(statusTime)});
						}
						else {
							totalTime = statusTime - ce.getPostedTime();
						}
					}
				}
			}
			else {
				if (postedTime > statusTime) {
					LOGGER.error(2001, new Object[] {email, new Date(postedTime), new Date(statusTime)});
				}
				else {
					totalTime = statusTime - postedTime;
				}
			}
		}

		// update stats
		int idx = agtStatus.getIdx();
		// Slots are created on first use. For a from-handheld row, INCOMPLETE and SENT both map to
		// index 0, so both are counted in the single mfhStats slot.
		if (ccss[idx] == null) 
			ccss[idx] = new CauseCodeStats();
		ccss[idx].count ++;
		if (!agtStatus.equals(AgtStatus.INCOMPLETE)) {
			if (LOGGER.isDebug4On()) {
				LOGGER.debug4(LOGGER.localise(2021, new Object[] {agtTag, duration}));
			}
			ccss[idx].totalDuration += duration;
			ccss[idx].maxDuration = Math.max(ccss[idx].maxDuration, duration);
			mfs.totalTime += totalTime;
			mfs.totalTimeMax = Math.max(mfs.totalTimeMax, totalTime);
		}
		// Retries are summed for to-handheld rows only. The cell must hold an Integer, because the
		// cast throws ClassCastException for any other type.
		if (row[retryCntIdx] != null && tt.equals(TransactionType.MESSAGE_TO_HANDHELD)) {
			mfs.retryCnt += (Integer) row[retryCntIdx];
		}
	}


	/**
	 * Returns the live map rather than a copy. Nothing in this class clears it, so stats
	 * accumulate over every parse call on this instance.
	 */
	public Map<String, MessageFlowStats> getRows() {
		return userCache;
	}

	/**
	 * Returns null when no row for that email has passed the checks in process.
	 */
	public MessageFlowStats getUser(String email) {
		return userCache.get(email);
	}
}
