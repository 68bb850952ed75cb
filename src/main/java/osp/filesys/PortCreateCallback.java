/*
 * Creates a port while a thread runs, then releases the engine lock.
 */
package osp.filesys;

/**
 * Creates a port for the running task.
 */
class PortCreateCallback extends osp.util.Config implements osp.events.EventHandler
{
	public void handleEvent()
	{
		if (Scheduler.running() != null)
		{
			Port.createPort();
		}
		clock.engineLock.unlock();
	}
}
