/*
 * Keeps the threads blocked on one event. A thread joins the list at most once, and notifyThreads
 * resumes them all together.
 */
package osp.events;

import java.util.Vector;

import osp.util.KernelObject;

/**
 * Something threads wait on, such as a port or a resource request.
 */
public class Event extends KernelObject
{
	private final Vector waitingQueue = new Vector();

	public Vector getWaitingQueue()
	{
		return waitingQueue;
	}

	public int getBlockedCount()
	{
		return waitingQueue.size();
	}

	public String describeWaiting()
	{
		return waitingQueue.toString();
	}

	public void addThread(osp.threads.Thread thread)
	{
		if (!waitingQueue.contains(thread))
		{
			waitingQueue.addElement(thread);
		}
	}

	public void removeThread(osp.threads.Thread thread)
	{
		waitingQueue.removeElement(thread);
	}

	/**
	 * Removes and resumes every waiting thread.
	 */
	public void notifyThreads()
	{
		// Copies and empties the queue before resuming anyone, so a resumed thread that waits
		// again joins a fresh queue and is not resumed twice in this loop.
		Vector waiting = new Vector(waitingQueue);
		waitingQueue.removeAllElements();
		for (int i = 0; i < waiting.size(); i++)
		{
			((osp.threads.Thread) waiting.elementAt(i)).resume();
		}
	}
}
