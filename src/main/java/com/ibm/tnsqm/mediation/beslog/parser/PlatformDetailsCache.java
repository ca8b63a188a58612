/*
 * Keeps running per-server figures (user and thread counts, plus counters for several error and
 * thread-state log events) and saves them to a CSV cache file between runs. The constructor
 * registers one listener object per event type with the LogParser, loads the cache relation, then
 * reloads the previous cache file. Listeners update a shared map of BESDetails keyed by BESKey,
 * either directly or through per-instance InstanceCountDetails. updateTotals folds the instance
 * figures into the server totals, and writeDetailsFile saves name, platform, users and threads,
 * then clears the instance data for the next batch.
 */
package com.ibm.tnsqm.mediation.beslog.parser;

import com.comnitel.csv.CSVWriter;
import com.comnitel.jdbc.relation.dictionary.Relation;
import com.comnitel.jdbc.relation.xml.XMLRelationLoader;
import com.comnitel.jdbc.type.dictionary.TypeDescriptor;
import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.comnitel.sm.mediation.bl.call.CSVParser;
import com.comnitel.sm.mediation.spi.pipe.Pipe;
import com.comnitel.sm.mediation.spi.relation.RelationDefinition;
import com.comnitel.sm.sqm.util.RelationDef;
import com.ibm.tnsqm.mediation.beslog.generic.Acronym;
import com.ibm.tnsqm.mediation.beslog.generic.BESKey;
import com.ibm.tnsqm.mediation.beslog.generic.ConfigWrapper;
import com.ibm.tnsqm.mediation.beslog.generic.Event;
import com.ibm.tnsqm.mediation.beslog.generic.EventListener;
import com.ibm.tnsqm.mediation.beslog.generic.Frequency;
import com.ibm.tnsqm.mediation.beslog.generic.MailServType;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class contains calculations from multiple lines.  It uses a cache
 * to store the state.
 */
public class PlatformDetailsCache implements Pipe {
    
    private static final CTLogger LOGGER = LoggingManager.getLogger(PlatformDetailsCache.class);
    
    /**
     * Name of the cache file, placed inside the configured "cachedir" directory.
     */
    private static String CACHEFILENAME = "BESPlatformDetails.csv";
    
    /**
     * Relative path of the XML relation that defines the cache file's columns; writeDetailsFile
     * relies on column 2 being users and column 3 being threads.
     */
    private static String RELATIONFILE = "resources/agent/relations/besplatform_cache.xml";
    
    /**
     * Full path of the cache file; the writer first writes to this path plus ".tmp" and then
     * renames it.
     */
    private String cacheFile;
    
    private RelationDefinition cacheRelation;
    
    /**
     * One type descriptor per relation column, in column order, used to format the numeric columns
     * when writing.
     */
    private TypeDescriptor[] cacheTds;
    
    /**
     * Platform of the logs this parser handles; cached rows for any other platform are dropped on
     * load.
     */
    private MailServType msType;
    
    /**
     * Threshold for the WaitCount value in non-responsive-thread lines: a value at or above it
     * adds one to numThreadWaitX.
     */
    private int threadWaitCountLimit;
    
    private static final int DEFAULT_THREAD_WAIT_COUNT_LIMIT = 4;
    
    private static final String COMMA = ",";
    
    /**
     * Counts for one instance of a server, gathered while a batch is read and cleared after each
     * write of the cache file.
     */
    static class InstanceCountDetails {
        
        /**
         * userCount and userCount2 come from two different log lines; getUserCount uses userCount
         * first and falls back to userCount2.
         */
        Integer userCount;
        Integer userCount2;
        
        //exchange
        Integer threadCount;
        
        //domino
        Integer consecThreadRows;
        /**
         * Line number of the last thread row seen, used to tell whether the next row follows on
         * directly; 0 means no row seen yet.
         */
        int lastLineNo;
        
    }
    
    
    /**
     * Accumulated figures for one server; the user and thread totals persist through the cache
     * file, while the error counters live only in memory.
     */
    public static class BESDetails {
        
