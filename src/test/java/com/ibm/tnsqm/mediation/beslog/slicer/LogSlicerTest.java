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

	static final SimpleDateFormat TS = new SimpleDateFormat("yyyy/MM/dd HH:mm");

	@BeforeEach
	void setUp() {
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
		settings.put("acronyms", "MAGT,DISP");
		settings.put("ftphost", "localhost");
		settings.put("ftplocaldir", root + "/out");
		settings.put("ftpremotedir", root + "/interval");
	}

	ConfigWrapper cfg() throws IOException {
		return TestConfig.write(root, "slicer", SlicerAgent.PREFIX, settings);
	}

	File log(String day, String acronym, String... lines) throws IOException {
		File f = new File(root, "logs/" + day + "/SRV1_" + acronym + "_01_" + day + "_0001.txt");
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
		long afterB = ("header line\r\n" + A + "\r\n" + B + "\r\n").length();
		assertEquals(afterB, slicer.filePosMap.get(magt.getPath()));

		assertTrue(slicer.newData(window("2026/12/17 10:15", "2026/12/17 10:30")));
		assertEquals(List.of(C, D), slice("BES1_4.1_E_20261217-10.15-10.30", name));
		assertEquals(afterB + C.length() + D.length() + 4, slicer.filePosMap.get(magt.getPath()));
		assertFalse(new File(root, "temp/BES1_4.1_E_20261217-10.15-10.30").exists());
	}
}
