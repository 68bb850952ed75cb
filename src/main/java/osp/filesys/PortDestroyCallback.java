/*
 * Destroys a port picked from the running task, if it has one, then releases the engine lock.
 */
package osp.filesys;

/**
 * Destroys a port of the running task.
 */
class PortDestroyCallback extends osp.util.Config implements osp.events.EventHandler
{
	public void handleEvent()
	{
		osp.threads.Thread running = Scheduler.running();
		Port port = running == null ? null : Port.pickPortOf(running.getTask(), false);
		if (port != null)
		{
			port.destroy2();
		}
		clock.engineLock.unlock();
	}
}