        String besName;
        
        MailServType mailServPlatform;
        
        /**
         * Either set from the instance totals in updateTotals, loaded from the cache, or moved up
         * and down by the logon and logoff listeners.
         */
        int numberOfUsers;
        
        int numberOfThreads;
        
        int numMapiNetworkErrors;
        
        int numMapiNotEnoughMemErrs;
        
        int numMemoryDump;
        
        int numNonResponseThreads;
        
        /**
         * Counts non-responsive thread lines whose WaitCount reached threadWaitCountLimit.
         */
        int numThreadWaitX;
        
        int numAllWorkerThreadsBlocked;
        
        int numNumberDBErrors;
        
        /**
         * Keyed by the instance number taken from the file details of each event.
         */
        Map<Integer,InstanceCountDetails> instanceMap = new HashMap<Integer,InstanceCountDetails>();
        
        /**
         * Sums the user count across all instances, taking userCount where set and otherwise
         * userCount2; for example, instance 1 with userCount 10 and instance 2 with only
         * userCount2 5 gives 15. Returns null, not 0, when no instance has either value, so
         * callers can tell "no data" from zero.
         */
        Integer getUserCount() {
            Integer totalUsers = null;
            
            for (InstanceCountDetails idc : instanceMap.values()) {
                if (idc.userCount != null) {
                    // The total starts as null and becomes 0 only when the first value is found,
                    // which keeps the null result for an empty map or an all-null map.
                    if (totalUsers == null) {
                        totalUsers = new Integer(0);
                    }
                    totalUsers += idc.userCount;
                } else if (idc.userCount2 != null) {
                    if (totalUsers == null) {
                        totalUsers = new Integer(0);
                    }
                    totalUsers += idc.userCount2;
                }
            }
            
            return totalUsers;
        }
        
        /**
         * Same pattern as getUserCount: uses threadCount from the worker-thread line where set,
         * otherwise the consecutive thread row count, and returns null if no instance has either.
         */
        Integer getThreadCount() {
            Integer totalThreads = null;
            
            for (InstanceCountDetails idc : instanceMap.values()) {
                if (idc.threadCount != null) {
                    if (totalThreads == null) {
                        totalThreads = new Integer(0);
                    }
                    totalThreads += idc.threadCount;
                } else if (idc.consecThreadRows != null) {
                    if (totalThreads == null) {
                        totalThreads = new Integer(0);
                    }
                    totalThreads += idc.consecThreadRows;
                }
            }
            
            return totalThreads;
        }
        
        /**
         * Zeroes only the error and thread-state counters; users, threads and instance data are
         * left as they are.
         */
        void reset() {
            numMapiNetworkErrors = 0;
            numMapiNotEnoughMemErrs = 0;
            numMemoryDump = 0;
            numNonResponseThreads = 0;
            numThreadWaitX = 0;
            numAllWorkerThreadsBlocked = 0;
            numNumberDBErrors = 0;
        }
        
    }
    
    /**
     * Event id to the listeners for it; process(Event) looks lists up here.
     */
    private Map<Integer,List<EventListener>> listenerMap = new HashMap<Integer,List<EventListener>>();
    
