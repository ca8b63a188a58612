/*
 * Tracks the UP/DOWN state of BES processes for each BES server, component acronym and process
 * instance, and works out how much downtime fell inside each batch interval. The constructor loads
 * the saved state and subscribes listeners to the log parser. Each listener matches a start or
 * stop text and calls updateStatus, which adds downtime when a DOWN instance comes back UP.
 * getDowntime then adds any downtime still open at the batch end, averages it over the instances
 * and clears the counters. endOfBatch saves each instance's status and last change time, but not
 * its accumulated downtime, so the next run starts from that state.
 */
package com.ibm.tnsqm.mediation.beslog.parser;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.comnitel.sm.mediation.spi.TimeInterval;
import com.ibm.tnsqm.mediation.beslog.generic.Acronym;
import com.ibm.tnsqm.mediation.beslog.generic.BESKey;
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
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

//this class keeps a record of calculated activity since the last releaseInterval update,
//with an activity per instance and BES/MailServerType
public class StatusCache {

    private static final CTLogger LOGGER = LoggingManager.getLogger(StatusCache.class);

    /**
     * UNKNOWN is the state of a newly created entry and means no UP or DOWN event has been
     * accepted for it yet.
     */
    enum Status {
        UP, DOWN, UNKNOWN
    };

    /**
     * State of one process instance. currentStatus and lastStatusChange are written to the cache
     * file, while totalDowntime lives only in memory and is zero after a restart.
     */
    static class CacheEntry {
        Status currentStatus = Status.UNKNOWN;
        /**
         * Event time in milliseconds of the last accepted status change.
         */
        long lastStatusChange; 
        /**
         * Downtime in milliseconds collected for the current batch; getDowntime resets it to zero.
         */
        long totalDowntime;
        
        /**
         * For a DOWN instance, adds the still-open span from the later of lastStatusChange and
         * batchStart up to batchEnd, then returns the total. It changes totalDowntime, so a second
         * call for the same batch adds that span again. Example: for a batch from 1000 to 2000, an
         * instance DOWN since 1500 adds 500. One DOWN since 400 has its start clamped to 1000 and
         * adds 1000.
         */
        long getTotalDowntime(long batchStart, long batchEnd) {
            
            if (currentStatus.equals(Status.DOWN)) {
                long st = lastStatusChange;
                if (st < batchStart) {
                    st = batchStart;
                }
                long diff = Math.min(batchEnd - batchStart, batchEnd - st);
                totalDowntime += diff;
            }

            return totalDowntime;
        }
    }

    private static String STATUS_CACHE_FILENAME = "statusCache.dat";

    /**
     * Full path of the cache file, set by the constructor before readCache runs. writeCache also
     * writes a ".tmp" file beside it.
     */
    String cacheFile;
    
    /**
     * Nested as BES key, then component acronym, then process instance number, then that
     * instance's entry. The inner maps are created on demand by updateStatus and initStatus.
     */
    Map<BESKey, Map<Acronym, Map<Integer, CacheEntry>>> cache = new HashMap<BESKey, Map<Acronym, Map<Integer, CacheEntry>>>();

    //returns the downtime within the interval, averaged over the process instances, and resets the accumulated downtime
    public long getDowntime(BESKey besKey, Acronym ac, TimeInterval ti) {
        // Returns 0 when the key or acronym has no entries. Because each call clears the counters,
        // a second call in the same interval only sees what getTotalDowntime adds again for
        // instances still DOWN.
        long dt = 0;
        long batchStart = ti.getStart().getTime();
        long batchEnd = ti.getEnd().getTime();
        Map<Acronym, Map<Integer, CacheEntry>> acMap = cache.get(besKey);
        if (acMap != null) {
            Map<Integer, CacheEntry> instanceMap = acMap.get(ac);

            if (instanceMap != null && instanceMap.size() > 0) {
                for (CacheEntry ce : instanceMap.values()) {
                    
                    dt += ce.getTotalDowntime(batchStart, batchEnd);
                    // Clearing right after reading means finished downtime is reported once. An
                    // instance still DOWN keeps its lastStatusChange, so the next interval counts
                    // again from that interval's start.
                    ce.totalDowntime = 0;
                }

                // Integer division over every instance, including UNKNOWN ones that contribute 0.
                // For example, two instances with 600 and 0 ms give 300, and 1 ms over three
                // instances gives 0.
                dt /= instanceMap.size();
            }
        }

        // The result never exceeds the interval length, and a negative value is turned positive.
        dt = Math.min(batchEnd - batchStart, dt);
        if (dt < 0) {
            dt *= -1;
        }
        
        return dt;
    }

