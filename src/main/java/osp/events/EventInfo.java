/*
 * One queued event, ordered first by due time and then by insertion order.
 */
package osp.events;

/**
 * An entry of the clock: when, in which order of insertion, whom to call.
 */
public class EventInfo implements Comparable<EventInfo>
{
	final long time;
	final long order;
	final EventHandler handler;
	final String name;

	EventInfo(long time, long order, EventHandler handler, String name)
	{
		this.time = time;
		this.order = order;
		this.handler = handler;
		this.name = name;
	}

	public int compareTo(EventInfo other)
	{
		// Insertion order breaks ties, because PriorityQueue alone gives no order among equal
		// times.
		return time != other.time ? Long.compare(time, other.time) : Long.compare(order, other.order);
	}
}
