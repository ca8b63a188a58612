/*
 * Reads rows of message-flow CSV output and builds per-user delivery statistics keyed by email.
 * The column positions come from a relation file chosen by the mail server type. parse must run
 * first for each interval: it sets the year string, midnight and formatted day that process uses
 * to turn partial date and time cells into full timestamps, then hands rows to process through
 * super.parse. Each row is classified by direction and status. Rows with a blank status are stored
 * in the shared MessageCache under their AGT tag. Later rows with missing times take those times
 * from the cached entry. Results go into CauseCodeStats slots indexed by status, read back through
 * getRows and getUser.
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

/**
 * Process AGS 'MessageFlowAnalysis' task output.
 *
 */
public class MessageFlowParser 
    extends BRKOutputParser {

    /**
     * Per-user stats keyed by the row's email; an entry is created on a user's first row and only
     * added to afterwards.
     */
    Map<String, MessageFlowStats> userCache = new HashMap<String, MessageFlowStats>();
    /**
     * df parses full timestamps and startOfDayf formats the interval's day; all formats and cal
     * share the BES time zone when the constructor finds one, and otherwise keep the default zone.
     */
    SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
    SimpleDateFormat startOfDayf = new SimpleDateFormat("MM/dd/yyyy");
    SimpleDateFormat hf = new SimpleDateFormat("HH:mm:ss");
    /**
     * Reused by parse to cut the interval start back to midnight.
     */
    Calendar cal = Calendar.getInstance();
    /**
     * Holds "/" + year + " ", spliced into month/day-only cells so df can parse them; set by
     * parse.
     */
    String yStr;
    long startOfDay = 0L;
    String startOfDayStr = null;
    /**
     * Shared store of incomplete entries keyed by AGT tag; rows with a blank status add to it and
     * later rows read from it.
     */
    MessageCache messageCache;

    /**
     * Column positions found once in the relation by header name, so process can index rows
     * directly.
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


    public MessageFlowParser(ConfigurationItem cfg, LogParser lp, MessageCache messageCache) {
	
	// The relation file name includes the lowercased mail server abbreviation, so each server type
	// can map columns differently; input files must match MessageFlow_*.csv.
	super("resources/agent/relations/messageflow_"+lp.getMsType().getAbbrev().toLowerCase()+".xml",
	      "MessageFlow_.*\\.csv",
	      cfg, lp);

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
	
	// With no BES time zone the formats and calendar parse and format in the JVM default zone.
	TimeZone tz = lp.getTZU().getBESTimeZone();

	if (tz != null) {
	    df.setTimeZone(tz);
	    startOfDayf.setTimeZone(tz);
	    hf.setTimeZone(tz);
	    cal.setTimeZone(tz);
	}

    }


    public void parse(LogCompositeRawData lrd) {

	// A start at 14:22 gives startOfDay at 00:00:00.000 of that day in cal's zone, and
	// startOfDayStr as that day in MM/dd/yyyy.
	cal.setTime(lrd.getLocalTimeInterval().getStart());
	yStr = "/" + cal.get(Calendar.YEAR) + " ";
	cal.set(Calendar.HOUR_OF_DAY, 0);
	cal.set(Calendar.MINUTE, 0);
	cal.set(Calendar.SECOND, 0);
	cal.set(Calendar.MILLISECOND, 0);
	startOfDay = cal.getTimeInMillis();
	startOfDayStr = startOfDayf.format(cal.getTime());
	// Rows are processed only after the day fields above are set, because process reads yStr and
	// startOfDayStr.
	super.parse(lrd);
    }
    
    
    /**
     * Raw type codes: MTH marks messages to the handheld, MFH messages from it.
     */
    private static String TYPE_MTH = "MTH";
    private static String TYPE_MFH = "MFH";

    
    public void process(Object[] row) {
	
	// These flags record which times were absent, so a cached entry can supply them and so the row
	// counts as incomplete.
	boolean incomplete = false;
	boolean noMailDelSentTime = false;
	boolean noDiscRecvTime = false;
	boolean noPostedTime = false;

	String email = (String)(row[emailIdx]);
	// Rows with no user are logged and dropped, since stats are keyed by email.
	if (email == null || email.trim().length() == 0) {
	    LOGGER.error(12, new Object[] { email, MESSAGE_FLOW.USER });
	    return;
	}
	
	String agtTag = (String)(row[agtTagIdx]);
	if (agtTag == null || agtTag.trim().length() == 0) {
	    LOGGER.error(12, new Object[] { email, MESSAGE_FLOW.AGT_TAG });
	    return;
	}

	
        String typeStr = (String)(row[typeIdx]); 

	// A missing type drops the row; an unrecognised type also drops it, logged with the literal
	// label "TYPE".
	if (typeStr == null) {
	    LOGGER.error(12, new Object[] { typeStr, MESSAGE_FLOW.TYPE });
	    return;
	}

	TransactionType tt = null;
	if (typeStr.equals(TYPE_MTH)) {
	    tt = TransactionType.MESSAGE_TO_HANDHELD;
	}
	else if (typeStr.equals(TYPE_MFH)) {
	    tt = TransactionType.MESSAGE_FROM_HANDHELD;
	}
	else {
	    LOGGER.error(12, new Object[] { typeStr, "TYPE" });
	    return;
	}

	String agtStatusStr = (String)(row[agtStatusIdx]);

	// resolve maps a blank status to INCOMPLETE and unknown text to null.
	AgtStatus agtStatus = AgtStatus.resolve(agtStatusStr);

	if (agtStatus == null) {
	    LOGGER.error(12, new Object[] { agtStatusStr, MESSAGE_FLOW.AGT_STATUS });
	    return;
	}

	// A status of the other direction is warned about. A blank status (INCOMPLETE) belongs to
	// either direction and the row proceeds; any other such status has no slot in the row type's
	// stats array, and the row is dropped.
	if (agtStatus.getType() != tt) {

	    LOGGER.warn(112, new Object[] { typeStr, agtStatusStr });
	    if (agtStatus != AgtStatus.INCOMPLETE) {
		return;
	    }
	}

	// Posted time is read only for MTH rows. The cell holds MM/dd, one separator and HH:mm:ss;
	// substring(0,5) keeps MM/dd, yStr inserts the year, and substring(6) adds the time, giving
	// MM/dd/yyyy HH:mm:ss.
	long postedTime = 0L;
	if (tt.equals(TransactionType.MESSAGE_TO_HANDHELD)) {
	    if (row[postedIdx] != null) {
		try {
		    String dateStr = (String)(row[postedIdx]); 
		    String dayMonthStr = dateStr.substring(0,5);
		    StringBuilder buf = new StringBuilder(dayMonthStr);
		    buf.append(yStr);
		    buf.append(dateStr.substring(6));
		    postedTime = df.parse(buf.toString()).getTime();
		} 
		catch(ParseException pex) {
		    LOGGER.error(12, new Object[] { typeStr, MESSAGE_FLOW.POSTED });
		    return;

		}
		if (LOGGER.isDebug4On()) {
		    LOGGER.debug4(LOGGER.localise(1100, new Object[] { MESSAGE_FLOW.POSTED , new Date(postedTime) }));
		}
	    }
	    else {
		noPostedTime = true;
		incomplete = true;
	    }
	}

	long mailDelSentTime = 0L;
	if (row[mailDelSentIdx] != null) {
	    String mailDelSentStr = null;
	    try {
		// MTH cells carry no year and get the same splice as the posted time; MFH cells already
		// hold a full MM/dd/yyyy HH:mm:ss value.
		switch(tt) {
		case MESSAGE_TO_HANDHELD: {
		    String dateStr = (String)(row[mailDelSentIdx]);
		    String dayMonthStr = dateStr.substring(0,5);
		    StringBuilder buf = new StringBuilder(dayMonthStr);
		    buf.append(yStr);
		    buf.append(dateStr.substring(6));
		    mailDelSentTime = df.parse(buf.toString()).getTime();
		    break;
		}
		case MESSAGE_FROM_HANDHELD: {
		    mailDelSentStr = (String)(row[mailDelSentIdx]);
		    mailDelSentTime = df.parse(mailDelSentStr).getTime();
		    break;
		}
		}
		
		if (LOGGER.isDebug4On()) {
		    LOGGER.debug4(LOGGER.localise(1100, new Object[] { MESSAGE_FLOW.MAIL_DELSENT, new Date(mailDelSentTime) }));
		}
	    } 
	    catch(ParseException pex) {
		LOGGER.error(12, new Object[] { typeStr, MESSAGE_FLOW.MAIL_DELSENT });
		return;
	    }
	}
	else {
	    incomplete = true;
	    noMailDelSentTime = true;
	}

	long dispRecvTime = 0L;
	// Display-receive is read only for MFH rows and holds just a time, so it is prefixed with the
	// interval's day.
	if (tt.equals(TransactionType.MESSAGE_FROM_HANDHELD)) {
	    if (row[dispRecvIdx] != null) {
		try {
		    String timeStr = (String)(row[dispRecvIdx]);
		    StringBuilder buf = new StringBuilder(startOfDayStr);
		    buf.append(" ");
		    buf.append(timeStr);
		    dispRecvTime = df.parse(buf.toString()).getTime();
		    if (LOGGER.isDebug4On()) {
			LOGGER.debug4(LOGGER.localise(1100, new Object[] { MESSAGE_FLOW.DISP_RECV, new Date(dispRecvTime) }));
		    }
		} catch(ParseException pex) {
		    LOGGER.error(12, new Object[] { typeStr, MESSAGE_FLOW.DISP_RECV });
		    return;
		}

	    }
	    else {
		incomplete = true;
		noDiscRecvTime = true;
	    }
	}

	long statusTime = 0L;
	// Status time is read only for MTH rows. A missing value stays 0 and does not mark the row
	// incomplete.
	if (tt.equals(TransactionType.MESSAGE_TO_HANDHELD) &&
	    (row[statusTimeIdx] != null)) {
	
	    try {
		String timeStr = (String)(row[statusTimeIdx]);
		StringBuilder buf = new StringBuilder(startOfDayStr);
		buf.append(" ");
		buf.append(timeStr);
		statusTime = df.parse(buf.toString()).getTime();
		if (LOGGER.isDebug4On()) {
		    LOGGER.debug4(LOGGER.localise(1100, new Object[] { MESSAGE_FLOW.STATUS_TIME, new Date(statusTime) }));
		}

	    } catch(ParseException pex) {
		LOGGER.error(12, new Object[] { typeStr, MESSAGE_FLOW.STATUS_TIME });
		return;
	    }
	}

	MessageFlowStats mfs = userCache.get(email);

	if (mfs == null) {
	    mfs = new MessageFlowStats();
	    userCache.put(email, mfs);
	}


	CauseCodeStats[] ccss = null;
	
	// The row's direction picks the stats array: six slots for MTH, one for MFH, indexed by the
	// status idx.
	if (tt.equals(TransactionType.MESSAGE_TO_HANDHELD)) {
	    ccss = mfs.mthStats;
	}
	else {
	    ccss = mfs.mfhStats;
	}


	long duration = 0L;
	long totalTime = 0L;

	// Blank-status rows only save their times under the tag for later rows; they add no duration
	// or total time.
	if (agtStatus.equals(AgtStatus.INCOMPLETE)) {
	    MessageCache.CacheEntry ce = new MessageCache.CacheEntry();
	    ce.setEmail(email);
	    ce.setPostedTime(postedTime);
	    ce.setMailDelSentTime(mailDelSentTime);
	    ce.setDispRecvTime(dispRecvTime);
	    messageCache.add(agtTag, ce);
	}
	else {

	    MessageCache.CacheEntry ce = null;
	    // The cache is checked only when this row lacks a time. No entry is logged, and the
	    // durations then fall to 0.
	    if (incomplete) {
		ce = messageCache.get(agtTag);
		if (ce == null) {
		    LOGGER.warn(114, new Object[] { agtTag });
		}
	    }

	    // MTH duration runs from mail delivery to status time; MFH runs from display receipt to
	    // mail sent. For example, display receipt at 10:00:05 and sent at 10:00:12 give 7000 ms.
	    if (tt.equals(TransactionType.MESSAGE_TO_HANDHELD)) {

		if (noMailDelSentTime) {
		    if (ce == null) {
			// For now dummify duration.....
			duration = 0L;
		    }
		    else {
			duration = statusTime - ce.getMailDelSentTime();
		    }
		} else {
		    duration = statusTime - mailDelSentTime;
		}
	    }
	    else {
		if (noDiscRecvTime) {
		    if (ce == null) {
			// For now dummify duration.....
			duration = 0L;
		    }
		    else {
			duration = mailDelSentTime - ce.getDispRecvTime();
		    }
		}
		else {
		    duration = mailDelSentTime - dispRecvTime;
		}
	    }

	    // A time missing from the row is 0, and a duration measured to it is negative: it is
	    // clamped to 0.
	    if (duration < 0) {
		duration = 0L;
	    }


	    // Total time is status time minus posted time. For MFH rows both stay 0, so the total is
	    // 0.
	    if (noPostedTime) {
		if (ce == null) {
		    totalTime = 0L;
		}
		else {
		    // A posted time later than the status time is logged, and the total stays 0.
		    if (ce.getPostedTime() > statusTime) {
			LOGGER.error(2001, new Object[] { email, new Date(ce.getPostedTime()), new Date(statusTime)});
		    }
		    else {
			totalTime = statusTime - ce.getPostedTime();
		    }
		}
	    }
	    else {
		if (postedTime > statusTime) {
		    LOGGER.error(2001, new Object[] { email, new Date(postedTime), new Date(statusTime)});
		}
		else {
		    totalTime = statusTime - postedTime;
		}
	    }

	}
	
	// The count rises for every accepted row, including incomplete ones; duration and total time
	// are added only for completed statuses.
	int idx = agtStatus.getIdx();
	if (ccss[idx] == null) {
	    ccss[idx] = new CauseCodeStats();
	}

	ccss[idx].count++;
	if (!agtStatus.equals(AgtStatus.INCOMPLETE)) {
	    ccss[idx].totalDuration += duration;
	    ccss[idx].maxDuration = Math.max(ccss[idx].maxDuration, duration);

	    mfs.totalTime += totalTime;
	    mfs.totalTimeMax = Math.max(mfs.totalTimeMax, totalTime);
	}
	
	// Retries are summed only for MTH rows; the cell is cast to Integer, so the relation must type
	// this column as a number.
	if (row[retryCntIdx] != null &&
	    tt.equals(TransactionType.MESSAGE_TO_HANDHELD)) {
	    mfs.retryCnt += ((Integer)row[retryCntIdx]).intValue();
	}

    }


    /**
     * Column header names used to find indexes; toString returns the header so log messages show
     * it.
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

	MESSAGE_FLOW(String name) { 
	    this.name = name;
	}
	public String getName() {
	    return name;
	}

	public String toString() { return getName(); }
    }

    /**
     * desc is the exact status text in the CSV, type is the direction the status belongs to, and
     * idx is the slot in that direction's stats array.
     */
    public enum AgtStatus {

	// Message to handheld statuses

	INCOMPLETE("Incomplete", 0, TransactionType.MESSAGE_TO_HANDHELD, 0),
	DELIVERED("Delivered", 1, TransactionType.MESSAGE_TO_HANDHELD, 1),
	EXPIRED("Expired", 2, TransactionType.MESSAGE_TO_HANDHELD, 2),
	FILTERED("Filtered", 3, TransactionType.MESSAGE_TO_HANDHELD, 3),
	CANCELLED("Cancelled", 4, TransactionType.MESSAGE_TO_HANDHELD, 4),
	ERROR("Error", 5, TransactionType.MESSAGE_TO_HANDHELD, 5),

	// Message from handheld statuses

	SENT("Sent", 1, TransactionType.MESSAGE_FROM_HANDHELD, 0);

	private String desc;
	private int causeCode;
	private int idx;
	private TransactionType type;

	AgtStatus(String desc, int causeCode, TransactionType type, int idx) {
	    this.desc = desc;
	    this.causeCode = causeCode;
	    this.type = type;
	    this.idx = idx;
	}

	public String getDesc() { return desc; }
	public int getCauseCode() { return causeCode; }
	public TransactionType getType() { return type; }
	public int getIdx() { return idx; }

	/**
	 * Matching is exact and case-sensitive, and the first status whose desc matches wins.
	 */
	public static AgtStatus resolve(String desc) {

	    if (desc == null || desc.trim().length() == 0) {
		return INCOMPLETE;
	    }
	    
	    for(AgtStatus as : AgtStatus.values()) {
		if (desc.equals(as.getDesc())) {
		    return as;
		}
	    }

	    return null;
	}
    }

    public static class MessageFlowStats {
	public long serverTimeDelMax;
	public long serverTimeSendMax;
	public long totalMFHDuration;
	public long totalMTHDuration;
	public long totalTime;
	public long totalTimeMax;
	public int retryCnt;

	public MessageFlowStats() {
	}

	/**
	 * Array sizes match the idx ranges: MTH statuses use 0 to 5 and the single MFH status uses 0.
	 */
	public CauseCodeStats[] mthStats = new CauseCodeStats[6];
	public CauseCodeStats[] mfhStats = new CauseCodeStats[1];

    }

    /**
     * count includes blank-status rows, while totalDuration and maxDuration hold only completed
     * ones.
     */
    public static class CauseCodeStats {
	public int count;
	public long totalDuration;
	public long maxDuration;

	public CauseCodeStats() {
	}
    }

    /**
     * Returns the live map, so callers see later updates.
     */
    public Map<String, MessageFlowStats> getRows() { 
	return userCache;
    }

    public MessageFlowStats getUser(String email) {
        return userCache.get(email);
    }
}
