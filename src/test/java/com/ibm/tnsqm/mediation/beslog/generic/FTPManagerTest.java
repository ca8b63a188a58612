/*
 * Tests FTPManager in two roles: as an uploader, and as a collector stage that lists a remote
 * folder. It runs against an in-process fake FTP server, an Apache SSHD SFTP server, and the local
 * disk when ftphost is localhost. Servers bind to port 0, and the chosen port is passed into the
 * settings, so runs do not clash. Settings have an empty prefix and go through TestConfig. Each
 * test stops its server in finally, so a failing assertion does not leave it running.
 */
package com.ibm.tnsqm.mediation.beslog.generic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.comnitel.sm.mediation.simple.raw.LabelRawData;
import com.comnitel.sm.mediation.simple.spi.CollectorModule;
import com.ibm.tnsqm.mediation.beslog.TestConfig;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.FileSystem;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Pushes and listings against FTP and SFTP servers that the tests start on this machine. */
class FTPManagerTest {

	@TempDir
	File root;

	Map<String, String> settings = new HashMap<String, String>();

	/**
	 * Fills the shared settings and configures a fresh manager. The user bes and the remote root
	 * /data match the accounts and folders set up by the servers below.
	 */
	FTPManager manager(String protocol, int port, String password) throws Exception {
		settings.put("ftphost", "127.0.0.1");
		settings.put("protocol", protocol);
		settings.put("port", String.valueOf(port));
		settings.put("username", "bes");
		settings.put("password", password);
		settings.put("ftplocaldir", root + "/out");
		settings.put("ftpremotedir", "/data");
		FTPManager m = new FTPManager();
		m.setCollectorConfig(TestConfig.write(root, "push", "", settings));
		return m;
	}

	/**
	 * Writes each file into the temp folder as "content of " plus its name, e.g. a.log holds
	 * "content of a.log". Returns the paths in argument order.
	 */
	List<String> localFiles(String... names) throws Exception {
		List<String> files = new ArrayList<String>();
		for (String name : names) {
			File f = new File(root, name);
			Files.writeString(f.toPath(), "content of " + name);
			files.add(f.getPath());
		}
		return files;
	}

	FakeFtpServer ftpServer(FileSystem fs) {
		FakeFtpServer server = new FakeFtpServer();
		// Port 0 makes the server pick a free port, read back with getServerControlPort. The
		// account's home is /, so the tests' remote paths are absolute on the fake file system.
		server.setServerControlPort(0);
		server.addUserAccount(new UserAccount("bes", "secret", "/"));
		server.setFileSystem(fs);
		server.start();
		return server;
	}

	@Test
	void ftpPushUploadsUnderTemporaryNamesIntoANewSubFolder() throws Exception {
		FileSystem fs = new UnixFakeFileSystem();
		fs.add(new DirectoryEntry("/data"));
		fs.add(new DirectoryEntry("/data/day1"));
		// day1 already exists and holds b.log with "old", so the push has to replace a file in an
		// existing folder. day2 does not exist yet.
		fs.add(new FileEntry("/data/day1/b.log", "old"));
		FakeFtpServer server = ftpServer(fs);
		try {
			FTPManager m = manager("ftp", server.getServerControlPort(), "secret");
			// A null remote folder falls back to ftpremotedir /data. The second call names /data
			// itself, and both calls add the sub-folder under it.
			m.pushFiles(null, "day1", localFiles("a.log", "b.log"));
			m.pushFiles("/data", "day2", localFiles("c.log"));

			// Only the final names are listed, so no temporary upload names remain.
			assertEquals(List.of("a.log", "b.log"), fs.listNames("/data/day1"));
			assertEquals(List.of("c.log"), fs.listNames("/data/day2"));
			FileEntry b = (FileEntry) fs.getEntry("/data/day1/b.log");
			// The old content was replaced by the uploaded one.
			assertEquals("content of b.log", new String(b.createInputStream().readAllBytes()));
		} finally {
			server.stop();
		}
	}

