package com.ibm.tnsqm.mediation.beslog.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.comnitel.sm.mediation.simple.ext.CollectorTimer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

/**
 * The parser agent as it joins its chain in init; each round is one tick of its timer.
 */
class ParserAgentTest {

	static final String SET = "BES1_4.1_E_20261217-10.00-10.15";
	static final String CSV = "A20261217.1000+0000-20261217.1015+0000_MEDIATION1_";

	@TempDir
	File root;

	Map<String, String> settings = new TreeMap<String, String>();

	@BeforeEach
	void setUp() {
		for (String d : new String[] {"interval", "daily", "temp", "config"}) {
			new File(root, d).mkdirs();
		}
		settings.put("name", "MEDIATION1");
		settings.put("tempdir", root + "/temp");
		settings.put("cachedir", root + "/cache");
		settings.put("intervaldir", root + "/interval");
		settings.put("dailydir", root + "/daily");
		settings.put("brkdir", new File("stubs/brk").getAbsolutePath());
		settings.put("besversion", "4.1");
		settings.put("mailservtype", "E");
		settings.put("interval", "900000");
		settings.put("windowsize", "900000");
		settings.put("composer.files", "3");
		settings.put("ftphost", "localhost");
		settings.put("ftplocaldir", root + "/out");
		settings.put("ftpremotedir", root + "/csv");
		System.setProperty("process.name", "parser");
		System.setProperty("config.dir", root + "/config");
	}

	@AfterEach
	void tearDown() {
		System.clearProperty("process.name");
		System.clearProperty("config.dir");
	}

	/** Builds the agent from the settings, as the launcher does. */
	ParserAgent agent() throws IOException {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> e : settings.entrySet()) {
			text.append(ParserAgent.PREFIX).append(e.getKey()).append('=').append(e.getValue()).append('\n');
		}
		Files.writeString(new File(root, "config/parser.properties").toPath(), text);
		ParserAgent agent = new ParserAgent();
		agent.init();
		return agent;
	}

	/** One tick of the agent's timer: the chain's noMoreData, then commit or reset. */
	static void round(ParserAgent agent) throws Exception {
		Field f = ParserAgent.class.getDeclaredField("timer");
		f.setAccessible(true);
		Method tick = CollectorTimer.class.getDeclaredMethod("tick");
		tick.setAccessible(true);
		tick.invoke(f.get(agent));
	}

	/** Copies a set of the test data into the agent's input folder, under another name if given. */
	File copySet(String set, String folder, String name) throws IOException {
		Path target = new File(root, folder + "/" + name).toPath();
		Files.createDirectories(target);
		try (Stream<Path> files = Files.list(Path.of("src/test/resources/parser", set))) {
			for (Path p : files.toList()) {
				Files.copy(p, target.resolve(p.getFileName()));
			}
		}
		return target.toFile();
	}

	List<String> csv(String kind) throws IOException {
		return Files.readAllLines(new File(root, "csv/" + CSV + kind + ".csv").toPath());
	}

	@Test
	void intervalSetBecomesPlatformAndUserFiles() throws Exception {
		copySet(SET, "interval", SET);
		round(agent());

		List<String> platform = csv("BESPLATFORM");
		assertEquals(2, platform.size());
		assertTrue(platform.get(0).startsWith("BES_NAME,MAIL_SERVER_TYPE,NUM_USERS,"));
		// MAGT down 3 min, ROUT 1.5, DISP 0, SRP 3 + 4 still open; SRP errors: timeout and refused
		assertEquals("BES1,1,0,1,3,1.5,0,7,2,0,0,0,0,1,0,1,0,1,0,1,0,2,1,1,1", platform.get(1));

		List<String> user = csv("BESUSER");
		assertEquals(19, user.size());
		String alice = "BES1,SRV1,1,Alice A,alice@x.com,708529245,";
		String bob = "BES1,SRV1,1,Bob B,bob@x.com,0,";
		assertTrue(user.containsAll(List.of(
				alice + "560,2,1,1,0.5,3,,100,,1500,,300,,0,,0.5,,,1,1",   // delivered, 30 s
				alice + "560,2,6,1,0,,,,,,,,,,,,,,,",                     // one retry
				alice + "562,3,1,1,0.16667,,4,,200,,0,,400,,2500,,0.16667,,,", // sent, 10 s
				alice + "562,3,4,2,0,,,,,,,,,,,,,,,",                     // replied or forwarded
				alice + "562,3,2,2,0,,,,,,,,,,,,,,,",                     // mailbox full twice
				alice + "561,2,1,5,0,,,,,,,,,,,,,5,,",                    // pending
				alice + "563,1,1,1,0,,,,,,,,,,,,,,,",                     // no response
				alice + "569,8,1,2,2,,,,,,,,,,,,,,,",                     // mail delayed 2 min
				bob + "560,2,0,1,0,,,,,,,,,,,,,,,",                       // incomplete, kept in cache
				bob + "564,1,-2147221219,1,0,,,,,,,,,,,,,,,",             // MAPI error code
				bob + "568,6,1,3,1.5,,,,,,,,,,,,,,,",                     // rescan, 2.5 rounded up
				bob + "570,7,1,1,1,,,,,,,,,,,,,,,",                       // reconciliation
				bob + "571,9,1,1,3,,,,,,,,,,,,,,,")),                     // out of coverage 3 min
				String.join("\n", user));
		assertTrue(new File(root, "temp/" + CSV + "BESUSER.csv").exists());
		assertEquals("2026/12/17 10:00:00,2026/12/17 10:15:00",
				Files.readString(new File(root, "cache/slice.dat").toPath()));
	}

	@Test
	void dailySetUpdatesTheUserAndPlatformDetails() throws Exception {
		copySet("BES1_4.1_E_20261216", "daily", "BES1_4.1_E_20261216");
		// a daily set holds two logs, fewer than composer.files: it goes on after the timeout
		settings.put("composer.timeout", "0");
		round(agent());

		List<String> users = Files.readAllLines(new File(root, "cache/BESUserDetails.csv").toPath());
		assertEquals(List.of("BES1,SRV1,E,Alice Anders,alice@x.com,2A3B4C5E,",
				"BES1,SRV2,E,Carol C,carol@x.com,1000ABCD,",
				"BES_NAME,MAIL_SERVER,MAIL_SERVER_TYPE,USER_NAME,EMAIL,DEVICE_PIN,DOMINO_USER"),
				users.stream().sorted().toList());
		assertEquals(List.of("BES_NAME,MAIL_SERVER_TYPE,NUM_USERS,NUM_THREADS", "BES1,E,42,8"),
				Files.readAllLines(new File(root, "cache/BESPlatformDetails.csv").toPath()));
		assertEquals(0, new File(root, "csv").list().length);
	}
}
