/*
 * Reads a random block of a random open file of the running task and logs the returned status.
 */
package osp.filesys;

/**
 * Reads a block of an open file of the running task.
 */
class ReadFileEvent extends osp.util.Config implements osp.events.EventHandler
{
	public void handleEvent()
	{
		osp.files.OpenFile file = CloseFileEvent.randomOpenFile();
		if (file != null)
		{
			int block = random.nextInt(file.getINode().getNumberOfBlocks(), 0);
			osp.util.Log.info(this, "read(" + file + "," + block + ") returns "
					+ osp.util.KernelObject.statusToString(file.read(block)));
		}
		// Unlocks whether or not a file was found.
		clock.engineLock.unlock();
	}
}
