/*
 * Keeps the partial timestamps of messages whose flow is not yet complete, keyed by AGT tag in
 * insertion order, so that a later row or batch can finish them. The constructor checks the cache
 * directory and loads earlier contents from messageCache.dat. endOfBatch writes the map back
 * through a temp file that replaces the old one. Each add runs purge, which caps the map at
 * maxMessages and drops entries older than the lifetime, measured back from the interval start
 * given to setCurrentStart.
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

public class MessageCache {
    private static final CTLogger LOGGER = LoggingManager.getLogger( MessageCache.class );

    /**
     * Times are epoch milliseconds, and 0 means not yet known. The message-flow parser fills each
     * field only while it is still 0.
     */
    public static class CacheEntry {
		long postedTime;
		long mailDelSentTime;
		long dispRecvTime;
		String email;
		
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

		public void setEmail(String email) {
			this.email = email;
		}

		public void setDispRecvTime(long dispRecvTime) {
			this.dispRecvTime = dispRecvTime;
		}

		public void setMailDelSentTime(long mailDelSentTime) {
			this.mailDelSentTime = mailDelSentTime;
		}

		public void setPostedTime(long postedTime) {
			this.postedTime = postedTime;
		}
	}
	private static String MESSAGE_CACHE_FILENAME = "messageCache.dat";
	String cacheFile;
	int maxMessages;
	long maxMessageLifetime;
	/**
	 * Stays 0 until setCurrentStart is called. The age limit is then below zero, so any entry with
	 * a positive time is younger than the limit, and purge drops entries only by count.
	 */
	long startCurrentInterval = 0;
	/**
	 * Insertion order is the order purge walks, oldest added first.
	 */
	LinkedHashMap<String, CacheEntry> cache = new LinkedHashMap<String, CacheEntry>();
	LogParser lp;


	/**
	 * Throws RuntimeException unless the cache directory exists, is a directory and can be read.
	 * The default lifetime is 24*60*60*1000 = 86,400,000 ms, and the default cap is 1000 entries.
	 */
	public MessageCache(ConfigWrapper cfg) {
		String cacheDir = cfg.getDirectory("cachedir", true);
		File dir = new File(cacheDir);
		if (!dir.exists() || !dir.isDirectory() || !dir.canRead()) {
			throw new RuntimeException(LOGGER.fatal(35, new Object[] {cacheDir}));
		}
		
		this.cacheFile = cacheDir + System.getProperty("file.separator") + MESSAGE_CACHE_FILENAME;
		this.maxMessages = cfg.getInt("maxmessages", 1000);
		this.maxMessageLifetime = cfg.getTimeOffset("maxmessagelifetime", 24*60*60*1000L);
		readCache();
	}
	
	public void setCurrentStart(long currentStart) {
		startCurrentInterval = currentStart;
	}
	
	/**
	 * Re-adding an existing tag keeps that tag's original place in the order, as LinkedHashMap
	 * does.
	 */
	public void add(String agtTag, CacheEntry ce) {
		cache.put(agtTag, ce);
		purge();
	}
	
	public CacheEntry get(String agtTag) {
		return cache.get(agtTag);
	}
	
	public CacheEntry remove(String agtTag) {
		return cache.remove(agtTag);
	}
	
	/**
	 * While the map holds maxMessages entries or more, each entry visited is removed from the
	 * front. For example, with maxmessages 1000 and 1000 entries after an add, the oldest goes and
	 * 999 remain. After that, entries are removed while their del/sent time, or else their
	 * display-received time, is positive and older than the limit. The first entry with no time or
	 * a recent time stops the walk, so any older entries behind it wait for a later purge.
	 */
	private void purge() {
		int cnt = 0;
		long limit = startCurrentInterval - maxMessageLifetime;
		
		Iterator<Map.Entry<String, CacheEntry>> it = cache.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, CacheEntry> e = it.next();
			CacheEntry ce = e.getValue();
			if (cache.size() >= maxMessages) {
				LOGGER.warn(1200, new Object[] {e.getKey(), new Date(ce.getPostedTime())});
				it.remove();
				cnt ++;
				continue;
			}
			long submitTime = ce.getMailDelSentTime();		// field used depends on type
			if (submitTime == 0) 
				submitTime = ce.getDispRecvTime();
			if (submitTime <= 0 || submitTime >= limit) 
				break;			// cache is ordered so can break out of loop early
			LOGGER.warn(1201, new Object[] {e.getKey(), new Date(submitTime)});
			it.remove();
			cnt ++;
		}
		if (cnt > 0) {
			LOGGER.trace(1202, new Object[] {cnt});
		}
	}
	
	public void endOfBatch() {
		writeCache();
	}
	
	/**
	 * Writes a count line, then five lines for each entry in this order: tag, email, posted time,
	 * del/sent time and display-received time. readCache expects exactly this layout.
	 */
	public void writeCache() {
		String tempFileName = cacheFile + ".tmp";
		BufferedWriter wr = null;
		try {
			wr = new BufferedWriter(new FileWriter(tempFileName));
			wr.write("" + cache.size());
			wr.newLine();
			for (Map.Entry<String, CacheEntry> e : cache.entrySet()) {
				wr.write(e.getKey());
				wr.newLine();
				wr.write(e.getValue().email);
				wr.newLine();
				wr.write(new Long(e.getValue().postedTime).toString());
				wr.newLine();
				wr.write(new Long(e.getValue().mailDelSentTime).toString());
				wr.newLine();
				wr.write(new Long(e.getValue().dispRecvTime).toString());
				wr.newLine();
			}
			// Closed here, so that a failure to write it out keeps the old cache.
			wr.close();
		}
		catch (IOException ioex) {
			throw new RuntimeException(LOGGER.fatal(37, new Object[] {cacheFile, ioex.getMessage()}));
		}
		finally {
			if (wr != null) 
				try {wr.close();} catch (IOException ioex) {}	
		}
		// move temp file over cache file
		File from = new File(tempFileName);
		File to = new File(cacheFile);
		try {
			if (to.exists()) 
				to.delete();
		}
		catch (SecurityException ex) {
			LOGGER.fatal(23, new Object[]{tempFileName, cacheFile, ex.getMessage()}, ex);
			System.exit(1);
		}
		try {
			if (!from.renameTo(to)) { 
				LOGGER.fatal(23, new Object[]{tempFileName, cacheFile, "Operation failed"});
				System.exit(1);
			}
		}
		catch (SecurityException ex) {
			LOGGER.fatal(23, new Object[]{tempFileName, cacheFile, ex.getMessage()}, ex);
			System.exit(1);
		}
	}

	/**
	 * A missing or unreadable file leaves the cache empty. Lines are trimmed and read in the
	 * layout writeCache uses. An IOException becomes a RuntimeException, while a malformed number
	 * throws NumberFormatException out of the constructor.
	 */
	private long readCache() {
		long lastInterval = 0;
		BufferedReader rdr = null;
		File cacheF = new File(this.cacheFile);
		if (cacheF.exists() && cacheF.canRead()) {
			try {
				rdr = new BufferedReader(new FileReader(cacheF));
				int numEntries = Integer.parseInt(rdr.readLine().trim());
				for (int i = 0; i < numEntries; i++) {
					String agtTag = rdr.readLine().trim();
					CacheEntry ce = new CacheEntry();
					ce.email = rdr.readLine().trim();
					ce.postedTime = Long.valueOf(rdr.readLine().trim());
					ce.mailDelSentTime = Long.valueOf(rdr.readLine().trim());
					ce.dispRecvTime = Long.valueOf(rdr.readLine().trim());
					cache.put(agtTag, ce);
				}
			}
			catch (IOException ioex) {
				throw new RuntimeException(LOGGER.fatal(2019, new Object[] {cacheFile, ioex.getMessage()}));
			}
			finally {
				if (rdr != null) 
					try {rdr.close();} catch (IOException ioex) {}	
			}
		}
		return lastInterval;
	}
}
