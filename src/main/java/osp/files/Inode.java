/*
 * Tracks the device, byte size and block count of one file-system object.
 */
package osp.files;

import osp.filesys.RegularFile;

/**
 * A file or directory on a device; several directory entries may name it.
 */
public class Inode extends RegularFile
{
	private final int device;
	private int size;
	private int blocks;

	Inode(int device, int size)
	{
		this.device = device;
		this.size = size;
		blocks = blocksOf(size);
	}

	static int blocksOf(int size)
	{
		// Ceiling division: with 512-byte blocks, 1000 bytes take 2 blocks and 0 bytes take none.
		return (size + MountTable.blockSize - 1) / MountTable.blockSize;
	}

	public int getDeviceID()
	{
		return device;
	}

	public int getSize()
	{
		return size;
	}

	public int getNumberOfBlocks()
	{
		return blocks;
	}

	void grow(int moreBlocks)
	{
		blocks += moreBlocks;
		// The size is rounded up to whole blocks: 2 blocks plus 1 more gives 1536 bytes with
		// 512-byte blocks.
		size = blocks * MountTable.blockSize;
	}
}
