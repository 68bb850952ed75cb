/*
 * Implements the task lifetime. doCreate first checks free frames, then builds the page table,
 * puts every page in a free frame, creates and opens a swap file named after the task id, and
 * creates the task's single thread; doKill undoes all of this. The three vectors hold the task's
 * threads, ports and open files; the add and remove methods keep them and return 100 (SUCCESS) or
 * 101 (FAILURE).
 */
package osp.tasks;

import java.util.Vector;

import osp.files.MountTable;
import osp.files.OpenFile;
import osp.filesys.FileSys;
import osp.filesys.IflFrame;
import osp.filesys.IflThread;
import osp.memory.Kernel;
import osp.memory.PageTable;
import osp.ports.PortCB;
import osp.threads.Thread;

/**
 * The kernel's tasks: each has a page table whose pages all sit in frames, a swap file
 * /vm/&lt;id&gt; and one thread.
 */
public class Task extends osp.filesys.Task
{
	private final Vector threadList = new Vector();
	private final Vector portList = new Vector();
	private final Vector fileList = new Vector();

	/**
	 * The kernel keeps no state of its own across tasks.
	 */
	public static void init()
	{
	}

	/**
	 * Creates a task, or returns null, before constructing anything, when memory cannot hold its
	 * pages.
	 */
	public static Task doCreate()
	{
		int pages = 1 << Kernel.getPageAddressBits();
		if (Kernel.getFreeFrameCount(0) < pages)
		{
			return null;
		}
		Task task = new Task();
		PageTable table = new PageTable(task);
		task.setPageTable(table);
		int frame = 0;
		for (int i = 0; i < pages; i++)
		{
			// frame is not reset between pages, so the scan only moves forward; it relies on the
			// free-frame check above to find a free frame for every page.
			while (Kernel.getFrame(frame).getPage() != null)
			{
				frame++;
			}
			Kernel.getFrame(frame).setPage(table.pages[i]);
		}
		task.setCreationTime(osp.util.Config.clock.getTime());
		task.setStatus(0);

		String swap = "/vm/" + task.getId();
		// With 4 pages and a block size of 512, the swap file gets 2048 bytes, one block per page.
		FileSys.create2(swap, pages * MountTable.blockSize);
		task.setSwapFile(OpenFile.open(swap, task));
		Thread.create(task);
		return task;
	}

	/**
	 * Kills the threads, destroys the ports, closes the files, deletes the swap file and frees
	 * the frames.
	 */
	public void doKill()
	{
		// Each list is copied, since a kill, destroy or close may remove entries from the list
		// being walked.
		Vector threads = new Vector(threadList);
		for (int i = 0; i < threads.size(); i++)
		{
			((Thread) threads.elementAt(i)).kill();
		}
		Vector ports = new Vector(portList);
		for (int i = 0; i < ports.size(); i++)
		{
			((PortCB) ports.elementAt(i)).destroy2();
		}
		Vector files = new Vector(fileList);
		for (int i = 0; i < files.size(); i++)
		{
			((OpenFile) files.elementAt(i)).close();
		}
		FileSys.delete2("/vm/" + getId());
		for (int i = 0; i < Kernel.getFrameCount(); i++)
		{
			IflFrame frame = Kernel.getFrame(i);
			if (frame.getOwnerTask() == this)
			{
				// Frames are found by their owner task rather than through the page table, and
				// emptied by clearing their page.
				frame.setPage(null);
			}
		}
		// 1 is the status that KernelObject.statusString names TaskTerm.
		setStatus(1);
	}

	public int doCountPorts()
	{
		return portList.size();
	}

	public int doAddPort(PortCB port)
	{
		// Caps ports at maxPortsPerTask; create in PortCB checks the same count before building a
		// port.
		if (portList.size() >= PortCB.maxPortsPerTask)
		{
			return 101;
		}
		portList.addElement(port);
		return 100;
	}

	public int doRemovePort(PortCB port)
	{
		return portList.removeElement(port) ? 100 : 101;
	}

	public int doGetThreadCount()
	{
		return threadList.size();
	}

	public int doAddThread(Thread thread)
	{
		if (threadList.size() >= IflThread.maxThreadsPerTask)
		{
			return 101;
		}
		threadList.addElement(thread);
		return 100;
	}

	public int doRemoveThread(Thread thread)
	{
		return threadList.removeElement(thread) ? 100 : 101;
	}

	public void doAddFile(OpenFile file)
	{
		fileList.addElement(file);
	}

	public int doRemoveFile(OpenFile file)
	{
		return fileList.removeElement(file) ? 100 : 101;
	}
}
