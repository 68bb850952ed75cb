/*
 * Registers every inode in a static list, so freeSpace can count a device's used blocks without
 * the FileOps table. Each instance also holds its link and open counts, and the paths that
 * toString shows.
 */
package osp.filesys;

import java.util.Vector;

/**
 * Base of the file system's inodes. linkCount is kept by FileSys (the expected directory
 * entries), openCount by OpenFile; every instance is registered for the free-space prediction.
 */
public class RegularFile extends osp.util.KernelObject
{
	private static Vector files = new Vector();

	public int linkCount = 0;
	public int openCount = 0;
	private final Vector paths = new Vector();

	public RegularFile()
	{
		files.addElement(this);
	}

	static void resetFiles()
	{
		files = new Vector();
	}

	/**
	 * Blocks of the device that no named or open inode holds.
	 */
	static int freeSpace(int device)
	{
		int free = osp.files.MountTable.blocksPerDevice;
		for (int i = 0; i < files.size(); i++)
		{
			RegularFile file = (RegularFile) files.elementAt(i);
			// Every registered instance must be an Inode, or this cast throws.
			osp.files.Inode inode = (osp.files.Inode) file;
			// With 100 blocks per device and named inodes of 3 and 5 blocks on it, 92 remain.
			if (inode.getDeviceID() == device && (file.linkCount > 0 || file.openCount > 0))
			{
				free -= inode.getNumberOfBlocks();
			}
		}
		return free;
	}

	void addPath(String path)
	{
		paths.addElement(path);
	}

	@Override
	public String toString()
	{
		return "Inode" + paths;
	}
}
