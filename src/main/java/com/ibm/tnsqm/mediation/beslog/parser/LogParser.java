/*
 * Turns the collected BES log files for one time interval into two CSV files, with one row per BES
 * platform and several rows per user, and pushes them out by FTP. The constructor checks the
 * configuration, builds the shared caches and loads the two output relations whose field lists fix
 * the CSV columns. Listeners register through subscribe by acronym and event id, and parse then
 * reads a log file and hands each line's event to them, filling the caches. newData drives a whole
 * interval: it sets the year that parse needs, runs the specialised parsers, writes both files
 * under temporary names, renames them, ends the batch on the caches and removes stale CSV files.
 */
package com.ibm.tnsqm.mediation.beslog.parser;

import com.comnitel.csv.CSVWriter;
import com.comnitel.jdbc.relation.dictionary.Relation;
import com.comnitel.jdbc.relation.xml.XMLRelationLoader;
import com.comnitel.jdbc.type.dictionary.TypeDescriptor;
import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.comnitel.sm.mediation.simple.raw.LabelRawData;
import com.comnitel.sm.mediation.simple.spi.CollectorModule;
import com.comnitel.sm.mediation.spi.TimeInterval;
import com.comnitel.sm.mediation.spi.relation.RelationDefinition;
import com.comnitel.sm.sqm.util.RelationDef;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.TimeZone;
import com.ibm.tnsqm.mediation.beslog.generic.Acronym;
import com.ibm.tnsqm.mediation.beslog.generic.CompressionHandler;
import com.ibm.tnsqm.mediation.beslog.generic.ConfigWrapper;
import com.ibm.tnsqm.mediation.beslog.generic.Event;
import com.ibm.tnsqm.mediation.beslog.generic.EventListener;
import com.ibm.tnsqm.mediation.beslog.generic.FTPManager;
import com.ibm.tnsqm.mediation.beslog.generic.FileHandler;
import com.ibm.tnsqm.mediation.beslog.generic.Frequency;
import com.ibm.tnsqm.mediation.beslog.generic.GZIPCompressionHandler;
import com.ibm.tnsqm.mediation.beslog.generic.MailServType;
import com.ibm.tnsqm.mediation.beslog.generic.TimeZoneUtils;
import com.ibm.tnsqm.mediation.beslog.parser.brk.AvailIndexParser;
import com.ibm.tnsqm.mediation.beslog.parser.brk.DelayedNotificationsParser;
import com.ibm.tnsqm.mediation.beslog.parser.brk.HistoricalStatsParser;
import com.ibm.tnsqm.mediation.beslog.parser.brk.MapiCdoErrorsParser;
import com.ibm.tnsqm.mediation.beslog.parser.brk.MessageFlowParser;
import com.ibm.tnsqm.mediation.beslog.parser.brk.NoResponseCheckParser;
import com.ibm.tnsqm.mediation.beslog.parser.brk.PendingParser;
import com.ibm.tnsqm.mediation.beslog.parser.brk.UserHistoricalStats;
import com.ibm.tnsqm.mediation.beslog.process.ProcessController;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 
 * <code>LogParser</code> is a worker class that processes collected BES log
 * files. The parser generates output CSV files that can be processed by PM
 * MA.
 * 
 */
public class LogParser extends CollectorModule {

	private static final CTLogger		LOGGER				= LoggingManager.getLogger(LogParser.class);

	ConfigWrapper						cfg;

	/**
	 * The default is replaced by the configured "name" in the constructor; the value becomes part
	 * of every output file name.
	 */
	private String						instanceName		= "MEDIATION1";
	private static String				PLATFORMRELATION	= "resources/agent/relations/besplatform_context.xml";
	private static String				USERRELATION		= "resources/agent/relations/besuser_context.xml";

	private String						tempDirStr;

	/**
	 * Holds both the ".tmp" files being written and the finished CSV files, and is the directory
	 * scanned by cleanCSVDir.
	 */
	File								tempDir;
	/**
	 * cleanCSVDir uses the length of this pattern (13 characters) to cut the start timestamp out
	 * of file names, so this pattern and the file names built in newData must stay in step.
	 */
	private String						intervalDate		= "yyyyMMdd.HHmm";
	SimpleDateFormat					intervalDF			= new SimpleDateFormat(intervalDate);
	/**
	 * Expects a year-prefixed timestamp, which parse builds from yStr plus 18 characters taken
	 * from the log line.
	 */
	SimpleDateFormat					evf					= new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.S");
	SimpleDateFormat					df					= new SimpleDateFormat("yyyyMMdd");
	SimpleDateFormat					tsf					= new SimpleDateFormat("HH.mm");
	/**
	 * Used only to take the year of the interval start; it follows the BES time zone when one is
	 * configured.
	 */
	Calendar							cal					= Calendar.getInstance();
	/**
	 * Holds a "yyyy/" prefix and stays null until the first call to newData sets it.
	 */
	String								yStr;

	@SuppressWarnings("unused")
	long								st, et;

	public RelationDefinition			platformOutput;
	public RelationDefinition			userOutput;

	public TypeDescriptor[]				platformTds;
	public TypeDescriptor[]				userTds;

	/**
	 * Column positions in a user row: columns 0 to 5 come from getUserBaseData, 6 to 8 are stamped
	 * by createUserRow, and count and duration are filled by newData.
	 */
	public static int					CAUSETYPE_IDX		= 6;
	public static int					TRANSACTIONTYPE_IDX	= 7;
	public static int					CAUSECODE_IDX		= 8;
	public static int					COUNT_IDX			= 9;
	public static int					DURATION_IDX		= 10;

	// A point as decimal separator in every locale, so that milliToMin can read its text back.
	public static DecimalFormat			durationFormat		= new DecimalFormat("#0.0000#", DecimalFormatSymbols.getInstance(Locale.ROOT));

	@SuppressWarnings("unused")
	private boolean						runBrk				= true;

	FTPManager							ftpManager;
	MailServType						msType;

	String								besVersion;

