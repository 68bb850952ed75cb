/*
 * Starts a receiving real thread on a port of the running task.
 */
package osp.filesys;

/**
 * Receives a message from a port of the running task, in a real thread that takes over the
 * engine lock.
 */
class PortReceiveCallback extends osp.util.Config implements osp.events.EventHandler
{
	public void handleEvent()
	{
		osp.threads.Thread running = Scheduler.running();
		Port port = running == null ? null : Port.pickPortOf(running.getTask(), true);
		if (port == null)
		{
			// Without a port no real thread starts, so the lock is released here.
			clock.engineLock.unlock();
			return;
		}
		// The lock stays held; the real thread releases it when it ends.
		new PortThread(running, port, null).start();
	}
}
