/*
 * Runs one SQL query against a database configured through setCollectorConfig, writes each result
 * row as a comma-separated line to a local map file, and pushes that file out through FTPManager.
 * setCollectorConfig must run first: it validates the settings, builds the JDBC URL and connection
 * properties, chooses the query text and fixes the local file path, all held in fields that
 * noMoreData later reads. Each noMoreData call opens a fresh connection, runs the query, hands the
 * ResultSet to processResults, transfers the resulting file and closes the connection, reporting
 * any exception as false rather than throwing.
 */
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

public class DBQueryModule extends CollectorModule
{
	private CTLogger trace = LoggingManager
			.getLogger(DBQueryModule.class);

	long period;
	
   	// JDBC Driver Class
   	private String driverClass 		 = null;
   	// JDBC Connection Properties
   	private Properties connectionProperties = new Properties( );
   	/**
   	 * Filled by buildConnectURL during setCollectorConfig; with connectionProperties, which
   	 * receives the user and password keys there, it is all establishConnection needs.
   	 */
   	private String connectionURL     = null;
	
	/**
	 * The whole configuration item, kept so transferFile can hand it to FTPManager.
	 */
	private ConfigurationItem configDetails;
	private static final String SEPERATOR      = ",";
	private static final String LINE_SEPERATOR = "\n";
			
			/**
			 * Query text run by noMoreData, either read from the file named by the query setting
			 * or built from the three BES_QUERY parts.
			 */
			private String QUERY;
			
			/**
			 * The three parts are joined around the besadminuser value, used as the schema
			 * qualifier of both tables; the four selected columns are the exact count
			 * processResults demands.
			 */
			private static final String BES_QUERY_P1 = "SELECT u.PIN,s.PhoneNumber,s.modelname,s.HomeNetwork FROM ";
			private static final String BES_QUERY_P2 = ".SyncDeviceMgmtSummary AS s INNER JOIN ";
			private static final String BES_QUERY_P3 = ".userconfig AS u ON u.id = s.UserConfigId ORDER BY u.PIN";
			
			private String besName = null;
		      private static final String mapFilePrefix = "bes_config_db_";
		      private static final String mapFileSuffix = ".map";
		      /**
		       * Built as bes_config_db_ plus besName plus .map, and written inside localDir.
		       */
		      private String mapFile = null;
		      private String localDir = null;
			

			
	@Override
	public boolean noMoreData() {
		Connection c = null;
		try {
			// A new connection on every call; the fields it uses stay null until
			// setCollectorConfig has run.
			c = establishConnection();
			Statement stmt = c.createStatement();
			ResultSet results = stmt.executeQuery(QUERY);
			File f = processResults(results);
			transferFile(f);
			closeConnection(c);
			// True only when the query, the file write and the transfer all finished without
			// throwing.
			return true;
		}
		catch (Exception e) {
			// c is still null if establishConnection itself threw, which closeConnection
			// tolerates.
			closeConnection(c);
			Object[] args = {QUERY};
			trace.error(2035,args,e);
			e.printStackTrace();
			return false;
		}
	}

	public void start() {}
	
	@Override
	public void commit() {}
	
	private Connection establishConnection() throws Exception
	  {
	    try
	    {
	      // Loading the driver class by name lets it register with DriverManager before the
	      // connection is requested.
	      Class.forName(driverClass);
	      Connection con = DriverManager.getConnection(connectionURL, connectionProperties);
	      return con;
	    }
	    catch (Exception e)
	    {
	      Object[] args = { driverClass, connectionURL };
	      // The failure is logged with the driver and URL and then rethrown, so the catch in
	      // noMoreData handles it too.
	      trace.fatal(30, args, e);
	      throw e;
	    }
	  }