    /**
     * Constructor.
     * 
     * @param lp the log parser to subscribe the event listeners to
     * @param cfg the configuration providing the cache directory
     */
    public StatusCache(LogParser lp, ConfigWrapper cfg) {

        // The directory named by "cachedir" must exist, be a directory and be readable. Otherwise
        // a RuntimeException carrying fatal message 35 stops construction, and no listener is
        // subscribed.
        String cacheDir = cfg.getDirectory("cachedir", true);
        File dir = new File(cacheDir);
        if (dir.exists() && dir.isDirectory() && dir.canRead()) {
            cacheFile = cacheDir + System.getProperty("file.separator") + STATUS_CACHE_FILENAME;
            // Loads the saved statuses before any listener is subscribed, so the first events of
            // this run are compared with the state left by the last run.
            this.readCache();
        } else {
            throw new RuntimeException(LOGGER.fatal(35, new Object[]{cacheDir}));
        }

        //subscribe to various message types so that we can work out where the bes processes
        //are with regard to availability
        lp.subscribe(Acronym.MAGT, 30064, new MAGTParser30064());
        // In both the MAGT and DISP groups, message 30064 means started and 30065 means shutdown.
        lp.subscribe(Acronym.MAGT, 30065, new MAGTParser30065());
        // The 45003 and 35002 listeners only act on Domino logs, and they mark the acronym passed
        // to them DOWN and UP respectively.
        lp.subscribe(Acronym.MAGT, 45003, new Parser45003(Acronym.MAGT));
        lp.subscribe(Acronym.MAGT, 35002, new Parser35002(Acronym.MAGT));

        // These use the same startup and shutdown texts as MAGT but act only on Exchange logs.
        lp.subscribe(Acronym.DISP, 30064, new DISPParser30064());
        lp.subscribe(Acronym.DISP, 30065, new DISPParser30065());
        lp.subscribe(Acronym.DISP, 45003, new Parser45003(Acronym.DISP));
        lp.subscribe(Acronym.DISP, 35002, new Parser35002(Acronym.DISP));
        
        lp.subscribe(Acronym.ROUT, 30000, new ROUTParser30000());

        // These DISP messages update the SRP acronym, not DISP, so the SRP connection state is
        // tracked from dispatcher log lines.
        lp.subscribe(Acronym.DISP, 20000, new SRPParser20000());
        lp.subscribe(Acronym.DISP, 30000, new SRPParser30000());
    }

