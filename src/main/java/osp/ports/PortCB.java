/*
 * Implements bounded message ports. create registers a live port with the running task, deliver
 * and takeMessage move messages through the inherited buffer while usedBytes tracks how full it
 * is, and clearThreads destroys the port. A sender or receiver that cannot proceed suspends on the
 * port itself and rechecks its condition in a loop each time notifyThreads wakes it.
 */
package osp.ports;

import osp.filesys.Port;
import osp.memory.Kernel;
import osp.tasks.Task;
import osp.threads.Thread;

/**
 * The kernel's ports: a message buffer of Ports.PortBufferLength bytes owned by a task. A
 * sender waits for room, a receiver for a message.
 */
public class PortCB extends Port
{
	/**
	 * Bytes currently queued: deliver raises it and takeMessage lowers it, and deliver only adds
	 * when the total stays within bufferLength.
	 */
	private int usedBytes = 0;

	/**
	 * The kernel keeps no state of its own across ports.
	 */
	public static void init()
	{
	}

	private static Thread runningThread()
	{
		return Kernel.getPTBR().getTask().getCurrentThread();
	}

	/**
	 * A new port of the running task, or null when the task has no room for it.
	 */
	public static PortCB create()
	{
		Task task = Kernel.getPTBR().getTask();
		if (task.doCountPorts() >= maxPortsPerTask)
		{
			return null;
		}
		PortCB port = new PortCB();
		port.setOwner(task);
		task.addPort(port);
		port.setStatus(10);
		return port;
	}

	/**
	 * Destroys the port: its waiting threads are resumed and it leaves its owner.
	 */
	public void clearThreads()
	{
		// Status 11 (PortDestroyed) is set before waking threads, so their loops in deliver and
		// takeMessage see it and give up.
		setStatus(11);
		notifyThreads();
		getOwner().removePort(this);
		setOwner(null);
	}

	/**
	 * Sends for the running thread, waiting while the buffer has no room.
	 */
	public int deliver(Message message)
	{
		Thread thread = runningThread();
		while (true)
		{
			// A message longer than the whole buffer could never fit, so it fails at once instead
			// of waiting forever.
			if (getStatus() == 11 || thread.getStatus() == 22
					|| message.getLength() > bufferLength)
			{
				return 101;
			}
			// With a 100-byte buffer and 70 bytes used, a 40-byte message suspends here until
			// receivers free at least 10 bytes.
			if (usedBytes + message.getLength() <= bufferLength)
			{
				appendMessage(message);
				usedBytes += message.getLength();
				notifyThreads();
				return 100;
			}
			thread.suspend(this);
		}
	}

	/**
	 * Receives for the running thread of the owner, waiting while the buffer is empty.
	 */
	public Message takeMessage()
	{
		Thread thread = runningThread();
		// Only threads of the owning task may receive; any other thread gets null without waiting.
		if (thread.getTask() != getOwner())
		{
			return null;
		}
		while (true)
		{
			if (getStatus() == 11 || thread.getStatus() == 22)
			{
				return null;
			}
			if (!isBufferEmpty())
			{
				Message message = dequeueMessage();
				usedBytes -= message.getLength();
				notifyThreads();
				return message;
			}
			thread.suspend(this);
		}
	}
}
