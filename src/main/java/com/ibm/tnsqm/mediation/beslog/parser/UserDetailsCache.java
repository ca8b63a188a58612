package com.ibm.tnsqm.mediation.beslog.parser;

import com.comnitel.csv.CSVWriter;
import com.comnitel.jdbc.relation.dictionary.Relation;
import com.comnitel.jdbc.relation.xml.XMLRelationLoader;
import com.comnitel.jdbc.type.dictionary.TypeDescriptor;
import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.comnitel.sm.mediation.bl.call.CSVParser;
import com.comnitel.sm.mediation.spi.ConfigurationItem;
import com.comnitel.sm.mediation.spi.pipe.Pipe;
import com.comnitel.sm.mediation.spi.relation.RelationDefinition;
import com.comnitel.sm.sqm.util.RelationDef;
import com.ibm.tnsqm.mediation.beslog.generic.MailServType;
import com.ibm.tnsqm.mediation.beslog.parser.brk.UserHistoricalStats;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class stores user details indexed by the email address (for SMS & Exchange)
 * or by Domino username (for Domino sms). 
 * 
 *
 */
public class UserDetailsCache implements Pipe 
{

	/** Logger */
	private static final CTLogger LOGGER = LoggingManager.getLogger(UserDetailsCache.class);

	private static String CACHEFILENAME = "BESUserDetails.csv";
	private static String RELATIONFILE = "resources/agent/relations/besuser_cache.xml";

	private String cacheFile;
	private ConfigurationItem cfg;
	private RelationDefinition cacheRelation;
	private TypeDescriptor[] cacheTds;
	private boolean isDomino;

	public static class UserDetails
	{
		String besName;
		String mailServer;
		MailServType msType;
		String userName;
		String email;
		String devicePIN;
		String dominoUser;
		/**
		 * @return the besName
		 */
		public String getBesName() {
			return besName;
		}
		/**
		 * @param besName the besName to set
		 */
		public void setBesName(String besName) {
			this.besName = besName;
		}
		/**
		 * @return the devicePIN
		 */
		public String getDevicePIN() {
			return devicePIN;
		}
		/**
		 * @param devicePIN the devicePIN to set
		 */
		public void setDevicePIN(String devicePIN) {
			this.devicePIN = devicePIN;
		}
		/**
		 * @return the email
		 */
		public String getEmail() {
			return email;
		}
		/**
		 * @param email the email to set
		 */
		public void setEmail(String email) {
			this.email = email;
		}
		/**
		 * @return the mailServer
		 */
		public String getMailServer() {
			return mailServer;
		}
		/**
		 * @param mailServer the mailServer to set
		 */
		public void setMailServer(String mailServer) {
			this.mailServer = mailServer;
		}
		/**
		 * @return the msType
		 */
		public MailServType getMsType() {
			return msType;
		}
		/**
		 * @param msType the msType to set
		 */
		public void setMsType(MailServType msType) {
			this.msType = msType;
		}
		/**
		 * @return the userName
		 */
		public String getUserName() {
			return userName;
		}
		/**
		 * @param userName the userName to set
		 */
		public void setUserName(String userName) {
			this.userName = userName;
		}
		/**
		 * @return the dominoUser
		 */
		public String getDominoUser() {
			return dominoUser;
		}
		/**
		 * @param dominoUser the dominoUser to set
		 */
		public void setDominoUser(String dominoUser) {
			this.dominoUser = dominoUser;
		}	
		/**
		 * Calculates the user's key depending upon mailserver type
		 * @return Domino Username or Mail Address
		 */
		public String getUserKey()
		{
			// msType must be set before this is called, or it throws NullPointerException. Domino
			// entries are keyed by Domino user name and all others by email.
			if (msType.equals(MailServType.DOMINO))
				return dominoUser;
			else
				return email;
		}
	}
	
	Map<String, UserDetails> userCache = new HashMap<String, UserDetails>();

	public UserDetailsCache(LogParser lp, ConfigurationItem cfg) {
		this.cfg=cfg;
		String cacheDir = cfg.getDirectory("cachedir", true);
		File dir = new File(cacheDir);
		// The cache directory must already exist and be readable, or construction fails.
		if ((!dir.exists()) || (!dir.isDirectory()) || (!dir.canRead())) {
			throw new RuntimeException(LOGGER.fatal(35, new Object[]{cacheDir}));
		}

		cacheFile = cacheDir + System.getProperty("file.separator") + CACHEFILENAME;
		
		/* Check if we are running with Domino so that the Domino username is kept */
		if (MailServType.DOMINO.equals(lp.getMsType()))
			isDomino = true;
		else
			isDomino = false;

		/* Load the relation describing the cache file fields */
		try
		{
			XMLRelationLoader loader = new XMLRelationLoader();
			Relation relation = loader.loadRelation(RELATIONFILE);
			cacheRelation=new RelationDef(relation);
		}
		catch (Exception ex)
		{
			throw new RuntimeException(LOGGER.fatal(8, new Object[] {RELATIONFILE, ex.getMessage()}, ex));
		}					
		cacheTds = new TypeDescriptor[cacheRelation.size()];
		for (int i=0; i<cacheTds.length;i++)
		{
			cacheTds[i] = cacheRelation.getTypeDescriptor(i);
		}

		/* Load the Details file */
		loadDetailsFile();
	}

	/**
	 * The whole cache is rewritten at the end of every batch.
	 */
	public void endOfBatch() {

		writeDetailsFile();
	}

