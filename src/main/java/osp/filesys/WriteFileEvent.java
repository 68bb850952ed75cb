/*
 * Writes a random block of a random open file of the running task and logs the returned status;
 * the file grows if needed.
 */
package osp.filesys;

/**
 * Writes a block of an open file of the running task, one past the end at most.
 */
class WriteFileEvent extends osp.util.Config implements osp.events.EventHandler
{
	public void handleEvent()
	{
		osp.files.OpenFile file = CloseFileEvent.randomOpenFile();
		if (file != null)
		{
			int block = random.nextInt(file.getINode().getNumberOfBlocks(), 0);
			osp.util.Log.info(this, "write(" + file + "," + block + ") returns "
					+ osp.util.KernelObject.statusToString(file.write(block)));
		}
		clock.engineLock.unlock();
	}
}
