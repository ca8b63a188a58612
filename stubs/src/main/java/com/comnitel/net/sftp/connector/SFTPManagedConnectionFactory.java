/*
 * Stand-in for the mediation framework's SFTP connector: connections hand on to JSch's sftp
 * channel, logging in with the request's password. Host keys are not checked.
 */
package com.comnitel.net.sftp.connector;

import com.comnitel.connector.ConnectionException;
import com.comnitel.connector.config.SocketConnectorConfiguration;
import com.comnitel.connector.spi.ConnectionFactory;
import com.comnitel.connector.spi.ManagedConnectionFactory;
import com.comnitel.net.ftp.FTPException;
import com.comnitel.net.ftp.common.connector.FTPConnectionBase;
import com.comnitel.net.ftp.common.connector.FTPConnectionRequest;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.util.ArrayList;
import java.util.List;

public class SFTPManagedConnectionFactory implements ManagedConnectionFactory {

	private final SocketConnectorConfiguration config;

	public SFTPManagedConnectionFactory(SocketConnectorConfiguration config) {
		this.config = config;
	}

	public ConnectionFactory getConnectionFactory() {
		return new ConnectionFactory() {
			public Object getConnection(FTPConnectionRequest request) throws ConnectionException {
				try {
					Session session = new JSch().getSession(request.getCredential().getUserName(), config.getHost(),
							config.getPort());
					session.setPassword(request.getCredential().getPassword());
					session.setConfig("StrictHostKeyChecking", "no");
					session.connect(config.getTimeout());
					ChannelSftp channel = (ChannelSftp) session.openChannel("sftp");
					channel.connect(config.getTimeout());
					return new SFTPConnection(session, channel);
				} catch (JSchException ex) {
					throw new ConnectionException(config.getHost() + ":" + config.getPort() + ": " + ex.getMessage(), ex);
				}
			}
		};
	}

	static class SFTPConnection extends FTPConnectionBase {

		private final Session session;
		private final ChannelSftp channel;

		SFTPConnection(Session session, ChannelSftp channel) {
			this.session = session;
			this.channel = channel;
		}

		protected List<String> names() throws FTPException {
			List<String> names = new ArrayList<String>();
			try {
				for (Object o : channel.ls(".")) {
					String name = ((ChannelSftp.LsEntry) o).getFilename();
					if (!".".equals(name) && !"..".equals(name)) {
						names.add(name);
					}
				}
			} catch (SftpException ex) {
				throw new FTPException("list: " + ex.getMessage(), ex);
			}
			return names;
		}

		public void chdir(String dir) throws FTPException {
			try {
				channel.cd(dir);
			} catch (SftpException ex) {
				throw new FTPException("chdir " + dir + ": " + ex.getMessage(), ex);
			}
		}

		public void mkdir(String dir) throws FTPException {
			try {
				channel.mkdir(dir);
			} catch (SftpException ex) {
				throw new FTPException("mkdir " + dir + ": " + ex.getMessage(), ex);
			}
		}

		public void delete(String name) throws FTPException {
			try {
				channel.rm(name);
			} catch (SftpException ex) {
				throw new FTPException("delete " + name + ": " + ex.getMessage(), ex);
			}
		}

		public void put(String localFile, String remoteName) throws FTPException {
			try {
				channel.put(localFile, remoteName);
			} catch (SftpException ex) {
				throw new FTPException("put " + remoteName + ": " + ex.getMessage(), ex);
			}
		}

		public void rename(String from, String to) throws FTPException {
			try {
				channel.rename(from, to);
			} catch (SftpException ex) {
				throw new FTPException("rename " + from + ": " + ex.getMessage(), ex);
			}
		}

		public void close() {
			channel.disconnect();
			session.disconnect();
		}
	}
}
