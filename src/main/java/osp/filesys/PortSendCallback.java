/*
 * Starts a sending real thread toward another task's port, with a message sized by
 * Port.drawPartitionSize.
 */
package osp.filesys;

/**
 * Sends a message from the running thread to a port of another task, in a real thread that
 * takes over the engine lock.
 */
class PortSendCallback extends osp.util.Config implements osp.events.EventHandler
{
	public void handleEvent()
	{
		osp.threads.Thread running = Scheduler.running();
		Port port = running == null ? null : Port.pickPortNotOf(running.getTask(), true);
		if (port == null)
		{
			// Without a port no real thread starts, so the lock is released here.
			clock.engineLock.unlock();
			return;
		}
		new PortThread(running, port, new osp.ports.Message(Port.drawPartitionSize())).start();
	}
}
