/*
 * Keeps message entries keyed by a tag string in insertion order, bounds them by a count and an
 * age limit, and saves them to a file in the configured cache directory. The constructor checks
 * the directory, reads the limits and loads any saved file. add inserts an entry and then purges
 * old ones, and get hands an entry out once by removing it. endOfBatch writes the whole map to a
 * temporary file and renames it over the saved file.
 */
package com.ibm.tnsqm.mediation.beslog.parser;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.ibm.tnsqm.mediation.beslog.generic.ConfigWrapper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache for dispatch/recv messages and mail delivery.
 */
public class MessageCache {

    private static final CTLogger LOGGER = LoggingManager.getLogger(MessageCache.class);

    /**
     * An email plus three millisecond timestamps; purge judges age by postedTime, and all four
     * fields are saved and reloaded.
     */
    public static class CacheEntry {

        String email;
        long postedTime, mailDelSentTime, dispRecvTime;

        public long getPostedTime() {
            return postedTime;
        }

        public long getMailDelSentTime() {
            return mailDelSentTime;
        }

        public long getDispRecvTime() {
            return dispRecvTime;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String e) {
            this.email = e;
        }

        public void setDispRecvTime(long t) {
            this.dispRecvTime = t;
        }

        public void setMailDelSentTime(long t) {
            this.mailDelSentTime = t;
        }

        public void setPostedTime(long t) {
            this.postedTime = t;
        }
    }

    private static String MESSAGE_CACHE_FILENAME = "messageCache.dat";

    String cacheFile;

    int maxMessages;
    long maxMessageLifetime;

    /**
     * Insertion order makes iteration start at the earliest added tag, which purge depends on;
     * putting an existing key again keeps its old position.
     */
    LinkedHashMap<String, CacheEntry> cache = new LinkedHashMap<String, CacheEntry>();

    LogParser lp;

    public MessageCache(ConfigWrapper cfg) {
        String cacheDir = cfg.getDirectory("cachedir", true);
        File dir = new File(cacheDir);
        if(!dir.exists() || !dir.isDirectory() || !dir.canRead())
            throw new RuntimeException(LOGGER.fatal(35, new Object[]{cacheDir}));
        this.cacheFile = cacheDir + System.getProperty("file.separator") + MESSAGE_CACHE_FILENAME;
        
        this.maxMessages = cfg.getInt("maxmessages", 1000);
        // The lifetime is subtracted from System.currentTimeMillis in purge, so the default
        // 86400000 is one day in milliseconds.
        this.maxMessageLifetime = cfg.getTimeOffset("maxmessagelifetime", 86400000L);

        // Loaded entries are not purged here, so a saved file may exceed the limits until the next
        // add.
        readCache();
    }

    public void add(String agtTag, CacheEntry ce) {
        cache.put(agtTag, ce);
        purge();
    }

    public CacheEntry get(String agtTag) {
        // Removing on lookup means a second get for the same tag returns null.
        return cache.remove(agtTag);
    }

