/*
 * Creates a file of random byte size at a random path while a thread runs.
 */
package osp.filesys;

/**
 * Creates a file of 0 to 4 blocks, mostly under a new name.
 */
class CreateFileEvent extends osp.util.Config implements osp.events.EventHandler
{
	public void handleEvent()
	{
		if (Scheduler.running() != null)
		{
			// Strips any trailing slash so the name is created as a file, not a directory.
			String path = FileSys.stripSlash(FileSys.randomPath(0.1));
			int size = random.nextInt(4 * osp.files.MountTable.blockSize, 0);
			osp.util.Log.debug(this, "Create file event occurs");
			FileSys.allowAnyName = true;
			FileSys.create2(path, size);
			FileSys.allowAnyName = false;
		}
		clock.engineLock.unlock();
	}
}