	public void writeDetailsFile() {

		String tempFileName = cacheFile + ".tmp";
		CSVWriter writer = null;

		try
		{
			// Writing to a temporary file first means the existing cache file is replaced only
			// after a complete write.
			writer = new CSVWriter(new FileWriter(tempFileName));
			
			/* Write the header */
			ArrayList<String> fields = new ArrayList<String>();
			for (int i=0; i<cacheRelation.size(); i++)
			{
				fields.add(cacheRelation.getFieldName(i));
			}
			writer.writeRecord(fields);
			
			/* Write the entries */
			for (UserDetails ud : userCache.values()) {
				List<String> l = new ArrayList<String>();
				
				// The values are written in a fixed order, while the header comes from the
				// relation. The relation's field order must match this list, or process() will
				// read the wrong columns on reload.
				l.add(ud.getBesName());
				l.add(ud.getMailServer());
				// msType must be non-null here. update() sets it only when it creates an entry,
				// and never changes it afterwards.
				l.add(ud.getMsType().getAbbrev());
				l.add(ud.getUserName());
				l.add(ud.getEmail());
				l.add(ud.getDevicePIN());
				l.add(ud.getDominoUser());
				writer.writeRecord(l);
			}
			// Closed here, so that a failure to write it out keeps the old cache.
			writer.close();
		} catch (IOException ex)
		{
			LOGGER.fatal(22, new Object[]{tempFileName, ex.getMessage()}, ex);
			// Any write, delete or rename failure ends the whole process with exit code 1.
			System.exit(1);
		} finally
		{
			if (writer != null)
				try { writer.close(); } catch (IOException ioex) {};
		}
		
		/* Rename the file */
		File from = new File(tempFileName);
		File to = new File(cacheFile);
		try
		{
			// The target is deleted before the rename because File.renameTo can fail when the
			// destination already exists on some platforms.
			if (to.exists())
				to.delete();
		} catch (SecurityException ex)
		{
			LOGGER.fatal(23, new Object[]{tempFileName, cacheFile, ex.getMessage()}, ex);
			System.exit(1);
		}
		try
		{
			if (!from.renameTo(to))
			{
				LOGGER.fatal(23, new Object[]{tempFileName, cacheFile, "Operation failed"});
				System.exit(1);
			}
		} catch (SecurityException ex)
		{
			LOGGER.fatal(23, new Object[]{tempFileName, cacheFile, ex.getMessage()}, ex);
			System.exit(1);
		}
	}

	public void loadDetailsFile() {
		CSVParser p = null;
		
		/* Do not attempt to open the file if it doesn't exist */
		File f = new File(cacheFile);
		
		// A missing cache file leaves the cache empty. A file that exists but cannot be read is
		// fatal.
		if (f.exists()) {
			if (!f.canRead()) {
				throw new RuntimeException(LOGGER.error(39, new Object[]{cacheFile}));
			}
			
			/* Create the parser that receives the data */
			p = new CSVParser("");
	
			/* Setup the parser and go */
			p.setRelation(cacheRelation);
			p.assignHeader("ignore");
			// The parser hands each row back to process() on this object.
			p.setOutput(this);
			p.open();
			p.process(null, cacheFile);
			p.close();
		}
	}
	
	public UserDetails getUser (String key)
	{
		// Returns null for an unknown key.
		return userCache.get(key);
	}
	
	public void update (UserHistoricalStats uhs, LogCompositeRawData lrd)
	{
		/* If there is no user key, we have nothing to do here */
		if (uhs.getUserKey() == null)
			return;

		/* See if we have an entry for this key */
		UserDetails ud = userCache.get(uhs.getUserKey());
		// A new entry takes its server type from the log record.
		if (ud == null)
		{
			ud = new UserDetails();
			ud.setMsType(lrd.getMsType());			
			/* Add the user record */
			userCache.put(uhs.getUserKey(), ud);
		}

		/* Update the fields */
		if (uhs.getEmail() != null)
			ud.setEmail(uhs.getEmail());

		/* Always override the BES name */
		ud.setBesName(lrd.getBesName());

		if (uhs.getMailServer() != null)
			ud.setMailServer(uhs.getMailServer());

		if (uhs.getDisplayName() != null)
			ud.setUserName(uhs.getDisplayName());

		if (uhs.getDevicePIN() != null)
			ud.setDevicePIN(uhs.getDevicePIN());

		/* For Domino, override the Domino username */
		if (uhs.getUserName() != null && isDomino)
			ud.setDominoUser(uhs.getUserName());
	}

	/* Pipe interface */
	public void close() 
	{
		
	}

	public void open() 
	{
		
	}
	
	/**
	 * Each row holds the columns in the order writeDetailsFile writes them: BES name, mail server,
	 * server type abbreviation, user name, email, device PIN, Domino user. The two methods must
	 * change together. A later row with the same key replaces an earlier one.
	 */
	public void process(Object[] row) 
	{
		/* Create a user details structure from the data */
		String besName = (String)row[0];
		String mailServer = (String)row[1];
		String mailServType = (String)row[2];
		String userName = (String)row[3];
		String emailAddress = (String)row[4];
		String devicePIN = (String)row[5];
		String dominoUser = (String)row[6];

		UserDetails ud = new UserDetails();
		ud.setBesName(besName);
		ud.setMailServer(mailServer);
		ud.setMsType(MailServType.resolve(mailServType));
		ud.setUserName(userName);
		ud.setEmail(emailAddress);
		ud.setDevicePIN(devicePIN);
		// The Domino user name is kept only when running against Domino. Otherwise it stays null.
		if (isDomino)
			ud.setDominoUser(dominoUser);
		
		/* Add this entry to the cache in memory */
		userCache.put(ud.getUserKey(), ud);
	}
}
