/*
 * Runs the agent launcher in child JVMs and checks exit codes and console output. The first test
 * passes arguments that name no usable agent class; the second starts a slicer agent that a
 * service wrapper stops from within the same JVM. The child gets this JVM's class path, so test
 * classes such as ServiceWrapper are found. Its output lands in one file in the temporary folder,
 * and each run overwrites that file.
 */
package com.ibm.tnsqm.mediation.beslog.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

class AgentFrameworkTest {

	@TempDir
	File root;

	/** Runs a class in a child JVM; returns its exit code and output. */
	Object[] run(List<String> jvmArgs, String mainClass, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.addAll(jvmArgs);
		cmd.add(mainClass);
		cmd.addAll(List.of(args));
		File out = new File(root, "out.txt");
		// Standard error is merged into the same file, so the checks see messages printed to
		// either stream.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
		// A child that hangs fails the test after 60 seconds instead of blocking it. exitValue is
		// read only after the wait returned true.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		return new Object[] {p.exitValue(), Files.readString(out.toPath())};
	}

	@Test
	void launcherRefusesWhatIsNoAgent() throws Exception {
		String launcher = AgentFramework.class.getName();
		// Three refusals, each with exit code 255: no argument at all, a class missing from the
		// class path, and a class that exists but does not implement the agent interface.
		Object[] r = run(List.of(), launcher);
		assertEquals(255, r[0]);
		assertTrue(((String) r[1]).contains("GenericAgent implementation must be supplied as argument"));
		r = run(List.of(), launcher, "no.such.Agent");
		assertEquals(255, r[0]);
		assertTrue(((String) r[1]).contains("no.such.Agent not on CLASSPATH"));
		r = run(List.of(), launcher, "java.lang.Object");
		assertEquals(255, r[0]);
		assertTrue(((String) r[1]).contains("java.lang.Object does not implement"));
	}

	@Test
	void shutdownFromAServiceWrapperStopsTheAgent() throws Exception {
		for (String d : new String[] {"logs", "temp", "interval", "daily"}) {
			new File(root, d).mkdirs();
		}
		// Every folder setting points into the temporary folder. The file name slicer.properties
		// matches process.name=slicer, and config.dir is the same folder, which lets the child
		// read these settings. The cache folder is not created here.
		Files.writeString(new File(root, "slicer.properties").toPath(), String.join("\n",
				"com.comnitel.agent.logdir=" + root + "/logs",
				"com.comnitel.agent.tempdir=" + root + "/temp",
				"com.comnitel.agent.cachedir=" + root + "/cache",
				"com.comnitel.agent.remoteintervaldir=" + root + "/interval",
				"com.comnitel.agent.remotedailydir=" + root + "/daily",
				"com.comnitel.agent.besname=BES1",
				"com.comnitel.agent.besversion=4.1",
				"com.comnitel.agent.mailservtype=E",
				"com.comnitel.agent.acronyms=MAGT",
				"com.comnitel.agent.ftphost=localhost",
				"com.comnitel.agent.ftplocaldir=" + root + "/out",
				"com.comnitel.agent.ftpremotedir=" + root + "/interval"));
		// ServiceWrapper sleeps wrapper.wait milliseconds, 3000 by default, before calling
		// shutdown, so the agent has that long to start and run its timer once.
		Object[] r = run(List.of("-Dprocess.name=slicer", "-Dconfig.dir=" + root), ServiceWrapper.class.getName(),
				"com.ibm.tnsqm.mediation.beslog.slicer.SlicerAgent");
		// The child's output is the failure message, so a non-zero exit shows what the child
		// printed.
		assertEquals(0, r[0], (String) r[1]);
		assertTrue(((String) r[1]).contains("Agent waiting for data...\n"));
		assertTrue(((String) r[1]).contains("Shutdown complete"));
		// the timer ran once, for the last complete window, before the stop
		assertTrue(new File(root, "cache/slice.dat").exists());
	}
}
