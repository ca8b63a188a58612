/*
 * Cleans the MessageFlow CSV files in a log directory by dropping restart-marker lines, then hands
 * the directory to the parent parser, with process handling one row at a time. Each row is typed
 * as message-to-handheld (MTH) or message-from-handheld (MFH) and given an agent status. Its
 * timestamps are parsed in the BES server time zone and folded into per-user statistics in
 * userCache. A row with no status is parked in the shared MessageCache under its agent tag, so
 * that a later row for that tag can take its missing times from it. parse must run before process,
 * because process builds dates from yStr and startOfDayStr, which parse sets from the interval
 * start.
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

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Per-user results stay in userCache and are read back through getRows or getUser, while pending
 * messages live in the MessageCache passed to the constructor, so whoever else holds that cache
 * sees the same entries.
 */
public class MessageFlowParser extends BRKOutputParser {

    /**
     * Totals for one status slot: count grows for every row in the slot, including rows with no
     * status, while totalDuration and maxDuration grow only from rows that carry a status, in
     * milliseconds.
     */
    public static class CauseCodeStats {

        public int  count;

        public long totalDuration;

        public long maxDuration;
    }

    public static class MessageFlowStats {

        // mth stats
        public CauseCodeStats[] mthStats = new CauseCodeStats[6];

        /**
         * Only slot 0 exists for MFH, and both SENT and a blank status map to index 0, so those
         * two kinds of MFH row share this one entry; entries in both arrays start null and process
         * creates them on first use.
         */
        public CauseCodeStats[] mfhStats = new CauseCodeStats[1];

        /**
         * Summed from the Retry CNT column, for MTH rows only.
         */
        public int retryCnt;

        /**
         * Sum of status time minus posted time over rows with a status; a row whose posted time is
         * missing or later than its status time adds 0.
         */
        public long totalTime;

        public long totalTimeMax;

        public long totalMTHDuration;

        public long serverTimeDelMax;

        // mfh stats
        public long totalMFHDuration;

        public long serverTimeSendMax;

    }

    /**
     * Column headers of the relation file; the constructor looks each one up with findNdx to get
     * its column position, and toString returns the header so log messages name the column.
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
        TYPE("Type"),;

        private String name;

        private MESSAGE_FLOW( String name ) {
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

    // String servername,string email, string AGT_TAG, string AGT_STATUS,
    // datetime posted, datetime mail_delsent,
    // datetime disp_recv, datetime status_time, int RETRYCNT, string TYPE
    public enum AgtStatus {

        /**
         * idx picks the slot in mthStats (INCOMPLETE 0 to ERROR 5) or mfhStats (SENT 0).
         * INCOMPLETE is typed MTH, so an MFH row with a blank status is warned about in process
         * but still goes on and lands in mfhStats slot 0.
         */
        INCOMPLETE("Incomplete", 0, TransactionType.MESSAGE_TO_HANDHELD, 0), // only
                                                                             // when
                                                                             // status
                                                                             // is
                                                                             // empty
        DELIVERED("Delivered", 1, TransactionType.MESSAGE_TO_HANDHELD, 1), EXPIRED("Expired", 2,
                TransactionType.MESSAGE_TO_HANDHELD, 2), FILTERED("Filtered", 3,
                        TransactionType.MESSAGE_TO_HANDHELD, 3), CANCELLED("Cancelled", 4,
                                TransactionType.MESSAGE_TO_HANDHELD, 4), ERROR("Error", 5,
                                        TransactionType.MESSAGE_TO_HANDHELD, 5), SENT("Sent", 1,
                                                TransactionType.MESSAGE_FROM_HANDHELD, 0);

        private AgtStatus( String desc, int causeCode, TransactionType type, int idx ) {
            this.desc = desc;
            this.causeCode = causeCode;
            this.type = type;
            this.idx = idx;
        }

        private String          desc;

        private int             causeCode;

        private int             idx;

