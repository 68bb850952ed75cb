/*
 * When a thread is running, scans Resource.grantedRrbs for the first request block whose thread
 * belongs to the running thread's task, still has some of that resource allocated and has a
 * nonzero quantity. It removes that block and releases its quantity, so at most one block is
 * released per event. Blocks whose thread has status 22 are dropped from the list during the scan.
 * The engine lock is released in every case.
 */
package osp.filesys;

class ResourceReleaseEvent extends osp.util.Config implements osp.events.EventHandler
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
			// resource release event
			osp.util.Log.debug(this, "Resource Release Event occurs");
            boolean releaseFlag=false;
            osp.resources.RequestBlock rrb=null;
            int i=0;
            while(true)
			{
				if(i<Resource.grantedRrbs.size())
				{
					rrb=(osp.resources.RequestBlock) Resource.grantedRrbs.get(i);
					if (rrb.getThread().getStatus() ==22)
					{
						// Removing the block shifts the next one into slot i, so the index is not
						// advanced here.
						Resource.grantedRrbs.remove(rrb);
						continue;
					}
					
					osp.threads.Thread t = rrb.getThread();
					if(rrb.getResource().getAllocated(t)==0)
					{
						i++;
						continue;
					}
					if (t.getStatus() ==22)
					{
						i++;
						continue;
					}
					if(rrb.getQuantity()==0)
					{
						i++;
						continue;
					}
					if(t.getTask()==RunningThread.getTask())
					{
						releaseFlag=true;
					}
					else
					{
						i++;
						continue;
					}
					
				}
				
				// Reached either right after a match or once i passes the end of the list. Only a
				// match sets releaseFlag; otherwise the loop logs and stops.
				if(releaseFlag)
				{
				Resource.grantedRrbs.remove(rrb);
				rrb.getResource().release2(rrb.getQuantity());
				break;
				
				}
				else
				{
					osp.util.Log.debug(this, RunningThread + " does not own resources");
					break;
				}

			}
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
