/*
 * The base kernel thread: it takes the lowest free id, records its task and status, and lives in a
 * registry of live threads. When a thread suspends inside its real thread, blockRealThread hands
 * the engine lock back and parks. wakeRealThread later queues an event that gives the lock to that
 * real thread and wakes it, so the clock and the real threads never run at once. checkConsistency
 * cross-checks the registry against the tasks.
 */
package osp.filesys;

import java.util.Vector;

import osp.util.Config;

/**
 * Base of the kernel's threads: identity, task, status, what the thread waits on, and the real
 * (Java) thread that runs a blocking system call of the thread. A thread that suspends inside
 * its own real thread gives the engine lock back and waits there until it is woken.
 */
public class IflThread extends osp.util.KernelObject
{
	/**
	 * The live threads.
	 */
	public static Vector allThreads = new Vector();

	/**
	 * A task has the one thread its creation makes.
	 */
	public static int maxThreadsPerTask = 1;

	private final int id;
	/**
	 * Starts equal to the id.
	 */
	int weight;
	protected final osp.tasks.Task task;
	/**
	 * Starts at 20, the status that dispatch accepts from the ready queue.
	 */
	protected int status = 20;
	protected osp.events.Event waitingOn;
	private SimThread realThread;
	private boolean current = false;

	/**
	 * Takes the smallest positive id that no live thread uses; ids index the resource tables.
	 */
	protected IflThread(osp.tasks.Task task)
	{
		// With ids 1, 2 and 4 live, the loop stops at 3.
		int free = 1;
		while (idUsed(free))
		{
			free++;
		}
		id = free;
		weight = free;
		this.task = task;
	}

	private static boolean idUsed(int id)
	{
		for (int i = 0; i < allThreads.size(); i++)
		{
			if (((IflThread) allThreads.elementAt(i)).id == id)
			{
				return true;
			}
		}
		return false;
	}

	public static void reset()
	{
		allThreads = new Vector();
	}

	public final int getId()
	{
		return id;
	}

	public final String getFullId()
	{
		return id + "/" + task.getId();
	}

	public final int getStatus()
	{
		return status;
	}

	public final osp.tasks.Task getTask()
	{
		return task;
	}

	public final osp.events.Event getWaitingOn()
	{
		return waitingOn;
	}

	public final SimThread getRealThread()
	{
		return realThread;
	}

	public final void setRealThread(SimThread thread)
	{
		// exitThread clears it under the same lock
		synchronized (Config.threadLock)
		{
			realThread = thread;
		}
	}

	void setCurrent()
	{
		current = true;
	}

	void setNotCurrent()
	{
		current = false;
	}

	/**
	 * True while the real thread of this thread waits to be woken.
	 */
	boolean isRealThreadBlocked()
	{
		// Uses a local copy, so a concurrent clear cannot null the field between the check and the
		// call.
		SimThread real = realThread;
		return real != null && real.isBlocked();
	}

	/**
	 * Called when this thread suspends: inside its own real thread, gives up the engine lock and
	 * waits until woken.
	 */
	protected final void blockRealThread()
	{
		SimThread real = realThread;
		// Called from any thread other than the real thread, it returns at once and the caller
		// keeps the engine lock.
		if (real == null || java.lang.Thread.currentThread() != real)
		{
			return;
		}
		synchronized (real)
		{
			// Marked blocked before unlocking, while the monitor is held, so a wake event cannot
			// run its check before this thread is waiting.
			real.setBlocked(true);
			Config.clock.engineLock.unlock();
			// The loop absorbs spurious wakeups; when it exits, the wake event has attached the
			// engine lock to this thread.
			while (real.isBlocked())
			{
				try
				{
					real.wait();
				}
				catch (InterruptedException e)
				{
					// keep waiting
				}
			}
		}
	}

	/**
	 * Inserts an event that hands the engine lock to the blocked real thread and wakes it.
	 */
	protected final void wakeRealThread()
	{
		final SimThread real = realThread;
		if (real == null)
		{
			return;
		}
		// A delay of 0 runs the wake after the events already due now.
		Config.clock.insertEvent(() -> {
			synchronized (real)
			{
				if (real.isBlocked())
				{
					real.setBlocked(false);
					// The clock's next lock() waits until the real thread unlocks.
					Config.clock.engineLock.attach(real);
					real.notifyAll();
				}
				else
				{
					// No real thread is parked, so the lock is released as any handler would
					// release it.
					Config.clock.engineLock.unlock();
				}
			}
		}, "Wake " + real.getName(), 0);
	}

	/**
	 * Returns the first registered thread of the task whose status is not 22, or null.
	 */
	public static IflThread getLiveThread(osp.tasks.Task task)
	{
		for (int i = 0; i < allThreads.size(); i++)
		{
			IflThread thread = (IflThread) allThreads.elementAt(i);
			if (thread.task == task && thread.status != 22)
			{
				return thread;
			}
		}
		return null;
	}

	/**
	 * Each live thread must be on its task's list, each task must agree on its thread count, and
	 * at most one thread may be current.
	 */
	public static void checkConsistency(String where)
	{
		int currentCount = 0;
		for (int i = 0; i < allThreads.size(); i++)
		{
			IflThread thread = (IflThread) allThreads.elementAt(i);
			// The cast requires every thread's task to be an osp.filesys.Task.
			if (!((Task) thread.task).hasThread(thread))
			{
				// Errors are logged and the check goes on.
				osp.util.Log.error("osp.IFLModules.ThreadCB", where + ": " + thread
						+ " is not on the thread list of " + thread.task);
			}
			if (thread.current)
			{
				currentCount++;
			}
		}
		Vector tasks = Task.getAllTasks();
		for (int i = 0; i < tasks.size(); i++)
		{
			((Task) tasks.elementAt(i)).checkThreadCount(where);
		}
		if (currentCount > 1)
		{
			osp.util.Log.error("osp.IFLModules.ThreadCB", where + ": " + currentCount
					+ " threads are current");
		}
	}

	@Override
	public String toString()
	{
		return "Thread(" + getFullId() + "/" + statusToString(status) + ")";
	}
}
