/*
 * Checks standalone tools of the generic package, each on files in a temporary folder. It covers
 * the password encoder and how ConfigWrapper reads encoded values back, and the file purger across
 * sub-folders. It also checks the zip handler in both directions and on broken input, and the
 * operations server's session registration over start and shutdown.
 */
package com.ibm.tnsqm.mediation.beslog.generic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.comnitel.bootstrap.spi.ProcessController;
import com.comnitel.om.discovery.SessionRegistry;
import com.comnitel.sm.sqm.kpiprocessing.URLConfigurationDirectory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class ToolsTest {

	@TempDir
	File root;

	@Test
	void passwordEncoderEncodesOnceAndTheConfigurationReadsThePlainValue() throws Exception {
		File props = new File(root, "agent.properties");
		// Only the uncommented dbpassword line has a value to encode. The commented line, the name
		// line and the empty value must stay as written.
		String text = "a.dbpassword=secret\n#a.password=commented\na.name=BES1\na.pwd=\n";
		Files.writeString(props.toPath(), text);
		// notes.txt holds a password key but is not a .properties file, so the encoder must leave
		// it untouched.
		Files.writeString(new File(root, "notes.txt").toPath(), "password=plain\n");

		PasswordEncoder.main(new String[] {root.getPath()});
		List<String> lines = Files.readAllLines(props.toPath());
		// An encoded value starts with three capital letters between at signs, followed by a
		// colon, and the plain text must not appear.
		assertTrue(lines.get(0).matches("a\\.dbpassword=@[A-Z]{3}@:.+"), lines.get(0));
		assertFalse(lines.get(0).contains("secret"));
		assertEquals(List.of("#a.password=commented", "a.name=BES1", "a.pwd="), lines.subList(1, 4));
		assertEquals("password=plain\n", Files.readString(new File(root, "notes.txt").toPath()));

		// A second run must leave the file line for line as it was: a value already encoded is not
		// encoded again.
		PasswordEncoder.main(new String[] {root.getPath()});
		assertEquals(lines, Files.readAllLines(props.toPath()));

		// config.dir points URLConfigurationDirectory at the temp folder, where agent.properties
		// is found under the name agent. The property is cleared in finally so later tests do not
		// see it.
		System.setProperty("config.dir", root.getPath());
		try {
			ConfigWrapper cfg = new ConfigWrapper(URLConfigurationDirectory.getRoot().getConfigurationParameters("agent"), "a.");
			assertEquals("secret", cfg.getString("dbpassword"));
		} finally {
			System.clearProperty("config.dir");
		}
	}

	@Test
	void filePurgerDeletesOldFilesInEveryFolder() throws Exception {
		File sub = new File(root, "sub");
		sub.mkdirs();
		File old = new File(root, "old.log");
		File oldInSub = new File(sub, "old.log");
		File recent = new File(sub, "recent.log");
		for (File f : new File[] {old, oldInSub, recent}) {
			f.createNewFile();
		}
		// One day is 24*60*60*1000 = 86,400,000 ms. The files are set three days and one day old,
		// on either side of the age of 2 passed to the purger.
		long day = 24 * 60 * 60 * 1000L;
		old.setLastModified(System.currentTimeMillis() - 3 * day);
		oldInSub.setLastModified(System.currentTimeMillis() - 3 * day);
		recent.setLastModified(System.currentTimeMillis() - day);

		FilePurger.main(new String[] {root.getPath(), "2"});
		assertFalse(old.exists());
		assertFalse(oldInSub.exists());
		assertTrue(recent.exists());
		// The sub folder stays, still holding recent.log.
		assertTrue(sub.isDirectory());
	}

	@Test
	void zipHandlerCompressesAndDecompresses() throws Exception {
		File src = new File(root, "a.log");
		Files.writeString(src.toPath(), "line 1\nline 2\n");
		ZipCompressionHandler zip = new ZipCompressionHandler();
		assertFalse(zip.isCompressed(src));

		String zipName = zip.compress(src);
		// The archive sits beside the source with .zip appended, and isCompressed is true for it.
		assertEquals(src.getAbsolutePath() + ".zip", zipName);
		assertTrue(zip.isCompressed(new File(zipName)));
		// The source is deleted, so decompress must recreate it and return its absolute path.
		src.delete();

		assertEquals(src.getAbsolutePath(), zip.decompress(new File(zipName)));
		assertEquals("line 1\nline 2\n", Files.readString(src.toPath()));

		// a missing source or a cut archive gives no name of a file that is not whole
		assertThrows(RuntimeException.class, () -> zip.compress(new File(root, "missing.log")));
		File cut = new File(root, "cut.zip");
		byte[] whole = Files.readAllBytes(new File(zipName).toPath());
		// The first 40 bytes of a valid archive make a truncated one.
		Files.write(cut.toPath(), Arrays.copyOf(whole, 40));
		assertThrows(RuntimeException.class, () -> zip.decompress(cut));
	}

	@Test
	void zipHandlerCreatesTheFoldersOfTheArchive() throws Exception {
		File archive = new File(root, "tree.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive))) {
			// A folder entry followed by a file two folders deep. decompress must create
			// sub/deeper and return the path of the file it wrote.
			out.putNextEntry(new ZipEntry("sub/"));
			out.putNextEntry(new ZipEntry("sub/deeper/b.log"));
			out.write("b".getBytes());
		}
		File b = new File(root, "sub/deeper/b.log");
		assertEquals(b.getPath(), new ZipCompressionHandler().decompress(archive));
		assertEquals("b", Files.readString(b.toPath()));
	}

	@Test
	void operationsProviderRegistersItsSessionWhileItRuns() throws Exception {
		SessionRegistry registry = new SessionRegistry();
		AgentOMServer server = new AgentOMServer();
		// init binds the server to a process controller on this registry. start must register one
		// default session and start the provider thread.
		server.init(new ProcessController("om", registry), new String[0]);
		server.start();
		assertEquals(1, registry.getDefaultSessions().size());
		assertTrue(server.provider.isAlive());

		// shutdown removes the session at once. The provider thread then has up to 5 seconds to
		// end.
		server.shutdown();
		assertEquals(0, registry.getDefaultSessions().size());
		server.provider.join(5000);
		assertFalse(server.provider.isAlive());
	}
}