	private static int					BUFSIZ				= 8192;
	/**
	 * Read buffer size for the log files, also passed to the compression handler.
	 */
	int									bufSize				= BUFSIZ;
	/**
	 * With the default of -1 cleanCSVDir returns at once, so no old files are removed.
	 */
	int									maxTempAge			= -1;

	/**
	 * These caches receive this parser at construction and keep their data across calls until
	 * their endOfBatch is called.
	 */
	PlatformDetailsCache				pdCache;
	UserDetailsCache					udCache;
	DISPCache							dispCache;
	StatusCache							statusCache;
	OutOfCoverageCache					oocCache;
	MessageCache						messageCache;

	/**
	 * Replaced on every newData call; getUserBaseData reads users from it, so it can be used only
	 * after newData has created and run it.
	 */
	HistoricalStatsParser				hsp;

	UserMiscParsers						ump;

	/**
	 * Memoises the six base columns per user key; it is cleared at the end of each non-daily
	 * interval.
	 */
	private Map<String, String[]>		baseDataCache		= new HashMap<String, String[]>();

	/**
	 * Groups the listeners of one EventListener.Type registered under one acronym and event id.
	 */
	static class Subscription {
		EventListener.Type	type;
		List<EventListener>	evl	= new ArrayList<EventListener>();
	}

	private static String				CSV_PREFIX			= "A";
	private static String				CSV_BESUSER			= "_BESUSER.csv";
	private static String				CSV_BESPLATFORM		= "_BESPLATFORM.csv";

	TimeZoneUtils						tzu;
	CompressionHandler					compressionHandler;

	/**
	 * Maps acronym to event id to subscriptions; subscribe fills it and parse reads it.
	 */
	Map<Acronym, Map<Integer, List<Subscription>>> listenerMap = new HashMap<Acronym, Map<Integer, List<Subscription>>>();

	/**
	 * Creates the inner map and list on first use, then adds the listener to the subscription of
	 * the same type or starts a new one, so a list filled only here holds one subscription per
	 * type. Registering the same listener twice adds it twice, and parse then calls it twice for
	 * each matching event.
	 */
	public void subscribe(Acronym ac, Integer eventId, EventListener ev) {
		Map<Integer, List<Subscription>> acMap = listenerMap.get(ac);
		if (acMap == null) {
			acMap = new HashMap<Integer, List<Subscription>>();
			listenerMap.put(ac, acMap);
		}
		List<Subscription> subs = acMap.get(eventId);
		if (subs == null) {
			subs = new ArrayList<Subscription>();
			acMap.put(eventId, subs);
		}
		boolean found = false;
		for (Subscription s : subs) {
			if (s.type.equals(ev.getType())) {
				s.evl.add(ev);
				found = true;
			}
		}
		if (!found) {
			Subscription newSub = new Subscription();
			newSub.type = ev.getType();
			newSub.evl.add(ev);
			subs.add(newSub);
		}
		if (LOGGER.isDebug4On()) {
			LOGGER.debug4(LOGGER.localise(400, new Object[] { ac, eventId, ev.getClass().getName() }));
		}
	}

	/**
	 * Every failed check throws a RuntimeException carrying the logged message, so construction
	 * either completes fully or fails.
	 */
	public LogParser(final ConfigWrapper cfg) {

		this.cfg = cfg;
		this.instanceName = cfg.getString("name");

		/*
		 * Get the temporary directory path; ensure that it exists, that it
		 * is a directory, and that it is readable.
		 */
		tempDirStr = cfg.getString("tempdir");
		// The three checks that follow report a missing path, a path that is not a directory and
		// an unreadable directory with separate messages.
		tempDir = new File(tempDirStr);
		if (!tempDir.exists()) {
			throw new RuntimeException(LOGGER.error(35, new Object[] { tempDirStr }));
		}
		if (!tempDir.isDirectory()) {
			throw new RuntimeException(LOGGER.error(40, new Object[] { tempDirStr }));
		}
		if (!tempDir.canRead()) {
			throw new RuntimeException(LOGGER.error(39, new Object[] { tempDirStr }));
		}

		ftpManager = new FTPManager();
		ftpManager.setCollectorConfig(cfg);
		String msTypeStr = cfg.getString("mailservtype");
		// A value that resolve does not recognise yields null and stops construction.
		msType = MailServType.resolve(msTypeStr);
		if (msType == null) {
			throw new RuntimeException(LOGGER.fatal(8, new Object[] { msTypeStr }));
		}

		besVersion = cfg.getString("besversion");
		if ((besVersion == null) || (besVersion.trim().length() == 0)) {
			throw new RuntimeException(LOGGER.fatal(10));
		}

		// Compression is optional; only "gzip", in any letter case, is accepted, and when the key
		// is absent the output files stay uncompressed.
		String compressionStr = cfg.getString("compression", null);
		if (compressionStr != null) {
			if (compressionStr.compareToIgnoreCase("gzip") == 0) {
				compressionHandler = new GZIPCompressionHandler();
			} else {
				throw new RuntimeException(LOGGER.fatal(2018, new Object[] { compressionStr }));
			}
		}

		bufSize = cfg.getInt("bufsize", BUFSIZ);
		maxTempAge = cfg.getInt("maxtemplifetime", -1);
		// The cache directory must exist, be a directory and be readable before the caches are
		// built.
		String cacheDir = cfg.getDirectory("cachedir", true);
		File dir = new File(cacheDir);
		if ((!dir.exists()) || (!dir.isDirectory()) || (!dir.canRead())) {
			throw new RuntimeException(LOGGER.fatal(35, new Object[] { cacheDir }));
		}

		pdCache = new PlatformDetailsCache(this, cfg);
		udCache = new UserDetailsCache(this, cfg);
		dispCache = new DISPCache(this, cfg);
		statusCache = new StatusCache(this, cfg);
		oocCache = new OutOfCoverageCache(this, cfg);
		messageCache = new MessageCache(cfg);

		ump = new UserMiscParsers(this, cfg);

		// The field order of each loaded relation defines the CSV column order, and with it the
		// fixed indexes that newData writes into.
		try {
			XMLRelationLoader loader = new XMLRelationLoader();
			Relation r = loader.loadRelation(PLATFORMRELATION);
			platformOutput = new RelationDef(r);
		} catch (Exception ex) {
			throw new RuntimeException(LOGGER.fatal(2019, new Object[] { PLATFORMRELATION, ex.getMessage() }, ex));
		}

		try {
			XMLRelationLoader loader = new XMLRelationLoader();
			Relation r = loader.loadRelation(USERRELATION);
			userOutput = new RelationDef(r);
		} catch (Exception ex) {
			throw new RuntimeException(LOGGER.fatal(2019, new Object[] { USERRELATION, ex.getMessage() }, ex));
		}

		// Copies the type descriptors into arrays so that each value can be formatted by column
		// index when rows are built.
		platformTds = new TypeDescriptor[platformOutput.size()];
		for (int i = 0; i < platformTds.length; i++) {
			platformTds[i] = platformOutput.getTypeDescriptor(i);
		}

		userTds = new TypeDescriptor[userOutput.size()];
		for (int i = 0; i < userTds.length; i++) {
			userTds[i] = userOutput.getTypeDescriptor(i);
		}

		/*
		 * Run the BRK parser unless it's turned off by a system property.
		 */
		String runBrkStr = System.getProperty("runbrk");
		// Only a property value that Boolean.valueOf reads as false turns the BRK step off:
		// "-Drunbrk=false" disables it, while "true", "TRUE" or no property leave it on.
		if ((runBrkStr != null) && (!Boolean.valueOf(runBrkStr))) {
			runBrk = false;
		}

		tzu = new TimeZoneUtils(cfg);
		// When a BES time zone is configured, every formatter and the calendar use it, so event
		// times, the year prefix and file names all agree; otherwise they keep the JVM default
		// zone.
		TimeZone besTz = tzu.getBESTimeZone();
		if (besTz != null) {
			df.setTimeZone(besTz);
			evf.setTimeZone(besTz);
			tsf.setTimeZone(besTz);
			cal.setTimeZone(besTz);
			intervalDF.setTimeZone(besTz);
		}

	}