    /**
     * Walks from the earliest entry. While the size is at least maxMessages, the head goes
     * regardless of age; after that, entries older than the limit go, and the walk stops at the
     * first entry that is neither. For example, with maxMessages 1000, an add that makes the size
     * 1000 removes one head entry, so at most 999 remain. An old postedTime behind a newer entry
     * is not reached.
     */
    private void purge() {
        // Force removal of old messages regardless of remaining capacity if they are older than what we are expecting
        int cnt = 0;
        long limit = System.currentTimeMillis() - maxMessageLifetime;
        Iterator<Map.Entry<String, CacheEntry>> it = cache.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry<String, CacheEntry> e = it.next();
            CacheEntry ce = e.getValue();
            if(cache.size() >= maxMessages) {
                LOGGER.warn(1200, new Object[]{e.getKey(), new Date(e.getValue().getPostedTime())});
                it.remove();
                cnt++;
            }
            else if(e.getValue().getPostedTime() < limit) {
                LOGGER.warn(1201, new Object[]{e.getKey(), new Date(e.getValue().getPostedTime())});
                it.remove();
                cnt++;
            } else {
                break;
            }
        }
        if(cnt > 0)
            LOGGER.trace(1202, new Object[]{cnt});
    }

    public void endOfBatch() {
        writeCache();
    }

    /*********************************************************************************
     * Read/write methods
     ********************************************************************************/

    public void writeCache() {
        // Writing to a side file first leaves the saved cache intact if writing fails.
        String tempFileName = this.cacheFile + ".tmp";
        BufferedWriter wr = null;
        try {
            wr = new BufferedWriter(new FileWriter(tempFileName));
            // The format is a count line, then five lines per entry: tag, email, posted,
            // mail-delivery-sent and dispatch/receive times. Two entries therefore give 11 lines.
            wr.write("" + this.cache.size());
            wr.newLine();
            for(Map.Entry<String, CacheEntry> e : this.cache.entrySet()) {
                wr.write(e.getKey());
                wr.newLine();
                wr.write(e.getValue().email);
                wr.newLine();
                wr.write((Long.valueOf(e.getValue().postedTime)).toString());
                wr.newLine();
                wr.write((Long.valueOf(e.getValue().mailDelSentTime)).toString());
                wr.newLine();
                wr.write((Long.valueOf(e.getValue().dispRecvTime)).toString());
                wr.newLine();
            }
            // Closed here, so that a failure to write it out keeps the old cache.
            wr.close();
        } catch(IOException ioex) {
            // The exception leaves before the rename, so the previous saved file is kept.
            throw new RuntimeException(LOGGER.fatal(37, new Object[]{this.cacheFile, ioex.getMessage()}));
        } finally {
            if(wr != null)
                try {
                    wr.close();
                } catch(IOException ioex) {
                }
        }
        File from = new File(tempFileName);
        File to = new File(this.cacheFile);
        try {
            // renameTo may not replace an existing file on every platform, so the old file is
            // deleted first; between the delete and the rename no saved cache exists.
            if(to.exists())
                to.delete();
        } catch(SecurityException ex) {
            LOGGER.fatal(23, new Object[]{tempFileName, this.cacheFile, ex.getMessage()}, ex);
            System.exit(1);
        }

        try {
            // A failed move ends the process rather than continue with an unsaved cache.
            if(!from.renameTo(to)) {
                LOGGER.fatal(23, new Object[]{tempFileName, this.cacheFile, "Operation failed"});
                System.exit(1);
            }
        } catch(SecurityException ex) {
            LOGGER.fatal(23, new Object[]{tempFileName, this.cacheFile, ex.getMessage()}, ex);
            System.exit(1);
        }
    }

    private long readCache() {

        long lastInterval = 0L;

        File cacheF = new File(this.cacheFile);
        // A missing or unreadable file just leaves the cache empty.
        if(cacheF.exists() && cacheF.canRead()) {
            BufferedReader rdr = null;
            try {
                rdr = new BufferedReader(new FileReader(cacheF));
                int numEntries = Integer.parseInt(rdr.readLine().trim());
                // Reads lines in the same order writeCache wrote them. If the file has fewer lines
                // than the count promises, readLine returns null and trim throws a
                // NullPointerException that is not caught here.
                for(int i = 0;i < numEntries; i++) {
                    String agtTag = rdr.readLine().trim();
                    CacheEntry ce = new CacheEntry();
                    ce.email = rdr.readLine().trim();
                    ce.postedTime = Long.valueOf(rdr.readLine().trim());
                    ce.mailDelSentTime = Long.valueOf(rdr.readLine().trim());
                    ce.dispRecvTime = Long.valueOf(rdr.readLine().trim());
                    // Entries are put in file order, so the insertion order that purge relies on
                    // is restored after a restart.
                    this.cache.put(agtTag, ce);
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
