/*
 * When a thread is running, picks two random paths, strips one trailing slash from each, and asks
 * FileSys.link2 to link the first path to the second. In every case it then releases the clock's
 * engine lock.
 */
package osp.filesys;

class LinkFileEvent extends osp.util.Config implements osp.events.EventHandler
{
	public void handleEvent()
	{
		// the event does nothing when no thread is running
		osp.threads.Thread RunningThread = null;
		try
		{
			RunningThread = osp.memory.Kernel.getPTBR().getTask().getCurrentThread();
		}
		catch (NullPointerException e)
		{
			// normal; there is no current task

		}

		if (RunningThread != null)
		{
			String inputPath = FileSys.randomPath(0.9);
			if (inputPath.endsWith("/"))
			{
				inputPath = inputPath.substring(0, inputPath.length() - 1);
			}

			String outputPath = FileSys.randomPath(0.1);
			if (outputPath.endsWith("/"))
			{
				outputPath = outputPath.substring(0, outputPath.length() - 1);
			}

			// try and link this file
			osp.util.Log.debug(this, "Link file event occurs");

			// allowAnyName is raised only around this one call and dropped right after it, so
			// other FileSys calls keep their normal name rules.
			FileSys.allowAnyName = true;
			FileSys.link2(inputPath, outputPath);
			FileSys.allowAnyName = false;
		}
		clock.engineLock.unlock();

	}

	public double getTimeDelta(osp.events.EventInfo ei, long count, String comment)
	{
		return 0;
	}

	public void onEventStart(osp.events.EventInfo ei, long count, String comment)
	{

	}

	public int onEventEnd(osp.events.EventInfo ei, long count, String comment)
	{
		return 0;
	}

}
