package com.ibm.tnsqm.mediation.beslog.parser;

import com.comnitel.csv.CSVWriter;
import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.comnitel.sm.mediation.spi.TimeInterval;
import com.ibm.tnsqm.mediation.beslog.generic.Acronym;
import com.ibm.tnsqm.mediation.beslog.generic.ConfigWrapper;
import com.ibm.tnsqm.mediation.beslog.generic.Event;
import com.ibm.tnsqm.mediation.beslog.generic.EventListener;
import com.ibm.tnsqm.mediation.beslog.generic.MailServType;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class OutOfCoverageCache {

    private static final CTLogger LOGGER = LoggingManager.getLogger(OutOfCoverageCache.class);

    static enum Status {
        OUTOFCOVERAGE, INCOVERAGE, UNKNOWN
    }

    /**
     * Per-user coverage state. Only currentStatus, lastStatusChange and lastStatusBatchStart are
     * persisted. totalOOCDuration lives in memory only and starts from zero after a restart.
     */
    static class CacheEntry {
        Status currentStatus = Status.UNKNOWN;
        long lastStatusChange, totalOOCDuration, lastStatusBatchStart;

        /* Computes the total ooc duration in the current batch (which starts at 'batchStart' and ends at 'batchEnd')
         * @param batchStart The beginning of the current batch
         * @param batchEnd The end of the current batch
         * @return The total time spent in OOC in this batch
         */
        long getTotalOOCDuration(long batchStart, long batchEnd) {

            // There are two cases for the limit of the out-of-coverage interval in
            // the current interval:
            // - Started in this batch: In this case, 
            //            st => <---------------|
            // - Started in a previous batch:
            //   st => <--------------------------------|
            // (|....| indicates the current batch )
            if(currentStatus.equals(Status.OUTOFCOVERAGE)) {
                // The open interval is added into totalOOCDuration rather than only returned, so
                // every call adds it again. Example: batch 10:00-10:15 with OOC since 09:50 clips
                // the start to 10:00 and adds 15 min. OOC since 10:05 adds 10 min.
                long st = this.lastStatusChange;
                if(st < batchStart)
                    st = batchStart; // Start of OOC in this period
                totalOOCDuration += batchEnd - st;
            }
            return totalOOCDuration;
        }
    }

    private static String OOC_CACHE_FILENAME = "oocCache.dat";

    String cacheFile;

    Map<String, CacheEntry> cache = new HashMap<String, CacheEntry>();

    LogParser lp;

    public OutOfCoverageCache(LogParser lp, ConfigWrapper cfg) {
        this.lp = lp;
        String cacheDir = cfg.getDirectory("cachedir", true);
        File dir = new File(cacheDir);
        if(!dir.exists() || !dir.isDirectory() || !dir.canRead())
            throw new RuntimeException(LOGGER.fatal(35, new Object[]{cacheDir}));
        this.cacheFile = cacheDir + System.getProperty("file.separator") + OOC_CACHE_FILENAME;

        readCache();

        // Handler 40000 only accepts DOMINO files and handler 40913 only accepts EXCHANGE files.
        lp.subscribe(Acronym.MAGT, 40000, new MAGTParserOOC40000_D());
        lp.subscribe(Acronym.MAGT, 40913, new MAGTParserOOC40913_E());
    }

    // Handle a state update
    public void updateStatus(Event ev, Status newStatus) {
        // The first event for a user creates its entry. A repeated status only logs a warning and
        // keeps the earlier lastStatusChange, so an open OOC interval still counts from its first
        // event.
        CacheEntry ce = null;
        boolean wasUnknown = true;
        ce = cache.get(ev.getUserName());
        if(ce == null) {
            ce = new CacheEntry();
            cache.put(ev.getUserName(), ce);
        } else {
            wasUnknown = false;
        }

        long eventTime = ev.getEventTime();
        long batchStart = ev.getFileDetails().getLocalTimeInterval().getStart().getTime();
        if(wasUnknown) {
            // In this case, the event can be either OOC or INC. As the user was not known before,
            // an INC event counts the time since the batch start as out of coverage
            long diff = Math.max(eventTime - batchStart, 0);
            if(newStatus.equals(Status.INCOVERAGE))
                ce.totalOOCDuration += diff;
            ce.lastStatusChange = eventTime;
            ce.lastStatusBatchStart = batchStart;
            ce.currentStatus = newStatus;
        } else {
            // Known user. Handle the various cases.
            if(newStatus.equals(ce.currentStatus)) {
                // Unchanged => Log
                LOGGER.warn(701, new Object[]{ev.toString(), ce.currentStatus, new Date(ce.lastStatusChange)});
            } else { // New event for known user
                // Only INC after OOC closes an interval and adds time. OOC after INC just opens a
                // new interval and leaves lastStatusBatchStart unchanged. Example for the
                // different-batch case: batch starts 10:00, the user is OOC since an earlier
                // batch, and an INC at 10:07 sets the total to 7 min.
                if(newStatus.equals(Status.INCOVERAGE) && ce.currentStatus.equals(Status.OUTOFCOVERAGE)) { //  INC => add elapsed time
                    // In this case, we have to check if the last event was in this batch or in a previous one
                    if(batchStart == ce.lastStatusBatchStart) {
                        // Same batch: add elapsed time
                        ce.totalOOCDuration += eventTime - ce.lastStatusChange;
                    } else {
                        // Different batch: count from the start of the current batch
                        ce.totalOOCDuration = eventTime - batchStart;
                    }
                    // A following OOC keeps this value, so a later INC in the same batch finds
                    // batchStart equal and adds only the elapsed time.
                    ce.lastStatusBatchStart = batchStart;
                }
                ce.lastStatusChange = eventTime;
                ce.currentStatus = newStatus;
            }
        }
    }

    // Called at end of batch
    public void endOfBatch() {
        // Remove entries that are back in coverage; nothing is retained for them in the next batch
        purge();
        // Persist the cache
        writeCache();
    }

    // Called when data has to be generated
    public void generate(CSVWriter out, TimeInterval ti) throws IOException {
        // getTotalOOCDuration also adds any still-open interval for this batch. A user with a
        // total of 0 or less is skipped with a warning and keeps its total. Any other user gets
        // one row with count 1 and the total as duration. After the reset, a user still OOC
        // contributes again from the next batch's start.
        for(Map.Entry<String, CacheEntry> entry : this.cache.entrySet()) {
            String key = entry.getKey();
            CacheEntry ce = entry.getValue();
            long total = ce.getTotalOOCDuration(ti.getStart().getTime(), ti.getEnd().getTime());
            if(total <= 0) {
                LOGGER.warn(551, new Object[]{Long.valueOf(total)});
                continue;
            }
            // Reset the accumulation for the next batch
            ce.totalOOCDuration = 0;

            String[] baseData = this.lp.getUserBaseData(key);
            String[] data = this.lp.createUserRow(baseData, CauseType.WIRELESS_OUTOFCOVERAGE.getId(),
                    TransactionType.OUT_OF_COVERAGE.getId(), CauseCode.OUT_OF_COVERAGE.getId());
            data[LogParser.COUNT_IDX] = this.lp.userTds[LogParser.COUNT_IDX].formatForSQLStatement(1);
            double duration = LogParser.milliToMin(total);
            data[LogParser.DURATION_IDX] = this.lp.userTds[LogParser.DURATION_IDX].formatForSQLStatement(duration);
            out.writeRecord(Arrays.asList(data));
        }
    }

    /**
     * OUTOFCOVERAGE and UNKNOWN entries are kept, so an open OOC interval carries into the next
     * batch.
     */
    private void purge() {
        // Drop all entries that are currently in coverage
        Iterator<Map.Entry<String, CacheEntry>> it = cache.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry<String, CacheEntry> e = it.next();
            CacheEntry ce = e.getValue();
            if(ce.currentStatus.equals(Status.INCOVERAGE)) {
                it.remove();
            }
        }
    }

    /*********************************************************************************
     * MAGT message handlers
     ********************************************************************************/

    class MAGTParserOOC40000_D implements EventListener {

        private static final String PATTERN = "coverage state = ";

        public EventListener.Type getType() {
            return EventListener.Type.USER;
        }

        public boolean process(Event ev) {
            if(!ev.getFileDetails().getMsType().equals(MailServType.DOMINO))
                return false;

            // The search starts at the header offset, so only text after the header can match. The
            // trimmed remainder must equal "out of coverage" or "in coverage", ignoring case. Any
            // other value logs a warning and returns false.
            int idx = ev.getLine().indexOf(PATTERN, ev.getHeaderOffset());
            if(idx < 0)
                return false;
            idx += PATTERN.length();
            String statusStr = ev.getLine().substring(idx).trim();
            if(statusStr == null)
                return false;
            if(statusStr.compareToIgnoreCase("out of coverage") == 0) {
                updateStatus(ev, Status.OUTOFCOVERAGE);
            } else if(statusStr.compareToIgnoreCase("in coverage") == 0) {
                updateStatus(ev, Status.INCOVERAGE);
            } else {
                LOGGER.warn(602, new Object[]{ev, statusStr});
                return false;
            }
            return true;
        }
    }

    class MAGTParserOOC40913_E implements EventListener {

        private static final String PATTERN = "state: ";

        public EventListener.Type getType() {
            return EventListener.Type.USER;
        }

        public boolean process(Event ev) {
            if(!ev.getFileDetails().getMsType().equals(MailServType.EXCHANGE))
                return false;

            // Same parsing as the 40000 handler, with the "state: " prefix.
            int idx = ev.getLine().indexOf(PATTERN, ev.getHeaderOffset());
            if(idx < 0)
                return false;
            idx += PATTERN.length();
            String statusStr = ev.getLine().substring(idx).trim();
            if(statusStr == null)
                return false;
            if(statusStr.compareToIgnoreCase("out of coverage") == 0) {
                updateStatus(ev, Status.OUTOFCOVERAGE);
            } else if(statusStr.compareToIgnoreCase("in coverage") == 0) {
                updateStatus(ev, Status.INCOVERAGE);
            } else {
                LOGGER.warn(602, new Object[]{ev, statusStr});
                return false;
            }
            return true;
        }
    }

    /*********************************************************************************
     * Read/write methods
     ********************************************************************************/

    public void writeCache() {
        // File layout: the user count, then four lines per user: email, status name,
        // lastStatusChange, lastStatusBatchStart. The data is written to a temporary file and then
        // renamed. A failed delete or rename ends the process with exit status 1.
        String tempFileName = this.cacheFile + ".tmp";
        BufferedWriter wr = null;
        try {
            wr = new BufferedWriter(new FileWriter(tempFileName));
            // Write: number of users
            wr.write("" + this.cache.size());
            wr.newLine();
            for(Map.Entry<String, CacheEntry> e : this.cache.entrySet()) {
                wr.write(e.getKey()); // email
                wr.newLine();
                wr.write(e.getValue().currentStatus.name()); // Status
                wr.newLine();
                wr.write((Long.valueOf(e.getValue().lastStatusChange)).toString()); // last status change
                wr.newLine();
                wr.write((Long.valueOf(e.getValue().lastStatusBatchStart)).toString()); // batch start for total OOC
                wr.newLine();
            }
            // Closed here, so that a failure to write it out keeps the old cache.
            wr.close();
        } catch(IOException ioex) {
            throw new RuntimeException(LOGGER.fatal(37, new Object[]{this.cacheFile, ioex.getMessage()}));
        } finally {
            if(wr != null)
                try {
                    wr.close();
                } catch(IOException ioex) {
                }
        }
        // Move temp file to destination file
        File from = new File(tempFileName);
        File to = new File(this.cacheFile);
        try {
            if(to.exists())
                to.delete();
        } catch(SecurityException ex) {
            LOGGER.fatal(23, new Object[]{tempFileName, this.cacheFile, ex.getMessage()}, ex);
            System.exit(1);
        }

        try {
            if(!from.renameTo(to)) {
                LOGGER.fatal(23, new Object[]{tempFileName, this.cacheFile, "Operation failed"});
                System.exit(1);
            }
        } catch(SecurityException ex) {
            LOGGER.fatal(23, new Object[]{tempFileName, this.cacheFile, ex.getMessage()}, ex);
            System.exit(1);
        }
    }

    /**
     * The status line must be an exact Status constant name as written by name(), because valueOf
     * is case-sensitive. A missing file leaves the cache empty.
     */
    private long readCache() {

        long lastInterval = 0L;

        File cacheF = new File(this.cacheFile);
        if(cacheF.exists() && cacheF.canRead()) {
            BufferedReader rdr = null;
            try {
                rdr = new BufferedReader(new FileReader(cacheF));
                int numUsers = Integer.parseInt(rdr.readLine().trim());
                for(int i = 0;i < numUsers; i++) {
                    String email = rdr.readLine().trim();
                    String statusName = rdr.readLine().trim();
                    Status st = Status.valueOf(statusName);
                    CacheEntry ce = new CacheEntry();
                    ce.currentStatus = st;
                    ce.lastStatusChange = Long.valueOf(rdr.readLine().trim());
                    ce.lastStatusBatchStart = Long.valueOf(rdr.readLine().trim());
                    this.cache.put(email, ce);
                }
            } catch(IOException ioex) {
                throw new RuntimeException(LOGGER.fatal(2019, new Object[]{this.cacheFile, ioex.getMessage()}));
            } finally {
                if(rdr != null)
                    try {
                        rdr.close();
                    } catch(IOException ioex) {
                    }
            }
        }

        return lastInterval;
    }
}
