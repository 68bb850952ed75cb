/*
 * Records one resource request: the requesting thread, the resource, the amount, and an outcome
 * that ResourceType sets to 0 (Denied), 1 (Suspended) or 2 (Granted). Being an event, it is also
 * what a suspended thread waits on.
 */
package osp.resources;

import osp.threads.Thread;

/**
 * A request of a thread for a quantity of a resource; the thread waits on it while suspended.
 */
public class RequestBlock extends osp.events.Event
{
	private final Thread thread;
	private final ResourceType resource;
	private final int quantity;
	/**
	 * Starts at 0, the code KernelObject names Denied.
	 */
	private int status = 0;

	public RequestBlock(Thread thread, ResourceType resource, int quantity)
	{
		this.thread = thread;
		this.resource = resource;
		this.quantity = quantity;
	}

	public Thread getThread()
	{
		return thread;
	}

	public ResourceType getResource()
	{
		return resource;
	}

	public int getQuantity()
	{
		return quantity;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	@Override
	public String toString()
	{
		// The resource may be null, which prints as the word null instead of an id.
		return "RRB(" + thread + "," + (resource == null ? "null" : "" + resource.getId()) + ","
				+ quantity + "," + statusToString(status) + ")";
	}
}
