/*
 * Stand-in for the mediation framework's FTP connector: connections hand on to commons-net's
 * FTPClient (passive mode, the request's transfer type).
 */
package com.comnitel.net.ftp.connector;

import com.comnitel.connector.ConnectionException;
import com.comnitel.connector.config.SocketConnectorConfiguration;
import com.comnitel.connector.spi.ConnectionFactory;
import com.comnitel.connector.spi.ManagedConnectionFactory;
import com.comnitel.net.ftp.FTPException;
import com.comnitel.net.ftp.common.connector.FTPConnectionBase;
import com.comnitel.net.ftp.common.connector.FTPConnectionRequest;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public class FTPManagedConnectionFactory implements ManagedConnectionFactory {

	private final SocketConnectorConfiguration config;

	public FTPManagedConnectionFactory(SocketConnectorConfiguration config) {
		this.config = config;
	}

	public ConnectionFactory getConnectionFactory() {
		return new ConnectionFactory() {
			public Object getConnection(FTPConnectionRequest request) throws ConnectionException {
				FTPClient client = new FTPClient();
				try {
					if (config.getTimeout() > 0) {
						client.setConnectTimeout(config.getTimeout());
						client.setDefaultTimeout(config.getTimeout());
					}
					client.connect(config.getHost(), config.getPort());
					if (!client.login(request.getCredential().getUserName(), request.getCredential().getPassword())) {
						throw new IOException("Login refused: " + client.getReplyString().trim());
					}
					client.enterLocalPassiveMode();
					client.setFileType("A".equals(request.getTransferType()) ? FTP.ASCII_FILE_TYPE : FTP.BINARY_FILE_TYPE);
					return new FTPConnection(client);
				} catch (IOException ex) {
					try {
						client.disconnect();
					} catch (IOException ignore) {
					}
					throw new ConnectionException(config.getHost() + ":" + config.getPort() + ": " + ex.getMessage(), ex);
				}
			}
		};
	}

	static class FTPConnection extends FTPConnectionBase {

		private final FTPClient client;

		FTPConnection(FTPClient client) {
			this.client = client;
		}

		private void check(boolean ok, String what) throws FTPException {
			if (!ok) {
				throw new FTPException(what + ": " + client.getReplyString().trim());
			}
		}

		protected List<String> names() throws FTPException {
			try {
				String[] names = client.listNames();
				return names == null ? List.of() : Arrays.asList(names);
			} catch (IOException ex) {
				throw new FTPException("list: " + ex.getMessage(), ex);
			}
		}

		public void chdir(String dir) throws FTPException {
			try {
				check(client.changeWorkingDirectory(dir), "chdir " + dir);
			} catch (IOException ex) {
				throw new FTPException("chdir " + dir + ": " + ex.getMessage(), ex);
			}
		}

		public void mkdir(String dir) throws FTPException {
			try {
				check(client.makeDirectory(dir), "mkdir " + dir);
			} catch (IOException ex) {
				throw new FTPException("mkdir " + dir + ": " + ex.getMessage(), ex);
			}
		}

		public void delete(String name) throws FTPException {
			try {
				check(client.deleteFile(name), "delete " + name);
			} catch (IOException ex) {
				throw new FTPException("delete " + name + ": " + ex.getMessage(), ex);
			}
		}

		public void put(String localFile, String remoteName) throws FTPException {
			try (InputStream in = new FileInputStream(localFile)) {
				check(client.storeFile(remoteName, in), "put " + remoteName);
			} catch (IOException ex) {
				throw new FTPException("put " + remoteName + ": " + ex.getMessage(), ex);
			}
		}

		public void rename(String from, String to) throws FTPException {
			try {
				check(client.rename(from, to), "rename " + from);
			} catch (IOException ex) {
				throw new FTPException("rename " + from + ": " + ex.getMessage(), ex);
			}
		}

		public void close() throws FTPException {
			try {
				client.logout();
				client.disconnect();
			} catch (IOException ex) {
				throw new FTPException("close: " + ex.getMessage(), ex);
			}
		}
	}
}
