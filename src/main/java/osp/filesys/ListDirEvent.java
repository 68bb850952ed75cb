/*
 * Lists a random directory path while a thread runs.
 */
package osp.filesys;

/**
 * Lists a directory, mostly one that was created.
 */
class ListDirEvent extends osp.util.Config implements osp.events.EventHandler
{
	public void handleEvent()
	{
		if (Scheduler.running() != null)
		{
			String path = FileSys.withTrailingSlash(FileSys.randomPath(0.9));
			// Only a path that lists as a directory is printed.
			if (FileSys.listDir(path) != null)
			{
				DirectoryEntry.listDirectory(path);
			}
		}
		clock.engineLock.unlock();
	}
}
