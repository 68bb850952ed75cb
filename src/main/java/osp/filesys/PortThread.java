/*
 * The real thread for one send or one receive.
 */
package osp.filesys;

import osp.ports.Message;

/**
 * The real thread in which a thread sends a message (or, without one, receives); it may wait
 * inside the call and releases the engine lock when it ends.
 */
class PortThread extends SimThread
{
	private final Port port;
	private final Message message;

	PortThread(osp.threads.Thread thread, Port port, Message message)
	{
		super(message == null ? "Receive" : "Send");
		// A daemon thread, so it never keeps the JVM alive.
		setDaemon(true);
		this.port = port;
		this.message = message;
		ownerThread = thread;
		// Registered before start, so blockRealThread recognizes it as this thread's real thread.
		thread.setRealThread(this);
	}

	@Override
	public void run()
	{
		try
		{
			if (message == null)
			{
				port.receive2();
			}
			else
			{
				port.send2(message);
			}
		}
		finally
		{
			// In a finally block, so exitThread runs even if the call throws.
			exitThread(this);
		}
	}
}