    //called from the event processing classes, to update the cached status of an BES process
    public void updateStatus(Acronym ac, Event ev, Status newStatus) {
        // Looks up the entry for the event's BES key, acronym and instance, creating any missing
        // map or entry. wasUnknown stays true when the entry is new or still UNKNOWN.
        CacheEntry ce = null;
        boolean wasUnknown = true; //by default we assume that the service was
        //in the unknown state prior to receiving this update

        Map<Acronym, Map<Integer, CacheEntry>> acMap = cache.get(ev.getFileDetails().getBesKey());
        if (acMap != null) {
            Map<Integer, CacheEntry> instanceMap = acMap.get(ac);
            if (instanceMap != null) {
                ce = instanceMap.get(ev.getFileDetails().getInstance());
                if (ce != null) {
                    if (!ce.currentStatus.equals(Status.UNKNOWN)) {
                        wasUnknown = false;
                    }
                } else {
                    ce = new CacheEntry();
                    instanceMap.put(ev.getFileDetails().getInstance(), ce);
                }
            } else {
                instanceMap = new HashMap<Integer, CacheEntry>();
                acMap.put(ac, instanceMap);

                ce = new CacheEntry();
                instanceMap.put(ev.getFileDetails().getInstance(), ce);
            }
        } else {
            acMap = new HashMap<Acronym, Map<Integer, CacheEntry>>();
            cache.put(ev.getFileDetails().getBesKey(), acMap);
  
            Map<Integer, CacheEntry> instanceMap = new HashMap<Integer, CacheEntry>();
            acMap.put(ac, instanceMap);
            
            ce = new CacheEntry();
            instanceMap.put(ev.getFileDetails().getInstance(), ce);
        }

        long eventTime = ev.getEventTime();
        // The batch bounds come from the log file's local time interval, not from the interval
        // later passed to getDowntime.
        long batchStart = ev.getFileDetails().getLocalTimeInterval().getStart().getTime();
        long batchEnd = ev.getFileDetails().getLocalTimeInterval().getEnd().getTime();

        //events outside the current batch interval (ie. late arrivals) are logged and ignored
        if (eventTime < batchStart || eventTime >= batchEnd) { 
            // Rejection happens after the lookup, so an entry created above stays in the cache
            // with status UNKNOWN and counts in getDowntime's average.
            LOGGER.error(605, new Object[]{ac, ev.toString(), new Date(eventTime)});
            return;
        }
             

        if (wasUnknown) {

            // if this is the first DOWN event we didnt have a previous UP
            // event to base the downtime on. We would first have to get an UP event
            // and we would the update the downtime.
            // Therefore on first DOWN event we do nothing but update last status change
                        
            long diff = Math.max(eventTime - batchStart, 0);             
            // A first UP treats the instance as down from the batch start until now. For a batch
            // from 1000 to 2000, an UP at 1300 adds 300 ms. An event at the batch start adds 0.
            if (newStatus.equals(Status.UP)) {
                ce.totalDowntime += diff;
            }
                                              
            ce.lastStatusChange = eventTime;
            ce.currentStatus = newStatus;
        } else {
            //the new event status must be different from the last 
            if (newStatus.equals(ce.currentStatus)) { 
                // A repeated status is logged as warning 601 and dropped without moving
                // lastStatusChange, so downtime keeps counting from the first DOWN.
                LOGGER.warn(601, new Object[]{ac, ev.toString(), ce.currentStatus, new Date(ce.lastStatusChange)});
                return;
            }                          
        
            //if the last status change was before the batch start, count from the batch start and reset downtime
            long st = ce.lastStatusChange;
            if (st < batchStart) {
                st = batchStart;
                // Any downtime from an earlier batch that getDowntime did not clear is dropped
                // here, because counting restarts at this batch's start.
                ce.totalDowntime = 0;              
            }
                
            long et = eventTime - st;
                                   
            if (et < 0) {
                // An event older than the last change is logged as error 606, and the absolute gap
                // between the two times is used instead.
                LOGGER.error(606, new Object[]{ac, ev.toString(), new Date(eventTime), new Date(st)});
                et = st - eventTime;
                if (et < 0) {
                    et = 0;
                }
            }               
                         
            //the downtime never exceeds the batch length
            long diff = Math.min(batchEnd - batchStart, et); 
                     
            // Only a DOWN to UP change adds downtime. UP to DOWN just records the time, and the
            // open span is added later by the next UP or by getTotalDowntime.
            if (newStatus.equals(Status.UP)) {
                if (ce.currentStatus.equals(Status.DOWN)) {
                    ce.totalDowntime += diff;
                }
            }
            
            ce.lastStatusChange = eventTime;
            ce.currentStatus = newStatus;
        }
    }
    
    //creates an entry for a process instance not seen before, with the initial status UNKNOWN
    public void initStatus(BESKey besKey, Acronym ac, int instance) {
        // An existing entry is left untouched, so calling this for a known instance does not reset
        // its status. A new entry counts in getDowntime's instance average even before any event
        // for it arrives.
        CacheEntry ce = null;
        Map<Acronym, Map<Integer, CacheEntry>> acMap = cache.get(besKey);
        if (acMap != null) {
            Map<Integer, CacheEntry> instanceMap = acMap.get(ac);
            if (instanceMap != null) {
                ce = instanceMap.get(instance);
                if (ce == null) {
                    ce = new CacheEntry();
                    instanceMap.put(instance, ce);
                }
            } else {
                instanceMap = new HashMap<Integer, CacheEntry>();
                acMap.put(ac, instanceMap);
                
                ce = new CacheEntry();
                instanceMap.put(instance, ce);
            }
        } else {
            acMap = new HashMap<Acronym, Map<Integer, CacheEntry>>();
            cache.put(besKey, acMap);
  
            Map<Integer, CacheEntry> instanceMap = new HashMap<Integer, CacheEntry>();
            acMap.put(ac, instanceMap);
            
            ce = new CacheEntry();
            instanceMap.put(instance, ce);           
        }
    }

