/*
 * Creates a directory at a random path while a thread runs.
 */
package osp.filesys;

/**
 * Creates a directory, mostly under a new name.
 */
class CreateDirEvent extends osp.util.Config implements osp.events.EventHandler
{
	public void handleEvent()
	{
		if (Scheduler.running() != null)
		{
			osp.util.Log.debug(this, "Create directory event occurs");
			// allowAnyName is set for this one create2 call only.
			FileSys.allowAnyName = true;
			FileSys.create2(FileSys.withTrailingSlash(FileSys.randomPath(0.1)), 1);
			FileSys.allowAnyName = false;
		}
		clock.engineLock.unlock();
	}
}
