/*
 * Runs the device map job of DBQueryModule against an in-memory H2 database served over TCP. The
 * database is loaded once from a script and shared by every test here, so its rows persist across
 * tests. Each test builds settings under DBConfigAgent.PREFIX, writes them with TestConfig and
 * hands them to a new module. noMoreData then runs the query, and the map file is read from the
 * folder named by ftpremotedir.
 */
package com.ibm.tnsqm.mediation.beslog.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.tnsqm.mediation.beslog.TestConfig;

import org.h2.tools.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The device map job against a database on this machine: H2 in TCP mode, loaded with stubs/db. */
class DBQueryModuleTest {

	static Server server;

	@TempDir
	File root;

	Map<String, String> settings = new HashMap<String, String>();

	@BeforeAll
	static void startDatabase() throws Exception {
		// Port 0 lets the server pick a free port, read later through getPort. -ifNotExists lets
		// the first remote connection create the besmgmt database.
		server = Server.createTcpServer("-tcpPort", "0", "-ifNotExists").start();
		try (Connection c = DriverManager.getConnection(url(), "sa", "sa");
				Statement s = c.createStatement()) {
			s.execute("RUNSCRIPT FROM 'stubs/db/bes_config.sql'");
		}
	}

	static String url() {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes.
		// Without it, the rows loaded in startDatabase would vanish between the module's own
		// connections.
		return "jdbc:h2:tcp://localhost:" + server.getPort() + "/mem:besmgmt;DB_CLOSE_DELAY=-1";
	}

	@AfterAll
	static void stopDatabase() {
		server.stop();
	}

	@BeforeEach
	void setUp() {
		new File(root, "out").mkdirs();
		settings.put("name", "BES1");
		settings.put("driverclass", "org.h2.Driver");
		// driverprotocol h2:tcp, together with server, dbport and databasename, describes the same
		// database that url() connects to.
		settings.put("driverprotocol", "h2:tcp");
		settings.put("server", "localhost");
		settings.put("dbport", String.valueOf(server.getPort()));
		settings.put("databasename", "mem:besmgmt");
		settings.put("dbusername", "sa");
		settings.put("dbpassword", "sa");
		settings.put("besadminuser", "besadmin");
		// With ftphost localhost the map is placed under root/map, the folder runModule reads.
		settings.put("ftphost", "localhost");
		settings.put("ftplocaldir", root + "/out");
		settings.put("ftpremotedir", root + "/map");
	}

	List<String> runModule() throws Exception {
		DBQueryModule module = new DBQueryModule();
		module.setCollectorConfig(TestConfig.write(root, "dbconfig", DBConfigAgent.PREFIX, settings));
		assertTrue(module.noMoreData());
		// The map is named after the name setting: bes_config_db_ plus BES1 plus .map.
		return Files.readAllLines(new File(root, "map/bes_config_db_BES1.map").toPath());
	}

	@Test
	void defaultQueryWritesDecimalPinsAndPushesTheMap() throws Exception {
		// Each row is PIN, phone, model and network in that order. A device with PIN 0 is still
		// written, as 0.
		assertEquals(List.of("268479437,5550102,8800,Network B",
				"708529245,5550101,8700g,Network A",
				"0,5550104,8300,Network C"), runModule());
		// the run closed its connection: only this one is open
		try (Connection c = DriverManager.getConnection(url(), "sa", "sa");
				ResultSet r = c.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS")) {
			r.next();
			// INFORMATION_SCHEMA.SESSIONS counts every open session on the server, this one
			// included. A count of 1 therefore means the module left none open.
			assertEquals(1, r.getInt(1));
		}
	}

	@Test
	void queryFileReplacesTheDefaultQuery() throws Exception {
		File query = new File(root, "query.sql");
		// The query file's columns come out in its own order: PIN, model, phone, display name. Its
		// WHERE clause keeps one user only.
		Files.writeString(query.toPath(), "SELECT u.PIN, s.modelname, s.PhoneNumber, u.DisplayName\n"
				+ "FROM besadmin.userconfig u JOIN besadmin.SyncDeviceMgmtSummary s\n"
				+ "ON u.id = s.UserConfigId WHERE u.id = 1\n");
		settings.put("query", query.getPath());
		// besadminuser is removed to show a query file is accepted without it. This query names
		// the besadmin schema itself.
		settings.remove("besadminuser");
		assertEquals(List.of("708529245,8700g,5550101,Ann Smith"), runModule());
	}

	@Test
	void missingSettingStopsConfiguration() throws Exception {
		settings.remove("dbusername");
		// Removing dbusername makes setCollectorConfig throw before any query runs. Only the start
		// of the message is checked.
		RuntimeException ex = assertThrows(RuntimeException.class, () -> new DBQueryModule()
				.setCollectorConfig(TestConfig.write(root, "dbconfig", DBConfigAgent.PREFIX, settings)));
		assertTrue(ex.getMessage().startsWith("21"), ex.getMessage());
	}
}