    public void endOfBatch() {
        // Only saves state. The downtime counters are cleared by getDowntime, not here.
        writeCache();
    }

    //event parsing classes, subscribed to the log parser for events of the correct type;
    // their only function is to identify UP and DOWN events from the
    // message and then call updateStatus on the StatusCache.
    class MAGTParser30064 implements EventListener {
        
        @Override
        public Type getType() {
            return Type.GENERAL;
        }

        @Override
        public boolean process(Event ev) {
            // The search starts at the header offset, so the text is matched only in the message
            // part of the line. Returning false reports that the line was not handled.
            int idx = ev.getLine().indexOf(SearchStrings.MAGT30064STARTUP1, ev.getHeaderOffset());
            if (idx < 0) {
                return false;
            }

            updateStatus(Acronym.MAGT, ev, Status.UP);

            return true;
        }
    }

    class MAGTParser30065 implements EventListener {
        
        @Override
        public Type getType() {
            return Type.GENERAL;
        }

        @Override
        public boolean process(Event ev) {
            int idx = ev.getLine().indexOf(SearchStrings.MAGT30065SHUTDOWN1, ev.getHeaderOffset());
            if (idx < 0) {
                return false;
            }

            updateStatus(Acronym.MAGT, ev, Status.DOWN);

            return true;
        }
    }
    
    class ROUTParser30000 implements EventListener {
        
        @Override
        public Type getType() {
            return Type.GENERAL;
        }

        //start, stop or failed
        @Override
        public boolean process(Event ev) {
            
            int idx = ev.getLine().indexOf(SearchStrings.ROUT30000_ENGINE, ev.getHeaderOffset());
            if (idx < 0) {
                return false;
            }
            
            // Moves past the tag so that only the text after "[ENGINE]" is compared.
            idx += SearchStrings.ROUT30000_ENGINE.length();
            
            // The whole remainder is trimmed. For "[ENGINE] Stopping" this gives "Stopping", which
            // marks ROUT DOWN, as does "failed".
            String statusStr = ev.getLine().substring(idx).trim();
            
            if (statusStr == null) {
                return false;
            }
            
            if (statusStr.compareToIgnoreCase(SearchStrings.ROUT30000_STOP) == 0 
             || statusStr.compareToIgnoreCase(SearchStrings.ROUT30000_FAIL) == 0) { 
                
                updateStatus(Acronym.ROUT, ev, Status.DOWN);
            } else if (statusStr.compareToIgnoreCase(SearchStrings.ROUT30000_START) == 0) { 
                updateStatus(Acronym.ROUT, ev, Status.UP);
            } else {
                // Any other wording is logged as warning 602, and the line is reported as not
                // handled.
                LOGGER.warn(602, new Object[]{ev, statusStr});
                return false;
            }
            return true;
        }
    }

    class DISPParser30064 implements EventListener {
        
        @Override
        public Type getType() {
            return Type.GENERAL;
        }

        @Override
        public boolean process(Event ev) {

            //first check that this log file is for an Exchange mail server
            if (!ev.getFileDetails().getMsType().equals(MailServType.EXCHANGE)) {
                return false;
            }

            // Same startup text as the MAGT listener, but the acronym updated is DISP.
            int idx = ev.getLine().indexOf(SearchStrings.MAGT30064STARTUP1,  ev.getHeaderOffset());
            if (idx < 0) {
                return false;
            }

            updateStatus(Acronym.DISP, ev, Status.UP);

            return true;
        }
    }

    class DISPParser30065 implements EventListener {
        
        @Override
        public Type getType() {
            return Type.GENERAL;
        }

        @Override
        public boolean process(Event ev) {
            //first check that this log file is for an Exchange mail server
            if (!ev.getFileDetails().getMsType().equals(MailServType.EXCHANGE)) {
                return false;
            }

            int idx = ev.getLine().indexOf(SearchStrings.MAGT30065SHUTDOWN1, ev.getHeaderOffset());
            if (idx < 0) {
                return false;
            }

            updateStatus(Acronym.DISP, ev, Status.DOWN);

            return true;
        }
    }

    class Parser45003 implements EventListener {

