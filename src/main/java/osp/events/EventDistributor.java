/*
 * Routes each event to a single handler, picked by a random draw against cumulative percentages.
 */
package osp.events;

import java.util.Vector;

import osp.util.Config;

/**
 * Passes each event to one of its handlers, each chosen with its percentage.
 */
public class EventDistributor implements EventHandler
{
	private final Vector<Integer> percentages = new Vector<Integer>();
	private final Vector<EventHandler> handlers = new Vector<EventHandler>();

	public void add(int percentage, EventHandler handler, String name)
	{
		percentages.addElement(percentage);
		handlers.addElement(handler);
	}

	public void handleEvent()
	{
		// Shares accumulate: with 30 and 50, a draw of 40 is not under 30 but is under 80, so the
		// second handler runs.
		int draw = Config.random.nextInt(99, 0);
		int share = 0;
		for (int i = 0; i < handlers.size(); i++)
		{
			share += percentages.elementAt(i);
			if (draw < share)
			{
				handlers.elementAt(i).handleEvent();
				return;
			}
		}
		// A draw past all shares runs no handler, so the lock is released here.
		Config.clock.engineLock.unlock();
	}
}
