/*
 * Opens a random path for the running thread's task and logs the result, which is null when the
 * open fails.
 */
package osp.filesys;

/**
 * Opens a file, mostly one that was created, for the running task.
 */
class OpenFileEvent extends osp.util.Config implements osp.events.EventHandler
{
	public void handleEvent()
	{
		osp.threads.Thread running = Scheduler.running();
		if (running != null)
		{
			String path = FileSys.randomPath(0.9);
			osp.files.OpenFile file = osp.files.OpenFile.open(path, running.getTask());
			osp.util.Log.info(this, "open(" + path + ") for " + running.getTask() + " returns " + file);
		}
		clock.engineLock.unlock();
	}
}