        private TransactionType type;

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
         * Trims only to test for blank input; matching is exact and case-sensitive, so "
         * Delivered" or "delivered" returns null and process drops the row.
         */
        public static AgtStatus resolve( String desc ) {
            if ( desc == null || desc.trim().length() == 0 ) {
                return INCOMPLETE;
            }

            for ( AgtStatus as : values() ) {
                if ( desc.equals( as.getDesc() ) ) {
                    return as;
                }
            }

            return null;
        }

    }

    /**
     * Keyed by the email text exactly as it appears in the row, without trimming; nothing in this
     * class removes entries.
     */
    Map<String, MessageFlowStats> userCache = new HashMap<String, MessageFlowStats>();

    /**
     * Every timestamp is parsed with this pattern, so the partial values in the file are first
     * rebuilt into this full form with yStr or startOfDayStr.
     */
    SimpleDateFormat              df        = new SimpleDateFormat( "MM/dd/yyyy HH:mm:ss" );

    SimpleDateFormat              startOfDayf
            = new SimpleDateFormat( "MM/dd/yyyy" );

    SimpleDateFormat              hf        = new SimpleDateFormat( "HH:mm:ss" );

    /**
     * Reused on each parse call: set to the interval start, then cut back to midnight.
     */
    Calendar                      cal       = Calendar.getInstance();

    /**
     * A slash, the year of the interval start and a space, spliced between month/day and time for
     * columns that carry no year.
     */
    String                        yStr;

    long                          startOfDay;

    /**
     * Date prefix in the pattern "MM/dd/yyyy" for columns that hold only a time, so those times
     * are placed on the interval's start day.
     */
    String                        startOfDayStr;

    MessageCache                  messageCache;

    /**
     * Column positions, fixed once in the constructor; process reads each row at these positions.
     */
    int                           mailServerNameIdx, emailIdx, agtTagIdx, agtStatusIdx, postedIdx,
            mailDelSentIdx, dispRecvIdx, statusTimeIdx, typeIdx, retryCntIdx;

    /**
     * Compared exactly and case-sensitively with the Type column; any other text makes process
     * drop the row.
     */
    private static String         TYPE_MTH  = "MTH";

    private static String         TYPE_MFH  = "MFH";

    /**
     * The relation file is chosen by the lowercased abbreviation of the LogParser's ms type, and
     * only files matching MessageFlow_.*\.csv are handled. The super call must come first, because
     * the findNdx lookups below read super.relation.
     */
    public MessageFlowParser( ConfigurationItem cfg, LogParser lp, MessageCache messageCache ) {
        super( "resources/agent/relations/messageflow_" + lp.getMsType().getAbbrev().toLowerCase()
            + ".xml", "MessageFlow_.*\\.csv", cfg, lp );

        this.messageCache = messageCache;

        mailServerNameIdx = findNdx( super.relation, MESSAGE_FLOW.SERVER.getName() );
        emailIdx = findNdx( super.relation, MESSAGE_FLOW.USER.getName() );
        agtTagIdx = findNdx( super.relation, MESSAGE_FLOW.AGT_TAG.getName() );
        agtStatusIdx = findNdx( super.relation, MESSAGE_FLOW.AGT_STATUS.getName() );
        postedIdx = findNdx( super.relation, MESSAGE_FLOW.POSTED.getName() );
        mailDelSentIdx = findNdx( super.relation, MESSAGE_FLOW.MAIL_DELSENT.getName() );
        dispRecvIdx = findNdx( super.relation, MESSAGE_FLOW.DISP_RECV.getName() );
        statusTimeIdx = findNdx( super.relation, MESSAGE_FLOW.STATUS_TIME.getName() );
        retryCntIdx = findNdx( super.relation, MESSAGE_FLOW.RETRY_CNT.getName() );
        typeIdx = findNdx( super.relation, MESSAGE_FLOW.TYPE.getName() );

        // this timezone needs to be the timezone of the BES server
        TimeZone tz = lp.getTZU().getBESTimeZone();

        // All four formatters and the calendar move to the BES zone together, so the start-of-day
        // string and the parsed times agree; if tz is null they all keep the default zone.
        if ( tz != null ) {
            df.setTimeZone( tz );
            startOfDayf.setTimeZone( tz );
            hf.setTimeZone( tz );
            cal.setTimeZone( tz );
        }
    }

    /**
     * Rewrites each matching file in place, then calls super.parse. yStr and startOfDayStr are
     * recomputed here on every call, before any row is processed.
     */
    @Override
    public void parse( LogCompositeRawData lrd ) {

        // to compute timestamps need to set
        cal.setTime( lrd.getLocalTimeInterval().getStart() );
        // The cache's current start is set to the interval start in milliseconds, before any row
        // is handled.
        messageCache.setCurrentStart( lrd.getLocalTimeInterval().getStart().getTime() );

        yStr = new StringBuilder().append( "/" ).append( cal.get( Calendar.YEAR ) ).append( " " )
                .toString();

        // Zeroing the time fields turns cal into midnight of the interval's start day in the BES
        // zone; startOfDay and startOfDayStr both come from this instant.
        cal.set( Calendar.HOUR_OF_DAY, 0 );
        cal.set( Calendar.MINUTE, 0 );
        cal.set( Calendar.SECOND, 0 );
        cal.set( Calendar.MILLISECOND, 0 );

        startOfDay = cal.getTimeInMillis();
        startOfDayStr = startOfDayf.format( cal.getTime() );

        // first read all MessageFlow files and remove lines that start with
        // RESTART
        File dir = new File( lrd.getId() );
        // A missing, unreadable or non-directory path raises a RuntimeException whose message is
        // the text returned by LOGGER.error.
        if ( dir.exists() && dir.isDirectory() && dir.canRead() ) {
            File[] files = dir.listFiles();
            // An empty or unlistable directory is only logged, and super.parse is not reached.
            if ( files == null || files.length == 0 ) {
                LOGGER.error( 391, lrd.getId() );
                return;
            }

            for ( File f : files ) {
                // Files not matching the parent's pattern p are left untouched.
                if ( p.matcher( f.getName() ).matches() ) {
                    LOGGER.trace( 901, f.getAbsolutePath() );

                    // open a reader on the file and a writer on a temporary copy
                    File tmpFile = new File( f.getAbsolutePath() + ".tmp" );

                    BufferedReader reader = null;
                    BufferedWriter writer = null;
                    try {
                        reader = new BufferedReader( new FileReader( f ) );
                        writer = new BufferedWriter( new FileWriter( tmpFile ) );

                        String currentLine;

                        while ( ( currentLine = reader.readLine() ) != null ) {
                            // Lines beginning exactly with ",RESTART #" are dropped. readLine
                            // strips line terminators, so each kept line is rewritten ending in a
                            // bare "\n".
                            if ( currentLine.startsWith( ",RESTART #" ) ) {
                                continue;
                            }

                            writer.write( new StringBuilder().append( currentLine )
                                    .append( "\n" ).toString() );
                        }
                        // Both streams are closed before the delete and rename so the files are
                        // released; the second close in finally has no effect on an already closed
                        // buffered stream.
                        reader.close();
                        writer.close();

                        f.delete();
                        boolean successful = tmpFile.renameTo( f );

                        // A failed rename is logged with message 2040 and the loop moves on to the
                        // next file.
                        if ( !successful ) {
                            LOGGER.error( 2040, f.getName(), tmpFile.getName() );
                        }
                    } catch ( Exception e ) {
                        // Any failure on one file is logged and the loop continues; super.parse
                        // still runs on whatever is in the directory.
                        LOGGER.error( 2040, f.getName(), tmpFile.getName() );
                    } finally {
                        // close the streams using close method
                        try {
                            if ( reader != null ) {
                                reader.close();
                            }
                            if ( writer != null ) {
                                writer.close();
                            }
                        } catch ( IOException ioe ) {
                        }
                    }
                }
            }

            // process files as usual
            super.parse( lrd );

        } else {
            throw new RuntimeException( LOGGER.error( 39, lrd.getId() ) );
        }
    }

    /**
     * Each early return drops the row with no change to the statistics: blank email, null or
     * unknown Type, unknown status, an unparsable time, or a status that belongs to the other
     * direction unless it is blank. A blank agent tag drops the row too, when there is no status
     * or when this row lacks its own times.
     */
    @Override
    public void process( Object[] row ) {
        boolean noMailDelSentTime = false, noDiscRecvTime = false, noPostedTime = false,
                incomplete = false;
        Date d;
        String email = (String) row[emailIdx];

        if ( email == null || email.trim().length() == 0 ) {
            LOGGER.error( 12, email, MESSAGE_FLOW.USER );
            return;
        }

        String agtTag = (String) row[agtTagIdx];

        TransactionType tt;
        String typeStr = (String) row[typeIdx];

        if ( typeStr == null ) {
            LOGGER.error( 12, typeStr, MESSAGE_FLOW.TYPE );
            return;
        }

        if ( typeStr.equals( TYPE_MTH ) ) {
            tt = TransactionType.MESSAGE_TO_HANDHELD;
        } else if ( typeStr.equals( TYPE_MFH ) ) {
            tt = TransactionType.MESSAGE_FROM_HANDHELD;
        } else {
            LOGGER.error( 13, typeStr, "TYPE" );
            return;
        }

        String agtStatusStr = (String) row[agtStatusIdx];
        AgtStatus agtStatus = AgtStatus.resolve( agtStatusStr );

        if ( agtStatus == null ) {
            // An unknown status is logged only at debug level, so such rows vanish quietly at
            // normal log levels.
            LOGGER.debug4(LOGGER.localise(  12, agtStatusStr, MESSAGE_FLOW.AGT_STATUS ));
            return;
        }

        // A status whose direction differs from the TYPE column is warned about. A blank status
        // (INCOMPLETE) belongs to either direction and the row proceeds; any other such status has
        // no slot in the TYPE column's stats, and the row is dropped.
        if ( agtStatus.getType() != tt ) {
            LOGGER.warn( 112, typeStr, agtStatusStr );
            if ( agtStatus != AgtStatus.INCOMPLETE ) {
                return;
            }
        }

        // Only MTH rows read Posted; for MFH it stays 0 and noPostedTime stays false.
        long postedTime = 0;

        if ( tt.equals( TransactionType.MESSAGE_TO_HANDHELD ) ) {
            if ( row[postedIdx] != null ) {
                try {
                    String dateStr = (String) row[postedIdx];

                    // insert the year between day/month and time
                    String dayMonthStr = dateStr.substring( 0, 5 );
                    StringBuilder buf = new StringBuilder( dayMonthStr );
                    buf.append( yStr ).append( dateStr.substring( 6 ) );

                    // A value shaped "MM/dd" + one separator + "HH:mm:ss" becomes "MM/dd/yyyy
                    // HH:mm:ss": substring(0,5) keeps the month and day, and substring(6) skips
                    // the separator character.
                    postedTime = df.parse( buf.toString() ).getTime();
                } catch ( ParseException pex ) {
                    LOGGER.error( 13, new Object[] { row[postedIdx], MESSAGE_FLOW.POSTED }, pex );
                    return;
                }

                if ( LOGGER.isDebug4On() ) {
                    d = new Date( postedTime );
                    LOGGER.debug4(
                            LOGGER.localise( 1100, MESSAGE_FLOW.POSTED, d ) );
                }
            } else {
                noPostedTime = true;
                incomplete = true;
            }
        }

        long mailDelSentTime = 0;

        // For MTH an 8-character value is a bare "HH:mm:ss" placed on the start day, and anything
        // else gets the year spliced in as for Posted; for MFH the value must already match df in
        // full.
        if ( row[mailDelSentIdx] != null ) {
            String mailDelSentStr = null;
            try {
                // mailDelSent != null
                switch ( tt ) {
                case MESSAGE_TO_HANDHELD:
                    String dateStr = (String) row[mailDelSentIdx];

                    // is this just time?
                    if ( dateStr.length() == 8 ) {
                        StringBuilder buf = new StringBuilder( startOfDayStr );
                        buf.append( " " ).append( dateStr );
                        mailDelSentTime = df.parse( buf.toString() ).getTime();

                    } else {
                        String dayMonthStr = dateStr.substring( 0, 5 );
                        StringBuilder buf = new StringBuilder( dayMonthStr );
                        buf.append( yStr ).append( dateStr.substring( 6 ) );

                        mailDelSentTime = df.parse( buf.toString() ).getTime();
                    }

                    break;
                case MESSAGE_FROM_HANDHELD:
                    mailDelSentStr = (String) row[mailDelSentIdx];
                    mailDelSentTime = df.parse( mailDelSentStr ).getTime();
                    break;
                }

                if ( LOGGER.isDebug4On() ) {
                    d = new Date( mailDelSentTime );
                    LOGGER.debug4(
                            LOGGER.localise( 1100, MESSAGE_FLOW.MAIL_DELSENT, d ) );
                }

            } catch ( ParseException pex ) {
                LOGGER.error( 13, new Object[] { row[mailDelSentIdx], MESSAGE_FLOW.MAIL_DELSENT }, pex );
                return;
            }
        }

        // possible that mailDelSentTime is null!
        else {
            // A missing Mail Del/Sent marks the row incomplete, and the time may later be taken
            // from the cached entry.
            incomplete = true;
            noMailDelSentTime = true;
        }

        long dispRecvTime = 0;

        // Disp Recv is read only for MFH rows and holds a bare time placed on the start day.
        if ( tt.equals( TransactionType.MESSAGE_FROM_HANDHELD ) ) {
            if ( row[dispRecvIdx] != null ) {
                try {
                    String timeStr = (String) row[dispRecvIdx];

                    StringBuilder buf = new StringBuilder( startOfDayStr );
                    buf.append( " " ).append( timeStr );
                    dispRecvTime = df.parse( buf.toString() ).getTime();

                    if ( LOGGER.isDebug4On() ) {
                        d = new Date( dispRecvTime );
                        LOGGER.debug4(
                                LOGGER.localise( 1100, MESSAGE_FLOW.DISP_RECV, d ) );
                    }
                } catch ( ParseException pex ) {
                    LOGGER.error( 13, new Object[] { row[dispRecvIdx], MESSAGE_FLOW.DISP_RECV }, pex );
                    return;
                }

            } else {
                incomplete = true;
                noDiscRecvTime = true;
            }

        }

        long statusTime = 0;
        // Status time is read only for MTH rows; for MFH it stays 0, so posted 0 and status 0 give
        // an MFH totalTime of 0.
        if ( tt.equals( TransactionType.MESSAGE_TO_HANDHELD ) && row[statusTimeIdx] != null ) {
            try {
                String timeStr = (String) row[statusTimeIdx];
                StringBuilder buf = new StringBuilder( startOfDayStr );
                buf.append( " " ).append( timeStr );
                statusTime = df.parse( buf.toString() ).getTime();

                if ( LOGGER.isDebug4On() ) {
                    d = new Date( statusTime );
                    LOGGER.debug4(
                            LOGGER.localise( 1100, MESSAGE_FLOW.STATUS_TIME, d ) );
                }
            } catch ( ParseException pex ) {
                LOGGER.error( 13, new Object[] { row[statusTimeIdx], MESSAGE_FLOW.STATUS_TIME }, pex );
                return;
            }
        }

        // now update the MFS row based on trasnaction type
        MessageFlowStats mfs = userCache.get( email );
        // The first row for an email creates its stats entry.
        if ( mfs == null ) {
            mfs = new MessageFlowStats();
            userCache.put( email, mfs );
        }

        CauseCodeStats[] ccss = null;
        if ( tt.equals( TransactionType.MESSAGE_TO_HANDHELD ) ) {
            ccss = mfs.mthStats;
        } else {
            ccss = mfs.mfhStats;
        }

        long duration = 0;
        long totalTime = 0;

        // stats around - server, posted, mail_del/sent
        if ( agtStatus.equals( AgtStatus.INCOMPLETE ) ) {
            // add to CacheMap
            if ( agtTag == null || agtTag.trim().length() == 0 ) {
                // A row without a status can only be parked under its agent tag, so without a tag
                // it is dropped.
                LOGGER.debug4(LOGGER.localise(  12, email, MESSAGE_FLOW.AGT_STATUS));
                return;
            }

            // create cacheentry if not found
            MessageCache.CacheEntry ce = messageCache.get( agtTag );

            // Fields are filled only while still unset (null or 0), so the first value seen for a
            // tag is kept and later rows for the same tag cannot overwrite it.
            if ( ce == null ) {
                ce = new MessageCache.CacheEntry();
                messageCache.add( agtTag, ce );
            }

            // always update following fields if they are entries
            if ( ce.getEmail() == null && email != null ) {
                ce.setEmail( email );
            }

            if ( ce.getPostedTime() == 0 && !noPostedTime ) {
                ce.setPostedTime( postedTime );
            }

            if ( ce.getMailDelSentTime() == 0 && !noMailDelSentTime ) {
                ce.setMailDelSentTime( mailDelSentTime );
            }

            if ( ce.getDispRecvTime() == 0 && !noDiscRecvTime ) {
                ce.setDispRecvTime( dispRecvTime );
            }

        }

        // row.contains status
        // complete agtTag
        else {
            MessageCache.CacheEntry ce = null;

            // Only a row missing some of its own times consults the cache. remove takes the entry
            // out, so a second completing row for the same tag finds nothing, and a complete row
            // leaves any cached entry for its tag in place.
            if ( incomplete ) {
                if ( agtTag == null || agtTag.trim().length() == 0 ) {
                    LOGGER.debug4(LOGGER.localise(  12, email, MESSAGE_FLOW.AGT_STATUS));
                    return;
                }

                ce = messageCache.remove( agtTag );

                if ( ce == null ) {
                    // With no cached entry, the missing times stay 0, giving a duration or total
                    // time of 0 from the branches below.
                    LOGGER.warn( 114, agtTag );
                }
            }
            // MTH
            // compute duration
            if ( tt.equals( TransactionType.MESSAGE_TO_HANDHELD ) ) {

                if ( noMailDelSentTime ) {
                    if ( ce != null ) {
                        // complete transaction save duration somewhere
                        if ( ce.getMailDelSentTime() == 0 ) {
                            LOGGER.warn( 2031, agtTag, MESSAGE_FLOW.MAIL_DELSENT );
                        } else {
                            duration = statusTime - ce.getMailDelSentTime();
                        }
                    }
                    // else duration stays 0
                } else {
                    // MTH duration is status time minus delivery time; for example, delivered at
                    // 10:00:00 with status at 10:05:00 gives 300000 ms.
                    duration = statusTime - mailDelSentTime;
                }
            }
            // MFH
            else {
                if ( noDiscRecvTime ) {
                    // complete transaction save duration somewhere
                    if ( ce != null ) {
                        if ( ce.getDispRecvTime() == 0 ) {
                            LOGGER.warn( 2031, agtTag, MESSAGE_FLOW.DISP_RECV );
                        } else {

                            // MFH duration runs from the time received from the device (Disp Recv,
                            // taken here from the cache) to Mail Del/Sent.
                            duration = mailDelSentTime - ce.getDispRecvTime();
                        }
                    }

                }
                // complete transaction
                else {
                    duration = mailDelSentTime - dispRecvTime;
                }
            }

            // A negative duration (a status time earlier than delivery, or a time missing from the
            // row and read as 0) is clamped to 0, so it cannot lower totalDuration.
            if ( duration < 0 ) {
                duration = 0;
            }

            if ( noPostedTime ) {
                // take posted time from the cached entry
                if ( ce != null ) {
                    if ( ce.getPostedTime() == 0 ) {
                        LOGGER.warn( 2031, agtTag, MESSAGE_FLOW.POSTED );
                    } else if ( ce.getPostedTime() > statusTime ) {
                        LOGGER.error( 2001, email, new Date( ce.getPostedTime() ),
                                new Date( statusTime ) );
                    } else {
                        totalTime = statusTime - ce.getPostedTime();
                    }
                }

            } else if ( postedTime > statusTime ) {
                // A posted time after the status time is logged with message 2001 and totalTime
                // stays 0, but the row is still counted below.
                LOGGER.error( 2001, email, new Date( postedTime ), new Date( statusTime ) );
            } else {
                totalTime = statusTime - postedTime;
            }
        }

        // now add data statistics
        int idx = agtStatus.getIdx();

        // Slot entries are created on first use.
        if ( ccss[idx] == null ) {
            ccss[idx] = new CauseCodeStats();
        }

        // Every row reaching this point is counted, including rows with no status, which only feed
        // count.
        ccss[idx].count++;

        if ( !agtStatus.equals( AgtStatus.INCOMPLETE ) ) {
            if ( LOGGER.isDebug4On() ) {
                LOGGER.debug4(
                        LOGGER.localise( 2032, agtTag, duration ) );
            }

            // Rows with a status add their duration and total time; for example, durations of
            // 300000 and 120000 ms in one slot give a totalDuration of 420000 and a maxDuration of
            // 300000.
            ccss[idx].totalDuration += duration;
            ccss[idx].maxDuration = Math.max( ccss[idx].maxDuration, duration );
            mfs.totalTime += totalTime;
            mfs.totalTimeMax = Math.max( mfs.totalTimeMax, totalTime );
        }

        if ( row[retryCntIdx] != null && tt.equals( TransactionType.MESSAGE_TO_HANDHELD ) ) {
            // The Retry CNT value must arrive from the parent as an Integer for this cast to
            // succeed.
            mfs.retryCnt += ( (Integer) row[retryCntIdx] ).intValue();
        }

    }

    /**
     * Returns the live map itself, so callers see later updates and any change they make.
     */
    public Map<String, MessageFlowStats> getRows() {
        return userCache;
    }

    /**
     * Returns null for an email that has not been seen in any processed row.
     */
    public MessageFlowStats getUser( String email ) {
        return userCache.get( email );
    }
}
