/*
 * Splits underscore-delimited directory and log file names into fields and stores them in raw data
 * beans. parseDirName builds a new LogCompositeRawData with name, version, mail server type, key
 * and a time interval that starts at the timestamp embedded in the name. parseLogName fills
 * acronym, instance and return code into a bean the caller passes in. Both date formats share the
 * time zone given to the constructor.
 */
package com.ibm.tnsqm.mediation.beslog.generic;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.comnitel.sm.mediation.spi.TimeIntervalDetails;
import com.comnitel.sm.sqm.util.TimeOffset;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.TimeZone;
import com.ibm.tnsqm.mediation.beslog.parser.LogCompositeRawData;
import com.ibm.tnsqm.mediation.beslog.parser.LogRawData;

import java.text.ParseException;
import java.util.Date;

public class FilenameParser {
    private CTLogger LOGGER = LoggingManager.getLogger(FilenameParser.class);

    /**
     * This pattern is fourteen characters long, which matches the substring length cut out for
     * interval names.
     */
    private SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd-HH.mm");
    /**
     * This pattern is eight characters long, which matches the substring cut out for daily names.
     */
    private SimpleDateFormat dailyf = new SimpleDateFormat("yyyyMMdd");

    /**
     * Supplies the interval end for non-daily names, so it must be non-null before parseDirName is
     * called with daily false.
     */
    TimeOffset timeShifter = null;
    TimeOffset dailyTimeShifter = new TimeOffset(24 * 60 * 60 * 1000L);

    /**
     * With a null zone, both formats keep their default zone.
     */
    public FilenameParser(TimeOffset timeShifter, TimeZone tz) {
        this.timeShifter = timeShifter;
        if (tz != null) {
            df.setTimeZone(tz);
            dailyf.setTimeZone(tz);
        }
    }

    /**
     * Parses directory name and returns a initialised log raw data bean
     */
    public LogCompositeRawData parseDirName(String filename, boolean daily) throws ParseException {
        // <besName>_<besVersion>_<msType>_yyyyMMdd-HH.mm

        int idx1 = filename.indexOf("_");
        // The ParseException message is the text returned by LOGGER.error, and the error offset is
        // the failed index, that is -1.
        if (idx1 < 0)
            throw new ParseException(LOGGER.error(42), idx1);

        int idx2 = filename.indexOf("_", idx1 + 1);
        if (idx2 < 0)
            throw new ParseException(LOGGER.error(42), idx2);

        int idx3 = filename.indexOf("_", idx2 + 1);
        if (idx3 < 0)
            throw new ParseException(LOGGER.error(42), idx3);

        // For "srv1_v2_E_<timestamp>", besName is "srv1", besVersion is "v2" and msType is "E".
        String besName = filename.substring(0, idx1);
        String besVersion = filename.substring(idx1 + 1, idx2);
        String msType = filename.substring(idx2 + 1, idx3);

        // resolve compares the abbreviation ignoring case, so "e" is accepted too.
        MailServType mailServType = MailServType.resolve(msType);
        if (mailServType == null) {
            throw new ParseException(LOGGER.error(43, new Object[]{msType}), idx2 + 1);
        }

        final Date startDate;
        final Date endDate;

        if (daily) {
            // parse only date component
            String ts = filename.substring(idx3 + 1, idx3 + 9);
            startDate = dailyf.parse(ts);
            endDate = dailyTimeShifter.add(startDate);
        } else {
            // Fourteen characters are required here, in the form yyyyMMdd-HH.mm.
            String ts = filename.substring(idx3 + 1, idx3 + 15);
            startDate = df.parse(ts);
            endDate = timeShifter.add(startDate);
        }

        LogCompositeRawData lrd = new LogCompositeRawData();
        // The key gets only the name and type; version and interval are not passed to it.
        lrd.setBesKey(new BESKey(besName, mailServType));
        lrd.setBesName(besName);
        lrd.setBesVersion(besVersion);
        lrd.setMsType(mailServType);
        lrd.setTimeInterval(new TimeIntervalDetails(startDate, endDate));

        return lrd;
    }

    /**
     * Get data from log name into the raw data bean
     */
    public void parseLogName(String filename, LogRawData lrd) throws ParseException {
        // Needs four underscores and a dot after the fourth. For "p_A_3_q_0.log", "A" is the
        // acronym text, 3 the instance and 0 the return code; "p" and "q" are not read.
        int idx1 = filename.indexOf("_");
        if (idx1 < 0)
            throw new ParseException(LOGGER.error(41), idx1);

        int idx2 = filename.indexOf("_", idx1 + 1);
        if (idx2 < 0)
            throw new ParseException(LOGGER.error(41), idx2);

        int idx3 = filename.indexOf("_", idx2 + 1);
        if (idx3 < 0)
            throw new ParseException(LOGGER.error(41), idx3);

        int idx4 = filename.indexOf("_", idx3 + 1);
        if (idx4 < 0)
            throw new ParseException(LOGGER.error(41), idx4);

        int idx5 = filename.indexOf(".", idx4 + 1);
        if (idx5 < 0)
            throw new ParseException(LOGGER.error(41), idx5);

        String acronym = filename.substring(idx1 + 1, idx2);
        // valueOf needs the exact, case-sensitive constant name. Its exception is swallowed here
        // and reported below as a ParseException.
        Acronym ac = null;
        try {
            ac = Acronym.valueOf(acronym);
        } catch (IllegalArgumentException iaex) {
        }

        if (ac == null) {
            throw new ParseException(LOGGER.error(303, new Object[]{acronym}), idx1 + 1);
        }

        // A non-numeric field throws NumberFormatException, which is not a ParseException.
        int instance = Integer.parseInt(filename.substring(idx2 + 1, idx3));

        int rc = Integer.parseInt(filename.substring(idx4 + 1, idx5));

        // The bean is changed only after every field has parsed, so a failure leaves it untouched.
        lrd.setAcronym(ac);
        lrd.setInstance(instance);
        lrd.setRc(rc);
    }
}