	/**
	 * Gets the mail server type ({@link MailServType}) of this collector.
	 * 
	 * @return the mail server type
	 */
	public MailServType getMsType() {
		return msType;
	}

	/**
	 * Reads a single log file line by line and hands each event to the
	 * listeners subscribed to its acronym and event id.
	 */
	public void parse(LogRawData lrd) {

		// Subscriptions for the acronym of this file; the per-event lookups below go through this
		// map.
		Map<Integer, List<Subscription>> acMap = listenerMap.get(lrd.getAcronym());
		BufferedReader br = null;
		int lineNo = 0;
		int processed = 0;
		long fstart = System.currentTimeMillis();
		try {
			// Reads with the platform default charset and the configured buffer size.
			br = new BufferedReader(new InputStreamReader(new FileInputStream(lrd.getId())), bufSize);
			String line;
			while ((line = br.readLine()) != null) {
				lineNo++;
				// Empty lines are skipped but still counted in lineNo.
				if (line.length() == 0) {
					continue;
				}
				// Daily files start with a header line
				if ((lineNo == 1) && lrd.getFrequency().equals(Frequency.DAILY)) {
					continue;
				}

				try {

					Event ev = new Event();
					ev.setFileDetails(lrd);
					ev.setLine(line);
					ev.setLineNo(lineNo);

					// The header has fixed columns: characters 1 to 5 hold the event id, so a line
					// whose characters 1 to 5 are "00123" gives event id 123; non-numeric text
					// raises NumberFormatException and the line is logged and skipped.
					String etStr = line.substring(1, 6);
					int et = Integer.parseInt(etStr);
					ev.setEventId(et);

					// The log timestamp has no year, so the year of the interval start (set in
					// newData) is prepended to match evf; parse therefore relies on newData having
					// set yStr first.
					StringBuilder buf = new StringBuilder(yStr);
					// Characters 9 to 26 carry the timestamp without a year; together with yStr
					// they form the text that evf parses.
					buf.append(line.substring(9, 27));
					String dStr = buf.toString();
					Date d = evf.parse(dStr);
					ev.setEventTime(d.getTime());

					// The thread id runs from character 30 to the first '}' at or after it; that
					// brace position becomes the header offset listeners read from.
					int idx = line.indexOf('}', 30);
					String thrStr = line.substring(30, idx);
					ev.setThreadId(thrStr);

					ev.setHeaderOffset(idx);

					if (lineNo % 10000 == 0) {
						if (LOGGER.isDebug4On())
							LOGGER.debug4(LOGGER.localise(510, new Object[] { lineNo, lrd.getId() }));
					}

					// Lines whose event id has no subscription are ignored.
					List<Subscription> subs = acMap.get(ev.getEventId());
					if (subs == null) {
						continue;
					}
					for (Subscription sub : subs) {

						// For USER subscriptions the user name is the next {...} group after the
						// thread id; a line without it skips only this subscription. The Event
						// object is shared across subscriptions, so later ones see the user name
						// and the offset moved past it.
						if (sub.type.equals(EventListener.Type.USER)) {
							int idx2 = line.indexOf("{", idx);
							if (idx2 < 0) {
								continue;
							}
							idx2++;
							int idx3 = line.indexOf("}", idx2);
							if (idx3 < 0) {
								continue;
							}
							ev.setUserName(line.substring(idx2, idx3));
							ev.setHeaderOffset(idx3);
						}

						for (EventListener evl : sub.evl) {
							// processed counts listener calls that return true, not lines, so one
							// line can add more than one.
							if (evl.process(ev)) {
								processed++;
							}
						}
					}

				} catch (NumberFormatException nex) {
					LOGGER.warn(1003, new Object[] { line, lrd.getId() });
				} catch (ParseException pex) {
					LOGGER.error(1001, new Object[] { lrd.getId(), pex.getMessage() }, pex);
				} catch (Exception ex) {
					LOGGER.error(1000, new Object[] { line }, ex);
				}
			}
		} catch (IOException ex) {
			String msg = LOGGER.error(1002, new Object[] { lrd.getId(), ex.getMessage() }, ex);
			throw new RuntimeException(msg);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (Exception ex) {
					// ignore
				}
			}
		}

