/*
 * Scans two input trees, one of interval directories and one of daily directories, and hands each
 * usable directory downstream as a LogCompositeRawData whose subsets are the log files it holds.
 * setCollectorConfig must run first to set the directories, pattern, parser and the expected BES
 * version and mail server type, and updateModuleReferences must have supplied the
 * SliceBatchCreator whose last batch decides which directories were already processed. Each
 * noMoreData call walks the interval directories, then the daily ones, and passes fresh ones to
 * next.newData. When a stale directory was seen and maxtemplifetime is set, it then deletes
 * directories past the allowed age before asking the next module whether data is exhausted.
 */
package com.ibm.tnsqm.mediation.beslog.parser;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.comnitel.sm.mediation.simple.spi.CollectorModule;
import com.comnitel.sm.mediation.simple.spi.FatalException;
import com.comnitel.sm.mediation.spi.ConfigurationItem;
import com.comnitel.sm.sqm.util.TimeOffset;
import com.ibm.tnsqm.mediation.beslog.generic.FileHandler;
import com.ibm.tnsqm.mediation.beslog.generic.FilenameParser;
import com.ibm.tnsqm.mediation.beslog.generic.Frequency;
import com.ibm.tnsqm.mediation.beslog.generic.MailServType;
import com.ibm.tnsqm.mediation.beslog.generic.TimeZoneUtils;
import com.ibm.tnsqm.mediation.beslog.slicer.SliceBatchCreator;

import java.io.File;
import java.io.FileFilter;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * This class handles the interval and daily directories from the BES
 * before processing.
 */
public class BESSubdirectoryModule extends CollectorModule {
	
	/**
	 * Accepts only directories, so cleanDirectory looks at subdirectories and ignores plain files
	 * lying in the input roots.
	 */
	class SubDirFileFilter implements FileFilter {

		@Override
		public boolean accept(File pathname) {
			if (pathname.isDirectory())
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		
	}
    private CTLogger trace = LoggingManager.getLogger(BESSubdirectoryModule.class);
    /**
     * Interval length from the "interval" setting; zero or less means no TimeOffset and no
     * FilenameParser are created.
     */
    long period;
    private File intervalInputDir;
    private File dailyInputDir;
    private String searchPatternString;
    private String dirSearchPatternString;
    private Pattern searchPattern;
    private Pattern dirSearchPattern;
    
    /**
     * Created only when period is positive, and handed to the FilenameParser built with it.
     */
    TimeOffset timeShifter = null;
    SliceBatchCreator batchCreator;
    
    /**
     * Turns directory and log file names into time intervals, BES version and mail server type;
     * noMoreData and cleanDirectory both rely on it.
     */
    FilenameParser filenameParser;
    
    String besVersion;
    MailServType msType;
    /**
     * Maximum age passed to FileHandler.isRecent during cleanup; the default -1 turns cleanup off.
     */
    int maxTempAge=-1;
    
