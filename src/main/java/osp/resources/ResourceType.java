/*
 * Implements resource allocation over the inherited per-thread allocated, available and claim
 * values. doAcquire grants, denies or suspends a request. Suspended requests wait in one static
 * list shared by all resources, and every doRelease or doGiveupResources rescans that list through
 * grantSuspended. isSafe and findDeadlocked both simulate threads finishing on a work copy of the
 * counts, built by available and allocation. init empties the shared list, so it belongs before
 * any request.
 */
package osp.resources;

import java.util.Collections;
import java.util.Vector;

import osp.filesys.IflThread;
import osp.filesys.Resource;
import osp.memory.Kernel;
import osp.threads.Thread;

/**
 * The kernel's resources, with deadlock avoidance (banker's algorithm, mode 0) or deadlock
 * detection and recovery (mode 1). Keeps its own tables through the student values of Resource
 * and its own list of suspended requests.
 */
public class ResourceType extends Resource
{
	/**
	 * Holds the waiting requests of all resources in the order they were suspended; grantSuspended
	 * scans it from the front, so older requests are checked first.
	 */
	private static Vector suspended = new Vector();

	public ResourceType(int total)
	{
		super(total);
	}

	public static void init()
	{
		suspended = new Vector();
	}

	/**
	 * A request of the running thread: null past the total; in avoidance mode denied past the
	 * claim and suspended when it does not fit or is unsafe; in detection mode suspended when it
	 * does not fit; else granted.
	 */
	public RequestBlock doAcquire(int amount)
	{
		Thread thread = Kernel.getPTBR().getTask().getCurrentThread();
		// With a total of 3, a thread holding 2 that asks for 2 more gets null, since it could
		// never hold 4.
		if (getStudentAllocated(thread) + amount > getTotal())
		{
			return null;
		}
		RequestBlock rrb = new RequestBlock(thread, this, amount);
		// A request past the claim is denied outright with status 0 and no suspension; isSafe
		// would reject it anyway.
		if (getDeadlockMode() == 0 && getStudentAllocated(thread) + amount > getMaxClaim(thread))
		{
			rrb.setStatus(0);
		}
		else if (amount <= getStudentAvailable()
				&& (getDeadlockMode() == 1 || isSafe(thread, this, amount)))
		{
			grant(rrb);
		}
		else
		{
			rrb.setStatus(1);
			suspended.addElement(rrb);
			// suspend blocks the caller's real thread, so doAcquire returns only once
			// grantSuspended grants the request or the thread is killed.
			thread.suspend(rrb);
		}
		return rrb;
	}

	public void doRelease(int amount)
	{
		Thread thread = Kernel.getPTBR().getTask().getCurrentThread();
		setStudentAllocated(thread, getStudentAllocated(thread) - amount);
		setStudentAvailable(getStudentAvailable() + amount);
		// The freed instances may let waiting requests through, on this resource or any other.
		grantSuspended();
	}

	/**
	 * Frees all that a killed thread holds and drops its suspended request.
	 */
	public static void doGiveupResources(Thread thread)
	{
		for (int i = 0; i < ResourceTable.count(); i++)
		{
			ResourceType resource = ResourceTable.getResource(i);
			resource.setStudentAvailable(resource.getStudentAvailable()
					+ resource.getStudentAllocated(thread));
			resource.setStudentAllocated(thread, 0);
		}
		// Runs backwards so that removing an element does not shift the next one to be checked.
		for (int i = suspended.size() - 1; i >= 0; i--)
		{
			if (((RequestBlock) suspended.elementAt(i)).getThread() == thread)
			{
				suspended.removeElementAt(i);
			}
		}
		grantSuspended();
	}

	/**
	 * Null when no thread is deadlocked; else kills the lightest deadlocked thread (weight = id),
	 * one at a time, until no deadlock is left, and returns the deadlocked threads.
	 */
	public static Vector doDeadlockDetection()
	{
		Vector deadlocked = findDeadlocked();
		// The first deadlocked set is what gets returned, while the loop recomputes after every
		// kill. It ends only when findDeadlocked finds no deadlock, so each kill must free the
		// victim's holdings.
		for (Vector left = deadlocked; left != null; left = findDeadlocked())
		{
			((Thread) Collections.min(left, (a, b) -> ((Thread) a).getId() - ((Thread) b).getId()))
					.kill();
		}
		return deadlocked;
	}

