/*
 * Collector module that lists a directory, passes each file name downstream and can also upload
 * files to that directory. setCollectorConfig decides once whether the configured host is this
 * machine. If it is, listing and upload work directly on the local filesystem; otherwise an FTP or
 * SFTP connection factory and request are built. noMoreData emits one RemoteRawData per non-blank
 * listed name to next and then ends the batch, while pushFiles writes each file under a temporary
 * name and renames it. Both methods open a connection through connect and close it in finally, so
 * no connection is kept between calls.
 */
package com.ibm.tnsqm.mediation.beslog.generic;

import com.comnitel.connector.ConnectionException;
import com.comnitel.connector.config.SocketConnectorConfiguration;
import com.comnitel.connector.spi.ConnectionFactory;
import com.comnitel.connector.spi.ManagedConnectionFactory;
import com.comnitel.jaas.GenericPasswordCredential;
import com.comnitel.lang.CTException;
import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.comnitel.net.ftp.FTPException;
import com.comnitel.net.ftp.common.connector.FTPConnectionBase;
import com.comnitel.net.ftp.common.connector.FTPConnectionRequest;
import com.comnitel.net.ftp.connector.FTPManagedConnectionFactory;
import com.comnitel.net.sftp.connector.SFTPManagedConnectionFactory;
import com.comnitel.sm.mediation.simple.raw.RemoteRawData;
import com.comnitel.sm.mediation.simple.spi.CollectorModule;
import com.comnitel.sm.mediation.spi.ConfigurationItem;
import com.comnitel.sm.mediation.spi.raw.RawData;
import com.comnitel.util.FastTokenizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class FTPManager
    extends CollectorModule
{

    private static final CTLogger LOGGER = LoggingManager.getLogger(FTPManager.class);

    /**
     * connectionFactory and connectionRequest are built once in setCollectorConfig, and only for a
     * remote host. connection is opened per call and is null between calls.
     */
    private ConnectionFactory connectionFactory;
    private FTPConnectionRequest connectionRequest;
    private FTPConnectionBase connection;
    private String listFilter;
    /**
     * Only set for the ftp protocol on a remote host; otherwise it stays null. That null is placed
     * in every RemoteRawData and shows as "null" in log messages through String.valueOf.
     */
    private URL url;
    private String localDir;
    private String remoteDir;

    /**
     * Chosen once during configuration. Every later method branches on it, either to the local
     * filesystem or to the remote connection.
     */
    private boolean sameHost = false;

    
    /**
     * Empty Constructor
     */
    public FTPManager()
    {
    }




    /*(non-Javadoc)
     * @see com.comnitel.sm.mediation.simple.spi.CollectorModule#setCollectorConfig(com.comnitel.sm.mediation.spi.ConfigurationItem)
     */
    public void setCollectorConfig(ConfigurationItem cfg)
    {
        SocketConnectorConfiguration config = new SocketConnectorConfiguration();
        try
        {
            final String hostName = cfg.getString("ftphost");
            
            //Determine whether the configured host is the local host
            try {
            	// The literal "localhost" matches without a lookup. Any other name must equal the
            	// local host name exactly, so "host1" and "host1.example.org" count as different
            	// hosts.
            	if (hostName.equals("localhost")) {
            		sameHost = true;
            	}
            	else {
            		InetAddress addr = InetAddress.getLocalHost();
            		String localHostName = addr.getHostName();
            		if (localHostName.equals(hostName)) {
            			sameHost = true;
            		}
            	}
            }
            catch(UnknownHostException uhex) {
            	// LOGGER.error returns the formatted message, which becomes the RuntimeException
            	// text so configuration stops.
            	throw new RuntimeException(LOGGER.error(210, new Object[] {uhex.getMessage()}, uhex));
            }

            // Created if missing; it is checked again further down for being a writable directory.
            localDir = cfg.getDirectory("ftplocaldir", true);
            
            if (!sameHost) {
            	// On a remote host the path belongs to the server and is kept as a plain string.
            	// On the same host it is resolved as a local directory and created if absent.
            	remoteDir = cfg.getString("ftpremotedir");              	
            }
            else {
            	remoteDir = cfg.getDirectory("ftpremotedir", true);            	
            }
            
            if (!sameHost) {
            	config.setHost(hostName);
            	// The protocol defaults to "ftp". The port then defaults to 21 for ftp and 22 for
            	// anything else, so "sftp" with no port uses 22. A timeout of 0 is the default.
            	config.setProtocolName(cfg.getString("protocol", "ftp"));
            	config.setPort(cfg.getInt("port", "ftp".equals(config.getProtocolName()) ? 21 : 22));
            	config.setServiceDescription(cfg.getString("description", "FTPManager"));
            	config.setTimeout(cfg.getInt("ftptimeout", 0));

            	ManagedConnectionFactory managedConnectionFactory;
            	if ("ftp".equals(config.getProtocolName()))
            	{
            		managedConnectionFactory = new FTPManagedConnectionFactory(config);
            	}
            	else if ("sftp".equals(config.getProtocolName()))
            	{
            		managedConnectionFactory = new SFTPManagedConnectionFactory(config);
            	}
            	else
            	{
            		// Unsupported protocol names such as "ftps" raise a RuntimeException that
            		// passes straight out, because the catch below handles only CTException.
            		throw new RuntimeException("Invalid protocol: " + config.getProtocolName());
            	}

            	connectionFactory = managedConnectionFactory.getConnectionFactory();
            	final GenericPasswordCredential credential = 
            		new GenericPasswordCredential(cfg.getString("username"), cfg.getString("password")); 
            	connectionRequest = 
            		new FTPConnectionRequest(credential);            


            	// The transfer type defaults to "I".
            	connectionRequest.setTransferType(cfg.getString("transfer", "I"));


            	if ("ftp".equals(config.getProtocolName()))
            	{
            		try {
            			url = new URL(config.getProtocolName(), config.getHost(), config.getPort(), 
                                remoteDir);
            		}
            		catch (Exception ex)
            		{
            			LOGGER.error(4, new Object[] {config.getProtocolName() + "://" + config.getPort() + "/" + 
            						connectionRequest.getSourcePath()}, ex);
            			throw new RuntimeException(ex);
            		}
            	}
            }

            // This second check catches a path that exists but is a file or read-only. mkdir
            // creates only the last path element.
            final File directory = new File(localDir);
            if (!directory.exists())
            {
                if (!directory.mkdir())
                {
                    throw new RuntimeException(LOGGER.error(2, new Object[] {directory.getAbsolutePath()}));
                }
            }
            else if (!directory.isDirectory() || !directory.canWrite())
            {
                throw new RuntimeException(LOGGER.error(3, 
                    new Object[] {directory.getAbsolutePath()}));
            }
        }
        catch (CTException ex)
        {
            // CTException from the configuration getters is logged and rethrown unchecked, so a
            // bad configuration stops setup.
            throw new RuntimeException(LOGGER.error(211, new Object[] {ex.getMessage()}, ex));
        }
    }

    /*(non-Javadoc)
     * @see com.comnitel.sm.mediation.simple.spi.CollectorModule#newData(com.comnitel.sm.mediation.spi.raw.RawData)
     */
    public boolean newData(RawData rawData)
    {
        // Input from upstream modules is not accepted; this module produces its data itself when
        // noMoreData is called.
        throw new UnsupportedOperationException(LOGGER.error(23));
    }

    /*(non-Javadoc)
     * @see com.comnitel.sm.mediation.simple.spi.CollectorModule#noMoreData()
     */
    public boolean noMoreData()
    {
        try
        {
            // connect does nothing on the same host, so the connection is used only in the remote
            // branch.
            connect();

            // The listing is of the configured remote directory, the path of url. On the same
            // host that directory is a local folder, and no connection is opened.
            final String fileListObject;
            if (!sameHost) {
            	// The working directory is changed before listing, so the names returned are
            	// relative to remoteDir.
            	connection.chdir(remoteDir);
            	fileListObject = connection.list(listFilter, true);
            }
            else {
            	final String[] names = new File(remoteDir).list();
            	// File.list returns null for a path that is not a readable directory; that case is
            	// treated like an empty remote listing.
            	fileListObject = (names == null ? null : String.join("\n", names));
            }
            if (fileListObject == null)
            {
                // A null or empty listing returns true without calling next.noMoreData, so
                // downstream gets no end-of-batch call.
                return true;
            }

            // The listing is split on newlines and each line is trimmed, so a trailing "\r" from
            // CRLF listings is removed and blank lines are skipped.
            final FastTokenizer tokenizer = new FastTokenizer("\n");
            final ArrayList<String> lines = tokenizer.parse(fileListObject);
            if (lines.size() == 0)
            {
                return true;
            }

            for (String line : lines)
            {
                line = line.trim();
                if (line.length() == 0)
                {
                    continue;
                }

                // Each name becomes the id of its own RemoteRawData, and all of them share the
                // same url.
                final RemoteRawData remoteRawData = new RemoteRawData();
                remoteRawData.setId(line);
                remoteRawData.setURL(url);

                next.newData(remoteRawData);
            }

            // The end-of-batch signal is sent only after every name has been passed on.
            next.noMoreData();

            return true;
        }
        catch (FTPException ftpEx)
        {
            // Failures are logged with code 5, the url and the message, and control then continues
            // to the failure path after finally.
            LOGGER.error(5, new Object[] {String.valueOf(url), ftpEx.getMessage()}, ftpEx);
        }
        catch (ConnectionException ex)
        {
            LOGGER.error(5, new Object[] {String.valueOf(url), ex.getMessage()}, ex);
        }
        catch (CTException ex)
        {
            LOGGER.error(5, new Object[] {String.valueOf(url), ex.getMessage()}, ex);
        }
        finally
        {
            // This runs on success and on failure, so the connection opened by connect is always
            // closed before returning.
            disconnect();
        }

        // On failure downstream is reset and false is returned, so partial batches are discarded.
        sendLossOfSignal();
        next.reset();
        return false;
    }

    private void connect()
        throws ConnectionException, CTException
    {
        if (!sameHost) {
	        if (connection == null)
	        {
	            // An already open connection is reused; a new one is requested only when
	            // connection is null.
	            connection = (FTPConnectionBase)connectionFactory.getConnection(connectionRequest);
	            if (LOGGER.isDebug4On())
	            {
	                LOGGER.debug4("FTPCollector: connected to " + url);
	            }
	        }
        }
    }

    private void disconnect()
    {
        if (!sameHost) {
	    	if (connection != null)
	        {
	            try
	            {
	                // Close errors are ignored, and connection is set to null anyway so the next
	                // connect opens a new one.
	                connection.close();
	            }
	            catch (Exception ex)
	            {
	            }
	            connection = null;
	        }
        }
    }

    private void sendLossOfSignal()
    {
    }

    /*(non-Javadoc)
     * @see com.comnitel.sm.mediation.simple.spi.CollectorModule#reset()
     */
    public void reset()
    {
        // Closes any open connection before the base reset.
        disconnect();
        super.reset();
    }

    public void pushFiles(List<String> files) {
    	// null for both directories means remoteDir is used with no subdirectory.
    	pushFiles(null, null, files);
    }
    
    /**
     * Sends a list of files to the remote directory.
     * 
     * @param remDir specifies remote dir (null will cause default to be used)
     * @param remoteSubDir an optional sub directory within remote dir (null is OK).
     * @param files List of files to be pushed.
     */
    public void pushFiles(String remDir, String remoteSubDir, List<String> files) {
        try
        {
            connect();
            // An explicit remDir replaces the configured remoteDir for this call only.
            String rootDir = (remDir != null ? remDir : remoteDir);      
            if (!sameHost) {
            	connection.chdir(rootDir);
            	            	
            	//Only create remote directory if a remote subdirectory is specified
            	if (remoteSubDir != null) {
            		boolean mkdir = true;
            		try {
            			// A non-empty listing means the subdirectory exists. An FTPException is
            			// taken to mean it is absent, so mkdir is tried, and a mkdir failure
            			// propagates.
            			String lst = connection.list(remoteSubDir);
            			if(lst != null && lst.length() > 0) { 
            				mkdir = false;
            			} 
            		}
            		catch (FTPException ftpex) {            			
            		}
            		if (mkdir) {
            			connection.mkdir(remoteSubDir);
            		}        			
            		// The following puts and renames are relative to the subdirectory.
            		connection.chdir(remoteSubDir); //Change to directory under remoteDir
            	}

            	//Send all files in supplied list
            	for (String file : files) {    		
            		LOGGER.trace(208, new Object[] {file, remoteSubDir});

            		File f = new File(file);
            		String remoteName = f.getName();
            		
            		// Files are uploaded as name.tmp and then renamed, so the final name appears
            		// only once the transfer is complete. For example, /tmp/x.log is written as
            		// x.log.tmp and then becomes x.log.
            		final String remoteTmpName = remoteName + ".tmp";
            		
            		try { 
            			// An existing file with the final name is deleted first so the rename
            			// target is free; listing errors are treated as no existing file.
            			String lst = connection.list(remoteName);
            			if(lst != null && lst.length() > 0) { 
            				//delete
            				connection.delete(remoteName); 
            			} 
            		}
            		catch (FTPException ftpex) {		
            		}        

            		connection.put(file, remoteTmpName);
            		connection.rename(remoteTmpName, remoteName);

            		LOGGER.trace(209, new Object[] {file, remoteSubDir});
            	}  		        
            }
            else {
            	String tDirStr = rootDir;
            	if (remoteSubDir != null) {
            		// The subdirectory is joined with the platform separator, e.g. "/data/out" +
            		// "/" + "b1".
            		tDirStr += (System.getProperty("file.separator") + remoteSubDir);           
            	}
            	File tDir = new File(tDirStr);
            	// Only the last path element is created, and the result is ignored; a missing
            	// directory then fails the copy with an IOException.
            	tDir.mkdir();
            	for (String file : files) {    		
            		LOGGER.trace(208, new Object[] {file, tDirStr});
            		File src = new File(file);
            		final String targetStr = tDirStr + System.getProperty("file.separator") + src.getName();
            		final String tmpName = targetStr + ".tmp";
            		File dest = new File(targetStr);
            		// The old target is removed first so that renameTo can place the new file
            		// there.
            		if (dest.exists()) { //Already exists, delete it first
            			dest.delete();
            		}
            		File tmp = new File(tmpName);
            		copyFile(src,tmp);
            		// A failed rename is only logged; the .tmp file is left behind and the loop
            		// moves on to the next file.
            		if(!tmp.renameTo(dest))
            			LOGGER.error(208, new Object[] {tmpName, targetStr, "Rename failed"});
            		LOGGER.trace(209, new Object[] {file, tDirStr});
            	}
            }
                                            
        }     
        catch(IOException ex) {
        	// Every failure is logged with code 210 and the subdirectory, then rethrown unchecked;
        	// finally still closes the connection first.
        	String msg = LOGGER.error(210, new Object[] {remoteSubDir, ex.getMessage()}, ex);
        	sendLossOfSignal();
        	throw new RuntimeException(msg);
        }
        catch (ConnectionException ex)
        {
        	String msg = LOGGER.error(210, new Object[] {remoteSubDir, ex.getMessage()}, ex);
        	sendLossOfSignal();
        	throw new RuntimeException(msg);
        }
        catch (CTException ex)
        {
        	String msg = LOGGER.error(210, new Object[] {remoteSubDir, ex.getMessage()}, ex);
        	sendLossOfSignal();
        	throw new RuntimeException(msg);
        }
        finally
        {
            disconnect();
        }

    }

    /**
     * Overwrites dest with the contents of source.
     */
    private void copyFile(File source, File dest) throws IOException {
    	// try-with-resources closes both channels even on failure. FileOutputStream creates dest
    	// or truncates it before the whole source is transferred from position 0.
    	try (FileChannel in = new FileInputStream(source).getChannel();
    			FileChannel out = new FileOutputStream(dest).getChannel()) {
    		in.transferTo(0, in.size(), out);
    	}
    }
    
}