    /*
     * (non-Javadoc)
     * @see com.comnitel.sm.mediation.simple.spi.CollectorModule#noMoreData()
     */
    @Override
    public boolean noMoreData()
    {
		// Set when a directory is skipped because the last batch already covers it; only then does
		// cleanup run, and it can only become true while a last batch exists.
		boolean isDataOld = false;
    	// listFiles returns null when the path is not a directory or cannot be read, which is
    	// treated as fatal.
    	File subDirs[] = intervalInputDir.listFiles();
        if (subDirs == null) {
            throw new FatalException(trace.error(78, new Object[]{intervalInputDir.getAbsolutePath()}));
        }
        for (File subDir : subDirs) {            								// loop all files
            String subDirAbsolutePath = subDir.getAbsolutePath();
            if (!subDir.isDirectory()) {
                if (trace.isDebug4On()) {
                    trace.debug4("LocalDirectoryModule: not a directory " + subDirAbsolutePath);
                }
                continue;
            }            
            if (!subDir.canRead())															// is file readable
            {
                if (trace.isDebug4On())
                {
                    trace.debug4("LocalDirectoryModule: skipping unreadable file " + subDirAbsolutePath);
                }
                continue;
            }
            // apply search pattern
            if (dirSearchPattern!= null && ! dirSearchPattern.matcher(subDir.getName()).matches())
            {
                trace.warn(90, new Object[]{subDirAbsolutePath, dirSearchPatternString});
                continue;
            }
            
            LogCompositeRawData dirData = null;
            try {
				// The name must parse as an interval name (false means not daily); a name that
				// does not parse, or a path that cannot become a URL, is logged and only this
				// directory is skipped.
				dirData = filenameParser.parseDirName(
						subDir.getName(), false);
				dirData.setId(subDirAbsolutePath);
				dirData.setURL(subDir.toURL());
				dirData.setLastModificationTime(new Date(subDir.lastModified()));
                dirData.setFrequency(Frequency.INTERVAL);
			} catch (MalformedURLException ex) {
				trace.error(ex);
				continue;
			} catch (ParseException pex) {
				trace.error(pex);
				continue;
			}
            
            // check if interval is not older than latest interval processed 
            if (batchCreator.getLastBatch() != null && dirData.getLocalTimeInterval().getEnd().getTime() <= batchCreator.getLastBatch().getEnd().getTime()) 
            {
                if (trace.isDebug4On())
                {
                    trace.debug4("LocalDirectoryModule: interval batch " + dirData.getLocalTimeInterval() + " already processed for " + subDirAbsolutePath + ", latest batch is " + batchCreator.getLastBatch());
                }
                isDataOld = true;
                continue;
            }
            
            // consistency checks
            if (!dirData.getBesVersion().equals(besVersion))
            {
            	trace.warn(1, new Object[]{dirData.getId(), besVersion});
            }
            // A mail server type mismatch returns true at once, so the remaining interval
            // directories, all daily directories and the cleanup are not reached in this call.
            if(!dirData.getMsType().equals(msType))
            {
            	trace.error(44, new Object[]{dirData.getMsType(), msType});
            	return true;
            }
            
            File logFiles[] = subDir.listFiles();
            if (logFiles == null) 
            {
                throw new FatalException(trace.error(78, new Object[]{subDirAbsolutePath}));
            }
            
            // create map for subsets
            Map<String,LogRawData> subsets = new TreeMap<String,LogRawData>();
            
            for (File logFile : logFiles) 
            {            								// loop all files
                String logFileAbsolutePath = logFile.getAbsolutePath();
                if (logFile.isDirectory()) 
                {
                    if (trace.isDebug4On()) 
                    {
                        trace.debug4("LocalDirectoryModule: not a file " + logFileAbsolutePath);
                    }
                    continue;
                }            
                if (!logFile.canRead())															// is file readable
                {
                    if (trace.isDebug4On())
                    {
                        trace.debug4("LocalDirectoryModule: skipping unreadable file " + logFileAbsolutePath);
                    }
                    continue;
                }
                // apply search pattern
                if (searchPattern!= null && ! searchPattern.matcher(logFile.getName()).matches())
                {
                    trace.warn(90, new Object[]{logFileAbsolutePath, searchPatternString});
                    continue;
                }
                
                // Each entry starts from its directory's data before its own name is parsed; a
                // file whose name fails to parse is logged and left out, while the directory is
                // still sent.
                LogRawData data = new LogRawData(dirData);
				try {
					filenameParser.parseLogName(logFile.getName(), data);
					data.setId(logFileAbsolutePath);
					data.setURL(logFile.toURL());
					data.setLastModificationTime(new Date(logFile.lastModified()));
					data.setFrequency(Frequency.INTERVAL);
				} catch (MalformedURLException ex) {
					trace.error(ex);
					continue;
				} catch (ParseException pex) {
					trace.error(pex);
					continue;
				}

				// add log raw data to subsets
                subsets.put(data.getId(), data);
            }
            dirData.setSubsets(subsets);

            // The directory goes downstream even when none of its files made it into the subsets.
            next.newData(dirData);
        }
        
        // The daily root is listed only after every interval directory has been passed on, and an
        // unlistable root is fatal here as well.
        File dailySubDirs[] = dailyInputDir.listFiles();
        if (dailySubDirs == null) {
            throw new FatalException(trace.error(78, new Object[]{dailyInputDir.getAbsolutePath()}));
        }
        for (File dailySubDir : dailySubDirs) {            								// loop all files
            String dailyAbsolutePath = dailySubDir.getAbsolutePath();
            if (!dailySubDir.isDirectory()) {
                if (trace.isDebug4On()) {
                    trace.debug4("LocalDirectoryModule: not a directory " + dailyAbsolutePath);
                }
                continue;
            }            
            if (!dailySubDir.canRead())															// is file readable
            {
                if (trace.isDebug4On())
                {
                    trace.debug4("LocalDirectoryModule: skipping unreadable file " + dailyAbsolutePath);
                }
                continue;
            }
            if (dirSearchPattern!= null && ! dirSearchPattern.matcher(dailySubDir.getName()).matches())
            {
                trace.warn(90, new Object[]{dailyAbsolutePath, dirSearchPatternString});
                continue;
            }
            
            LogCompositeRawData dirData = null;
            try {
				// Daily names are parsed with true and the result is tagged DAILY.
				dirData = filenameParser.parseDirName(
						dailySubDir.getName(), true);
				dirData.setId(dailyAbsolutePath);
				dirData.setURL(dailySubDir.toURL());
				dirData.setLastModificationTime(new Date(dailySubDir.lastModified()));
                dirData.setFrequency(Frequency.DAILY);
			} catch (MalformedURLException ex) {
				trace.error(ex);
				continue;
			} catch (ParseException pex) {
				trace.error(pex);
				continue;
			}
            
            // check if interval is not older than latest interval processed 
            if (batchCreator.getLastBatch() != null)
            {
                boolean alreadyProcessed = false;
                if(dirData.getLocalTimeInterval().getEnd().getTime() < batchCreator.getLastBatch().getEnd().getTime())
                {
                	alreadyProcessed = true; 
                }
                else if (dirData.getLocalTimeInterval().getEnd().getTime() == batchCreator.getLastBatch().getEnd().getTime()
                		&& dirData.getLocalTimeInterval().getStart().getTime() >= batchCreator.getLastBatch().getStart().getTime())
                {
                	alreadyProcessed = true;
                }
                if(alreadyProcessed)
                {
                    if (trace.isDebug4On())
                    {
                        trace.debug4("LocalDirectoryModule: daily batch " + dirData.getLocalTimeInterval() + " already processed for " + dailyAbsolutePath + ", latest batch is " + batchCreator.getLastBatch());
                    }
                    isDataOld = true;
                    continue;
                }
            }

            // consistency checks
            if (!dirData.getBesVersion().equals(besVersion))
            {
            	trace.warn(1, new Object[]{dirData.getId(), besVersion});
            }
            
            File logFiles[] = dailySubDir.listFiles();
            if (logFiles == null) 
            {
                throw new FatalException(trace.error(78, new Object[]{dailyAbsolutePath}));
            }
            
            // create map for subsets
            Map<String,LogRawData> subsets = new TreeMap<String,LogRawData>();
            
            for (File logFile : logFiles) 
            {            								// loop all files
                if (logFile.isDirectory()) 
                {
                    if (trace.isDebug4On()) 
                    {
                        trace.debug4("LocalDirectoryModule: not a file " + logFile.getAbsolutePath());
                    }
                    continue;
                }            
                if (!logFile.canRead())															// is file readable
                {
                    if (trace.isDebug4On())
                    {
                        trace.debug4("LocalDirectoryModule: skipping unreadable file " + logFile.getAbsolutePath());
                    }
                    continue;
                }
                // apply search pattern
                if (searchPattern!= null && ! searchPattern.matcher(logFile.getName()).matches())
                {
                    trace.warn(90, new Object[]{logFile.getAbsolutePath(), searchPatternString});
                    continue;
                }
                
                LogRawData data = new LogRawData(dirData);
				try {
					filenameParser.parseLogName(logFile.getName(), data);
					data.setId(logFile.getAbsolutePath());
					data.setURL(logFile.toURL());
					data.setLastModificationTime(new Date(logFile.lastModified()));
					data.setFrequency(Frequency.DAILY);
				} catch (MalformedURLException ex) {
					trace.error(ex);
					continue;
				} catch (ParseException pex) {
					trace.error(pex);
					continue;
				}

				// add log raw data to subsets
                subsets.put(data.getId(), data);
            }
            dirData.setSubsets(subsets);

            next.newData(dirData);
        }
        
        // Cleanup measures age from the end of the last batch, which exists whenever isDataOld is
        // true.
        if(isDataOld)
        {
        	long endTime = batchCreator.getLastBatch().getEnd().getTime(); 
        	clean(endTime);
        }

        
        // The answer comes from the next module; this module returns true on its own only on a
        // mail server type mismatch.
        return next.noMoreData();

    }