	/**
	 * The threads that hold instances and can never finish, or null.
	 */
	private static Vector findDeadlocked()
	{
		int[] work = available();
		Vector holding = new Vector();
		for (int i = 0; i < IflThread.allThreads.size(); i++)
		{
			Thread thread = (Thread) IflThread.allThreads.elementAt(i);
			// Threads holding nothing cannot be part of a deadlock; the extra last slot of
			// allocation is the thread's total held.
			if (allocation(thread)[work.length] > 0)
			{
				holding.addElement(thread);
			}
		}
		boolean finished = true;
		while (finished)
		{
			finished = false;
			// After each removal the scan starts again from the front, because the larger work may
			// now satisfy a thread checked earlier.
			for (int i = 0; i < holding.size() && !finished; i++)
			{
				Thread thread = (Thread) holding.elementAt(i);
				RequestBlock rrb = suspendedOf(thread);
				// A holder with no waiting request, or whose request fits in work, is assumed to
				// finish and return everything it holds. For example, with 1 instance free and the
				// thread waiting for 1, it finishes and its holdings are added to work.
				if (rrb == null || rrb.getQuantity() <= work[rrb.getResource().getId()])
				{
					release(work, allocation(thread));
					holding.removeElementAt(i);
					finished = true;
				}
			}
		}
		// The threads still left when no more can finish are the deadlocked ones.
		return holding.isEmpty() ? null : holding;
	}

	/**
	 * What the thread holds of each resource, and the total at the end.
	 */
	private static int[] allocation(Thread thread)
	{
		// One extra slot holds the total: with two resources and holdings of 1 and 2, the result
		// is {1, 2, 3}.
		int[] held = new int[ResourceTable.count() + 1];
		for (int r = 0; r < held.length - 1; r++)
		{
			held[r] = ResourceTable.getResource(r).getStudentAllocated(thread);
			held[held.length - 1] += held[r];
		}
		return held;
	}

	/**
	 * The available instances of each resource.
	 */
	private static int[] available()
	{
		int[] work = new int[ResourceTable.count()];
		for (int r = 0; r < work.length; r++)
		{
			work[r] = ResourceTable.getResource(r).getStudentAvailable();
		}
		return work;
	}

	private static void release(int[] work, int[] held)
	{
		for (int r = 0; r < work.length; r++)
		{
			work[r] += held[r];
		}
	}

	private static RequestBlock suspendedOf(Thread thread)
	{
		for (int i = 0; i < suspended.size(); i++)
		{
			if (((RequestBlock) suspended.elementAt(i)).getThread() == thread)
			{
				return (RequestBlock) suspended.elementAt(i);
			}
		}
		return null;
	}

	/**
	 * Banker's algorithm: after the grant, every live thread can still get its claim in some
	 * order.
	 */
	private static boolean isSafe(Thread requester, ResourceType resource, int amount)
	{
		// A grant that would take the requester past its claim is never safe.
		if (resource.getStudentAllocated(requester) + amount > resource.getMaxClaim(requester))
		{
			return false;
		}
		int[] work = available();
		// Work starts as if the grant had already happened: the amount leaves available here and
		// is added to the requester's holding below.
		work[resource.getId()] -= amount;
		Vector left = new Vector(IflThread.allThreads);
		boolean finished = true;
		while (finished && !left.isEmpty())
		{
			finished = false;
			for (int i = 0; i < left.size() && !finished; i++)
			{
				Thread thread = (Thread) left.elementAt(i);
				int[] held = allocation(thread);
				if (thread == requester)
				{
					held[resource.getId()] += amount;
				}
				finished = true;
				for (int r = 0; r < work.length; r++)
				{
					// A thread can finish only if, for every resource, its claim minus its holding
					// fits in work.
					finished &= ResourceTable.getResource(r).getMaxClaim(thread) - held[r] <= work[r];
				}
				if (finished)
				{
					release(work, held);
					left.removeElementAt(i);
				}
			}
		}
		// Take a total of 3, thread b holding 1 of claim 3, and thread c asking for 1 of claim 3.
		// Work becomes 1 while each needs 2, so the grant is unsafe. Once b has released, work
		// after the grant is 2; c needs 2 and finishes, work reaches 3 and b finishes, so the
		// grant is safe.
		return left.isEmpty();
	}

	private void grant(RequestBlock rrb)
	{
		setStudentAllocated(rrb.getThread(), getStudentAllocated(rrb.getThread()) + rrb.getQuantity());
		setStudentAvailable(getStudentAvailable() - rrb.getQuantity());
		// Status 2 marks the request Granted.
		rrb.setStatus(2);
	}

	/**
	 * Grants every suspended request that now fits (and is safe, in avoidance mode), and resumes
	 * its thread.
	 */
	private static void grantSuspended()
	{
		for (int i = 0; i < suspended.size(); i++)
		{
			RequestBlock rrb = (RequestBlock) suspended.elementAt(i);
			ResourceType resource = rrb.getResource();
			if (rrb.getQuantity() <= resource.getStudentAvailable() && (getDeadlockMode() == 1
					|| isSafe(rrb.getThread(), resource, rrb.getQuantity())))
			{
				// A grant removes an entry and changes availability. Setting i to -1 below lets
				// the loop increment restart the scan at 0, so the method returns only after a
				// full pass grants nothing.
				suspended.removeElementAt(i);
				resource.grant(rrb);
				resource.resumeSuspended(rrb);
				rrb.notifyThreads();
				// an earlier request may have become safe
				i = -1;
			}
		}
	}
}