    /**
     * One entry per server seen, either loaded from the cache file or created on the first event
     * from that server.
     */
    Map<BESKey,BESDetails> detailsMap = new HashMap<BESKey,BESDetails>();
    
    
    /**
     * Order matters here: msType must be set before loadDetailsFile, because each loaded row is
     * checked against it, and the relation and type descriptors must exist before any load or
     * write.
     */
    public PlatformDetailsCache(LogParser lp, ConfigWrapper cfg) {
        
        String cacheDir = cfg.getDirectory("cachedir", true);
        
        File dir = new File(cacheDir);
        // The cache directory must already exist, be a directory and be readable; otherwise
        // construction fails with a RuntimeException carrying the logged message.
        if (!dir.exists() || !dir.isDirectory() || !dir.canRead()) {
            throw new RuntimeException(LOGGER.fatal(35,new Object[]{cacheDir}));
        }
        
        this.cacheFile = cacheDir + System.getProperty("file.separator") + CACHEFILENAME;
        
        // Falls back to DEFAULT_THREAD_WAIT_COUNT_LIMIT (4) when "threadwaitcountlimit" is not
        // configured.
        this.threadWaitCountLimit = cfg.getInt("threadwaitcountlimit", DEFAULT_THREAD_WAIT_COUNT_LIMIT);
        
        this.msType = lp.getMsType();
        
        //Various number of users
        lp.subscribe(Acronym.MAGT, 30000, new MAGT30000NumUsers());
        // Several listeners can share one event id; id 30000 gets four of them (users, two thread
        // counters and memory dumps), and each checks the line for its own text.
        lp.subscribe(Acronym.MAGT, 30362, new MAGT30362NumUsers());
        
        //Various number of threads
        lp.subscribe(Acronym.MAGT, 30000, new MAGTNumThreads()); 
        lp.subscribe(Acronym.MAGT, 30000, new MAGT30000NumThreads());
        lp.subscribe(Acronym.MAGT, 40015, new MAGT40015NumThreads());
        lp.subscribe(Acronym.MAGT, 40417, new MAGTNumThreads());
        
        //Logged on and logged out users
        lp.subscribe(Acronym.MAGT, 30068, new MAGT30068NumUsers());
        lp.subscribe(Acronym.MAGT, 30070, new MAGT30070NumUsers());
        
        //perf counters 
        lp.subscribe(Acronym.MAGT, 30002, new MAGT30002());
        lp.subscribe(Acronym.MAGT, 30005, new MAGT30005());
        lp.subscribe(Acronym.MAGT, 30000, new MAGT30000MemoryDump());
        
        //few methods to get instance counts 
        lp.subscribe(Acronym.MAGT, 40414, new MAGT40414NumThreads());
        lp.subscribe(Acronym.MAGT, 40415, new MAGT40415NumThreads());
        
        //count entries for non-responsive threads 
        lp.subscribe(Acronym.MAGT, 20148, new MAGT20148_D());
        lp.subscribe(Acronym.MAGT, 20315, new MAGT20315_E());
        
        lp.subscribe(Acronym.MAGT, 10019, new MAGT10019());
        
        //number of DB errors
        lp.subscribe(Acronym.MAGT, 10249, new MAGTNumDBErrors());
        lp.subscribe(Acronym.MAGT, 20061, new MAGTNumDBErrors());
        lp.subscribe(Acronym.MAGT, 14089, new MAGTNumDBErrors());
        lp.subscribe(Acronym.MAGT, 40000, new MAGTNumDBErrors());
        
        //Load and create CSV relation
        try {
            // A failure to read or parse the relation file is fatal: it is logged and rethrown as
            // a RuntimeException.
            XMLRelationLoader loader = new XMLRelationLoader();
            Relation r = loader.loadRelation(RELATIONFILE);
            cacheRelation = new RelationDef(r);
        } catch (Exception ex) {
            throw new RuntimeException(LOGGER.fatal(2019,new Object[]{RELATIONFILE,ex.getMessage()},ex));
        }
       // Copies the descriptors out once so that writes can index them by column number.
       cacheTds = new TypeDescriptor[cacheRelation.size()];    
        for (int i=0;i<cacheTds.length;++i) {
            cacheTds[i] = cacheRelation.getTypeDescriptor(i);
        }
        
        //load previous file
        loadDetailsFile();
        
    }
    
    
    /**
     * Refresh values for these details, these come from the files themselves.
     */
    public void refresh(LogCompositeRawData lrd) {
        
        // Only updates a server already in the map; an unknown key is ignored and no entry is
        // created.
        BESDetails bd = getBES(lrd.getBesKey());
        if (bd != null) {
            bd.besName = lrd.getBesName();
            bd.mailServPlatform = lrd.getMsType();
        }
        
    }
    
