/*
 * Writes leveled log lines to standard output and counts errors and warnings, which the report and
 * tests read. Debug lines appear only while debugOn is set.
 */
package osp.util;

/**
 * The simulation's log on standard output: one line "time LEVEL source: message" per entry.
 */
public class Log
{
	public static boolean debugOn = false;
	public static int errorCount = 0;
	public static int warningCount = 0;

	public static synchronized void error(Object source, String message)
	{
		errorCount++;
		print("ERROR", source, message);
	}

	public static synchronized void warn(Object source, String message)
	{
		warningCount++;
		print("WARN", source, message);
	}

	public static synchronized void info(Object source, String message)
	{
		print("INFO", source, message);
	}

	public static synchronized void debug(Object source, String message)
	{
		if (debugOn)
		{
			print("DEBUG", source, message);
		}
	}

	/**
	 * Logs an error unless the condition holds.
	 */
	public static void check(boolean condition, Object source, String message)
	{
		// Routes through error, so a failed check also raises errorCount.
		if (!condition)
		{
			error(source, message);
		}
	}

	private static void print(String level, Object source, String message)
	{
		// Strings and kernel objects print through toString; any other source prints only its
		// class's simple name.
		String name = source instanceof String || source instanceof KernelObject
				? String.valueOf(source) : source.getClass().getSimpleName();
		System.out.println(Config.clock.getTime() + " " + level + " " + name + ": " + message);
	}
}
