package com.ibm.tnsqm.mediation.beslog.db;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.comnitel.sm.mediation.simple.spi.CollectorModule;
import com.comnitel.sm.mediation.spi.ConfigurationItem;
import com.ibm.tnsqm.mediation.beslog.generic.FTPManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Runs one query each time noMoreData is called, writes each row as a comma separated line to a
 * local map file and pushes that file with FTPManager.
 */
public class DBQueryModule extends CollectorModule 
{
	
	private CTLogger trace = LoggingManager.getLogger(DBQueryModule.class);
	
    long period;
    
    private String driverClass = null;
    private Properties connectionProperties = new Properties();
    private String connectionURL = null;
    
    private ConfigurationItem configDetails;
    
    private static final String SEPERATOR = ",";
    private static final String LINE_SEPERATOR = "\n";
    
    /**
     * Set by setCollectorConfig, either from the file named by "query" or built from the BES_QUERY
     * parts below.
     */
    private String QUERY;
    /**
     * The default query selects exactly four columns, which is the count processResults requires.
     */
    private static final String BES_QUERY_P1 = "SELECT u.PIN,s.PhoneNumber,s.modelname,s.HomeNetwork FROM ";
    private static final String BES_QUERY_P2 = ".SyncDeviceMgmtSummary AS s INNER JOIN ";
    private static final String BES_QUERY_P3 = ".userconfig AS u ON u.id = s.UserConfigId ORDER BY u.PIN";
 
    private String besName = null; 
    
    // The mapping file is a well known file name
    private static final String mapFilePrefix = "bes_config_db_";
    private static final String mapFileSuffix = ".map";
    private String mapFile = null;
    
    // This is the local directory where the mapping file is written before it is transferred.
    private String localDir = null;
    
    //////////////// M A I N   P R O C E S S I N G ////////////////////////

    @Override
    public boolean noMoreData() 
    {
    	// Returns true once the file has been pushed, and false when any step throws; the query
    	// text is logged with the error.
    	Connection c = null;
    	try 
    	{
    		c = establishConnection();
    		Statement stmt = c.createStatement();
    		ResultSet results = stmt.executeQuery(this.QUERY);
    		File f = processResults(results);
    		transferFile(f);
    		closeConnection(c);
    	} 
    	catch (Exception e) 
    	{
    		closeConnection(c);
    		Object[] args = new Object[] {QUERY};
    		trace.error(2035,args,e);
    		e.printStackTrace();
    		return false;
    	}
    	return true;
    }
    
    public void start() 
	{	
	}
   
	@Override
	public void commit() 
	{		   
	}
	
	///////////////// S U B - R O U T I N E S //////////////////////////
    
    private Connection establishConnection() throws Exception
	{
    	try 
    	{
    		// Loads the driver so DriverManager can find it; connectionProperties carries the
    		// "user" and "password" set in setCollectorConfig.
    		Class.forName(driverClass);
    		Connection con = DriverManager.getConnection(
    				connectionURL, connectionProperties);
    		return con;
    	} 
    	catch (Exception e) 
    	{
    		Object[] args = new Object[] {driverClass, connectionURL};
    		trace.fatal(30, args, e);
    		// Logged as fatal here and rethrown, so noMoreData logs the same failure again under
    		// 2035.
    		throw e;
    	}
	}
	
