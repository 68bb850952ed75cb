/*
 * Keeps a ready queue without duplicates and moves the CPU, marked by the PTBR, from the running
 * thread to the next eligible one. A preempted thread goes to the back of the queue, so threads
 * take the CPU in turn.
 */
package osp.filesys;

import java.util.Vector;

import osp.memory.Kernel;
import osp.memory.PageTable;

/**
 * The ready queue and the CPU: on each timer event the running thread gives the CPU to the
 * first ready thread of a live task.
 */
public class Scheduler implements osp.events.EventHandler
{
	private static Vector readyQueue = new Vector();

	public static void reset()
	{
		readyQueue = new Vector();
	}

	public static void ready(IflThread thread)
	{
		if (!readyQueue.contains(thread))
		{
			readyQueue.addElement(thread);
		}
	}

	/**
	 * The running thread, or null when no thread runs.
	 */
	static osp.threads.Thread running()
	{
		// No PTBR means no thread runs, and the events then skip their work.
		PageTable table = Kernel.getPTBR();
		return table == null ? null : table.getTask().getCurrentThread();
	}

	public static void dispatch()
	{
		PageTable table = Kernel.getPTBR();
		if (table != null)
		{
			Task task = table.getTask();
			IflThread thread = task.getCurrentThread();
			if (thread != null)
			{
				// A task's CPU stopwatch runs only while one of its threads holds the CPU.
				task.stopCpuStopWatch();
				task.setCurrentThread(null);
				// Only a thread with status 21 is requeued as 20; a thread that has left that
				// status stays out of the queue.
				if (thread.status == 21)
				{
					thread.status = 20;
					ready(thread);
				}
			}
			// Cleared before the search, so the PTBR stays null when no thread is eligible.
			Kernel.setPTBR(null);
		}

		// A thread whose real thread is blocked stays queued: with [A, B] and A's real thread
		// parked, B runs.
		for (int i = 0; i < readyQueue.size(); i++)
		{
			IflThread thread = (IflThread) readyQueue.elementAt(i);
			Task task = thread.task;
			if (thread.status != 20 || task.getStatus() != 0)
			{
				// Drops stale entries; i-- revisits the index that shifted down.
				readyQueue.removeElementAt(i--);
			}
			else if (!thread.isRealThreadBlocked())
			{
				// a thread whose real thread has yet to be woken waits for it
				readyQueue.removeElementAt(i);
				Kernel.setPTBR(task.getPageTable());
				task.setCurrentThread((osp.threads.Thread) thread);
				thread.status = 21;
				task.startCpuStopWatch();
				return;
			}
		}
	}

	/**
	 * The timer.
	 */
	public void handleEvent()
	{
		dispatch();
		osp.util.Config.clock.engineLock.unlock();
	}
}
