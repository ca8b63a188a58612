/*
 * Tests LogSlicer, alone and behind SliceBatchCreator, on BES logs written into logs/<day> with a
 * header line and CRLF line ends. Each window call copies the lines whose time falls inside the
 * window into interval/<set name>/<log name>. filePosMap keeps, per log path, the byte position
 * where the next window resumes. Further tests cover event filters, the daily push when a window
 * ends at midnight, gzip compression, a window across the new year, and the slice.dat record of
 * the last batch.
 */
package com.ibm.tnsqm.mediation.beslog.slicer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.comnitel.sm.mediation.simple.raw.LabelRawData;
import com.comnitel.sm.mediation.spi.TimeIntervalDetails;
import com.ibm.tnsqm.mediation.beslog.TestConfig;
import com.ibm.tnsqm.mediation.beslog.generic.ConfigWrapper;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

class LogSlicerTest {

	@TempDir
	File root;

	Map<String, String> settings = new HashMap<String, String>();

	/**
	 * Window bounds are given to the minute.
	 */
	static final SimpleDateFormat TS = new SimpleDateFormat("yyyy/MM/dd HH:mm");

	@BeforeEach
	void setUp() {
		// Day folders exist for 12/16 and 12/17 only. The missing 12/18 folder is what the batch
		// creator test relies on.
		for (String d : new String[] {"logs/20261216", "logs/20261217", "temp", "interval", "daily"}) {
			new File(root, d).mkdirs();
		}
		settings.put("logdir", root + "/logs");
		settings.put("tempdir", root + "/temp");
		settings.put("cachedir", root + "/cache");
		settings.put("remoteintervaldir", root + "/interval");
		settings.put("remotedailydir", root + "/daily");
		settings.put("besname", "BES1");
		settings.put("besversion", "4.1");
		settings.put("mailservtype", "E");
		// Only MAGT and DISP logs are sliced unless a test changes acronyms.
		settings.put("acronyms", "MAGT,DISP");
		settings.put("ftphost", "localhost");
		settings.put("ftplocaldir", root + "/out");
		// ftphost localhost with ftpremotedir set to the interval folder puts the pushed slices
		// under interval, where slice() reads them.
		settings.put("ftpremotedir", root + "/interval");
	}

	ConfigWrapper cfg() throws IOException {
		return TestConfig.write(root, "slicer", SlicerAgent.PREFIX, settings);
	}

	File log(String day, String acronym, String... lines) throws IOException {
		// Log names follow SRV1_<acronym>_01_<day>_0001.txt, in the folder of that day.
		File f = new File(root, "logs/" + day + "/SRV1_" + acronym + "_01_" + day + "_0001.txt");
		// With a header line and CRLF ends, byte positions count two bytes for each line end.
		StringBuilder buf = new StringBuilder("header line\r\n");
		for (String l : lines) {
			buf.append(l).append("\r\n");
		}
		Files.writeString(f.toPath(), buf.toString());
		return f;
	}

	static LabelRawData window(String start, String end) throws Exception {
		LabelRawData w = new LabelRawData();
		w.setTimeInterval(new TimeIntervalDetails(TS.parse(start), TS.parse(end)));
		return w;
	}

	List<String> slice(String dir, String file) throws IOException {
		return Files.readAllLines(new File(root, "interval/" + dir + "/" + file).toPath());
	}

	/**
	 * B at 10:14:59.999 is the last moment of 10.00-10.15 and C at 10:15:00.000 the first of the
	 * next window, so start is inclusive and end exclusive. E at 10:30 is left for a third window.
	 */
	static final String A = "[30000] (12/17 10:00:00.000):{0x01} first";
	static final String B = "[30000] (12/17 10:14:59.999):{0x02} last of first window";
	static final String C = "[30000] (12/17 10:15:00.000):{0x03} first of second window";
	static final String D = "[30000] (12/17 10:29:00.000):{0x04} second window";
	static final String E = "[30000] (12/17 10:30:00.000):{0x05} third window";

	@Test
	void secondWindowResumesAtStoredPosition() throws Exception {
		File magt = log("20261217", "MAGT", A, B, C, D, E);
		LogSlicer slicer = new LogSlicer(cfg());

		assertTrue(slicer.newData(window("2026/12/17 10:00", "2026/12/17 10:15")));
		String name = magt.getName();
		assertEquals(List.of(A, B), slice("BES1_4.1_E_20261217-10.00-10.15", name));
		// The header takes 13 characters, and each line its length plus 2 for CRLF. The position
		// after B is where the next window starts reading.
		long afterB = ("header line\r\n" + A + "\r\n" + B + "\r\n").length();
		assertEquals(afterB, slicer.filePosMap.get(magt.getPath()));

		assertTrue(slicer.newData(window("2026/12/17 10:15", "2026/12/17 10:30")));
		assertEquals(List.of(C, D), slice("BES1_4.1_E_20261217-10.15-10.30", name));
		// The second window adds C and D with their two CRLF pairs, 4 bytes, so E stays unread.
		assertEquals(afterB + C.length() + D.length() + 4, slicer.filePosMap.get(magt.getPath()));
		// No folder of this window remains in temp after the push.
		assertFalse(new File(root, "temp/BES1_4.1_E_20261217-10.15-10.30").exists());
	}

