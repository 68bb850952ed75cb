/*
 * Deletes a random path while a thread runs, then releases the engine lock.
 */
package osp.filesys;

/**
 * Deletes a name, mostly one that was created.
 */
class DeleteFileEvent extends osp.util.Config implements osp.events.EventHandler
{
	public void handleEvent()
	{
		if (Scheduler.running() != null)
		{
			osp.util.Log.debug(this, "Delete file event occurs");
			FileSys.delete2(FileSys.randomPath(0.9));
		}
		clock.engineLock.unlock();
	}
}
