/*
 * Implements thread state changes on top of IflThread's status, waitingOn and real-thread
 * blocking. Status 21 is running, 20 ready, 22 killed and 30 or more waiting, as KernelObject
 * names them. suspend and kill pass the CPU on through Scheduler.dispatch when the thread was
 * running, and resume puts a waiting thread back on the ready queue.
 */
package osp.threads;

import osp.events.Event;
import osp.filesys.IflThread;
import osp.filesys.Resource;
import osp.filesys.Scheduler;

/**
 * The kernel's threads: creation, waiting on an event, resumption and kill.
 */
public class Thread extends IflThread
{
	private Thread(osp.tasks.Task task)
	{
		super(task);
	}

	/**
	 * Creates the thread of a task and puts it on the ready queue; null when the task has no room.
	 */
	public static Thread create(osp.tasks.Task task)
	{
		Thread thread = new Thread(task);
		// The thread is built before the room check, but when that fails it never reaches
		// allThreads or the ready queue.
		if (task.addThread(thread) != 100)
		{
			return null;
		}
		allThreads.addElement(thread);
		Scheduler.ready(thread);
		return thread;
	}

	/**
	 * Waits on the event; inside the thread's real thread, returns once the thread is woken.
	 */
	public void suspend(Event event)
	{
		// running must be read before status changes, because it decides whether another thread
		// gets dispatched.
		boolean running = status == 21;
		status = 30;
		waitingOn = event;
		event.addThread(this);
		if (running)
		{
			Scheduler.dispatch();
		}
		blockRealThread();
	}

	public void resume()
	{
		// Only waiting threads (30 and above) resume; a ready, running or killed thread is left as
		// it is.
		if (status < 30)
		{
			return;
		}
		waitingOn.removeThread(this);
		waitingOn = null;
		status = 20;
		Scheduler.ready(this);
		wakeRealThread();
	}

	public void kill()
	{
		boolean running = status == 21;
		status = 22;
		// A killed thread that was waiting leaves its event's thread list.
		if (waitingOn != null)
		{
			waitingOn.removeThread(this);
			waitingOn = null;
		}
		task.removeThread(this);
		allThreads.removeElement(this);
		Resource.giveUpResources(this);
		if (running)
		{
			Scheduler.dispatch();
		}
		// Waking the real thread lets a blocked suspend return, so its caller sees status 22.
		wakeRealThread();
	}

	/**
	 * Logs what the checking layer expects of the next call.
	 */
	public static void expectFailure(String source, String where, boolean expected, String message)
	{
		osp.util.Log.debug(source, where + ": " + (expected ? "expecting " : "not expecting ")
				+ message);
	}
}
