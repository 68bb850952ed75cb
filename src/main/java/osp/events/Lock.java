/*
 * A handoff lock keyed on Java thread names, used so that only one event or real thread runs at a
 * time.
 */
package osp.events;

/**
 * A lock that one Java thread at a time owns by name; it can be handed to another thread.
 */
public class Lock
{
	public volatile String ownerName = "";

	/**
	 * Waits until the lock is free, then takes it for the current Java thread.
	 */
	public synchronized void lock()
	{
		// Also waits when the current thread is already the owner, so the lock does not nest.
		while (isLocked())
		{
			try
			{
				wait();
			}
			catch (InterruptedException e)
			{
				// keep waiting
			}
		}
		ownerName = java.lang.Thread.currentThread().getName();
	}

	public synchronized void unlock()
	{
		ownerName = "";
		// Wakes every lock() waiter; each one rechecks, and the first to find the lock free takes
		// it.
		notifyAll();
	}

	/**
	 * Hands the lock to the given thread.
	 */
	public synchronized void attach(java.lang.Thread thread)
	{
		// Changes the owner without waking waiters, who keep waiting until the new owner unlocks.
		ownerName = thread.getName();
	}

	public boolean isLocked()
	{
		return !ownerName.isEmpty();
	}
}