    /**
     * Write out the file once we are finished processing a batch.
     */
    public void endOfBatch(LogCompositeRawData lrd) {
        writeDetailsFile(lrd);
    }
    
    /**
     * Copies the per-instance sums into each server's totals; where a sum is null the existing
     * value, such as one loaded from the cache or moved by logon events, is kept.
     */
    public void updateTotals() {
        for (BESDetails bd : detailsMap.values()) {
            
            Integer tc = bd.getThreadCount();
            if (tc != null) {
                bd.numberOfThreads = tc;
            }
            
            Integer uc = bd.getUserCount();
            if (uc != null) {
                bd.numberOfUsers = uc;
            }
            
        }
    }
    
    /**
     * Writes the whole map to a temporary file, then replaces the cache file with it, so a failed
     * write leaves the earlier cache file in place. Any I/O or rename failure ends the process
     * with exit code 1.
     */
    public void writeDetailsFile(LogCompositeRawData lrd) {
        
        String tempFileName = cacheFile + ".tmp";
        CSVWriter writer = null;
        try {
            writer = new CSVWriter(new FileWriter(tempFileName));
            ArrayList<String> fields = new ArrayList<String>();
            // The header row uses the relation's field names in column order.
            for (int i=0;i<cacheRelation.size();++i) {
                fields.add(cacheRelation.getFieldName(i));
            }
            writer.writeRecord(fields);
            
            //Write the details for each file we encountered
            for (BESDetails bd : detailsMap.values()) {
                
                List<String> l = new ArrayList<String>();
                l.add(bd.besName);
                l.add(bd.mailServPlatform.getAbbrev());
                
                // Columns 2 and 3 are formatted by their own type descriptors so the values match
                // what the relation expects when the file is read back.
                l.add(cacheTds[2].formatForSQLStatement(bd.numberOfUsers));
                
                l.add(cacheTds[3].formatForSQLStatement(bd.numberOfThreads));
                
                // After each row is written that server's instance map is emptied, so the next
                // batch's per-instance counts start from scratch while the saved totals remain.
                writer.writeRecord(l);
                
                //empty the instances since when we get a whole new set of data, we should
                //clear out the instance details as well
                bd.instanceMap.clear();
            }
            // Closed here, so that a failure to write it out keeps the old cache.
            writer.close();
        } catch (IOException ex) {
            LOGGER.fatal(22,new Object[]{tempFileName,ex.getMessage()},ex);
            // Exits rather than going on, so no partial temporary file is renamed over the cache.
            System.exit(1);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ioex) {}
            }
        }
        
        // The old file is deleted before the rename because renameTo may fail when the target
        // exists.
        File from = new File(tempFileName);
        File to = new File(cacheFile);
        try {
            if (to.exists()) {
                to.delete();
            }
        } catch (SecurityException ex) {
            LOGGER.fatal(23,new Object[]{tempFileName,cacheFile,ex.getMessage()},ex);
            System.exit(1);
        }
        try {
            // renameTo reports failure by returning false rather than throwing, so the return
            // value is checked as well as SecurityException.
            if ( ! from.renameTo(to) ) {
                LOGGER.fatal(23,new Object[]{tempFileName,cacheFile,"Operation failed"});
                System.exit(1);
            }
        } catch (SecurityException ex) {
            LOGGER.fatal(23,new Object[]{tempFileName,cacheFile,ex.getMessage()},ex);
            System.exit(1);
        }
        
    }
    
    /**
     * If no cache file exists yet, nothing is loaded and the map starts empty; an existing but
     * unreadable file is an error.
     */
    public void loadDetailsFile() {
        
        File f = new File(cacheFile);
        if (f.exists()) {
            if (!f.canRead()) {
                throw new RuntimeException(LOGGER.error(39,new Object[]{cacheFile}));
            }
            
            // The parser is given this object as its output, so each parsed row is handed back to
            // process(Object[]) and rebuilt as a BESDetails entry.
            CSVParser p = new CSVParser("");
            p.setRelation(cacheRelation);
            p.assignHeader("ignore");
            p.setOutput(this);
            p.open();
            p.process(null,cacheFile);
            p.close();
            
        }
        
    }

    /**
     * Nothing is set up before rows arrive from the CSV parser.
     */
    @Override
    public void open() {
    }

    /**
     * Receive a line from the CSV file converted into a relation.
     */
    @Override
    public void process(Object[] row) {
        
        // Columns are read by position in the relation's order: name, platform abbreviation,
        // users, threads.
        String besName = (String)row[0];
        String mailServType = (String)row[1];
        Integer numUsers = (Integer)row[2];
        Integer numThreads = (Integer)row[3];
        
        BESDetails bd = new BESDetails();
        bd.besName = besName;
        // The platform is read back from the abbreviation that writeDetailsFile wrote with
        // getAbbrev.
        bd.mailServPlatform = MailServType.resolve(mailServType);
        bd.numberOfUsers = numUsers;
        bd.numberOfThreads = numThreads;
        
        // Rows for another platform are logged as a warning and dropped, so the map only ever
        // holds entries for this parser's platform from the cache.
        if (msType.equals(bd.mailServPlatform)) {
            BESKey key = new BESKey(bd.besName,bd.mailServPlatform);
            detailsMap.put(key,bd);
        } else {
            LOGGER.warn(44,new Object[]{bd.mailServPlatform,msType});
        }
        
    }

    /**
     * Returns true if the event was processed by any of the listeners.
     */
    public boolean process(Event ev) {
        
        // Every listener for the event id is run, even after one has returned true; the result is
        // true if at least one did.
        boolean processed = false;
        List<EventListener> evl = listenerMap.get(ev.getEventId());
        if (evl != null) {
            for(EventListener el : evl) {
                if (el.process(ev)) {
                    processed = true;
                }
            }
        }
        
        return processed;
    }
    
    public BESDetails getBES(BESKey key) {
        return detailsMap.get(key);
    }
    
    /**
     * Finds the server for the event's file, creating and adding a new entry with name and
     * platform from the file details if none exists yet, so listeners never get null.
     */
    private BESDetails getBES(Event ev) {
        
        BESKey besKey = ev.getFileDetails().getBesKey();
        BESDetails besDetails = detailsMap.get(besKey);
        
        if (besDetails == null) {
            besDetails = new BESDetails();
            besDetails.besName = ev.getFileDetails().getBesName();
            besDetails.mailServPlatform = ev.getFileDetails().getMsType();
            detailsMap.put(besKey,besDetails);
        }
        
        return besDetails;
    }
    
    /**
     * Finds or creates the count record for the event's server and instance, creating the server
     * entry first if needed.
     */
    private InstanceCountDetails getIdc(Event ev) {
        BESDetails besDetails = getBES(ev);
        int instance = ev.getFileDetails().getInstance();
        InstanceCountDetails idc = besDetails.instanceMap.get(instance);
        if (idc == null) {
            idc = new InstanceCountDetails();
            besDetails.instanceMap.put(instance,idc);
        }
        return idc;
    }
    
    class MAGT30000NumUsers implements EventListener {
        
        public Type getType() {return Type.GENERAL;}
        
        public boolean process(Event ev) {
            
            // The marker text differs between Exchange and other platforms; Exchange lines say
            // "started users".
            String ss = ev.getFileDetails().getMsType().equals(MailServType.EXCHANGE) ? 
                    "Optimize ThreadPools, total number of started users " 
                    :
                    "Optimize ThreadPools, total number of users "
                    ;
            
            int idx = ev.getLine().indexOf(ss,ev.getHeaderOffset());
            if (idx < 0) {
                return false;
            }
            
            //if exchange and interval file, skip this one
            if (ev.getFileDetails().getMsType().equals(MailServType.EXCHANGE) && 
                    ev.getFileDetails().getFrequency().equals(Frequency.INTERVAL)) {
                return false;
            }
            
            // The number is everything after the marker, so the line must end with the integer;
            // for example "...total number of users 250" gives 250. Exchange interval files return
            // false before this point and record nothing.
            int numUsers = Integer.parseInt(ev.getLine().substring(idx+ss.length()));
            
            InstanceCountDetails idc = getIdc(ev);
            idc.userCount = numUsers;
            return true;
        }

    }
    
    class MAGT30362NumUsers implements EventListener {
        public Type getType() {return Type.GENERAL;}
        public boolean process(Event ev) {
            
            // Exchange only; the user count sits between "This agent will handle " and "user(s)".
            if (!ev.getFileDetails().getMsType().equals(MailServType.EXCHANGE)) {
                return false;
            }
            
            int idx = ev.getLine().indexOf("This agent will handle ",ev.getHeaderOffset());
            if (idx < 0) {
                return false;
            }
            
            // For example "This agent will handle 12 user(s)" gives "12 " before trimming, so 12.
            // The line must contain "user(s)" after the number for the substring to work.
            int idx2 = ev.getLine().indexOf("user(s)",idx+"This agent will handle ".length() );
            int numUsers = Integer.parseInt(
                    ev.getLine().substring(idx+"This agent will handle ".length(),idx2).trim()
                    );
            
            InstanceCountDetails idc = getIdc(ev);
            idc.userCount2 = numUsers;
            return true;
        }
    }
    
    class MAGT30068NumUsers implements EventListener {
        public Type getType() {return Type.GENERAL;}
        public boolean process(Event ev) {
            
            // Logon events add one user and only count in Exchange interval files, where the daily
            // user total is not parsed.
            if (!ev.getFileDetails().getMsType().equals(MailServType.EXCHANGE)) {
                return false;
            }
            if (!ev.getFileDetails().getFrequency().equals(Frequency.INTERVAL)) {
                return false;
            }
            
            BESDetails bd = getBES(ev);
            ++bd.numberOfUsers;
            
            return true;
        }

    }
    
    class MAGT30070NumUsers implements EventListener {
        public Type getType() {return Type.GENERAL;}
        public boolean process(Event ev) {
            
            if (!ev.getFileDetails().getMsType().equals(MailServType.EXCHANGE)) {
                return false;
            }
            if (!ev.getFileDetails().getFrequency().equals(Frequency.INTERVAL)) {
                return false;
            }
            
            BESDetails bd = getBES(ev);
            // Logoff lines take one user away from the running total that the logon listener
            // builds up.
            --bd.numberOfUsers;
            
            return true;
        }

    }
    
    class MAGTNumThreads implements EventListener {
        public Type getType() {return Type.GENERAL;}
        public boolean process(Event ev) {
            
            // Used for event ids 30000 and 40417; the thread count is the text between the marker
            // and the next comma, for example "worker threads 8, ..." gives 8.
            int idx = ev.getLine().indexOf("After optimization: total number of worker threads ",ev.getHeaderOffset());
            if (idx < 0) {
                return false;
            }
            
            int idx2 = ev.getLine().indexOf(",",idx+"After optimization: total number of worker threads ".length());
            int numThreads = Integer.parseInt(
                    ev.getLine().substring(idx+"After optimization: total number of worker threads ".length(),idx2).trim()
                    );
            
            InstanceCountDetails idc = getIdc(ev);
            idc.threadCount = numThreads;
            
            return true;
        }
    }
    
    class MAGT40015NumThreads implements EventListener {
        public Type getType() {return Type.GENERAL;}
        public boolean process(Event ev) {
            
            // Domino only: each event is one thread row, and the count is the length of the
            // current run of rows on consecutive line numbers.
            if (!ev.getFileDetails().getMsType().equals(MailServType.DOMINO)) {
                return false;
            }
            
            InstanceCountDetails idc = getIdc(ev);
            
            if (idc.lastLineNo == 0) {
                idc.consecThreadRows = 1;
            } else {
                if (ev.getLineNo() == idc.lastLineNo+1) {
                    ++idc.consecThreadRows;
                } else {
                    idc.consecThreadRows = 1;
                }//else
            }//else
        
            idc.lastLineNo = ev.getLineNo();
            
            return true;
        }
    }
    
    
    
    class MAGT30000NumThreads implements EventListener {
        
        public Type getType() {return Type.GENERAL;}
        
        public boolean process(Event ev) {
            
            if (!ev.getFileDetails().getMsType().equals(MailServType.EXCHANGE)) {
                return false;
            }
            
            // Exchange only: every line with "THREADNAME=" takes part in the run, but only
            // UserWorkerThread lines add to the count.
            int idx = ev.getLine().indexOf("THREADNAME=",ev.getHeaderOffset());
            if (idx < 0) {
                return false;
            }
            
            InstanceCountDetails idc = getIdc(ev);
            // A first row, or one that does not directly follow the last row, resets the run to 0
            // before this line is counted.
            if (idc.lastLineNo == 0) {
                idc.consecThreadRows = 0;
            } else if (ev.getLineNo() != idc.lastLineNo+1) {
                idc.consecThreadRows = 0;
            }
            
            idx = ev.getLine().indexOf("THREADNAME=\"UserWorkerThread",ev.getHeaderOffset());
            if (idx >= 0) {
                ++idc.consecThreadRows;
            }
            
            // Set for every THREADNAME row, not only user worker rows, so other thread rows still
            // link the run together.
            idc.lastLineNo = ev.getLineNo();
            
            return true;
        }
        
    }
    
    class MAGT30005 implements EventListener {

        public Type getType() {return Type.GENERAL;}
        
        public boolean process(Event ev) {
            
            if (!ev.getFileDetails().getMsType().equals(MailServType.EXCHANGE)) {
                return false;
            }
            
            // Counts Exchange lines that contain MAPI_E_NETWORK_ERROR after the header.
            int idx = ev.getLine().indexOf("MAPI_E_NETWORK_ERROR",ev.getHeaderOffset());
            if (idx < 0) {
                return false;
            }
            
            BESDetails bd = getBES(ev);
            ++bd.numMapiNetworkErrors;
            
            return true;
        }
        
    }
    
    class MAGT30002 implements EventListener {

        public Type getType() {return Type.GENERAL;}
        
        public boolean process(Event ev) {
        
            if (!ev.getFileDetails().getMsType().equals(MailServType.EXCHANGE)) {
                return false;
            }
            
            // Counts Exchange lines that contain E_OUTOFMEMORY after the header.
            int idx = ev.getLine().indexOf("E_OUTOFMEMORY",ev.getHeaderOffset());
            if (idx < 0) {
                return false;
            }
            
            BESDetails bd = getBES(ev);
            ++bd.numMapiNotEnoughMemErrs;
            
            return true;
        }
        
    }
    
    class MAGT30000MemoryDump implements EventListener {

        public Type getType() {return Type.GENERAL;}
        
        public boolean process(Event ev) {
            
            // Applies to any platform; any line with "Memory dump" after the header counts once.
            int idx = ev.getLine().indexOf("Memory dump",ev.getHeaderOffset());
            if (idx < 0) {
                return false;
            }
            
            BESDetails bd = getBES(ev);
            ++bd.numMemoryDump;
            
            return true;
        }
        
    }
    
    class MAGT40415NumThreads implements EventListener {
        
        public Type getType() {return Type.GENERAL;}
        
        public boolean process(Event ev) {
            
            if (!ev.getFileDetails().getMsType().equals(MailServType.EXCHANGE)) {
                return false;
            }
            if (!ev.getFileDetails().getFrequency().equals(Frequency.INTERVAL)) {
                return false;
            }
            
            // Adds one to the server's thread total directly, in Exchange interval files only;
            // updateTotals replaces this value whenever instance thread data exist.
            BESDetails bd = getBES(ev);
            ++bd.numberOfThreads;
            
            return true;
        }

    }
    
    class MAGT40414NumThreads implements EventListener {
        
        public Type getType() {return Type.GENERAL;}
        
        public boolean process(Event ev) {
            
            if (!ev.getFileDetails().getMsType().equals(MailServType.EXCHANGE)) {
                return false;
            }
            if (!ev.getFileDetails().getFrequency().equals(Frequency.INTERVAL)) {
                return false;
            }
            
            BESDetails bd = getBES(ev);
            // Takes one thread away from the total that the matching listener raises, under the
            // same Exchange interval file condition.
            --bd.numberOfThreads;
            
            return true;
        }
        
    }
    
    class MAGT20315_E implements EventListener {
        public Type getType() {return Type.GENERAL;}
        public boolean process(Event ev) {
            
            if (!ev.getFileDetails().getMsType().equals(MailServType.EXCHANGE)) {
                return false;
            }
            
            // Every Exchange event of this id counts as a non-responsive thread, whether or not a
            // WaitCount is found.
            BESDetails bd = getBES(ev);
            ++bd.numNonResponseThreads;
            
            // The WaitCount value runs up to the next comma; for example "WaitCount=5," with the
            // default limit of 4 also adds one to numThreadWaitX, while "WaitCount=3," does not.
            int idx = ev.getLine().indexOf("WaitCount=",ev.getHeaderOffset());
            if (idx >= 0) {
                // With no comma after the marker nothing more is done, so the event still counts
                // as non-responsive but never as a wait-count hit.
                int idx2 = ev.getLine().indexOf(",",idx);
                if (idx2 >= 0) {
                    int numWaitCounts = Integer.parseInt(
                            ev.getLine().substring(idx+"WaitCount=".length(),idx2).trim()
                            );
                    if (numWaitCounts >= threadWaitCountLimit) {
                        ++bd.numThreadWaitX;
                    }
                }//if (idx2 >= 0)
            }//if (idx >= 0)
            
            return true;
        }

    }
    
    class MAGT20148_D implements EventListener {
        
        public Type getType() {return Type.GENERAL;}
        
        public boolean process(Event ev) {
            
            if (!ev.getFileDetails().getMsType().equals(MailServType.DOMINO)) {
                return false;
            }
            
            BESDetails bd = getBES(ev);
            ++bd.numNonResponseThreads;
            
            // Domino counterpart of the Exchange listener above, with the same WaitCount parsing
            // and the same threshold.
            int idx = ev.getLine().indexOf("WaitCount=",ev.getHeaderOffset());
            if (idx >= 0) {
                int idx2 = ev.getLine().indexOf(",",idx);
                if (idx2 >= 0) {
                    int numWaitCounts = Integer.parseInt(
                            ev.getLine().substring(idx+"WaitCount=".length(),idx2).trim()
                            );
                    if (numWaitCounts >= threadWaitCountLimit) {
                        ++bd.numThreadWaitX;
                    }
                }//if (idx2 >= 0)
            }//if (idx >= 0)
            
            return true;
        }
        
    }
    
    class MAGT10019 implements EventListener {
        public Type getType() {return Type.GENERAL;}
        public boolean process(Event ev) {
            
            if (!ev.getFileDetails().getMsType().equals(MailServType.EXCHANGE)) {
                return false;
            }
            
            // Each Exchange event of this id counts once; the line text is not checked.
            BESDetails bd = getBES(ev);
            ++bd.numAllWorkerThreadsBlocked;
            
            return true;
        }
        
    }
    
    class MAGTNumDBErrors implements EventListener {
        public Type getType() {return Type.GENERAL;}
        public boolean process(Event ev) {
            
            // The server entry is looked up or created before the checks, so an event that is
            // rejected below still adds an empty entry for a new server.
            BESDetails bd = getBES(ev);
            
            // Ids 10249, 20061 and 14089 always count; id 40000 counts only when the line holds
            // the SQL Server login connection timeout text.
            if (ev.getEventId() == 40000) {
                int idx = ev.getLine().indexOf("DB=SQL Server,LoginConnectionTimeOut",ev.getHeaderOffset());
                if (idx < 0) {
                    return false;
                }
            }
            ++bd.numNumberDBErrors;
            
            return true;
        }
    }
    

    @Override
    public void close() {
        // No action required
        
    }
    
}