	@Test
	void windowsThroughBatchCreatorAsTheAgentJoinsThem() throws Exception {
		File magt = log("20261217", "MAGT", A, B, C, D, E);
		ConfigWrapper cfg = cfg();
		SliceBatchCreator batchCreator = new SliceBatchCreator(cfg);
		assertEquals(null, batchCreator.getLastBatch());
		// The batch creator passes each window on to the slicer and records it in cache/slice.dat
		// as start,end with seconds.
		batchCreator.setNext(new LogSlicer(cfg));

		// The first window given is 10.15-10.30, so only C and D are sliced, while A and B before
		// it are not.
		batchCreator.newData(window("2026/12/17 10:15", "2026/12/17 10:30"));
		assertEquals(List.of(C, D), slice("BES1_4.1_E_20261217-10.15-10.30", magt.getName()));
		assertEquals("2026/12/17 10:15:00,2026/12/17 10:30:00",
				Files.readString(new File(root, "cache/slice.dat").toPath()));

		// a restart reads the last batch back from slice.dat
		SliceBatchCreator restarted = new SliceBatchCreator(cfg);
		assertEquals(TS.parse("2026/12/17 10:15"), restarted.getLastBatch().getStart());
		assertEquals(TS.parse("2026/12/17 10:30"), restarted.getLastBatch().getEnd());

		// a day with no log folder is logged, and the batch is still recorded
		batchCreator.newData(window("2026/12/18 10:00", "2026/12/18 10:15"));
		// Read through a fresh creator, as after a restart.
		assertEquals(TS.parse("2026/12/18 10:15"), new SliceBatchCreator(cfg).getLastBatch().getEnd());
	}

	@Test
	void eventIdsAndMatchStringsFilterTheLines() throws Exception {
		String memoryDump = "[30000] (12/17 10:01:00.000):{0x01} Memory dump";
		String otherText = "[30000] (12/17 10:02:00.000):{0x01} something else";
		String anyText = "[20148] (12/17 10:03:00.000):{0x01} thread WaitCount=5,";
		String otherId = "[10001] (12/17 10:04:00.000):{0x01} Memory dump";
		String matchInHeader = "[30000] (12/17 10:05:00.000):{0x01}";
		log("20261217", "MAGT", memoryDump, otherText, anyText, otherId, matchInHeader);
		log("20261217", "DISP", memoryDump, otherText);
		// eventids lists which events of MAGT interval slices are kept. The keys start with the
		// mail server type E.
		settings.put("E.MAGT.interval.eventids", "30000,20148");
		// For event 30000, a line is kept only if its text contains one of the numbered strings.
		// 20148 has no strings, so any text passes.
		settings.put("E.MAGT.interval.eventid.30000.1", "Memory dump");
		settings.put("E.MAGT.interval.eventid.30000.2", "Nothing like this");
		new LogSlicer(cfg()).newData(window("2026/12/17 10:00", "2026/12/17 10:15"));

		String dir = "BES1_4.1_E_20261217-10.00-10.15";
		// MAGT keeps the Memory dump line and the 20148 line. otherText and matchInHeader fail the
		// strings, and otherId is not listed. DISP has no filter and keeps both of its lines.
		assertEquals(List.of(memoryDump, anyText), slice(dir, "SRV1_MAGT_01_20261217_0001.txt"));
		assertEquals(List.of(memoryDump, otherText), slice(dir, "SRV1_DISP_01_20261217_0001.txt"));
	}

	@Test
	void windowEndingAtMidnightAlsoPushesTheDailyFiles() throws Exception {
		String early = "[30000] (12/16 01:00:00.000):{0x01} early";
		String late = "[30000] (12/16 23:50:00.000):{0x01} late";
		log("20261216", "MAGT", early, late);
		log("20261216", "DISP", early);
		log("20261216", "ROUT", late);
		settings.put("acronyms", "MAGT,DISP,ROUT");
		// gzip adds .gz to each pushed file name.
		settings.put("compression", "gzip");
		LogSlicer slicer = new LogSlicer(cfg());

		slicer.newData(window("2026/12/16 23:30", "2026/12/16 23:45"));
		// 23.30-23.45 does not end the day, so no daily folder exists yet.
		assertFalse(new File(root, "daily/BES1_4.1_E_20261216").exists());

		slicer.newData(window("2026/12/16 23:45", "2026/12/17 00:00"));
		// Ending at 00:00 closes 12/16: the interval slice holds only late, while the daily folder
		// gets whole logs.
		assertEquals(List.of(late), gunzip(new File(root, "interval/BES1_4.1_E_20261216-23.45-00.00/SRV1_MAGT_01_20261216_0001.txt.gz")));
		File daily = new File(root, "daily/BES1_4.1_E_20261216");
		// ROUT is not among the daily files, only DISP and MAGT.
		assertEquals(List.of("SRV1_DISP_01_20261216_0001.txt.gz", "SRV1_MAGT_01_20261216_0001.txt.gz"),
				List.of(daily.list()).stream().sorted().toList());
		assertEquals(List.of(early, late), gunzip(new File(daily, "SRV1_MAGT_01_20261216_0001.txt.gz")));
		// The positions of the finished day are dropped.
		assertTrue(slicer.filePosMap.isEmpty());
	}

	@Test
	void lastWindowOfTheYearKeepsItsDecemberLines() throws Exception {
		String late = "[30000] (12/31 23:50:00.000):{0x01} last of the year";
		new File(root, "logs/20261231").mkdirs();
		File magt = log("20261231", "MAGT", late);
		// The window ends on 2027/01/01, while log lines carry only month and day. The December
		// line must still fall inside, and the set name keeps the day 20261231.
		new LogSlicer(cfg()).newData(window("2026/12/31 23:45", "2027/01/01 00:00"));
		assertEquals(List.of(late), slice("BES1_4.1_E_20261231-23.45-00.00", magt.getName()));
	}

	static List<String> gunzip(File f) throws IOException {
		try (GZIPInputStream in = new GZIPInputStream(Files.newInputStream(f.toPath()))) {
			// lines() splits on any line end, so the list holds the lines without terminators.
			return new String(in.readAllBytes()).lines().toList();
		}
	}
}