    /**
     * "besversion" and "mailservtype" are required and a blank or unresolvable value throws a
     * RuntimeException; "input.pattern" is optional and "maxtemplifetime" defaults to -1, which
     * disables cleanup.
     */
    public void setCollectorConfig(ConfigurationItem cfg)
    {
        besVersion = cfg.getString("besversion");
        if (besVersion == null || besVersion.trim().length() == 0)
        {
            throw new RuntimeException(trace.fatal(10));
        }
                
    	String msTypeStr = cfg.getString("mailservtype"); 
    	msType = MailServType.resolve(msTypeStr);
    	if(msType ==null)
    	{
    		throw new RuntimeException(trace.fatal(8, new Object[]{msTypeStr}));
    	}
    	
    	// Read as a time offset with default 0; only a positive value creates timeShifter and
    	// filenameParser, using the BES time zone from TimeZoneUtils.
    	period = cfg.getTimeOffset("interval", 0L);    
        if (period > 0L)
        {
            timeShifter = new TimeOffset(period);
            TimeZoneUtils tzu = new TimeZoneUtils(cfg);
            filenameParser = new FilenameParser(timeShifter,tzu.getBESTimeZone());
        }
    	
        String directoryName = cfg.getDirectory("intervaldir", false);
        intervalInputDir = new File(directoryName);
        directoryName = cfg.getDirectory("dailydir", false);
        dailyInputDir = new File(directoryName);

        searchPatternString = cfg.getString("input.pattern", null);
        if (searchPatternString != null) 
        {
            // An invalid regular expression makes Pattern.compile throw here, at configuration
            // time rather than during a scan.
            searchPattern = Pattern.compile(searchPatternString);
        }
        maxTempAge = cfg.getInt("maxtemplifetime", -1);

    }
    
