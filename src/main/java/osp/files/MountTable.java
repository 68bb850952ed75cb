/*
 * Holds the mount points as trailing-slash paths, indexed by device number, plus the block
 * geometry that all devices share. getDevice maps a path to the device of its deepest mount point.
 */
package osp.files;

import osp.filesys.FileSys;

/**
 * The devices and where they are mounted; device 0 is /vm/, the swap device. Every device has
 * Devices.BlocksPerDevice blocks of Devices.BlockSize bytes.
 */
public class MountTable
{
	private static String[] mountPaths = new String[0];
	/**
	 * Stays 1 until init, which keeps Inode.blocksOf from dividing by zero.
	 */
	public static int blockSize = 1;
	public static int blocksPerDevice = 0;

	public static void init(String mountPoints, int blocks, int size)
	{
		// Mount points are separated by whitespace, and their order fixes the device numbers.
		mountPaths = mountPoints.trim().split("\\s+");
		for (int i = 0; i < mountPaths.length; i++)
		{
			mountPaths[i] = FileSys.withTrailingSlash(mountPaths[i]);
		}
		blocksPerDevice = blocks;
		blockSize = size;
	}

	public static int count()
	{
		return mountPaths.length;
	}

	public static String getMountPath(int device)
	{
		return mountPaths[device];
	}

	/**
	 * The device whose mount point the path lies under, or -1.
	 */
	public static int getDevice(String path)
	{
		// The added slash lets /vm match the mount point /vm/.
		String name = FileSys.withTrailingSlash(path);
		int device = -1;
		for (int i = 0; i < mountPaths.length; i++)
		{
			// The longest prefix wins: with / and /vm/ mounted, /vm/swap maps to the /vm/ device.
			if (name.startsWith(mountPaths[i])
					&& (device < 0 || mountPaths[i].length() > mountPaths[device].length()))
			{
				device = i;
			}
		}
		return device;
	}

	public static boolean isMountPoint(String path)
	{
		String name = FileSys.withTrailingSlash(path);
		for (int i = 0; i < mountPaths.length; i++)
		{
			if (mountPaths[i].equals(name))
			{
				return true;
			}
		}
		return false;
	}
}