	private File processResults (ResultSet results) throws SQLException, IOException {
		StringBuffer line = new StringBuffer();
		// The same path is overwritten on every run, since FileWriter opens it without append.
		File localFile = new File(localDir + File.separator + mapFile);
		// The writer is closed whatever happens below.
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(localFile))) {
		String str = null;
		ResultSetMetaData metaData = results.getMetaData();
	    int columnCount = metaData.getColumnCount();
	    // Exactly four columns are required; any other count aborts the file with a
	    // RuntimeException that noMoreData catches.
	    if (columnCount != 4) {
	      Object[] args = { Integer.valueOf(columnCount) };
	      throw new RuntimeException(this.trace.fatal(29, args));
	    }
	    while (results.next()) {
				str = results.getString(1);
				// Rows whose first column, the PIN, is null or empty are logged and skipped, so
				// they produce no line.
				if ((str == null) || (str.length() == 0)) {
					this.trace.error(25);
				} else {
					long pin = 0L;
					try {
						pin = Long.parseLong(str, 16);
					} catch (NumberFormatException nfex) {
						// An unparsable PIN is logged but the row is still written, with pin left
						// at 0.
						this.trace.error(505, new Object[] { str });
					}
					// Written as the decimal value, e.g. "2A3B4C5D" becomes 708529245.
					line.append("" + pin);
					// Columns 2 to 4 follow the PIN, each after a comma; a SQL NULL comes back
					// from getString as null and StringBuffer writes the text null. A row 1F, 555,
					// X, Y becomes 31,555,X,Y.
					for (int i = 2; i <= columnCount; i++) {
						line.append(SEPERATOR).append(results.getString(i));
					}
					writer.write(line.toString() + LINE_SEPERATOR);
					// A fresh buffer per row keeps one row's text out of the next line.
					line = new StringBuffer();
				}
			}
		    writer.flush();
		    writer.close();
		}
			return localFile;
	}
/**
 * Wraps the single local path in a list and hands it, with the stored configuration, to a new
 * FTPManager on each call.
 */
private void transferFile(File mappingFile) {
		      FTPManager ftpManager = new FTPManager();
		      ftpManager.setCollectorConfig(this.configDetails);
		      List<String> files = new ArrayList<String>();
		      files.add(mappingFile.getAbsolutePath());
		      ftpManager.pushFiles(files);
		    }

private void closeConnection(Connection c) {
	if (c == null) return;
	try {
		// A connection in auto-commit mode refuses commit, so it is only closed.
		if (!c.getAutoCommit()) c.commit();
		c.close();
	}
	catch (Exception e) {
		// Deliberately ignoring any exceptions.
	}
}

/**
 * Reads and checks every connection and output setting; a missing driverclass, driverprotocol,
 * server, databasename, dbusername or dbpassword, or a dbport of 0, aborts with a RuntimeException
 * carrying the logged fatal message. Blank values count as missing because each check trims before
 * testing the length.
 */