    /**
     * Remembers the SliceBatchCreator when one is offered, and still passes every module to the
     * superclass.
     */
    @Override
    public void updateModuleReferences(CollectorModule module)
    {
    	if(module instanceof SliceBatchCreator)
    	{
    		batchCreator = (SliceBatchCreator) module;
    	}
        super.updateModuleReferences(module);
    }
    
    public String getIntervalDirectoryPath()
    {
    	return intervalInputDir.getAbsolutePath();
    }

    public String getDailyDirectoryPath()
    {
    	return dailyInputDir.getAbsolutePath();
    }
    

	/**
	 * Does nothing while maxTempAge is negative; otherwise daily directories and then interval
	 * directories are checked against lastInterval.
	 */
	public void clean(long lastInterval)
	{
		if(maxTempAge < 0)
		{
			return;
		}
		// read daily directories and extract their time intervals 
		cleanDirectory(dailyInputDir,lastInterval,true);
		cleanDirectory(intervalInputDir,lastInterval,false);
	}

	/**
	 * Stale subdirectories are collected first and deleted in a second pass, so deletion never
	 * disturbs the listing being read.
	 */
	protected void cleanDirectory(File dir, long lastInterval, boolean isDaily)
	{
		File[] files = dir.listFiles(new SubDirFileFilter());
		if(files==null || files.length==0) return;
		List<File> oldFiles = new ArrayList<File>(files.length);
		for(File file : files)
		{
			try
			{
				// A directory whose name does not parse raises ParseException, is silently kept
				// and is never deleted.
				LogCompositeRawData raw = filenameParser.parseDirName(file.getName(), isDaily);
				long endTime = raw.getLocalTimeInterval().getEnd().getTime();
				// FileHandler.isRecent judges the directory's end time against lastInterval and
				// maxTempAge; a directory that is not recent is queued for deletion.
				boolean isRecent = FileHandler.isRecent(endTime, lastInterval, maxTempAge);
				// if older than maxTempAge add it to old files
				if ( ! isRecent)
				{
					oldFiles.add(file);
				}
			}
			catch(ParseException pe)
			{
				
			}
		}
		if(trace.isDebug4On())
		{
			trace.debug4("Number of intervals to be deleted:"+oldFiles.size());
		}
		for(File oldFile : oldFiles)
		{
			try
			{
				// Each deletion is logged first; a failure is logged with its exception and the
				// loop goes on with the next directory.
				trace.localise(2010, new Object[] {oldFile});
				FileHandler.deleteDirectory(oldFile);
		    }
			catch(Exception ex)
			{
				trace.error(2012, new Object[] {oldFile}, ex);	
			}
		}
	}

}
