/*
 * A recurring event that reschedules itself each time it fires and then calls each added handler
 * in turn, giving each handler the engine lock.
 */
package osp.events;

import java.util.Vector;

import osp.util.Config;

/**
 * Fires once every interval and passes the event to each handler added.
 */
public class EventGenerator implements EventHandler
{
	final long interval;
	String name;
	private final Vector<EventHandler> handlers = new Vector<EventHandler>();

	public EventGenerator(long interval)
	{
		this.interval = interval;
	}

	public void add(EventHandler handler, String name)
	{
		handlers.addElement(handler);
	}

	protected boolean ready()
	{
		return true;
	}

	public void handleEvent()
	{
		// Rescheduled before the checks, so the generator keeps firing even when it is not ready.
		Config.clock.insertEvent(this, name, interval);
		if (!ready() || handlers.isEmpty())
		{
			Config.clock.engineLock.unlock();
			return;
		}
		for (int i = 0; i < handlers.size(); i++)
		{
			// each handler releases the lock it was given
			if (i > 0)
			{
				// Waits until the previous handler, or its real thread, has released the lock.
				Config.clock.engineLock.lock();
			}
			handlers.elementAt(i).handleEvent();
		}
	}
}