public void setCollectorConfig(ConfigurationItem cfg) 
  {
	String value = null;
	
	this.besName = cfg.getString("name","");
    if (this.besName == null || this.besName.length() == 0) {
    	// A blank name falls back to Mediation, which then appears in the map file name.
    	this.besName = "Mediation";
    }
    value = cfg.getString("driverclass", "");
	 if (value == null || value.trim().length() == 0) {
	        throw new RuntimeException(this.trace.fatal(20));
	      }
	 this.driverClass = value;
	 
	 value = cfg.getString("driverprotocol", "");
	 if (value == null || value.trim().length() == 0) {
	        throw new RuntimeException(this.trace.fatal(20));
	      }
	 String dbProtocol = value;
	 
	 value = cfg.getString("server", "");
	 if (value == null || value.trim().length() == 0) {
		 throw new RuntimeException(this.trace.fatal(23));
	      }
	 String dbHost = value;
	 
	 // 0 is the default when dbport is absent, so it marks the port as missing.
	 int number = cfg.getInt("dbport", 0);
	 if (number == 0) {
		 throw new RuntimeException(this.trace.fatal(24));
	    }
	 
	 value = cfg.getString("databasename", "");
	 if (value == null || value.trim().length() == 0) {
		 throw new RuntimeException(this.trace.fatal(28));
	      }
	 String dbName = value;
	 
	 value = cfg.getString("dbusername", "");
	 if (value == null || value.trim().length() == 0) {
		 throw new RuntimeException(this.trace.fatal(21));
	     }
	 this.connectionProperties.put("user", value);
	 
	 value = cfg.getString("dbpassword", "");
	 if (value == null || value.trim().length() == 0) {
		 throw new RuntimeException(this.trace.fatal(22));
	      }
	 this.connectionProperties.put("password", value);
	 
	 value = cfg.getString("query", "");
	 // A non-blank query setting is taken as a path to a file holding the SQL; otherwise
	 // besadminuser is required to build the default join.
	 if (value != null && value.trim().length() != 0)
	 {
	  
	  try
	    {
	      BufferedReader in = new BufferedReader(new FileReader(value));
	      StringBuffer sb = new StringBuffer();
	      String str;
	      while ((str = in.readLine()) != null) {
	        // Each line is followed by a newline and a space, so lines SELECT a and FROM t give
	        // SELECT a, newline, space, FROM t, newline, space, and words never run together
	        // across lines.
	        sb.append(str + LINE_SEPERATOR + " ");
	      }
	      in.close();
	      this.QUERY = sb.toString();
	    }
	    catch (Exception e)
	    {
	      Object[] args = { value };
	      this.trace.fatal(27, args, e);
	      // Any read failure is logged with the path and rethrown unchecked, aborting
	      // configuration.
	      throw new RuntimeException(e);
	    }
	 } 
	 else
	 {
	    value = cfg.getString("besadminuser", "");
	    if ((value == null) || (value.trim().length() == 0)) {
	      throw new RuntimeException(this.trace.fatal(2034));
	    }
	    this.QUERY = (BES_QUERY_P1 + value + BES_QUERY_P2 + value + BES_QUERY_P3);
	 }
	
	 this.connectionURL = buildConnectURL(dbHost, dbProtocol, number, dbName);
	 
	 this.trace.debug1("ConnectionURL == " + this.connectionURL);

	 
	 this.mapFile = mapFilePrefix + this.besName + mapFileSuffix;

	 
	 // The check throws only when nothing exists at the ftplocaldir path.
	 this.localDir = cfg.getString("ftplocaldir","");
	 File f = new File(this.localDir);
	 if ((!f.exists()) && (!f.isDirectory())) {
	        Object[] args = { this.localDir };
	        throw new RuntimeException(this.trace.fatal(26, args));
	      }

	 
	 this.configDetails = cfg;

  }   

/**
 * Chooses the URL layout by exact, case-sensitive match on the protocol: sqlserver and oracle:thin
 * get their own forms, anything else the slash form.
 */
private String buildConnectURL(String dbHost, String protocol, int port, String dbName)
{
  System.out.println("protocol == " + protocol);
  if ("sqlserver".equals(protocol)) {
    return buildMSSqlServerJDBCURL(dbHost, protocol, port, dbName);
  }
  if ("oracle:thin".equals(protocol)) {
    return buildOracleJDBCURL(dbHost, protocol, port, dbName);
  }
  return buildDefaultJDBCURL(dbHost, protocol, port, dbName);
}

private String buildMSSqlServerJDBCURL(String host, String protocol, int port, String dbName)
{
  StringBuffer sb = new StringBuffer("jdbc:");
  sb.append(protocol);
  sb.append("://");
  sb.append(host);
  sb.append(":");
  sb.append(port);
  sb.append(";databasename=");
  sb.append(dbName);
  
  return sb.toString();
}

private String buildOracleJDBCURL(String host, String protocol, int port, String dbName)
{
  StringBuffer sb = new StringBuffer("jdbc:");
  sb.append(protocol);
  sb.append(":@");
  sb.append(host);
  sb.append(":");
  sb.append(port);
  sb.append(":");
  sb.append(dbName);
  
  return sb.toString();
}

private String buildDefaultJDBCURL(String host, String protocol, int port, String dbName)
{
  StringBuffer sb = new StringBuffer("jdbc:");
  sb.append(protocol);
  sb.append("://");
  sb.append(host);
  sb.append(":");
  sb.append(port);
  sb.append("/");
  sb.append(dbName);
  
  return sb.toString();
}
}
