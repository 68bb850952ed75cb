/*
 * Closes a randomly chosen open file of the running task and logs the returned status. The read
 * and write events also use randomOpenFile to pick their files.
 */
package osp.filesys;

import java.util.Vector;

/**
 * Closes an open file of the running task.
 */
class CloseFileEvent extends osp.util.Config implements osp.events.EventHandler
{
	public void handleEvent()
	{
		osp.files.OpenFile file = randomOpenFile();
		if (file != null)
		{
			osp.util.Log.info(this, "close(" + file + ") returns "
					+ osp.util.KernelObject.statusToString(file.close()));
		}
		// Unlocks even when nothing was closed.
		clock.engineLock.unlock();
	}

	/**
	 * An open file of the running task other than its swap file, or null.
	 */
	static osp.files.OpenFile randomOpenFile()
	{
		osp.threads.Thread running = Scheduler.running();
		if (running == null)
		{
			return null;
		}
		Task task = running.getTask();
		// Works on a copy, so excluding the swap file leaves the task's own list intact.
		Vector files = new Vector(task.openFiles);
		files.removeElement(task.getSwapFile());
		return files.isEmpty() ? null
				: (osp.files.OpenFile) files.elementAt(random.nextInt(files.size() - 1, 0));
	}
}