		long fend = System.currentTimeMillis();
		LOGGER.trace(501, new Object[] { lrd.getId(), lineNo, processed, fend - fstart });
	}

	@Override
	public boolean newData(LabelRawData rawData) {

		long start = System.currentTimeMillis();
		// All later steps, including the file names and downtime figures, use this local interval.
		TimeInterval ti = rawData.getLocalTimeInterval();
		LOGGER.trace(38, new Object[] { ti });

		// The year comes from the interval start, so every line parsed in this interval gets that
		// year.
		cal.setTime(ti.getStart());
		yStr = "" + cal.get(Calendar.YEAR) + "/";

		// newData expects the composite raw data type; any other raw data fails on this cast.
		LogCompositeRawData lrd = (LogCompositeRawData) rawData;

		/*
		 * If the compression handler is set, decompress the data files.
		 */
		if (compressionHandler != null) {
			// Decompression happens before any parser reads the files.
			lrd.decompress(compressionHandler);
		}

		System.out.println("Processing " + lrd.getURL());
		// The daily branch only fills the user details and platform caches; it writes no CSV files
		// and pushes nothing.
		if (lrd.getFrequency().equals(Frequency.DAILY)) {
			// Both MAGT and DISP files are required; when either is missing the error is logged
			// and true is still returned.
			if ((lrd.getFileCount(Acronym.MAGT) == 0) || (lrd.getFileCount(Acronym.DISP) == 0)) {
				LOGGER.error(401, new Object[] { lrd });
				return true;
			}

			if (runBrk) {
				ProcessController pc = new ProcessController(cfg);
				pc.processData(lrd);
			}

			// The historical stats must be parsed before the loop below feeds each user into the
			// user details cache.
			hsp = new HistoricalStatsParser(cfg, this);
			hsp.parse(lrd);

			// Populate user details cache from parsed BRK files
			for (UserHistoricalStats uhs : hsp.getRows().values()) {

				udCache.update(uhs, lrd);
			}

			udCache.endOfBatch();

			// In the daily branch only MAGT files go through the listener-based parse.
			for (LogRawData f : lrd.getSubsets().values()) {
				if (f.getAcronym().equals(Acronym.MAGT)) {
					parse(f);
				}
			}

			pdCache.updateTotals();
			pdCache.endOfBatch(lrd);

			long end = System.currentTimeMillis();
			LOGGER.trace(512, new Object[] { end - start });

			return true;

		} else {

			if (runBrk) {
				ProcessController pc = new ProcessController(cfg);
				pc.processData(lrd);
			}

			hsp = new HistoricalStatsParser(cfg, this);
			hsp.parse(lrd);

			// Populate user details cache from parsed BRK files
			for (UserHistoricalStats uhs : hsp.getRows().values()) {
				udCache.update(uhs, lrd);
			}

			// Each specialised parser parses now and is kept as a local so that it can write its
			// rows into the user file later.
			MessageFlowParser mfp = new MessageFlowParser(cfg, this, messageCache);
			mfp.parse(lrd);

			MapiCdoErrorsParser mcep = new MapiCdoErrorsParser(cfg, this);
			mcep.parse(lrd);

			NoResponseCheckParser nrcp = new NoResponseCheckParser(cfg, this);
			nrcp.parse(lrd);

			PendingParser pp = new PendingParser(cfg, this);
			pp.parse(lrd);

			AvailIndexParser aip = new AvailIndexParser(cfg, this);
			aip.parse(lrd);

			DelayedNotificationsParser dnp = new DelayedNotificationsParser(cfg, this);
			dnp.parse(lrd);

			// The SRP status is set up for instance 1 under the composite's BES key, and each
			// subset under its own key, acronym and instance, before any file is parsed; the
			// downtime columns later read these entries back.
			statusCache.initStatus(lrd.getBesKey(), Acronym.SRP, 1);

			for (LogRawData f : lrd.getSubsets().values()) {

				statusCache.initStatus(f.getBesKey(), f.getAcronym(), f.getInstance());

				// Only DISP, MAGT and ROUT files are read line by line here; other subsets are
				// skipped by this switch.
				switch (f.getAcronym()) {
				case DISP:
				case MAGT:
				case ROUT:
					parse(f);
					break;
				default:
					break;
				}
			}

			// Platform totals are updated here only for Domino mail servers.
			if (lrd.getMsType().equals(MailServType.DOMINO)) {
				pdCache.updateTotals();
			}

			String besFileName;
			String tempFileName;
			String userFileName;

			/*
			 * Look up the time-zone offset for the start and end of the
			 * interval.
			 */
			String startTzOffsetStr = tzu.getBESOffsetStr(ti.getStart().getTime());
			// An offset string may be null, and it is then left out of the file name.
			String endTzOffsetStr = tzu.getBESOffsetStr(ti.getEnd().getTime());

			// The name has the form
			// tempdir/A<start><offset>-<end><offset>_<instance>_BESPLATFORM.csv, with start and
			// end formatted by intervalDF; the leading "A" and the 13-character start are what
			// cleanCSVDir parses back.
			besFileName = tempDir.getAbsolutePath() + "/" + CSV_PREFIX 
					+ intervalDF.format(ti.getStart()) + (startTzOffsetStr != null ? startTzOffsetStr : "") + "-"
					+ intervalDF.format(ti.getEnd()) + (endTzOffsetStr != null ? endTzOffsetStr : "") + "_" + instanceName
					+ CSV_BESPLATFORM;

			/*
			 * If the temp file exists ...
			 */
			tempFileName = besFileName + ".tmp";
			// A leftover temporary file from an earlier run is deleted with a warning before
			// writing starts.
			File tf = new File(tempFileName);
			if (tf.exists()) {
				/*
				 * delete it, so that the temporary file directory is
				 * clean.
				 */
				LOGGER.warn(25, new Object[] { tempFileName });
				tf.delete();
			}

			CSVWriter out = null;
			try {
				// Writing under the ".tmp" name and renaming afterwards means the final name
				// appears only once the file is complete.
				out = new CSVWriter(new BufferedWriter(new FileWriter(tempFileName)));
				ArrayList<String> fields = new ArrayList<String>(platformOutput.size());
				for (int i = 0; i < platformOutput.size(); i++) {
					fields.add(platformOutput.getFieldName(i));
				}
				out.writeRecord(fields);

				// The details map is refreshed for this composite before its entries are read.
				pdCache.refresh(lrd);

				for (PlatformDetailsCache.BESDetails db : pdCache.detailsMap.values()) {

					String[] data = new String[platformOutput.size()];

					// Columns 0 to 7 hold the BES name, mail server type id, user count, users
					// without a PIN (taken from the historical stats, so equal on every BES row),
					// then MAGT, ROUT, DISP and SRP downtime in minutes over the interval.
					data[0] = db.besName;
					data[1] = platformTds[1].formatForSQLStatement(Integer.valueOf(lrd.getMsType().getId()));
					data[2] = platformTds[2].formatForSQLStatement(Integer.valueOf(db.numberOfUsers));

					int numUsersNoPIN = hsp.getNumUsersNoPIN();
					data[3] = platformTds[3].formatForSQLStatement(Integer.valueOf(numUsersNoPIN));

					long magtDowntime = statusCache.getDowntime(lrd.getBesKey(), Acronym.MAGT, ti);
					data[4] = platformTds[4].formatForSQLStatement(milliToMin(magtDowntime));

					long routDowntime = statusCache.getDowntime(lrd.getBesKey(), Acronym.ROUT, ti);
					data[5] = platformTds[5].formatForSQLStatement(milliToMin(routDowntime));

					long dispDowntime = statusCache.getDowntime(lrd.getBesKey(), Acronym.DISP, ti);
					data[6] = platformTds[6].formatForSQLStatement(milliToMin(dispDowntime));

					long srpDowntime = statusCache.getDowntime(lrd.getBesKey(), Acronym.SRP, ti);
					data[7] = platformTds[7].formatForSQLStatement(milliToMin(srpDowntime));

					// Without DISP statistics for this BES key, columns 8 to 16 stay null in the
					// row.
					DISPCache.BESDISPStats dispStats = dispCache.getBES(lrd.getBesKey());
					if (dispStats != null) {
						data[8] = platformTds[8].formatForSQLStatement(dispStats.totalErrors);
						data[9] = platformTds[9].formatForSQLStatement(dispStats.hostNotFoundErrors);
						data[10] = platformTds[10].formatForSQLStatement(dispStats.addressInUseErrors);
						data[11] = platformTds[11].formatForSQLStatement(dispStats.nonRecoverableErrors);
						data[12] = platformTds[12].formatForSQLStatement(dispStats.noRouteErrors);
						data[13] = platformTds[13].formatForSQLStatement(dispStats.connRefusedErrors);
						data[14] = platformTds[14].formatForSQLStatement(dispStats.connResetErrors);
						data[15] = platformTds[15].formatForSQLStatement(dispStats.connTimeoutErrors);
						data[16] = platformTds[16].formatForSQLStatement(dispStats.hostDownErrors);
					}

					// Columns 17 to 24 are counters held on the BES details entry.
					data[17] = platformTds[17].formatForSQLStatement(db.numMapiNetworkErrors);
					data[18] = platformTds[18].formatForSQLStatement(db.numMapiNotEnoughMemErrs);

					data[19] = platformTds[19].formatForSQLStatement(db.numMemoryDump);
					data[20] = platformTds[20].formatForSQLStatement(db.numberOfThreads);
					data[21] = platformTds[21].formatForSQLStatement(db.numNonResponseThreads);
					data[22] = platformTds[22].formatForSQLStatement(db.numThreadWaitX);
					data[23] = platformTds[23].formatForSQLStatement(db.numAllWorkerThreadsBlocked);
					data[24] = platformTds[24].formatForSQLStatement(db.numNumberDBErrors);

					out.writeRecord(Arrays.asList(data));

					// The details entry is reset only after its row has been written.
					db.reset();
				}
				// Closed here, so that a failure to write the file out ends the process too.
				out.close();

			} catch (Exception ex) {
				// Any failure while writing ends the JVM with status 1; the finally block closes
				// the writer on the other paths.
				LOGGER.fatal(22, new Object[] { tempFileName, ex.getMessage() }, ex);
				System.exit(1);
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException ioex) {
						// ignore
					}
				}
			}

			// An existing final file is deleted first; a failed rename or a SecurityException on
			// delete or rename ends the JVM with status 1.
			File from = new File(tempFileName);
			File to = new File(besFileName);
			try {
				if (to.exists()) {
					LOGGER.error(25, new Object[] { tempFileName, besFileName });
					to.delete();
				}
			} catch (SecurityException ex) {
				LOGGER.fatal(23, new Object[] { tempFileName, besFileName, ex.getMessage() }, ex);
				System.exit(1);
			}
			try {
				if (!from.renameTo(to)) {
					LOGGER.fatal(23, new Object[] { tempFileName, besFileName, "Operation failed" });
					System.exit(1);
				}
			} catch (SecurityException ex) {
				LOGGER.fatal(23, new Object[] { tempFileName, besFileName, ex.getMessage() }, ex);
				System.exit(1);
			}
			if (compressionHandler != null) {
				// compress returns the name of the compressed file, and that name is the one
				// pushed later.
				besFileName = compressionHandler.compress(to, bufSize);
			}

			userFileName = tempDir.getAbsolutePath() + "/" + CSV_PREFIX 
					+ intervalDF.format(ti.getStart()) + (startTzOffsetStr != null ? startTzOffsetStr : "") + "-"
					+ intervalDF.format(ti.getEnd()) + (endTzOffsetStr != null ? endTzOffsetStr : "") + "_" + instanceName
					+ CSV_BESUSER;

			// The user file follows the same temporary-name, delete, rename and compress steps as
			// the platform file.
			tempFileName = userFileName + ".tmp";
			tf = new File(tempFileName);
			if (tf.exists()) {
				LOGGER.warn(25, new Object[] { tempFileName });
				tf.delete();
			}

			out = null;
			try {
				out = new CSVWriter(new BufferedWriter(new FileWriter(tempFileName)));

				ArrayList<String> fields = new ArrayList<String>(userOutput.size());
				for (int i = 0; i < userOutput.size(); i++) {
					fields.add(userOutput.getFieldName(i));
				}
				out.writeRecord(fields);

				// Rows are written in this order: MAPI/CDO errors, miscellaneous user rows and
				// no-response rows, then the per-user message flow rows, then pending,
				// availability index and delayed notification rows, and finally out-of-coverage
				// events.
				mcep.generate(out);
				ump.generate(out);
				nrcp.generate(out);

				for (UserHistoricalStats uhs : hsp.getRows().values()) {

					String userKey = uhs.getUserKey();

					// Get BES name, mail server, mail server type, user name,
					// e-mail and device PIN
					String[] baseData = getUserBaseData(userKey);

					String email = uhs.getEmail();
					// Users without an e-mail address in the historical stats produce no message
					// flow rows.
					if (email == null) {
						LOGGER.warn(12, new Object[] { email, "EMAIL" });
						continue;
					}
					UserDetailsCache.UserDetails ud = udCache.getUser(userKey); // look up by
																				// userKey value
					if (ud == null) {
						LOGGER.warn(511, new Object[] { uhs.getEmail(), uhs.getUserName() });
					}

					// The display name is preferred, with the user details cache as fallback; here
					// the name serves only to look up the DISP statistics.
					String userName = null;
					if (uhs.getDisplayName() != null) {
						userName = uhs.getDisplayName();
					} else if (ud != null) {
						userName = ud.getUserName();
					}

					if (userName == null) {
						LOGGER.warn(502, new Object[] { uhs.getEmail(), uhs.getUserName() });
					}

					// uds may be null, in which case the DISP maximum columns below stay null.
					DISPCache.UserDISPStats uds = dispCache.getUser(userName);
					/*
					 * Message flow data
					 */
					MessageFlowParser.MessageFlowStats mfs = mfp.getUser(userKey);

					if (mfs != null) {

						// The delivered row also carries the OTA FM, CICAL and CMIME counts, the
						// DISP maxima, the maximum delivery duration and the total and maximum
						// total times.
						MessageFlowParser.CauseCodeStats deliveredCcs = mfs.mthStats[MessageFlowParser.AgtStatus.DELIVERED.getIdx()];
						if (deliveredCcs != null && deliveredCcs.count > 0) {

							String[] data = createUserRow(baseData, CauseType.MESSAGE_DELIVERY.getId(),
									TransactionType.MESSAGE_TO_HANDHELD.getId(),
									MessageFlowParser.AgtStatus.DELIVERED.getCauseCode());

							data[COUNT_IDX] = userTds[COUNT_IDX].formatForSQLStatement(deliveredCcs.count);
							data[DURATION_IDX] = userTds[DURATION_IDX].formatForSQLStatement(milliToMin(deliveredCcs.totalDuration));
							
							data[11] = userTds[11].formatForSQLStatement(uhs.getNumOTAFMTo());
							data[13] = userTds[13].formatForSQLStatement(uhs.getNumCICALTo());

							if (uds != null) {
								data[15] = userTds[15].formatForSQLStatement(uds.cicalMaxTo);
								data[19] = userTds[19].formatForSQLStatement(uds.cmimeMaxTo);
							}

							data[17] = userTds[17].formatForSQLStatement(uhs.getNumCMIMETo());

							data[21] = userTds[21].formatForSQLStatement(milliToMin(deliveredCcs.maxDuration));
							data[24] = userTds[24].formatForSQLStatement(milliToMin(mfs.totalTime));
							data[25] = userTds[25].formatForSQLStatement(milliToMin(mfs.totalTimeMax));

							out.writeRecord(Arrays.asList(data));
						}

						// Every other filled slot of the to-handheld statistics becomes a row
						// whose cause code is the slot index; for example a slot 3 with count 2
						// gives a row with cause code 3 and count 2.
						for (int i = 0; i < mfs.mthStats.length; i++) {

							MessageFlowParser.CauseCodeStats ccs = mfs.mthStats[i];

							if (i == 1) {
								continue; // index 1 is not written as a separate row
							}

							if (ccs != null && ccs.count > 0) {

								String[] data = createUserRow(baseData, CauseType.MESSAGE_DELIVERY.getId(),
										TransactionType.MESSAGE_TO_HANDHELD.getId(), i);
								
								data[COUNT_IDX] = userTds[COUNT_IDX].formatForSQLStatement(ccs.count);
								data[DURATION_IDX] = userTds[DURATION_IDX].formatForSQLStatement(milliToMin(ccs.totalDuration));

								out.writeRecord(Arrays.asList(data));
							}
						}

						// Retries
						String[] data = createUserRow(baseData, CauseType.MESSAGE_DELIVERY.getId(),
								TransactionType.MESSAGE_TO_HANDHELD.getId(), CauseCode.RETRY.getId());

						if (mfs.retryCnt > 0) {
							data[COUNT_IDX] = userTds[COUNT_IDX].formatForSQLStatement(mfs.retryCnt);
							data[DURATION_IDX] = userTds[DURATION_IDX].formatForSQLStatement(0);

							out.writeRecord(Arrays.asList(data));
						}

						// The sent row uses the from-handheld statistics and carries the matching
						// From columns: OTA FM, CICAL, DISP maxima, CMIME and the maximum
						// duration.
						MessageFlowParser.CauseCodeStats sentCcs = mfs.mfhStats[MessageFlowParser.AgtStatus.SENT.getIdx()];
						if (sentCcs != null && sentCcs.count > 0) {

							data = createUserRow(baseData, CauseType.SEND_MAILBOX.getId(),
									TransactionType.MESSAGE_FROM_HANDHELD.getId(), MessageFlowParser.AgtStatus.SENT.getCauseCode());

							data[COUNT_IDX] = userTds[COUNT_IDX].formatForSQLStatement(sentCcs.count);
							data[DURATION_IDX] = userTds[DURATION_IDX].formatForSQLStatement(milliToMin(sentCcs.totalDuration));

							data[12] = userTds[12].formatForSQLStatement(uhs.getNumOTAFMFrom());
							data[14] = userTds[14].formatForSQLStatement(uhs.getNumCICALFrom());

							if (uds != null) {
								data[16] = userTds[16].formatForSQLStatement(uds.cicalMaxFrom);
								data[20] = userTds[20].formatForSQLStatement(uds.cmimeMaxFrom);
							}

							data[18] = userTds[18].formatForSQLStatement(uhs.getNumCMIMEFrom());

							data[22] = userTds[22].formatForSQLStatement(milliToMin(sentCcs.maxDuration));

							out.writeRecord(Arrays.asList(data));
						}

						// The replied/forwarded count comes from the historical stats and is
						// written with a duration of 0 only when it is positive.
						data = createUserRow(baseData, CauseType.SEND_MAILBOX.getId(),
								TransactionType.MESSAGE_FROM_HANDHELD.getId(), CauseCode.REPLIED_FORWARDED.getId());

						int uhsRFF = uhs.getNumRepliedForwardedFrom();
						if (uhsRFF > 0) {

							data[COUNT_IDX] = userTds[COUNT_IDX].formatForSQLStatement(uhs.getNumRepliedForwardedFrom());
							data[DURATION_IDX] = userTds[DURATION_IDX].formatForSQLStatement(0);

							out.writeRecord(Arrays.asList(data));
						}
					}
				}

				pp.generate(out);
				aip.generate(out);
				dnp.generate(out);
				// Write out of coverage events
				oocCache.generate(out, ti);
				out.close();

			} catch (Exception ex) {
				LOGGER.fatal(22, new Object[] { tempFileName, ex.getMessage() }, ex);
				System.exit(1);
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException ioex) {
						// ignore
					}
				}

				// Placed in finally, the rename and compression follow the close on every path
				// that does not end the JVM.
				from = new File(tempFileName);
				to = new File(userFileName);
				try {
					if (to.exists()) {
						LOGGER.error(25, new Object[] { tempFileName, userFileName });
						to.delete();
					}
				} catch (SecurityException ex) {
					LOGGER.fatal(23, new Object[] { tempFileName, userFileName, ex.getMessage() }, ex);
					System.exit(1);
				}
				try {
					if (!from.renameTo(to)) {
						LOGGER.fatal(23, new Object[] { tempFileName, userFileName, "Operation failed" });
						System.exit(1);
					}
				} catch (SecurityException ex) {
					LOGGER.fatal(23, new Object[] { tempFileName, userFileName, ex.getMessage() }, ex);
					System.exit(1);
				}
				if (compressionHandler != null) {
					userFileName = compressionHandler.compress(to, bufSize);
				}

			}

			// Ending the batch on these caches and parsers, and clearing the base data, makes the
			// next interval start from their reset state.
			udCache.endOfBatch();
			pdCache.endOfBatch(lrd);
			statusCache.endOfBatch();
			oocCache.endOfBatch();
			dispCache.endOfBatch();
			messageCache.endOfBatch();
			baseDataCache.clear();

			ump.endOfBatch();
			hsp.endOfBatch();

			// Pushes the final names, which are the compressed names when compression is on.
			List<String> output = new ArrayList<String>();
			output.add(besFileName);
			output.add(userFileName);
			ftpManager.pushFiles(output);

			// The interval end is the reference point against which temporary files are aged.
			clean(ti.getEnd().getTime());

			long end = System.currentTimeMillis();
			LOGGER.trace(512, new Object[] { end - start });
			return true;
		}
	}

	/**
	 * Copies the base columns into a row of the full user width; the remaining columns stay null,
	 * and a source longer than the relation would overflow the target.
	 */
	public final String[] createUserRow(String[] source) {
		String[] target = new String[userOutput.size()];
		System.arraycopy(source, 0, target, 0, source.length);

		return target;
	}

	/**
	 * Stamps cause type, transaction type and cause code into columns 6 to 8, each formatted by
	 * its column's type descriptor.
	 */
	public final String[] createUserRow(String[] source, int causeType, int transactionType, int causeCode) {

		String[] target = createUserRow(source);

		target[CAUSETYPE_IDX] = userTds[CAUSETYPE_IDX].formatForSQLStatement(causeType);

		target[TRANSACTIONTYPE_IDX] = userTds[TRANSACTIONTYPE_IDX].formatForSQLStatement(transactionType);

		target[CAUSECODE_IDX] = userTds[CAUSECODE_IDX].formatForSQLStatement(causeCode);

		return target;
	}

	/**
	 * Builds six columns (BES name, mail server, mail server type id, user name, e-mail, device
	 * PIN), each taken from the historical stats first and from the user details cache otherwise,
	 * and memoises them per key until the batch ends. It depends on hsp, so it works only after
	 * newData has created it.
	 */
	public final String[] getUserBaseData(String userKey) {

		String[] baseData = baseDataCache.get(userKey);

		if (baseData == null) {

			baseData = new String[6];

			UserHistoricalStats uhs = hsp.getUser(userKey);
			if (uhs == null) {
				LOGGER.warn(502, new Object[] { userKey });
			}

			UserDetailsCache.UserDetails ud = udCache.getUser(userKey);
			if (ud == null) {
				LOGGER.warn(511, new Object[] { userKey });
			}

			String besName = null;
			if ((uhs != null) && (uhs.getBesName() != null)) {
				besName = uhs.getBesName();
			} else if (ud != null) {
				besName = ud.getBesName();
			}
			baseData[0] = besName;

			String mailServer = null;
			if ((uhs != null) && (uhs.getMailServer() != null)) {
				mailServer = uhs.getMailServer();
			} else if (ud != null) {
				mailServer = ud.getMailServer();
			}
			baseData[1] = mailServer;

			MailServType msType = null;
			if ((uhs != null) && (uhs.getMsType() != null)) {
				msType = uhs.getMsType();
			} else if (ud != null) {
				msType = ud.getMsType();
			}

			if (msType != null) {
				baseData[2] = userTds[2].formatForSQLStatement(msType.getId());
			}

			String userName = null;
			if ((uhs != null) && (uhs.getDisplayName() != null)) {
				userName = uhs.getDisplayName();
			} else if (ud != null) {
				userName = ud.getUserName();
			}
			baseData[3] = userName;

			String email = null;
			if ((uhs != null) && (uhs.getEmail() != null)) {
				email = uhs.getEmail();
			} else if (ud != null) {
				email = ud.getEmail();
			} else {
				// Only on Exchange servers does the user key stand in for the e-mail address, and
				// only when neither source knows one.
				if (this.getMsType().equals(MailServType.EXCHANGE)) {

					email = userKey; // if no e-mail is known, fall back
										// to the userKey
				}
			}
			baseData[4] = email;

			String devicePIN = null;
			if ((uhs != null) && (uhs.getDevicePIN() != null)) {
				devicePIN = uhs.getDevicePIN();
			} else if (ud != null) {
				devicePIN = ud.getDevicePIN();
			}
			// The PIN is read as hexadecimal, so "2A" becomes 42; a null or non-hex value raises
			// NumberFormatException, is logged, and leaves the PIN at 0.
			long pin = 0;
			try {
				pin = (int) Long.parseLong(devicePIN, 16);
			} catch (NumberFormatException nfex) {
				LOGGER.error(505, new Object[] { devicePIN });
			}
			baseData[5] = userTds[5].formatForSQLStatement(pin);

			baseDataCache.put(userKey, baseData);

		}
		return baseData;
	}

	/**
	 * Utility method to convert milli-seconds into minutes, rounded to at
	 * most 5 decimals.
	 * 
	 * @param milli
	 *            milli-seconds value
	 * @return minutes
	 */
	public static double milliToMin(double milli) {
		// Zero is returned unchanged; other values are divided by 60000 and rounded through
		// durationFormat to at most five decimals, so 1234 ms gives 0.0205666…, formatted as
		// "0.02057", giving 0.02057, and 90000 ms gives "1.5000", giving 1.5.
		if (milli == 0) {
			return milli;
		}

		double minutes = milli / 1000.0 / 60.0;
		double formattedMinutes = new Double(durationFormat.format(minutes));

		return formattedMinutes;
	}

	/**
	 * Utility method to convert seconds into minutes, rounded to at most 5
	 * decimals.
	 * 
	 * @param sec
	 *            seconds value
	 * @return minutes
	 */
	public static double secToMin(double sec) {
		// Scales to milliseconds and reuses milliToMin, so 30 seconds gives 0.5.
		return milliToMin(sec * 1000.0);
	}

	public String getTemporaryDirectoryPath() {
		return tempDir.getAbsolutePath();
	}

	/**
	 * Cleans out any accumulated data files in the temporary directory.
	 */
	public void clean(long lastInterval) {
		// Only the CSV directory is cleaned here.
		cleanCSVDir(lastInterval); // Clean CSV files
	}

	/**
	 * Cleans out any outstanding CSV files in the temporary directory. This
	 * functionality is important to ensure that files to be pushed do not
	 * stagnate in the queue directory.
	 */
	protected void cleanCSVDir(long lastInterval) {

		// A negative maxTempAge, including the default of -1, turns cleaning off.
		if (maxTempAge < 0) {
			return;
		}

		// Only non-directory files ending in .csv, .zip or .gz, in any letter case, are
		// considered.
		File[] files = tempDir.listFiles(new CSVFileFilter());

		if (files == null || files.length == 0) {
			return;
		}

		if (LOGGER.isDebug4On()) {
			LOGGER.debug4("Searching for older temporary files: " + tempDir);
		}

		for (File file : files) {

			String fileName = file.getName();

			try {
				// The start timestamp is the 13 characters after the first "A" in the name, parsed
				// with intervalDF; a name that does not fit throws, and that file is kept with a
				// warning.
				int startIdx = fileName.indexOf(CSV_PREFIX) + CSV_PREFIX.length();
				int endIdx = startIdx + intervalDate.length();

				Date date = intervalDF.parse(fileName.substring(startIdx, endIdx));

				// Whether the file is old enough to delete is judged by FileHandler.isRecent from
				// its start time, the reference interval and maxTempAge.
				boolean isRecent = FileHandler.isRecent(date.getTime(), lastInterval, maxTempAge);

				if (!isRecent) {
					LOGGER.trace(2010, new Object[] { file });

					FileHandler.deleteFile(file.getPath());
				}

			} catch (Exception ex) {

				LOGGER.warn(2011, new Object[] { file }, ex);

				// don't delete the file. a good measure of last
				// resort...
			}
		}
	}

	/**
	 * Inner class to be used as backup cleaning mechanism. This file filter
	 * accepts all files with the CSV, zip and gzip file extensions.
	 */
	class CSVFileFilter implements FileFilter {

		private final String[]	extensions	= { ".csv", ".zip", ".gz" };

		public boolean accept(File pathname) {
			for (String extension : extensions) {
				// Skip sub directories
				if (pathname.isDirectory()) {
					return false;
				}
				if (pathname.getName().toLowerCase().endsWith(extension)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * @return the tzu
	 */
	public TimeZoneUtils getTZU() {
		return tzu;
	}

}
