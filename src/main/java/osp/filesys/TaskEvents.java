/*
 * Creates one task per event; scheduleTaskCreation queues a fresh instance after the given delay.
 */
package osp.filesys;

/**
 * Creates a task.
 */
class TaskEvents extends osp.util.Config implements osp.events.EventHandler
{
	public void handleEvent()
	{
		Task.createTask();
		clock.engineLock.unlock();
	}

	static void scheduleTaskCreation(long delay)
	{
		clock.insertEvent(new TaskEvents(), "Task creation event", delay);
	}
}