        /**
         * The acronym whose status this listener updates. The constructor subscribes one instance
         * for MAGT and one for DISP.
         */
        Acronym ac;
        public Parser45003(Acronym ac) {
            this.ac = ac;
        }

        @Override
        public Type getType() {
            return Type.GENERAL;
        }

        public boolean process(Event ev) {

            //first check that this log file is for a Domino mail server
            if (!ev.getFileDetails().getMsType().equals(MailServType.DOMINO)) {
                return false;
            }

            // The APB engine stopped text marks the given acronym DOWN, and only for Domino logs.
            int idx = ev.getLine().indexOf(SearchStrings.APBSTOPPED, ev.getHeaderOffset());
            if (idx < 0) {
                return false;
            }

            updateStatus(ac, ev, Status.DOWN);

            return true;
        }
    }
    
    class Parser35002 implements EventListener {

        Acronym ac;
        public Parser35002(Acronym ac) {
            this.ac = ac;
        }

        @Override
        public Type getType() {
            return Type.GENERAL;
        }

        public boolean process(Event ev) {

            //first check that this log file is for a Domino mail server
            if (!ev.getFileDetails().getMsType().equals(MailServType.DOMINO)) {
                return false;
            }

            // The APB engine started text marks the given acronym UP, and only for Domino logs.
            int idx = ev.getLine().indexOf(SearchStrings.APBSTARTED, ev.getHeaderOffset());
            if (idx < 0) {
                return false;
            }

            updateStatus(ac, ev, Status.UP);

            return true;
        }
    }

    class SRPParser30000 implements EventListener {
        
        @Override
        public Type getType() {
            return Type.GENERAL;
        }

        @Override
        public boolean process(Event ev) {
            // Matches the SRP connection established text in DISP message 30000 and marks SRP UP.
            int idx = ev.getLine().indexOf(SearchStrings.SRPSTARTED, ev.getHeaderOffset());
            if (idx < 0) {
                return false;
            }

            updateStatus(Acronym.SRP, ev, Status.UP);

            return true;
        }
    }

    class SRPParser20000 implements EventListener {
       
        @Override
        public Type getType() {
            return Type.GENERAL;
        }

        @Override
        public boolean process(Event ev) {
            // Matches the connect error text in DISP message 20000. Any line containing it marks
            // SRP DOWN, whatever error follows.
            int idx = ev.getLine().indexOf(SearchStrings.SRPSTOPPED, ev.getHeaderOffset());
            if (idx < 0) {
                return false;
            }

            updateStatus(Acronym.SRP, ev, Status.DOWN);

            return true;
        }
    }

    public void writeCache() {

        // Writes to a temporary file first and replaces the cache file only after all content has
        // been written.
        String tempFileName = cacheFile + ".tmp";

        BufferedWriter wr = null;
        try {
            wr = new BufferedWriter(new FileWriter(tempFileName));

            // File layout, one value per line: the number of BES keys; for each key, the BES name,
            // mail server type and acronym count; for each acronym, its name and instance count;
            // for each instance, its number, status name and last change time. readCache reads
            // them back in this same order.
            wr.write("" + cache.size());
            wr.newLine();

            for (Map.Entry<BESKey, Map<Acronym, Map<Integer, CacheEntry>>> e : cache.entrySet()) {
                wr.write(e.getKey().getBesName());
                wr.newLine();
                wr.write(e.getKey().getMailServType());
                wr.newLine();
                Map<Acronym, Map<Integer, CacheEntry>> acMap = e.getValue();
                wr.write("" + acMap.size());
                wr.newLine();
                for (Map.Entry<Acronym, Map<Integer, CacheEntry>> e2 : acMap.entrySet()) {
                    wr.write(e2.getKey().name());
                    wr.newLine();
                    Map<Integer, CacheEntry> instanceMap = e2.getValue();
                    wr.write("" + instanceMap.size());
                    wr.newLine();
                    for (Map.Entry<Integer, CacheEntry> e3 : instanceMap.entrySet()) {
                        wr.write("" + e3.getKey());
                        wr.newLine();
                        wr.write(e3.getValue().currentStatus.name());
                        wr.newLine();
                        // totalDowntime is not written, so downtime collected but not yet read by
                        // getDowntime is lost across a restart.
                        wr.write(new Long(e3.getValue().lastStatusChange).toString());
                        wr.newLine();
                    }
                }
            }
            // Closed here, so that a failure to write it out keeps the old cache.
            wr.close();

        } catch (IOException ioex) {
            // A write failure throws with fatal message 37. The finally block still closes the
            // writer, and the rename below is never reached, so the existing cache file stays as
            // it was.
            throw new RuntimeException(LOGGER.fatal(37, new Object[]{cacheFile, ioex.getMessage()}));
        } finally {
            if (wr != null) {
                try {
                    // Closing an already closed BufferedWriter has no effect, so this second close
                    // only matters when an exception skipped the first one.
                    wr.close();
                } catch (IOException ioex) {
                    // ignore
                }
            }
        }

        //rename the tempfile to the actual cache file
        File from = new File(tempFileName);
        File to = new File(cacheFile);

        try {
            if (to.exists()) {
                // File.renameTo is platform-dependent and may fail while the target exists, so the
                // old file is deleted first. Between the delete and the rename, no cache file
                // exists.
                to.delete();
            }
        } catch (SecurityException ex) {
            LOGGER.fatal(23, new Object[]{tempFileName, cacheFile, ex.getMessage()}, ex);
            // Failures here log fatal message 23 and end the whole process with exit code 1.
            System.exit(1);
        }

        try {
            if (from.renameTo(to)) {
                // success
            } else {
                // failure
                LOGGER.fatal(23, new Object[]{tempFileName, cacheFile, "Operation failed"});
                // renameTo reports failure by returning false rather than throwing, and that case
                // also ends the process.
                System.exit(1);
            }
        } catch (SecurityException ex) {
            LOGGER.fatal(23, new Object[]{tempFileName, cacheFile, ex.getMessage()}, ex);
            System.exit(1);
        }

    }

