/*
 * Drives ParserAgent end to end. Settings are written to config/parser.properties under
 * ParserAgent.PREFIX, and init builds the agent's chain. Each round calls the private tick of its
 * CollectorTimer by reflection instead of waiting for the timer. Input sets are folders under
 * interval or daily, copied from test resources or written by set(). CSV output lands in the csv
 * folder through the same-host push, copies stay in temp, and state such as slice.dat and the
 * detail files goes to cache. A new agent() on the same folders stands for a restart.
 */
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

	/**
	 * A set name holds BES name, version, mail server type, day, and window start and end. CSV is
	 * the matching output prefix, with the times in compact form and the agent name MEDIATION1; a
	 * kind such as BESPLATFORM follows it.
	 */
	static final String SET = "BES1_4.1_E_20261217-10.00-10.15";
	static final String CSV = "A20261217.1000+0000-20261217.1015+0000_MEDIATION1_";

	@TempDir
	File root;

	/**
	 * A TreeMap writes the settings in sorted key order, so the file is the same on each run.
	 */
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
		// interval and windowsize are 900000 ms, 15 minutes, one window such as 10.00-10.15.
		settings.put("interval", "900000");
		settings.put("windowsize", "900000");
		// composer.files 3 matches the MAGT, DISP and ROUT logs that set() writes.
		settings.put("composer.files", "3");
		settings.put("ftphost", "localhost");
		settings.put("ftplocaldir", root + "/out");
		settings.put("ftpremotedir", root + "/csv");
		// The agent finds parser.properties through process.name and config.dir. tearDown clears
		// both so other tests do not pick them up.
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
		// Each line is PREFIX, key, '=' and value, e.g. PREFIX + "name=MEDIATION1".
		Files.writeString(new File(root, "config/parser.properties").toPath(), text);
		ParserAgent agent = new ParserAgent();
		agent.init();
		return agent;
	}

	/** One tick of the agent's timer: the chain's noMoreData, then commit or reset. */
	static void round(ParserAgent agent) throws Exception {
		// timer is a private field and tick a private method, so both are opened with
		// setAccessible. The tick runs synchronously in the test thread.
		Field f = ParserAgent.class.getDeclaredField("timer");
		f.setAccessible(true);
		Method tick = CollectorTimer.class.getDeclaredMethod("tick");
		tick.setAccessible(true);
		tick.invoke(f.get(agent));
	}

	/** Copies a set of the test data into the agent's input folder, under another name if given. */
	File copySet(String set, String folder, String name) throws IOException {
		Path target = new File(root, folder + "/" + name).toPath();
		// The target folder is created first, with any missing parents. Files.copy fails if a file
		// of the same name is already there.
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
		// A header line and one row for the one BES.
		assertEquals(2, platform.size());
		assertTrue(platform.get(0).startsWith("BES_NAME,MAIL_SERVER_TYPE,NUM_USERS,"));
		// MAGT down 3 min, ROUT 1.5, DISP 0, SRP 3 + 4 still open; SRP errors: timeout and refused
		assertEquals("BES1,1,0,1,3,1.5,0,7,2,0,0,0,0,1,0,1,0,1,0,1,0,2,1,1,1", platform.get(1));

		List<String> user = csv("BESUSER");
		assertEquals(20, user.size());
		String alice = "BES1,SRV1,1,Alice A,alice@x.com,708529245,";
		String bob = "BES1,SRV1,1,Bob B,bob@x.com,0,";
		assertTrue(user.containsAll(List.of(
				alice + "560,2,1,1,0.5,3,,100,,1500,,300,,0,,0.5,,,1,1",   // delivered, 30 s
				alice + "560,2,6,1,0,,,,,,,,,,,,,,,",                     // one retry
				// sent in 10 s, and once with no sent time: 0 s; a from-handheld row that says
				// delivered is dropped
				alice + "562,3,1,2,0.16667,,4,,200,,0,,400,,2500,,0.16667,,,",
				alice + "562,3,4,2,0,,,,,,,,,,,,,,,",                     // replied or forwarded
				alice + "562,3,2,2,0,,,,,,,,,,,,,,,",                     // mailbox full twice
				alice + "561,2,1,5,0,,,,,,,,,,,,,5,,",                    // pending
				alice + "563,1,1,1,0,,,,,,,,,,,,,,,",                     // no response
				alice + "569,8,1,2,2,,,,,,,,,,,,,,,",                     // mail delayed 2 min
				bob + "560,2,0,1,0,,,,,,,,,,,,,,,",                       // incomplete, kept in cache
				bob + "564,1,-2147221219,1,0,,,,,,,,,,,,,,,",             // MAPI error code
				bob + "568,6,1,3,1.5,,,,,,,,,,,,,,,",                     // rescan, 2.5 rounded up
				bob + "569,8,1,1,0,,,,,,,,,,,,,,,",                       // no start: 0; no count: dropped
				bob + "570,7,1,1,1,,,,,,,,,,,,,,,",                       // reconciliation
				bob + "571,9,1,1,3,,,,,,,,,,,,,,,")),                     // out of coverage 3 min
				String.join("\n", user));
		// A copy of the user file stays in temp. slice.dat records the parsed window as start,end
		// with seconds.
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

		// Sorted because the row order in the cache file is not checked. The header sorts last
		// because '_' (0x5F) after "BES" comes after '1' (0x31).
		List<String> users = Files.readAllLines(new File(root, "cache/BESUserDetails.csv").toPath());
		assertEquals(List.of("BES1,SRV1,E,Alice Anders,alice@x.com,2A3B4C5E,",
				"BES1,SRV2,E,Carol C,carol@x.com,1000ABCD,",
				"BES_NAME,MAIL_SERVER,MAIL_SERVER_TYPE,USER_NAME,EMAIL,DEVICE_PIN,DOMINO_USER"),
				users.stream().sorted().toList());
		assertEquals(List.of("BES_NAME,MAIL_SERVER_TYPE,NUM_USERS,NUM_THREADS", "BES1,E,42,8"),
				Files.readAllLines(new File(root, "cache/BESPlatformDetails.csv").toPath()));
		// A daily set produces no CSV output, only the cache detail files.
		assertEquals(0, new File(root, "csv").list().length);
	}

	static final String HS = "Server,User,Disp name,DeviceID,Replied/Forwarded FROM,OTAFM TO,OTAFM FROM,"
			+ "CICAL TO (in bytes),CICAL FROM (in bytes),CMIME TO (in bytes),CMIME FROM (in bytes)\n"
			+ "SRV1,bob@x.com,Bob B,1000ABCD,0,0,0,0,0,0,0\n";
	static final String MF = "Server,User,AGT Tag,Agt Status,Posted,Mail Del/Sent,Disp Recv,Status time,Retry CNT,Type\n";

	/** Writes a set: MAGT log, empty DISP and ROUT logs, and the given reports. */
	File set(String name, String magt, String... reports) throws IOException {
		File dir = new File(root, "interval/" + name);
		dir.mkdirs();
		// In a name such as SET, "BES1_4.1_E_" is 11 characters, so characters 11 to 19 are the
		// day 20261217 used in the log names.
		String day = name.substring(11, 19);
		// an event that gives the platform file its row
		Files.writeString(new File(dir, "SRV1_MAGT_01_" + day + "_0001.txt").toPath(),
				"[10019] (12/17 10:00:00.000):{0x0E} All worker threads blocked\n" + magt);
		Files.writeString(new File(dir, "SRV1_DISP_01_" + day + "_0001.txt").toPath(), "");
		Files.writeString(new File(dir, "SRV1_ROUT_01_" + day + "_0001.txt").toPath(), "");
		// The reports come as pairs, file name then content, so their count must be even.
		for (int i = 0; i < reports.length; i += 2) {
			Files.writeString(new File(dir, reports[i]).toPath(), reports[i + 1]);
		}
		return dir;
	}

	@Test
	void downtimeCoverageAndMessagesCarryAcrossSetsAndRestarts() throws Exception {
		set(SET, "[30065] (12/17 10:10:00.000):{0x0A} Shutdown complete\n"
				+ "[40913] (12/17 10:12:00.000):{0x0C} {bob@x.com} coverage state: out of coverage\n",
				"HistoricalStats_1.csv", HS,
				"MessageFlow_1.csv", MF + "SRV1,bob@x.com,T9,,12/17 10:04:00,10:04:30,,,0,MTH\n");
		// Shutdown at 10:10 leaves 5 minutes down in 10.00-10.15. Bob goes out of coverage at
		// 10:12, 3 minutes in this window.
		round(agent());
		assertTrue(csv("BESPLATFORM").get(1).startsWith("BES1,1,0,0,5,0,0,0,"));
		// Bob's PIN is DeviceID 1000ABCD of the historical stats read as hexadecimal: 0x10000000 +
		// 0xABCD = 268435456 + 43981 = 268479437.
		String bob = "BES1,SRV1,1,Bob B,bob@x.com,268479437,";
		assertTrue(csv("BESUSER").contains(bob + "571,9,1,1,3,,,,,,,,,,,,,,,"));
		// Deleted so the check after the next round shows the first set is not parsed again.
		new File(root, "csv/" + CSV + "BESUSER.csv").delete();

		// restart: the first set is done, the caches come back from the cache folder
		set("BES1_4.1_E_20261217-10.15-10.30", "[30064] (12/17 10:20:00.000):{0x0A} BlackBerry started\n"
				+ "[40913] (12/17 10:18:00.000):{0x0C} {bob@x.com} coverage state: in coverage\n",
				"HistoricalStats_1.csv", HS,
				"MessageFlow_1.csv", MF + "SRV1,bob@x.com,T9,Delivered,,,,10:16:30,0,MTH\n");
		// A new agent over the same folders. Downtime runs from the window start at 10:15 to the
		// start at 10:20, 5 minutes. Bob's gap runs from 10:15 to "in coverage" at 10:18, 3
		// minutes.
		round(agent());
		assertFalse(new File(root, "csv/" + CSV + "BESUSER.csv").exists());
		String second = "csv/A20261217.1015+0000-20261217.1030+0000_MEDIATION1_";
		assertTrue(Files.readAllLines(new File(root, second + "BESPLATFORM.csv").toPath()).get(1)
				.startsWith("BES1,1,0,0,5,0,0,0,"));
		List<String> user = Files.readAllLines(new File(root, second + "BESUSER.csv").toPath());
		assertTrue(user.contains(bob + "571,9,1,1,3,,,,,,,,,,,,,,,"), String.join("\n", user));
		// delivered 12 min after the mail was handed over, 12.5 min after it was posted
		assertTrue(user.contains(bob + "560,2,1,1,12,0,,0,,,,0,,,,12,,,12.5,12.5"), String.join("\n", user));
	}

	@Test
	void setsOfAnotherTypeOrWithBadNamesAreNotParsed() throws Exception {
		// A folder that is not a set name, and a set of type X, sit next to the valid set.
		new File(root, "interval/not_a_set").mkdirs();
		set("BES1_4.1_X_20261217-10.00-10.15", "");
		File set = set(SET, "[30065] (12/17 10:10:00.000):{0x0A} Shutdown complete\n");
		// A log whose acronym is none of MAGT, DISP or ROUT.
		Files.writeString(new File(set, "SRV1_XXXX_01_20261217_0001.txt").toPath(), "");
		round(agent());
		// The row shows the 5 minutes of SET's own shutdown at 10:10, so the other folders and the
		// odd log added nothing.
		assertTrue(csv("BESPLATFORM").get(1).startsWith("BES1,1,0,0,5,"));

		// A set of type D, though its window follows the first, yields no platform file. slice.dat
		// still holds the first window.
		new File(root, "interval/BES1_4.1_D_20261217-10.15-10.30").mkdirs();
		round(agent());
		assertFalse(new File(root, "csv/A20261217.1015+0000-20261217.1030+0000_MEDIATION1_BESPLATFORM.csv").exists());
		assertEquals("2026/12/17 10:00:00,2026/12/17 10:15:00",
				Files.readString(new File(root, "cache/slice.dat").toPath()));
	}

	@Test
	void newestSetWaitsForItsFilesOrTheComposeTimeout() throws Exception {
		File set = set(SET, "");
		// Without its ROUT log, the set has two of the three files composer.files asks for.
		new File(set, "SRV1_ROUT_01_20261217_0001.txt").delete();
		// 600000 ms is 10 minutes.
		settings.put("composer.timeout", "600000");
		ParserAgent agent = agent();
		round(agent);
		// Passes when no CSV exists, whether or not the csv folder was created.
		assertFalse(new File(root, "csv").exists() && new File(root, "csv").list().length > 0);

		for (File f : set.listFiles()) {
			// Back-dating every file by 700000 ms, 11 min 40 s, puts the set past the 10-minute
			// timeout, so the same agent now parses it.
			f.setLastModified(System.currentTimeMillis() - 700000);
		}
		round(agent);
		assertEquals(2, csv("BESPLATFORM").size());
	}

	@Test
	void oldSetsAndFilesAreCleanedAfterMaxTempLifetime() throws Exception {
		// With a lifetime of 1, the CSV of 12/10 is removed. The one of 12/17 09:00, the day of
		// the set, stays.
		settings.put("maxtemplifetime", "1");
		File oldCsv = new File(root, "temp/A20261210.1000+0000-20261210.1015+0000_MEDIATION1_BESUSER.csv");
		Files.writeString(oldCsv.toPath(), "");
		File recentCsv = new File(root, "temp/A20261217.0900+0000-20261217.0915+0000_MEDIATION1_BESUSER.csv");
		Files.writeString(recentCsv.toPath(), "");
		set(SET, "");
		ParserAgent agent = agent();
		round(agent);
		assertFalse(oldCsv.exists());
		assertTrue(recentCsv.exists());

		// After the first round SET is parsed. The added set of 12/10 is removed as old, while the
		// parsed set stays.
		File oldSet = set("BES1_4.1_E_20261210-10.00-10.15", "");
		File doneSet = new File(root, "interval/" + SET);
		round(agent);
		assertFalse(oldSet.exists());
		assertTrue(doneSet.exists());
	}
}
