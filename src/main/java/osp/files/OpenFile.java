/*
 * Opens a file for a task and counts the open on its inode. Read checks the block range, write
 * grows the file as needed, and close undoes the count and may free the blocks.
 */
package osp.files;

/**
 * A file opened by a task. Transfers complete within the call.
 */
public class OpenFile
{
	public boolean closed = false;
	private final Inode inode;
	private final osp.tasks.Task task;

	private OpenFile(Inode inode, osp.tasks.Task task)
	{
		this.inode = inode;
		this.task = task;
	}

	/**
	 * Opens a file (not a directory) for the task, or returns null.
	 */
	public static OpenFile open(String path, osp.tasks.Task task)
	{
		// Directory names are refused before any lookup.
		Inode inode = path.endsWith("/") ? null : FileOps.findInode(path);
		if (inode == null)
		{
			return null;
		}
		OpenFile file = new OpenFile(inode, task);
		inode.openCount++;
		task.addOpenFile(file);
		return file;
	}

	public int close()
	{
		if (closed)
		{
			// A second close changes nothing.
			return 101;
		}
		closed = true;
		inode.openCount--;
		task.removeOpenFile(this);
		// Called after the count drops, so a file deleted while open frees its blocks at this
		// point.
		FileOps.release(inode);
		return 100;
	}

	public int read(int block)
	{
		return !closed && block >= 0 && block < inode.getNumberOfBlocks() ? 100 : 101;
	}

	/**
	 * Writes a block; past the end the file grows while its device has the blocks.
	 */
	public int write(int block)
	{
		// With 2 blocks, writing block 3 needs 2 more blocks; writing a block inside the file
		// needs none.
		int more = block + 1 - inode.getNumberOfBlocks();
		if (closed || block < 0 || (more > 0 && !FileOps.allocate(inode, more)))
		{
			return 101;
		}
		return 100;
	}

	public Inode getINode()
	{
		return inode;
	}

	public int getIORequestCount()
	{
		// Always 0, since no transfer stays pending.
		return 0;
	}

	public boolean isClosed()
	{
		return closed;
	}

	@Override
	public String toString()
	{
		return "OpenFile(" + inode + ")";
	}
}
