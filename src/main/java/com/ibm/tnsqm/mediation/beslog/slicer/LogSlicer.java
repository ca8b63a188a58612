package com.ibm.tnsqm.mediation.beslog.slicer;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.comnitel.sm.mediation.simple.raw.LabelRawData;
import com.comnitel.sm.mediation.simple.spi.CollectorModule;
import com.comnitel.sm.mediation.spi.TimeInterval;
import com.comnitel.util.FastTokenizer;
import com.ibm.tnsqm.mediation.beslog.generic.Acronym;
import com.ibm.tnsqm.mediation.beslog.generic.BufferedRandomAccessFile;
import com.ibm.tnsqm.mediation.beslog.generic.CompressionHandler;
import com.ibm.tnsqm.mediation.beslog.generic.ConfigWrapper;
import com.ibm.tnsqm.mediation.beslog.generic.FTPManager;
import com.ibm.tnsqm.mediation.beslog.generic.FileHandler;
import com.ibm.tnsqm.mediation.beslog.generic.FilenameParser;
import com.ibm.tnsqm.mediation.beslog.generic.GZIPCompressionHandler;
import com.ibm.tnsqm.mediation.beslog.generic.MailServType;
import com.ibm.tnsqm.mediation.beslog.parser.LogRawData;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LogSlicer extends CollectorModule {

    private static final CTLogger LOGGER =
            LoggingManager.getLogger(LogSlicer.class);

    private static char DELIM='_';
    private static int BUFSIZ=8192;

    /**
     * Per-acronym filter. eventMatches maps event ids to match strings, and null keeps every
     * event.
     */
    class EventConfig {
        Acronym acronym;
        Map<Integer, List<String>> eventMatches;
    }

    private String logDirStr;
    File logDir;
    private String tempDirStr;
    File tempDir;

    String cacheFileName="fposCache.dat";
    String cacheFile;
    File cacheDir;
    SimpleDateFormat evf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
    SimpleDateFormat tsf = new SimpleDateFormat("HH.mm");
    com.ibm.icu.util.Calendar cal = com.ibm.icu.util.Calendar.getInstance();
    String yStr;
    long st;
    long et;
    
    Map<Acronym, EventConfig> intervalEvConfigs =
            new HashMap<Acronym, EventConfig>();

    Map<Acronym, EventConfig> dailyEvConfigs =
            new HashMap<Acronym, EventConfig>();

    FTPManager ftpManager;
    MailServType msType;
    String besName;
    String besVersion;

    CompressionHandler compressionHandler;
    int bufSize=BUFSIZ;

    FilenameParser filenameParser =
            new FilenameParser(null, null);

    /**
     * Full log path to the byte offset slicing resumes from.
     */
    Map<String, Long> filePosMap = new HashMap<String, Long>();
    
    long currFP;

    String remoteIntervalDirStr;
    String remoteDailyDirStr;

    final CommonEventParser parser = new CommonEventParser();

    public LogSlicer(ConfigWrapper cfg) {
        String msTypeStr = cfg.getString("mailservtype");
        msType = MailServType.resolve(msTypeStr);
        if (msType == null) {
            throw new RuntimeException(LOGGER.fatal(8, new Object[] {msTypeStr}));
        }


        String acronymsStr =
                cfg.getString("acronyms");
        FastTokenizer tok =
                new FastTokenizer(",");
        List<String> acronymStrs = tok.parse(acronymsStr);

        // Every acronym gets an entry in both maps. A null eventMatches there means keep every
        // event.
        for (String acronymStr : acronymStrs) {
            Acronym ac = null;
            try {
                ac = Acronym.valueOf(acronymStr);
            } catch(IllegalArgumentException iaex) {}
            if (ac == null) {
                throw new RuntimeException(LOGGER.error(303, new Object[] {acronymStr}));
            }

            EventConfig evConfig = new EventConfig();
            evConfig.acronym = ac;
            Map<Integer, List<String>> eventMatches =
                    getEventIds(cfg, ac, "interval");
            if (eventMatches != null) {
                evConfig.eventMatches = eventMatches;
            } else {
                LOGGER.trace(302, new Object[] {acronymStr});
            }
            intervalEvConfigs.put(ac, evConfig);
            evConfig = new EventConfig();
            evConfig.acronym = ac;
            eventMatches =
                    getEventIds(cfg, ac, "daily");
            if (eventMatches != null) {
                evConfig.eventMatches = eventMatches;
            } else {
                LOGGER.trace(302, new Object[] {acronymStr});
            }
            dailyEvConfigs.put(ac, evConfig);
        }

        logDirStr = cfg.getString("logdir");
        logDir = new File(logDirStr);
        if (!logDir.exists()) {
            throw new RuntimeException(LOGGER.error(35, new Object[] {logDirStr}));
        }
        if (!logDir.isDirectory()) {
            throw new RuntimeException(LOGGER.error(40, new Object[] {logDirStr}));
        }
        if (!logDir.canRead()) {
            throw new RuntimeException(LOGGER.error(39, new Object[] {logDirStr}));
        }

        tempDirStr = cfg.getString("tempdir");
        tempDir = new File(tempDirStr);
        if (!tempDir.exists()) {
            throw new RuntimeException(LOGGER.error(35, new Object[] {tempDirStr}));
        }
        if (!tempDir.isDirectory()) {
            throw new RuntimeException(LOGGER.error(40, new Object[] {tempDirStr}));
        }
        if (!tempDir.canRead()) {
            throw new RuntimeException(LOGGER.error(39, new Object[] {tempDirStr}));
        }

        remoteIntervalDirStr = cfg.getString("remoteintervaldir");

        remoteDailyDirStr = cfg.getString("remotedailydir");

        ftpManager = new FTPManager();
        ftpManager.setCollectorConfig(cfg);

        besName = cfg.getProperty("besname");
        // The underscore joins name parts in directory names, so it cannot appear in the name or
        // version.
        if (besName == null || besName.indexOf(DELIM) != -1) {
            throw new RuntimeException(LOGGER.fatal(9, new Object[] {besName}));
        }

        besVersion = cfg.getProperty("besversion");
        if (besVersion == null || besVersion.indexOf(DELIM) != -1) {
            throw new RuntimeException(LOGGER.fatal(10, new Object[] {besVersion}));
        }

        String compressionStr = cfg.getString("compression", null);
        if (compressionStr != null) {
            // For the moment, we will insist it is GZIP
            if (compressionStr.compareToIgnoreCase("gzip") == 0) {
                compressionHandler = new GZIPCompressionHandler();
            } else {
                throw new RuntimeException(LOGGER.fatal(2018, new Object[] {compressionStr}));
            }
        }

        bufSize = cfg.getInt("bufsize", BUFSIZ);

        String cacheDir = cfg.getDirectory("cachedir", true);
        File dir = new File(cacheDir);
        if (dir.exists() && dir.isDirectory() && dir.canRead()) {
            // The position cache lives in the cache directory. Only its existence and readability
            // are checked here.
            cacheFile = cacheDir + System.getProperty("file.separator") + cacheFileName;
        } else {
            throw new RuntimeException(LOGGER.fatal(35, new Object[] {cacheDir}));
        }

        // Let's delete all of the contents of the temp directory
        FileHandler.cleanDirectory(tempDir);

    }

    // Returns a map of event ids to the strings an event must contain to be kept,
    // or null if all events are to be kept

    private Map<Integer, List<String>> getEventIds(final ConfigWrapper cfg,
                                                final Acronym acronym,
                                                final String type) {

        Map<Integer, List<String>> eventTypes = null;

        FastTokenizer tok = new FastTokenizer(",");
        // Key form "<abbrev>.<ACRONYM>.<type>.eventids", a comma list of ids. A missing, empty or
        // "*" value returns null and keeps all events.
        String logEventTypes =
                cfg.getString(msType.getAbbrev() + "."
                        + acronym.name() + "." + type + ".eventids", "*");
        
        if (logEventTypes != null && logEventTypes.length() > 0
                && logEventTypes.compareTo("*") != 0) {
            List<String> eventTypeList = tok.parse(logEventTypes);
            if (eventTypeList.size() > 0) {

                eventTypes = new HashMap<Integer, List<String>>();
                for (String etStr : eventTypeList) {
                    // A non-numeric id throws NumberFormatException out of the constructor.
                    Integer etObj = Integer.parseInt(etStr);
                    List<String> matches =
                            new ArrayList<String>();
                    int ndx = 1;
                    // Match strings for id 1234 are read from ".eventid.1234.1", ".2", … up to the
                    // first missing index. A gap ends the list, and no keys give an empty list.
                    while (cfg.getString(msType.getAbbrev() + "."
                            + acronym.name() + "." + type + ".eventid"
                            + "." + etStr + "." + ndx, null) != null) {
                        String match = cfg.getString(msType.getAbbrev() + "."
                                                     + acronym.name()
                                                     + "." + type + ".eventid" + "."
                                                     + etStr + "." + ndx).trim();
                        matches.add(match);
                        ndx++;
                    }
                    eventTypes.put(etObj, matches);
                }
            }
        }
        LOGGER.trace(100, new Object[] {acronym.name(), logEventTypes});
        return eventTypes;
    }

    /**
     *  Create the name of the target directory in which we'll place
     *  our 15 minute files i.e.
     *
     *  mysite_v1_ccms_20080110-09.15-09.30
     *
     * @param   besName the name of the collector site
     * @param   besVersion the version string
     * @param   msType usually the mail server type
     * @param   it the local time interval to be used for file naming
     * @return  the fully specified directory name to be created in the
     *          temp directory to push files to for 15 minute files
     */

    String create15MinuteDirName(String besName,
                                 String besVersion,
                                 MailServType msType,
                                 TimeInterval it) {
        // Unlike the daily name, this is a full path under the temp directory. Only its last part
        // is used as the remote directory name.
        StringBuilder buf = new StringBuilder();
        buf.append(tempDirStr);
        buf.append(System.getProperty("file.separator"));
        buf.append(besName).append(DELIM);
        buf.append(besVersion).append(DELIM);
        buf.append(msType.getAbbrev()).append(DELIM);
        buf.append(df.format(it.getStart())).append("-");
        buf.append(tsf.format(it.getStart())).append("-");
        buf.append(tsf.format(it.getEnd()));
        return buf.toString();
    }

    /**
     *  Create the name of the target directory in which we'll place
     *  our daily files i.e.
     *
     *  mysite_v1_ccms_20080110
     *
     * @param   besName the name of the collector site
     * @param   besVersion the version string
     * @param   msType usually the mail server type
     * @param   it the local time interval to be used for file naming
     * @return  the directory name to push daily files to
     */


    String createDailyDirName(String besName,
                              String besVersion,
                              MailServType msType,
                              TimeInterval it) {
        // Bare name with no directory, used as the remote daily directory.
        StringBuilder buf = new StringBuilder();
        buf.append(besName).append(DELIM);
        buf.append(besVersion).append(DELIM);
        buf.append(msType.getAbbrev()).append(DELIM);
        buf.append(df.format(it.getStart()));
        return buf.toString();
    }

    /**
     *
     * This method copies the corresponding portion of the files in the
     * specified directory to its temp directory, compressing them and
     * transferring them to the more permanent data store.
     *
     * Then, if it is end-of-day, all daily log files are compressed and
     * pushed to the more permanent data store too.
     *
     * @param rawData the object that contains the interval to be processed
     */

    @Override
    public boolean newData(LabelRawData rawData) {

        long start = System.currentTimeMillis();

        List<String> slices = new ArrayList<String>();

        // Slice interval for reuse in this method (one not good, but for speed)

        st = rawData.getLocalTimeInterval().getStart().getTime();
        et = rawData.getLocalTimeInterval().getEnd().getTime();

        LOGGER.trace(38, new Object[] {rawData.getLocalTimeInterval()});

        String dateStr = df.format(rawData.getLocalTimeInterval().getStart());
        List<String> cleanupFiles = new ArrayList<String>();

        // An interval ending at exactly 00:00 closes the day and also triggers the daily files.
        cal.setTime(rawData.getLocalTimeInterval().getEnd());

        boolean daily = false;
        if (cal.get(com.ibm.icu.util.Calendar.HOUR_OF_DAY) == 0) {
            if (cal.get(com.ibm.icu.util.Calendar.MINUTE) == 0) {
                daily = true;
            }
        }
        // Lines carry no year, so every line in this call is dated with the year of the interval
        // start: the window that ends at midnight on January 1 still holds December lines.
        cal.setTime(rawData.getLocalTimeInterval().getStart());
        yStr = "" + cal.get(com.ibm.icu.util.Calendar.YEAR) + "/";
        
        String currDirStr = logDirStr + System.getProperty("file.separator") + dateStr;
        File currDir = new File(currDirStr);

        // We need to make sure that the directory exists on local storage

        if (!currDir.exists()) {
            LOGGER.error(35, new Object[] {currDirStr});
            // Returning false here leaves the position cache unsaved for this interval.
            return false;
        }

        if (!currDir.isDirectory()) {
            LOGGER.error(40, new Object[] {currDirStr});
            return false;
        }

        if (!currDir.canRead()) {
            LOGGER.error(39, new Object[] {currDirStr});
            return false;
        }

        // We create the digestion directory

        String targetDir = create15MinuteDirName(besName, besVersion, msType, rawData.getLocalTimeInterval());

        File tDir = new File(targetDir);
            if (!tDir.exists()) {
                boolean ok = tDir.mkdir();
                if (!ok) {
                    throw new RuntimeException(LOGGER.fatal(212, new Object[] {targetDir}));
                }
            } else {
                if (!tDir.isDirectory() || !tDir.canWrite()) {
                    throw new RuntimeException(LOGGER.error(40, new Object[] {targetDir}));
                }
            }

        // For order of the daily log files, we will keep generating these at the same time
        // as the 15 minutely logs are done.  This is a list of log objects which will be
        // used then afterwards to create the actual daily logs

            List<LogRawData> dailyFiles = new ArrayList<LogRawData>();

        for (EventConfig evConfig : intervalEvConfigs.values()) {

            // Regex such as ".*MAGT.*20080110.*". Every match is sliced, even when more than one
            // is warned about.
            String matchStr = ".*" + evConfig.acronym + ".*" + dateStr + ".*";

            LOGGER.trace(118, new Object[] {matchStr});

            String[] list;

            if ((list = match(currDir, matchStr)) != null && list.length != 0) {
                if (list.length > 1) {
                    LOGGER.warn(120, new Object[] {matchStr, list.length});
                }
            } else {
                LOGGER.warn(119, new Object[] {currDir, matchStr});
                continue;
            }

            // Loop over each matching file
            for (String fname : list) {

                String fullPath = currDirStr + File.separator + fname;

                LogRawData lrd = new LogRawData();
                try {
                    filenameParser.parseLogName(fname, lrd);
                } catch (ParseException pex) {
                    LOGGER.error(41, new Object[] {fullPath}, pex);
                    continue;
                }
                lrd.setId(fullPath);

                // Only MAGT and DISP logs also produce daily files.
                if (lrd.getAcronym().equals(Acronym.MAGT) || lrd.getAcronym().equals(Acronym.DISP)) {
                    dailyFiles.add(lrd);
                }

                // OK, the log record is set, let's slice the file

                String sliceName = targetDir + File.separator + fname;

                // The relevant data from the daily directory is first written to a
                // temp file in the 15 minute target directory.

                String tempSliceName = sliceName + ".tmp";

                // Get the current file position

                Long currPosObj = filePosMap.get(fullPath);
                if (currPosObj == null) {
                    currFP = 0L;
                } else {
                    currFP = currPosObj;
                }

                BufferedWriter bwr = null;
                BufferedRandomAccessFile raf = null;
                try {
                    bwr = new BufferedWriter(new FileWriter(tempSliceName), bufSize);
                    raf = new BufferedRandomAccessFile(fullPath, "r", bufSize);
                    long fstart = System.currentTimeMillis();
                    int cnt = process(raf, bwr, evConfig);
                    // A slice that cannot be written out whole is not committed.
                    bwr.flush();
                    long fend = System.currentTimeMillis();
                    LOGGER.trace(199, new Object[] {cnt, fullPath, fend - fstart});
                } catch (FileNotFoundException fnfe) {
                    LOGGER.error(35, new Object[] {fullPath});
                    continue;
                } catch (IOException fnfe) {
                    LOGGER.error(301, new Object[] {fnfe.getMessage()}, fnfe);
                    continue;
                } finally {
                    try {
                        if (raf != null) {
                            raf.close();
                        }
                    } catch (IOException ioex) {}
                    try {
                        if (bwr != null) {
                            bwr.flush();
                            bwr.close();
                        }
                    } catch (IOException ioex) {}

                }

                // Now we rename the temp file to the final file name
                // which serves as a form of commit

                File src = new File(tempSliceName);
                File target = new File(sliceName);
                if (target.exists()) {
                    LOGGER.warn(220, new Object[] {sliceName});
                    // An existing slice from an earlier run of this interval is replaced, as
                    // renameTo may fail onto an existing file.
                    target.delete();
                }
                boolean rst = src.renameTo(target);
                if (!rst) {
                    throw new RuntimeException(LOGGER.fatal(23, new Object[] {src, target, "Operation failed"}));
                }

                // The interesting thing about this is that a failure of the app at this
                // point will leave the fposMap out of synchronisation.  Oh well, we
                // will have to sort that out then!


                filePosMap.put(fullPath, new Long(currFP));

                if (compressionHandler != null) {
                    // The handler returns the compressed file's name, and that name is what gets
                    // pushed.
                    sliceName = compressionHandler.compress(target, bufSize);
                }

                slices.add(sliceName);
            }
        }

        // add to be deleted file for cleanup purposes later
        if (slices.size() > 0) {
            ftpManager.pushFiles(remoteIntervalDirStr, tDir.getName(), slices);
            // The whole 15-minute directory is deleted after the push.
            cleanupFiles.add(tDir.getAbsolutePath());
        } else {
            LOGGER.warn(300, new Object[] {rawData.getLocalTimeInterval()});
        }

        // ok, now if we are daily, we will do for the daily files, let's copy the relevant files
        // to the temporary directory and there create the actual daily.  Once they've all been
        // created, they can be pushed up

        if (daily) {
            List<String> dailyFileNames = new ArrayList<String>();

            // Daily files take every event regardless of time. The next call sets st and et again
            // from its interval.
            st = Long.MIN_VALUE;
            et = Long.MAX_VALUE;

            for (LogRawData dailyLrd : dailyFiles) {
                BufferedWriter bwr = null;
                BufferedRandomAccessFile raf = null;
                EventConfig evConfig =
                        dailyEvConfigs.get(dailyLrd.getAcronym());
                String target = tempDirStr + File.separator + new File(dailyLrd.getId()).getName();
                try {
                    bwr = new BufferedWriter(new FileWriter(target), bufSize);
                    raf = new BufferedRandomAccessFile(dailyLrd.getId(), "r", bufSize);

                    // Daily files are re-read from the start (first line skipped) and ignore the
                    // saved interval positions.
                    currFP = 0L;
                    int cnt = process(raf, bwr, evConfig);
                    bwr.flush();
                    LOGGER.trace(199, new Object[] {cnt, dailyLrd.getId()});
                } catch (FileNotFoundException fnfe) {
                    LOGGER.error(35, new Object[] {dailyLrd.getId()});
                    continue;
                } catch (IOException fnfe) {
                    LOGGER.error(301, new Object[] {fnfe.getMessage()}, fnfe);
                    continue;
                } finally {
                    try {
                        if (raf != null) {
                            raf.close();
                        }
                    } catch (IOException ioex) {}
                    try {
                        if (bwr != null) {
                            bwr.flush();
                            bwr.close();
                        }
                    } catch (IOException ioex) {}
                }

                if (compressionHandler != null) {
                    target = compressionHandler.compress(new File(target), bufSize);
                }

                dailyFileNames.add(target);
            }

            targetDir = createDailyDirName(besName, besVersion, msType, rawData.getLocalTimeInterval());
            
            ftpManager.pushFiles(remoteDailyDirStr, targetDir, dailyFileNames);
            cleanupFiles.addAll(dailyFileNames);

            // reset the map - all file handles should be closed now
            filePosMap.clear();
        }

        // Saved on every successful call, including days with no slices.
        saveCache();

        // Now we want to clean up all of the files we added to the list, we can do
        // this with a simple method call and a list
        FileHandler.deleteFiles(cleanupFiles);

        long end = System.currentTimeMillis();

        LOGGER.trace(512, new Object[] {end - start});

        return true;
    }

    // Returns the number of records written

    int process(BufferedRandomAccessFile raf, BufferedWriter bwr, EventConfig evConfig)
            throws IOException {

        // Reads from currFP and leaves currFP at the offset to resume from. Keeps lines whose time
        // t satisfies st <= t < et and stops at the first line with t >= et. Returns the number of
        // lines written.
        int cnt=0;

        // A file pointer of 0 means the file has not been read yet, so the
        // first line is skipped

        if (currFP == 0) {
            try {
                raf.getNextLine();
                currFP = raf.getFilePointer();
            } catch (IOException ex) {
                return cnt;
            }
        }

        // First, do a seek to the file pointer we were at before

        raf.seek(currFP);

        // Keep hold of current file pointer - this is used to handle the situation where
        // an event series has gone across the end of the interval (e.g. a complex
        // multi log event that we have no idea when it may end)

        long oldFP=raf.getFilePointer();

        while (true) {
            String line = null;
            try {
                line = raf.getNextLine();
            } catch (IOException ex) {
            	break;
            }
            if (line == null) {
                break;
            }

            long ts=0;

            try {
                ts = parser.parse(line, evConfig);
            } catch (ParseException ex) {
                LOGGER.warn(200, new Object[] {line, ex.getMessage()});
                continue;
            } catch (IndexOutOfBoundsException ioobex) {
                LOGGER.warn(200, new Object[] {line, ioobex.getMessage()});
                continue;
            }
            if (ts == -1) {
                continue;
            }

            if (ts == 0) {
                LOGGER.warn(200, new Object[] {line, "bad data"});
                continue;
            }

            if (ts < st) {
                if (LOGGER.isDebug4On()) {
                    LOGGER.debug4(LOGGER.localise(201, new Object[] {line}));
                }
                continue;
            } else if (ts >= et) {

                LOGGER.trace(202, new Object[] {line});

                // move back to start of next event 
                currFP = oldFP;

                return cnt;
            } else {
                if (LOGGER.isDebug4On()) {
                    LOGGER.debug4(LOGGER.localise(203, new Object[] {line}));
                }
                bwr.write(line);
                bwr.newLine();
                cnt++;
                // Only written lines move the resume point. Lines skipped or discarded after the
                // last written one are read again on the next call.
                oldFP = raf.getFilePointer();
            }
        }
        // At end of file the position is also left after the last written line, not after the last
        // line read.
        currFP = oldFP;
        return cnt;
    }

    /**
     * Returns null when the directory cannot be listed, which the caller treats like no match.
     */
    String[] match(File currDir, final String matchStr) {
        String[] list = currDir.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.matches(matchStr);
            }
        });
        return list;
    }

    class CommonEventParser {

        /**
         * Returns -1 for an event dropped by the filter, 0 when the event id is not numeric, and
         * otherwise the event time in ms. A line shorter than 23 characters gives
         * IndexOutOfBoundsException, which the caller logs and skips.
         */
        public long parse(String line, EventConfig evConfig) throws ParseException, IndexOutOfBoundsException {
            // Characters 1 to 5 hold the numeric event id.
            String ecStr = line.substring(1, 6);
            Integer ecObj;
            try {
                ecObj = Integer.parseInt(ecStr);
            } catch (NumberFormatException ex) {
                return 0;
            }

            // Checking to see if we need to discard this event record

            if (evConfig.eventMatches != null) {
                boolean discard = true;
                List<String> matchStrings =
                        evConfig.eventMatches.get(ecObj);
                if (matchStrings != null) {
                    if (matchStrings.size() == 0) {
                        discard = false;
                    } else {
                        for (String m : matchStrings) {
                            if (LOGGER.isDebug4On()) {
                                LOGGER.debug4(LOGGER.localise(2006, new Object[] {m, line}));
                            }
                            // The search starts at offset 23, after the timestamp, so only the
                            // event text is matched.
                            if (line.indexOf(m, 23) >= 0) {
                                discard = false;
                            }
                        }
                    }
                }
                if (discard) {
                    if (LOGGER.isDebug4On()) {
                        LOGGER.debug4(LOGGER.localise(204, new Object[] {line}));
                    }
                    return -1;
                }
            }

            StringBuilder tbuf = new StringBuilder(32);
            tbuf.append(yStr);
            // Characters 9 to 22 are the 14 characters "MM/dd HH:mm:ss". The year prefix completes
            // the evf pattern, e.g. "2008/" + "01/10 09:15:02" gives "2008/01/10 09:15:02".
            tbuf.append(line.substring(9, 23));

            return evf.parse(tbuf.toString()).getTime();
        }
    }

    /**
     * File format: the entry count on the first line, then one "path position" line per entry.
     */
    public void saveCache() {

        String tempCacheFile=cacheFile + ".tmp";

        // To do an atomic update, we write to temp file, then delete cacheFile,
        // then rename

        BufferedWriter wr=null;
        try {
            wr=new BufferedWriter(new FileWriter(tempCacheFile));
            int sz = filePosMap.size();
            wr.write("" + sz);
            wr.newLine();
            if (sz > 0) {
                for (Iterator it = filePosMap.entrySet().iterator(); it.hasNext();) {
                    Map.Entry entry = (Map.Entry)it.next();
                    String filename =(String)entry.getKey();
                    Long pos = (Long) entry.getValue();
                    wr.write(filename + " " + pos);
                    LOGGER.trace(207, new Object[] {filename, pos});
                    wr.newLine();
                }
            }
            // Closed here, so that a failure to write the rest keeps the old cache.
            wr.close();
        } catch (IOException ioex) {
            throw new RuntimeException(LOGGER.fatal(37, new Object[] {cacheFile}));
        } finally {
            if (wr != null) {
                try {
                    wr.close();
                } catch (IOException ioex) {}
            }
        }

        // The new content is complete in the temp file before the old cache is removed and the
        // temp file renamed over it.
        FileHandler.deleteFile(cacheFile);
        FileHandler.renameFile(tempCacheFile, cacheFile);
    }

    public void loadCache() {
        // Any in-memory positions are discarded. A missing or unreadable cache leaves the map
        // empty, so all files start from 0.
        filePosMap.clear();
        File cache = new File(cacheFile);
        if (cache.exists() && cache.canRead()) {
            BufferedReader rdr=null;
            try {

                rdr = new BufferedReader(new FileReader(cacheFile));
                int sz =
                        Integer.parseInt(rdr.readLine());
                while (sz-- > 0) {
                    String details = rdr.readLine();
                    // Path and position are split at the last space, as a path may hold spaces.
                    int idx = details.lastIndexOf(' ');
                    String fileName = details.substring(0, idx);
                    long filePos =
                            Long.parseLong(details.substring(idx + 1));
                    File f = new File(fileName);
                    if (f == null) {
                        LOGGER.warn(205, new Object[] {fileName});
                        continue;
                    }
                    filePosMap.put(fileName, new Long(filePos));
                    LOGGER.trace(206, new Object[] {f, filePos});
                }
            } catch (IOException ex) {
                // A malformed cache stops the collector rather than starting with partial
                // positions.
                throw new RuntimeException(LOGGER.fatal(2019, new Object[] {cacheFile, ex}, ex));
            } catch (NumberFormatException ex) {
                throw new RuntimeException(LOGGER.fatal(2019, new Object[] {cacheFile, ex}, ex));
            } finally {
                if (rdr != null) {
                    try {
                        rdr.close();
                    } catch (IOException ioex) {}
                }
            }
        }
    }
}