    /**
     * Rebuilds the cache from the layout written by writeCache. A missing or unreadable file
     * leaves the cache empty, so every instance starts UNKNOWN.
     */
    private long readCache() {

        long lastInterval = 0;

        File cacheF = new File(cacheFile);

        if (cacheF.exists() && cacheF.canRead()) {

            BufferedReader rdr = null;
            try {
                rdr = new BufferedReader(new FileReader(cacheF));

                // Only IOException is caught here. A truncated file makes readLine return null, so
                // trim throws a NullPointerException. A bad number or name throws
                // NumberFormatException or IllegalArgumentException, and either one leaves the
                // constructor failing.
                int numBes = Integer.parseInt(rdr.readLine().trim());
                for (int i = 0; i < numBes; i++) {
                    Map<Acronym, Map<Integer, CacheEntry>> acMap = new HashMap<Acronym, Map<Integer, CacheEntry>>();
                    String besName = rdr.readLine().trim();
                    String msType = rdr.readLine().trim();
                    
                    cache.put(new BESKey(besName, msType), acMap);
                    
                    int acMapSz = Integer.parseInt(rdr.readLine().trim());
                    
                    for (int j = 0; j < acMapSz; j++) {
                        String acName = rdr.readLine().trim();
                        // valueOf needs the exact constant name, as written by name() in
                        // writeCache.
                        Acronym ac = Acronym.valueOf(acName);
                        Map<Integer, CacheEntry> instanceMap = new HashMap<Integer, CacheEntry>();
                        
                        acMap.put(ac, instanceMap);
                        
                        int instanceMapSz = Integer.parseInt(rdr.readLine().trim());
                        
                        for (int k = 0; k < instanceMapSz; k++) {
                            Integer instance = Integer.parseInt(rdr.readLine().trim());
                            String statusName = rdr.readLine().trim();
                            Status st = Status.valueOf(statusName);
                            // totalDowntime starts at zero for restored entries.
                            CacheEntry ce = new CacheEntry();
                            ce.currentStatus = st;
                            ce.lastStatusChange = Long.valueOf(rdr.readLine().trim());
                            
                            instanceMap.put(instance, ce);
                        }
                    }
                }

            } catch (IOException ioex) {
                // A read error is rethrown as a RuntimeException carrying fatal message 2019.
                throw new RuntimeException(LOGGER.fatal(2019, new Object[]{cacheFile, ioex.getMessage()}));
            } finally {
                if (rdr != null) {
                    try {
                        rdr.close();
                    } catch (IOException ioex) {
                        // ignore
                    }
                }
            }
        }
        return lastInterval;
    }
}