	private File processResults(ResultSet results) throws SQLException, IOException
	{
		StringBuffer line = new StringBuffer();

		// The name is the same on every run, so each run overwrites the previous map file.
		File localFile = new File(localDir + File.separator + mapFile);
		
		// The writer is closed whatever happens below.
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(localFile))) {

		String str = null;
		long pin;
		
		ResultSetMetaData metaData = results.getMetaData();
		
		int columnCount = metaData.getColumnCount();
		
		// Simple validation
		if (columnCount!=4)
		{
			Object[] args = new Object[] {columnCount};
			throw new RuntimeException(trace.fatal(29 ,args));
		}
		
		while (results.next()) 
		{		    
		    str = results.getString(1);
			// Rows with a null or empty first column are skipped and logged under 25.
			if (str!=null && str.length()!=0) 
				{
				    // The PIN is stored as hex and is written out as a decimal number
					pin = 0;
					try {
						// Example: "1A2B3C4D" is written as 439041101. An unparsable value is
						// logged and written as 0, so the row is still emitted.
						pin = Long.parseLong(str,16);
					} catch (NumberFormatException nfex){
						trace.error(505, new Object[]{str});
					}
					line.append(""+pin);
					// The other columns are written unchanged; a null column comes out as the text
					// "null". Example line: "439041101,5550100,modelA,netB".
					for (int i=2; i <= columnCount; i++)
						line.append(SEPERATOR).append(results.getString(i));
					writer.write(line.toString() + LINE_SEPERATOR);
					line = new StringBuffer();
			} else trace.error(25);
	    }
		writer.flush();
		writer.close();
		}
		
		return localFile;
	}
	
	private void transferFile(File mappingFile)
	{
		// A new FTPManager is used for each transfer, configured from the item given to
		// setCollectorConfig.
		FTPManager ftpManager = new FTPManager();
		ftpManager.setCollectorConfig(configDetails);
		List<String> files = new ArrayList<>();
		files.add(mappingFile.getAbsolutePath());
		ftpManager.pushFiles(files);
	}
	
	private void closeConnection(Connection c)
	{
		// Accepts null; errors from commit or close are ignored.
		if (c==null) return;
		try 
		{
			// A connection in auto-commit mode refuses commit, so it is only closed.
			if (!c.getAutoCommit()) c.commit();
			c.close();
		} catch (Exception e) {}
	}
	
	//////////////////////////// C O N F I G U R A T I O N  /////////////////////////////
	public void setCollectorConfig(ConfigurationItem cfg) 
	{
		// Must run before noMoreData. Each missing required setting throws RuntimeException
		// carrying its own fatal code.
		String value = null;

		// Determine the "name" of the bes collection
		besName = cfg.getString("name","");
		// With no name the map file becomes "bes_config_db_Mediation.map".
		if (besName==null || besName.length()==0) besName = "Mediation";

	    // The following section defines the query used to find details for Blackberry number in database
	    // it makes sure that it has been configured with driver name and protocol
	    value = cfg.getString("driverclass", "");
	    if (value == null || value.trim().length() == 0) { throw new RuntimeException(trace.fatal(20)); }
	    this.driverClass = value;
	    value = cfg.getString("driverprotocol", "");
	    if (value == null || value.trim().length() == 0) { throw new RuntimeException(trace.fatal(20)); }
	    String dbProtocol = value;
	    
	    // Verify that the database server and port are available - for constructing the JDBC URL. 
	    value = cfg.getString("server", "");
	    if (value == null || value.trim().length() == 0) { throw new RuntimeException(trace.fatal(23)); }
	    String dbHost = value;
	    int number = cfg.getInt("dbport", 0);
	    // 0 is the default, so a port of 0 counts as not configured.
	    if (number == 0) { throw new RuntimeException(trace.fatal(24)); }
	    
	    // Verify that the database name is available
	    value = cfg.getString("databasename", "");
	    if (value == null || value.trim().length() == 0) { throw new RuntimeException(trace.fatal(28)); }
	    String dbName = value;
	    
	    // Verify that the configuration has database user and password defined.
	    value = cfg.getString("dbusername", "");
	    if (value == null || value.trim().length() == 0) { throw new RuntimeException(trace.fatal(21)); }
	    connectionProperties.put("user", value);
	    value = cfg.getString("dbpassword", "");
	    if (value == null || value.trim().length() == 0) { throw new RuntimeException(trace.fatal(22)); }
	    connectionProperties.put("password", value);
	 
	    // Verify that an external file has been specified for the query, and load it. 
	    value = cfg.getString("query", "");
        if (value==null || value.trim().length()==0) 
        {
        	// With no query file, besadminuser is required and used as the schema for both tables,
        	// e.g. "admin" gives "FROM admin.SyncDeviceMgmtSummary ... JOIN admin.userconfig".
        	value = cfg.getString("besadminuser", "");
        	if (value==null || value.trim().length()==0) 
        	{
        		throw new RuntimeException(trace.fatal(2034));
        	}
        	
        	// Build the default query against the BES admin user's schema
        	QUERY = BES_QUERY_P1 + value + BES_QUERY_P2 + value + BES_QUERY_P3;
        	
        } else
        {
        	try 
	         {
	        	// Bring in external file
			    BufferedReader in = new BufferedReader(new FileReader(value));
			    StringBuffer sb = new StringBuffer();		    
			    String str;
			    // Lines are joined with a newline and a space, and the whole file is run as a
			    // single statement.
			    while((str = in.readLine()) != null){ sb.append(str + LINE_SEPERATOR + " "); }
		        in.close();
		        QUERY = sb.toString();
	         }
	         catch (Exception e) 
	         {
	        	 String[] args = new String[] {value};
	             trace.fatal(27, args, e);
	             throw new RuntimeException(e);
	         }
        }
	    
	    // Build the JDBC URL
	    this.connectionURL = buildConnectURL(dbHost,dbProtocol,number,dbName);
	    
	    trace.debug1("ConnectionURL == "+this.connectionURL);
	    
	    this.mapFile = mapFilePrefix + besName + mapFileSuffix;
	    
	    // Ensure that a local directory exists
	    this.localDir = cfg.getString("ftplocaldir", "");
	    File f = new File(localDir);
	    // Only a path that does not exist is rejected here.
	    if (!f.exists() && !f.isDirectory())
	    {
	    	  String[] args = new String[] {localDir};
		      throw new RuntimeException(trace.fatal(26,args));
	    }
	  
	    // The following prepares for the use of the FTP manager within this collector module.
	    this.configDetails = cfg;
	}

	private String buildConnectURL(String dbHost, String protocol, int port, String dbName) 
	{	
	   if ("sqlserver".equals(protocol)) return buildMSSqlServerJDBCURL(dbHost, protocol, port, dbName);
	   if ("oracle:thin".equals(protocol)) return buildOracleJDBCURL(dbHost, protocol, port, dbName);
	   return buildDefaultJDBCURL(dbHost, protocol, port, dbName);
	}
	
	private String buildMSSqlServerJDBCURL(String host, String protocol, int port, String dbName) 
	{
	   return new StringBuffer("jdbc:").append(protocol).append("://").append(host).append(":").append(port)
	   .append(";databasename=").append(dbName).toString();
	}
	
	private String buildOracleJDBCURL(String host, String protocol, int port, String dbName) 
	{
	   return new StringBuffer("jdbc:").append(protocol).append(":@").append(host).append(":").append(port)
	   .append(":").append(dbName).toString();
	}
	
	private String buildDefaultJDBCURL(String host, String protocol, int port, String dbName) 
	{
	   return new StringBuffer("jdbc:").append(protocol).append("://").append(host).append(":").append(port)
	   .append("/").append(dbName).toString();
	}
	
	////////////////////////// E N D  O F  F I L E /////////////////////////////////
}
