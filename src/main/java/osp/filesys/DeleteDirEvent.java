/*
 * Deletes a random directory path while a thread runs.
 */
package osp.filesys;

/**
 * Deletes a directory, mostly one that was created.
 */
class DeleteDirEvent extends osp.util.Config implements osp.events.EventHandler
{
	public void handleEvent()
	{
		if (Scheduler.running() != null)
		{
			osp.util.Log.debug(this, "Delete directory event occurs");
			// The trailing slash makes the delete target the directory form.
			FileSys.delete2(FileSys.withTrailingSlash(FileSys.randomPath(0.9)));
		}
		clock.engineLock.unlock();
	}
}
