/*
 * Implements create, link, delete and list over one table that maps path keys to inode values, and
 * tracks free blocks per device. Several keys may share one inode, so deleting a name or closing a
 * file calls release, which returns the blocks only once no name and no open file remains. init
 * must follow MountTable.init, since it sizes the free-block array from the mount count.
 */
package osp.files;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import osp.filesys.FileSys;

/**
 * The kernel's file system: a directory from normalized path names (directories end in "/") to
 * inodes, and the free blocks of each device. Mount points and the root are directories.
 */
public class FileOps
{
	private static Hashtable directory = new Hashtable();
	private static int[] freeBlocks = new int[0];

	public static void init()
	{
		directory = new Hashtable();
		freeBlocks = new int[MountTable.count()];
		java.util.Arrays.fill(freeBlocks, MountTable.blocksPerDevice);
	}

	public static Inode findInode(String path)
	{
		return (Inode) directory.get(FileSys.normalizePath(path));
	}

	/**
	 * A path exists under either its directory form or its file form.
	 */
	private static boolean exists(String path)
	{
		return isDirectory(path) || directory.containsKey(FileSys.stripSlash(path));
	}

	private static boolean isDirectory(String path)
	{
		String name = FileSys.withTrailingSlash(path);
		// The root and every mount point count as directories even without table entries.
		return name.equals("/") || MountTable.isMountPoint(name) || directory.containsKey(name);
	}

	/**
	 * Creates a file, or a directory when the name ends in "/", with the missing directories of
	 * its path (one block each), top first.
	 */
	public static int doCreate(String name, int size)
	{
		String path = FileSys.normalizePath(name);
		int device = MountTable.getDevice(path);
		if (device < 0 || exists(path))
		{
			// Every operation here returns 100 on its success path and 101 otherwise.
			return 101;
		}
		// Walks up to the first existing ancestor, collecting the missing directories top first:
		// for /a/b/f with only / present, missing becomes /a/, /a/b/.
		Vector missing = new Vector();
		String parent = FileSys.parentPath(path);
		while (!exists(parent))
		{
			missing.insertElementAt(parent, 0);
			parent = FileSys.parentPath(parent);
		}
		int bytes = path.endsWith("/") ? 1 : size;
		// The ancestor found must be a directory. The device must hold one block per missing
		// directory plus the new inode's blocks, for example 2 + 3 = 5 for a three-block file
		// under two missing directories.
		if (!isDirectory(parent) || freeBlocks[device] < missing.size() + Inode.blocksOf(bytes))
		{
			return 101;
		}
		for (int i = 0; i < missing.size(); i++)
		{
			// The missing directories go through FileSys.create2 before this inode is added.
			if (FileSys.create2((String) missing.elementAt(i), 1) != 100)
			{
				return 101;
			}
		}
		Inode inode = new Inode(device, bytes);
		freeBlocks[device] -= inode.getNumberOfBlocks();
		directory.put(path, inode);
		return 100;
	}

	/**
	 * Names an existing file of the same device once more.
	 */
	public static int doLink(String target, String link)
	{
		String name = FileSys.normalizePath(link);
		// The target is looked up under its file form, so a directory name never yields an inode
		// here.
		Inode inode = (Inode) directory.get(FileSys.stripSlash(target));
		if (exists(name) || name.endsWith("/") || !isDirectory(FileSys.parentPath(name))
				|| isDirectory(target) || inode == null
				|| MountTable.getDevice(target) != MountTable.getDevice(name))
		{
			return 101;
		}
		directory.put(name, inode);
		return 100;
	}

	/**
	 * Removes a name; a directory must be empty. The blocks are freed when no name and no open
	 * file is left.
	 */
	public static int doDelete(String path)
	{
		// Tries the directory form first and falls back to the file form.
		String name = FileSys.withTrailingSlash(path);
		if (!directory.containsKey(name))
		{
			name = FileSys.stripSlash(path);
		}
		Inode inode = (Inode) directory.get(name);
		if (inode == null || (name.endsWith("/") && doDir(name).size() > 0))
		{
			return 101;
		}
		directory.remove(name);
		// The blocks come back only if no other name and no open file still holds the inode.
		release(inode);
		return 100;
	}

	/**
	 * The full paths of the directory's direct children, or null if it is no directory.
	 */
	public static Vector doDir(String path)
	{
		String name = FileSys.withTrailingSlash(path);
		if (!isDirectory(name))
		{
			return null;
		}
		Vector children = new Vector();
		for (Enumeration e = directory.keys(); e.hasMoreElements();)
		{
			String child = (String) e.nextElement();
			// Keeps direct children only: for /a/, both /a/b and /a/c/ qualify, but /a/c/d does
			// not, because stripping the trailing slash still leaves a slash past the prefix.
			if (child.length() > name.length() && child.startsWith(name)
					&& FileSys.stripSlash(child).indexOf("/", name.length()) == -1)
			{
				children.addElement(child);
			}
		}
		return children;
	}

	/**
	 * Frees the inode's blocks once no name and no open file is left.
	 */
	static void release(Inode inode)
	{
		// containsValue scans every entry, so any link left to the inode keeps its blocks.
		if (inode.openCount == 0 && !directory.containsValue(inode))
		{
			freeBlocks[inode.getDeviceID()] += inode.getNumberOfBlocks();
		}
	}

	static boolean allocate(Inode inode, int blocks)
	{
		// Fails without changing anything when the device lacks the blocks.
		if (freeBlocks[inode.getDeviceID()] < blocks)
		{
			return false;
		}
		freeBlocks[inode.getDeviceID()] -= blocks;
		inode.grow(blocks);
		return true;
	}
}