	/** Runs the manager as a collector stage; returns the names it handed on, sorted. */
	static List<String> listing(FTPManager m) {
		List<String> names = new ArrayList<String>();
		// A one-element array lets the anonymous class record the end signal, since a captured
		// local must be effectively final.
		boolean[] ended = new boolean[1];
		m.setNext(new CollectorModule() {
			// Each listed file reaches the next stage as one LabelRawData whose id is the file
			// name.
			public boolean newData(LabelRawData rawData) {
				names.add(rawData.getId());
				return true;
			}

			public boolean noMoreData() {
				ended[0] = true;
				return true;
			}
		});
		// noMoreData on the manager runs the listing and must pass the end signal on to the next
		// stage.
		assertTrue(m.noMoreData());
		assertTrue(ended[0]);
		// Sorted because the order in which the server lists names is not checked.
		return names.stream().sorted().toList();
	}

	@Test
	void ftpListingHandsEveryNameToTheNextStage() throws Exception {
		FileSystem fs = new UnixFakeFileSystem();
		fs.add(new FileEntry("/data/x.csv", "1"));
		fs.add(new FileEntry("/data/y.csv", "2"));
		FakeFtpServer server = ftpServer(fs);
		try {
			assertEquals(List.of("x.csv", "y.csv"), listing(manager("ftp", server.getServerControlPort(), "secret")));
		} finally {
			server.stop();
		}
	}

	@Test
	void sameHostListingReadsTheLocalFolder() throws Exception {
		new File(root, "data").mkdirs();
		Files.writeString(new File(root, "data/x.csv").toPath(), "1");
		// ftphost localhost makes the listing read ftpremotedir straight from disk. No server,
		// protocol, port or account is set for this test.
		settings.put("ftphost", "localhost");
		settings.put("ftplocaldir", root + "/out");
		settings.put("ftpremotedir", root + "/data");
		FTPManager m = new FTPManager();
		m.setCollectorConfig(TestConfig.write(root, "push", "", settings));
		assertEquals(List.of("x.csv"), listing(m));
	}

	@Test
	void ftpRefusedLoginIsLoggedAndThrown() throws Exception {
		FileSystem fs = new UnixFakeFileSystem();
		fs.add(new DirectoryEntry("/data"));
		FakeFtpServer server = ftpServer(fs);
		try {
			// The password does not match the account's secret, so the login is refused. This uses
			// the pushFiles overload that takes only the file list.
			FTPManager m = manager("ftp", server.getServerControlPort(), "wrong");
			RuntimeException ex = assertThrows(RuntimeException.class, () -> m.pushFiles(localFiles("a.log")));
			// Only the start of the message is checked.
			assertTrue(ex.getMessage().startsWith("210"), ex.getMessage());
		} finally {
			server.stop();
		}
	}

	@Test
	void sftpPushCreatesTheSubFolderAndRenames() throws Exception {
		File remote = new File(root, "remote");
		new File(remote, "data").mkdirs();
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(0);
		// The host key file lives in the temp folder and is generated by the server.
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(root, "hostkey").toPath()));
		// Accepts only user bes with password secret, the pair manager() sends.
		sshd.setPasswordAuthenticator((user, password, session) -> "bes".equals(user) && "secret".equals(password));
		sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		// The SFTP root maps to root/remote, so the remote path /data is root/remote/data on disk.
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(remote.toPath()));
		sshd.start();
		try {
			FTPManager m = manager("sftp", sshd.getPort(), "secret");
			m.pushFiles(null, "day1", localFiles("a.log", "b.log"));
			// Pushing b.log a second time into the now existing day1 must replace it and leave no
			// b.log.tmp behind.
			m.pushFiles(null, "day1", localFiles("b.log"));
			assertEquals(List.of("a.log", "b.log"), List.of(new File(remote, "data/day1").list()).stream().sorted().toList());
			assertEquals("content of a.log", Files.readString(new File(remote, "data/day1/a.log").toPath()));
			assertFalse(new File(remote, "data/day1/b.log.tmp").exists());
		} finally {
			sshd.stop();
		}
	}
}
