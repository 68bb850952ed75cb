/*
 * Maps the numeric codes used across the kernel to names for logs and reports.
 */
package osp.util;

/**
 * Base of the kernel's objects: names of the status and result codes.
 */
public class KernelObject
{
	public static String statusToString(int code)
	{
		switch (code)
		{
		case 0: return "Denied";
		case 1: return "Suspended";
		case 2: return "Granted";
		case 10: return "PortLive";
		case 11: return "PortDestroyed";
		case 20: return "ThreadReady";
		case 21: return "ThreadRunning";
		case 22: return "ThreadKill";
		case 100: return "SUCCESS";
		case 101: return "FAILURE";
		case 111: return "File";
		case 112: return "Directory";
		// Every code from 30 to 99 reads as ThreadWaiting, which covers the 30 that Thread.suspend
		// sets.
		default: return code >= 30 && code < 100 ? "ThreadWaiting" : "Unknown(" + code + ")";
		}
	}

	/**
	 * Name of a task status.
	 */
	public static String statusString(int status)
	{
		// Task statuses get their own mapper because their 0 and 1 would otherwise read as Denied
		// and Suspended.
		return status == 0 ? "TaskLive" : status == 1 ? "TaskTerm" : "Unknown(" + status + ")";
	}

	public static String resultString(boolean success)
	{
		return statusToString(success ? 100 : 101);
	}
}
