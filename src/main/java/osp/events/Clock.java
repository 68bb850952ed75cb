/*
 * Keeps pending events in a priority queue and runs them in order, moving the clock to each
 * event's time as it starts. Handlers call insertEvent to schedule more work. The engine lock
 * makes each event finish, or pass the lock on, before the next one starts.
 */
package osp.events;

import java.util.PriorityQueue;

/**
 * The discrete-event clock. Events run one at a time: each takes the engine lock first, and its
 * handler (or the real thread it hands the lock to) unlocks it.
 */
public class Clock
{
	public final Lock engineLock = new Lock();
	public final Lock displayLock = new Lock();

	private final PriorityQueue<EventInfo> queue = new PriorityQueue<EventInfo>();
	private long time = 0;
	/**
	 * Events due at the same time run in the order they were inserted, because this counter grows
	 * by one per insertion.
	 */
	private long inserted = 0;

	public synchronized long getTime()
	{
		return time;
	}

	/**
	 * Adds a generator; it first fires one interval from now.
	 */
	public void addEvent(EventGenerator generator, String name)
	{
		generator.name = name;
		insertEvent(generator, name, generator.interval);
	}

	/**
	 * Adds a one-shot event after the given delay.
	 */
	public synchronized void insertEvent(EventHandler handler, String name, long delay)
	{
		queue.add(new EventInfo(time + delay, inserted++, handler, name));
	}

	/**
	 * Runs the events due up to the given time, in time order and, at the same time, in order of
	 * insertion. Returns holding the engine lock, once the last event has released it.
	 */
	public void run(long length)
	{
		while (true)
		{
			// Blocks until the previous handler, or the real thread it handed the lock to, has
			// unlocked.
			engineLock.lock();
			EventInfo next;
			synchronized (this)
			{
				next = queue.peek();
				if (next == null || next.time > length)
				{
					return;
				}
				queue.poll();
				time = next.time;
			}
			// Called outside the monitor, so handlers and real threads can insert events while it
			// runs.
			next.handler.handleEvent();
		}
	}
}
