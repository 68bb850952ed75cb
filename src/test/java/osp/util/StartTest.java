/*
 * Runs the whole program in a child JVM on an edited copy of the shipped parameter file and checks
 * its exit code and combined output. start rewrites lines of the copy, writes it to the JUnit
 * temporary directory and stores the exit code in a field that the tests read after each call. The
 * cases are the default run, debug output, zero event shares and files refused before the run
 * begins.
 */
package osp.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest
{
	@TempDir
	Path dir;

	/**
	 * Set by each start call and read straight after it.
	 */
	int exitCode;

	/**
	 * Runs the program's start on a parameter file: the shipped one with some lines replaced.
	 */
	String start(String... replacements) throws Exception
	{
		// Replacements come in pairs of old text and new text; each old text must occur, so a line
		// missing from the shipped file fails the test rather than leaving the file unchanged.
		String text = Files.readString(Path.of("simulation.properties"));
		for (int i = 0; i < replacements.length; i += 2)
		{
			assertTrue(text.contains(replacements[i]), replacements[i]);
			text = text.replace(replacements[i], replacements[i + 1]);
		}
		Path file = dir.resolve("run.properties");
		Files.writeString(file, text);
		// Uses the running JVM's java binary and class path, with stderr merged into stdout so
		// that the output holds both.
		Process process = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin"
				+ File.separator + "java", "-cp", System.getProperty("java.class.path"),
				"osp.util.Config", file.toString()).redirectErrorStream(true).start();
		// Reading to the end before waitFor keeps a full pipe from stalling the child process.
		String output = new String(process.getInputStream().readAllBytes());
		exitCode = process.waitFor();
		return output;
	}

	@Test
	void shippedRunLogsNoErrorAndEndsWithTheReport() throws Exception
	{
		String output = start();
		assertEquals(0, exitCode);
		assertFalse(output.contains(" ERROR "));
		assertFalse(output.contains(" DEBUG "));
		// At least one line must read as time, INFO, a source and a system call that went as
		// expected.
		assertTrue(output.lines().anyMatch(line -> line.matches("\\d+ INFO \\S+: System call .*as expected")));
		assertTrue(output.contains("Simulation report at time 100000"));
		assertTrue(output.contains("Errors: 0; warnings: 0"));
	}

	@Test
	void debugAddsTheDebugLines() throws Exception
	{
		// A run of 300 units is enough for a failed task creation to be logged at DEBUG.
		String output = start("General.Debug = false", "General.Debug = true",
				"General.SimulationLength = 100000", "General.SimulationLength = 300");
		assertEquals(0, exitCode);
		assertTrue(output.contains(" DEBUG osp.IFLModules.TaskCB: Task creation event failed"));
	}

	@Test
	void zeroSharesRunWithoutThoseEvents() throws Exception
	{
		// The port share goes to 100 while the other two go to 0, so the shares still total 100,
		// as 25+45+30 did.
		String output = start("General.FileSysEventPercentage = 25", "General.FileSysEventPercentage = 0",
				"General.PortEventPercentage = 45", "General.PortEventPercentage = 100",
				"General.ResourceEventPercentage = 30", "General.ResourceEventPercentage = 0",
				"General.SimulationLength = 100000", "General.SimulationLength = 300");
		assertEquals(0, exitCode, output);
		assertTrue(output.contains("Errors: 0; warnings: 0"));
	}

	@Test
	void badParameterFilesAreRefusedBeforeTheRun() throws Exception
	{
		// Each case holds the old line, its replacement and the parameter the refusal must name;
		// the cases are a removed line, a non-number, a share of 145, shares totalling 96, and
		// three changed percentages.
		String[][] cases = {
				{ "Ports.MaxPortsPerTask = 1", "", "Ports.MaxPortsPerTask" },
				{ "Tasks.MaxTasks = 10", "Tasks.MaxTasks = ten", "Tasks.MaxTasks" },
				{ "General.PortEventPercentage = 45", "General.PortEventPercentage = 145",
						"General.PortEventPercentage" },
				{ "General.FileSysEventPercentage = 25", "General.FileSysEventPercentage = 21",
						"General.FileSysEventPercentage" },
				{ "Ports.PortSendPercentage = 25", "Ports.PortSendPercentage = 26",
						"Ports.PortSendPercentage" },
				{ "Resources.ResourceReleasePercentage = 20", "Resources.ResourceReleasePercentage = 30",
						"Resources.ResourceReleasePercentage" },
				{ "FileSys.ListDirPercentage = 30", "FileSys.ListDirPercentage = 20",
						"FileSys.ListDirPercentage" } };
		for (String[] bad : cases)
		{
			String output = start(bad[0], bad[1]);
			// Exit code 1 with no report means the file was refused before the simulation ran.
			assertEquals(1, exitCode, bad[1]);
			assertTrue(output.contains(bad[2]), output);
			assertFalse(output.contains("Simulation report"));
		}
	}
}
