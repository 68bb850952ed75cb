/*
 * Kills the tasks due for killing, then releases the engine lock.
 */
package osp.filesys;

/**
 * Kills the tasks past the kill threshold.
 */
class TaskKillCallback extends osp.util.Config implements osp.events.EventHandler
{
	public void handleEvent()
	{
		Task.killOldTasks2();
		clock.engineLock.unlock();
	}
}
