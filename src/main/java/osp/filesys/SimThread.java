/*
 * A Java thread that carries the real execution behind an IflThread, with flags for its life stage
 * and a slot for one pending ScheduledEvent. Each instance gets a numbered name and joins
 * Config.realThreads when constructed. start hands the clock's engine lock to the new thread
 * before running it. exitThread releases any engine or display lock still held under this thread's
 * name, detaches the thread from its IflThread and removes it from realThreads.
 */
package osp.filesys;

public class SimThread extends Thread
{

	/**
	 * Shared name suffix, so threads built with the same base name differ. For example, after a
	 * reset, two threads named X become X0 and X1.
	 */
	private static int threadCount;
	private boolean finished;
	private boolean exited;
	private boolean notStarted;
	private boolean blocked;

	IflThread ownerThread;
	Scheduler scheduler;
	ScheduledEvent pendingEvent;

	public SimThread(String threadName)
	{
		super(threadName + threadCount);

		this.finished = false;
		this.exited = false;
		this.notStarted = true;
		this.blocked = false;

		setPriority(MIN_PRIORITY);

		osp.util.Config.realThreads.addElement(this);
		threadCount++;
	}

	public boolean isFinished()
	{
		return finished;
	}

	public void setFinished(boolean b)
	{
		finished = b;
	}

	boolean isBlocked()
	{
		return blocked;
	}

	void setBlocked(boolean b)
	{
		blocked = b;
	}

	public boolean hasExited()
	{
		return exited;
	}

	/**
	 * True from construction until start() runs.
	 */
	public boolean isNotStarted()
	{
		return notStarted;
	}

	public static void resetThreadCount()
	{
		threadCount = 0;
	}

	@Override
	public void start()
	{
		osp.util.Log.debug(this, "IFL thread " + getName() + " starts; "
				+ "engineLock is currently owned by " + osp.util.Config.clock.engineLock.ownerName);

		if (!osp.util.Config.clock.engineLock.isLocked())
		{
			osp.util.Log.warn(this, "IFL real thread " + getName()
					+ " started but engineLock is unlocked!");
		}

		// attach engineLock to the thread
		osp.util.Config.clock.engineLock.attach(this);

		super.start();
		// Cleared only after super.start() returns, so isNotStarted stays true until then.
		notStarted = false;
	}

	public void exitThread(Object source)
	{
		// Ends this real thread and releases the locks it holds.

		if (osp.util.Config.simulationOver())
		{
			if (!osp.util.Config.appletMode && !osp.util.Config.guiMode)
			{
				System.exit(0);
			}
			return;
		}

		// Lock owners are matched by thread name, so only locks held by this thread are unlocked.
		synchronized (osp.util.Config.threadLock)
		{
			if (osp.util.Config.clock.engineLock.ownerName.equals(getName()))
			{
				osp.util.Config.clock.engineLock.unlock();
			}

			if (osp.util.Config.clock.displayLock.ownerName.equals(getName()))
			{
				osp.util.Config.clock.displayLock.unlock();
			}

			osp.util.Log.debug(source, " Exiting real thread " + getName()
					+ " (OSP " + ownerThread + ")");

			finished = false;
			exited = true;
			ownerThread.setRealThread(null);
		}

		// Done outside the threadLock block, after the thread has been detached from its owner.
		osp.util.Config.realThreads.removeElement(this);
	}

	final void scheduleEvent(osp.memory.PageEntry page, osp.files.OpenFile swapFile, osp.threads.Thread thread,
			int offset, int length, int operation)
	{
		// Overwrites any earlier pending event, so only the latest one is kept.
		pendingEvent = new ScheduledEvent(page, swapFile, thread, offset, length, operation);
	}

}
