/*
 * Runs the simulation. main loads the parameter file, initialize builds every subsystem from it,
 * startEvents registers event sources on the shared clock, the clock runs for
 * General.SimulationLength, and report sums up the counters. The static fields are globals read
 * throughout the kernel, so initialize has to come before startEvents and clock.run.
 */
package osp.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

import osp.events.Clock;
import osp.events.EventGenerator;
import osp.filesys.FileSys;
import osp.filesys.Port;
import osp.filesys.Resource;
import osp.filesys.Scheduler;
import osp.filesys.Task;

/**
 * The simulation's globals and its start: java -jar &lt;jar&gt; simulation.properties
 */
public class Config
{
	public static Parameters parameters = new Parameters();
	public static Random random = new Random(0);
	public static Clock clock = new Clock();
	public static long eventInterval;
	public static Vector realThreads = new Vector();
	public static Object threadLock = new Object();
	public static boolean appletMode = false;
	public static boolean guiMode = false;
	private static boolean over = false;

	public static boolean simulationOver()
	{
		return over;
	}

	public static void main(String[] args)
	{
		// Without an argument, simulation.properties in the working directory is read.
		String file = args.length > 0 ? args[0] : "simulation.properties";
		long length;
		try (FileInputStream in = new FileInputStream(file))
		{
			parameters.load(in);
			initialize();
			length = parameters.getInt("General", "SimulationLength");
		}
		catch (IOException | ConfigException e)
		{
			// A missing file or a bad parameter prints its message and exits with status 1 before
			// any event runs.
			System.out.println(e.getMessage());
			System.exit(1);
			return;
		}
		startEvents();
		clock.run(length);
		// Set only after the clock stops, so simulationOver turns true just before the report is
		// printed.
		over = true;
		System.out.print(report());
	}

	/**
	 * Builds the simulation from the loaded parameters.
	 */
	public static void initialize() throws ConfigException
	{
		// The seed is set first, so the same parameter file repeats the same random draws.
		random.setSeed(parameters.getInt("General", "RandomSeed"));
		eventInterval = parameters.getInt("General", "EventInterval");
		Log.debugOn = Boolean.parseBoolean(parameters.getString("General", "Debug"));
		osp.memory.Kernel.init(parameters.getInt("Memory", "FrameCount"),
				parameters.getInt("Memory", "PageAddressBits"));
		osp.files.MountTable.init(parameters.getString("Devices", "MountPoints"),
				parameters.getInt("Devices", "BlocksPerDevice"),
				parameters.getInt("Devices", "BlockSize"));

		Task.loadStatistics();
		Port.loadConfig();
		Resource.loadConfiguration();
		FileSys.loadPercentages();
		String[] shares = { "FileSysEventPercentage", "PortEventPercentage", "ResourceEventPercentage" };
		// The three event shares must total exactly 100, for example 40 + 30 + 30. Any other sum
		// throws SumException naming the three General keys.
		if (FileSys.fileSysEventPercentage + Port.eventPercentage + Resource.eventPercentage != 100)
		{
			throw new SumException("General", shares, 100.0);
		}

		// Subsystem state is reset only after every parameter has been loaded and checked.
		FileSys.init();
		Task.initialize();
		Port.reset();
		Resource.initialize();
	}

	/**
	 * Adds the event generators and the timer to the clock, and the daemon and first tasks.
	 */
	static void startEvents()
	{
		Task.registerEvents();
		Port.startEventGenerator();
		Resource.registerEventGenerators();
		FileSys.startEventGenerator();
		// A single generator runs the Scheduler every eventInterval time units.
		EventGenerator timer = new EventGenerator(eventInterval);
		timer.add(new Scheduler(), "Scheduler");
		clock.addEvent(timer, "Timer");
		Task.resetTasks();
	}

	/**
	 * The report printed at the end of a run.
	 */
	static String report()
	{
		// Reads the counters the subsystems kept during the run; main prints it after clock.run
		// returns.
		StringBuffer buf = new StringBuffer("\nSimulation report at time " + clock.getTime() + "\n");
		buf.append("  Tasks created: " + Task.createdCount + "; killed: " + Task.killedCount
				+ "; live: " + Task.getAllTasks().size() + "\n");
		buf.append(Port.describeStatistics());
		buf.append("  Resource requests: " + Resource.acquireCount + "; releases: "
				+ Resource.releaseCount + "\n");
		Resource.appendAvailabilityTable(buf);
		Resource.appendAllocationTable(buf);
		Resource.appendSuspended(buf);
		buf.append("\n  Files created: " + FileSys.createdRegularFiles + "; directories created: "
				+ FileSys.createdDirs + "; links: " + FileSys.linkCalls + "; files deleted: "
				+ FileSys.deletedFiles + "; directories deleted: " + FileSys.deletedDirs
				+ "; listings: " + FileSys.dirCalls + "\n");
		buf.append("  Files: " + FileSys.countFiles() + "; directories: "
				+ FileSys.countDirectories() + "\n");
		buf.append("  File monitor: " + osp.files.FileMonitor.filesCreated + " created; "
				+ osp.files.FileMonitor.nonEmptyDirectories + " non-empty directories kept\n");
		buf.append("  Errors: " + Log.errorCount + "; warnings: " + Log.warningCount + "\n");
		return buf.toString();
	}
}
