/*
 * Owns the frame array and the PTBR. init rebuilds the frames, records the page address bits and
 * clears the PTBR, so no thread runs right after it.
 */
package osp.memory;

import osp.filesys.IflFrame;

/**
 * Main memory: its frames and the page table of the running task (the PTBR). There is no
 * paging: a task's pages sit in frames from its creation to its kill.
 */
public class Kernel
{
	private static IflFrame[] frames = new IflFrame[0];
	private static int pageAddressBits;
	private static PageTable ptbr;

	public static void init(int frameCount, int addressBits)
	{
		frames = new IflFrame[frameCount];
		for (int i = 0; i < frameCount; i++)
		{
			frames[i] = new IflFrame(i);
		}
		pageAddressBits = addressBits;
		ptbr = null;
	}

	public static PageTable getPTBR()
	{
		return ptbr;
	}

	public static void setPTBR(PageTable table)
	{
		// null means no thread runs, which Scheduler.running relies on.
		ptbr = table;
	}

	public static int getPageAddressBits()
	{
		return pageAddressBits;
	}

	public static int getFrameCount()
	{
		return frames.length;
	}

	public static IflFrame getFrame(int i)
	{
		return frames[i];
	}

	/**
	 * Counts the frames from the given index on that hold no page.
	 */
	public static int getFreeFrameCount(int from)
	{
		// With 8 frames and from 2, frames 2 to 7 are checked.
		int free = 0;
		for (int i = from; i < frames.length; i++)
		{
			if (frames[i].getPage() == null)
			{
				free++;
			}
		}
		return free;
	}
}
