/*
 * Event handler that carries one task to Task.destroyTask. scheduleKill builds it and inserts it
 * into the clock with a zero delay. handleEvent runs the destruction, then releases the engine
 * lock.
 */
package osp.filesys;

class TaskKillEvent extends osp.util.Config implements osp.events.EventHandler
{
	private Task task;

	public void handleEvent()
	{
		osp.util.Log.debug(this, "Task kill event occurs");
		Task.destroyTask(task);
		clock.engineLock.unlock();

	}

	static void scheduleKill(Task task)
	{
		TaskKillEvent event = new TaskKillEvent();
		event.task = task;
		clock.insertEvent(event, "Task kill event", 0L);
	}

	public double getTimeDelta(osp.events.EventInfo ei, long count, String comment)
	{
		return 0;
	}

	public void onEventStart(osp.events.EventInfo ei, long count, String comment)
	{

	}

	public int onEventEnd(osp.events.EventInfo ei, long count, String comment)
	{
		return 0;
	}

}
