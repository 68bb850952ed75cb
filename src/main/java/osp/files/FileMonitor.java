/*
 * Static counters of file creations and of refused deletions of non-empty directories. Each event
 * is also written to the debug log, and reset zeroes both counters.
 */
package osp.files;

import osp.util.Log;

/**
 * Counts the files created and the refused deletions of non-empty directories.
 */
public class FileMonitor
{
	public static int filesCreated = 0;
	public static int nonEmptyDirectories = 0;

	public static void reset()
	{
		filesCreated = 0;
		nonEmptyDirectories = 0;
	}

	public static void fileCreated(String path)
	{
		filesCreated++;
		Log.debug("osp.files.FileMonitor", "Created " + path);
	}

	public static void directoryNotEmpty(String path)
	{
		nonEmptyDirectories++;
		Log.debug("osp.files.FileMonitor", "Directory " + path + " is not empty");
	}
}
