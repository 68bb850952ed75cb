package osp.filesys;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import osp.resources.ResourceTable;
import osp.resources.ResourceType;

public class Resource extends osp.util.KernelObject {

	private static int instanceCounter = 0;
	private int resourceId = 0;
	private int totalInstances;
	private int availableInstances;
	private static int defaultCapacity = 20;
	private static int resourceCount = 0;
	private static int threadTableSize;
	
	// Parameters of the simulated system, read by loadConfiguration(),
	// and counters of handled acquire and release requests
	public static int deadlockMode;
	public static int detectionInterval;
	public static int maxResourceInstance;
	public static int eventPercentage = 0;
	public static int acquirePercentage = 0;
	public static int releasePercentage = 0;
	public static int acquireCount = 0;
	public static int releaseCount = 0;

	/**
	 * These per-thread arrays take their length from threadTableSize when the object is
	 * constructed, so initialize() must set it before any Resource is built. Thread ids index them
	 * and must stay below that length.
	 */
	private int[] maxClaim = new int[threadTableSize];
	private int[] allocated = new int[threadTableSize];
	private int studentAvailable;
	private int[] studentAllocated = new int[threadTableSize];
	static Vector grantedRrbs = new Vector();
	/**
	 * Holds one entry per known thread, keyed by thread. findThread searches only these keys, so a
	 * thread missing from this table is left out of the allocation, safety and detection tables.
	 */
	static Hashtable suspendedRrbs = new Hashtable();
	/**
	 * Shared value for threads with no suspended request. Entries whose thread is null are skipped
	 * when values are scanned. A quantity of zero marks a thread as not waiting in
	 * findDeadlockedThreads.
	 */
	private static osp.resources.RequestBlock placeholderRrb = 
				new osp.resources.RequestBlock(null, null, 0);

	/**
	 * The constructor creates a resource with a given total number of
	 * resource instances; the number of available resource instances will
	 * be equal to the total number.
	 * 
	 * @param total Total number of instances in this resource
	 */
	public Resource(int total) {

		// set up a unique resource id
		resourceId = instanceCounter++;
		// Ids count up from 0 in creation order. Per-resource arrays are indexed by getId(), so
		// creation order must match ResourceTable order.
		totalInstances = total;
		availableInstances = total;
		// The student-side count starts equal to the OSP-side count, so both agree before any
		// request.
		studentAvailable = total;
	}

	public static void initialize() {

		// Every per-thread table is sized from this product. For example, with 4 tasks and a
		// factor of 2 it is 4 * 2 * 20 = 160 slots.
		threadTableSize = Task.maxTasks *
				IflThread.maxThreadsPerTask *
				defaultCapacity;

		acquireCount = 0;
		releaseCount = 0;


		ResourceTable.init();
		ResourceType.init();

		if (deadlockMode == 1)
			osp.util.Log.info("osp.IFLModules.ResourceCB", 
					"Deadlock handling mode: Detection");
		else
			osp.util.Log.info("osp.IFLModules.ResourceCB", 
					"Deadlock handling mode: Avoidance");

		for (int i = 0; i < resourceCount; i++)
			osp.util.Log.debug("osp.IFLModules.ResourceCB", 
					"totalRsc[" + i + "]=" + ResourceTable.getResource(i).getTotal());
	}

	/**
	 * DetectionInterval is read only in detection mode and otherwise keeps its earlier value. The
	 * loaded values are already assigned when validatePercentages throws.
	 */
	public static final void loadConfiguration() throws osp.util.ConfigException {

		// Enter the deadlock handling mode
		deadlockMode = osp.util.Config.parameters.getInt("Resources",
		"DeadlockMethod");

		// Set the deadlock detection interval
		if (getDeadlockMode() == 1)
			detectionInterval =
				osp.util.Config.parameters.getInt("Resources",
				"DetectionInterval");

		// Enter the maximum number of resource instance 
		maxResourceInstance =
			osp.util.Config.parameters.getInt("Resources",
			"MaxResourceInstance");

		// Set up a resource table
		resourceCount =
			osp.util.Config.parameters.getInt("Resources", "ResourceTableSize");

		// Fill this table
		ResourceTable.build(resourceCount);

		// Enter percentage of resource-related events as part of the 
		// total event mix.
		eventPercentage = osp.util.Config.parameters.getInt("General",
		"ResourceEventPercentage");

		// Enter percentage of acquire resource events as part of the  
		// resource-related event mix.
		acquirePercentage =
			osp.util.Config.parameters.getInt("Resources",
			"ResourceAcquirePercentage");

		// Enter percentage of release resource events as part of the 
		// resource-related event mix.
		releasePercentage =
			osp.util.Config.parameters.getInt("Resources",
			"ResourceReleasePercentage");

		// Check for percentage errors.
		// acquire + release percentage must add up to 100%.
		validatePercentages();
	}

	/**
	 * Validate event percentage feature value 
	 * 
	 * @throws osp.util.RangeException
	 * @throws osp.util.SumException
	 */
	public static void validatePercentages() throws osp.util.RangeException, osp.util.SumException {

		// Check range between 0 and 100
		if (eventPercentage < 0 || eventPercentage > 100) {
			throw new osp.util.RangeException("Resources",
					"ResourceEventPercentage",
					0,
					100);
		}
		if (acquirePercentage < 0 || acquirePercentage > 100) {
			throw new osp.util.RangeException("Resources",
					"ResourceAcquirePercentage",
					0,
					100);
		}
		if (releasePercentage < 0 || releasePercentage > 100) {
			throw new osp.util.RangeException("Resources",
					"ResourceReleasePercentage",
					0,
					100);
		}

		// For example, 60 and 40 pass, while 60 and 50 throw SumException.
		if (acquirePercentage + releasePercentage != 100) {
			String keys[] = {"ResourceAcquirePercentage", "ResourceReleasePercentage"};
			throw new osp.util.SumException("Resources", keys, 100.0);
		}
	}

	/**
	 * The generator interval is eventInterval * 100 / eventPercentage in integer arithmetic. For
	 * example, 10 * 100 / 25 = 40.
	 */
	public static final void registerEventGenerators() {

		// With no resource events, no generator and no deadlock detection are scheduled.
		if (eventPercentage == 0) return;

		// Resource-related events are only a sub-set of the total 
		// event mix, so the generator's event interval is
		// 100 * eventInterval / eventPercentage.

		osp.events.EventGenerator resourceEventGenerator =
			new osp.events.EventGenerator(osp.util.Config.eventInterval
					* 100
					/ eventPercentage); // give the generator appropriate event interval. 


		// add the deadlock detection event to the OSP event tree
		if (getDeadlockMode() == 1) {

			// A failure here is only printed, and the resource generator is still registered.
			try {
				DeadlockDetectionEvent ddEvent =
					new DeadlockDetectionEvent(detectionInterval);
				osp.util.Config.clock.addEvent(ddEvent,
						"Deadlock Detection Event");
			} catch (Exception e) {
				System.err.println("Exception while adding Deadlock " +
						"Detection Daemon to the OSP 2 Event Tree: " + e);
			}
		}

		// At this point we register the event generator as one of  
		// the nodes in the Event Tree. Any resource event generated by
		// this generator will be delivered to the resource event
		// distributor (which is explained next).
		osp.util.Config.clock.addEvent(resourceEventGenerator,
				"Resource Event Generator");

		// Create an event distributor
		osp.events.EventDistributor resourceEventDistributor =
			new osp.events.EventDistributor();

		// Register the resource event distributor as a child of 
		// the resource event generator.
		resourceEventGenerator.add(resourceEventDistributor,
				"Resource Event Distributor");

		// Create each resource-based event.
		AcquireResourceEvent acquireEvent = new AcquireResourceEvent();

		// Add the acquire event to the distributor with 
		// acquirePercentage as its share.
		resourceEventDistributor.add(acquirePercentage,
				acquireEvent,
		"Acquire resource event callback");

		ResourceReleaseEvent releaseEvent = new ResourceReleaseEvent();

		// Add the release event to the distributor with 
		// releasePercentage as its share.
		resourceEventDistributor.add(releasePercentage,
				releaseEvent,
		"Release resource event callback");
	}

	/**
	 * This compares the student-side copies against the OSP values for the resource and the
	 * thread. Killed threads are not checked.
	 */
	public final void checkConsistency(osp.threads.Thread thread) {

		// status 22: the thread has been killed
		if (thread.getStatus() == 22) return;

		// Force a consistency check
		int student;
		int ospValue;

		// Check for discrepance in the total number of allocated instances
		// of the resource - holds_and_thread_dies failure
		student = getStudentAvailable();
		ospValue = getAvailable();

		if (student != ospValue) {
			osp.util.Log.error(this, this + ": Discrepancy in the number " +
					"of available resource instances\n\t " +
					" OSP value: " + ospValue +
					"\n\t  Student value: " + student);
		}

		// Check discrepancy in the allocation table
		student = getStudentAllocated(thread);
		ospValue = getAllocated(thread);
		if (student != ospValue)
			osp.util.Log.error(this, this + ": Discrepancy in the number " +
					"of instances allocated to " + thread +
					"\n\t  OSP value: " + ospValue +
					"\n\t  student value: " + student);
	}

	public final int getId() {
		return resourceId;
	}

	protected final int getAvailable() {
		return availableInstances;
	}

	protected final int getAllocated(osp.threads.Thread thread) {
		return allocated[thread.getId()];
	}

	// Setters of the OSP-side available and allocated values
	protected final void setAvailable2(int available) {
		availableInstances = available;
	}

	protected final void setAllocated2(osp.threads.Thread thread,
			int allocatedAmount) {
		allocated[thread.getId()] = allocatedAmount;
	}

	public final int getTotal() {
		return totalInstances;
	}

	public final int getStudentAvailable() {
		return studentAvailable;
	}

	public final int getStudentAllocated(osp.threads.Thread thread) {

		return studentAllocated[thread.getId()];
	}

	public final void setStudentAvailable(int available) {
		if (available < 0)
			osp.util.Log.error(this,
					"In setAvailable(" + this + "," + available + "): " +
			"Number of available instances must be >= 0");
		if (available > getTotal())
			osp.util.Log.error(this,
					"In setAvailable(" + this + "," +
					available + "): Number of " +
					"available instances must not exceed " +
					getTotal() + " -- the maximum requirement " +
			"for this thread");

		studentAvailable = available;
	}

	public final void setStudentAllocated(osp.threads.Thread thread,  int allocated) {
		if (allocated < 0)
			osp.util.Log.error(this, 
					"In setAllocated(" + this + "," +
					allocated + "): Number of allocated instances " +
			"must be >= 0");
		// The limit is the total, lowered to the thread's claim only in avoidance mode.
		int limit = getTotal();
		// For deadlock avoidance only
		if (getDeadlockMode() == 0 &&
				limit > getMaxClaim(thread))
			limit = getMaxClaim(thread);

		if (allocated > limit)
			osp.util.Log.error(this, 
					"In setAllocated(" + this + "," +
					allocated + "): Number of allocated " +
					"instances must not exceed " +
					limit + " -- the maximum requirement for this " +
			"thread");

		studentAllocated[thread.getId()] = allocated;
	}

	public final int getMaxClaim(osp.threads.Thread thread) {

		return maxClaim[thread.getId()];
	}

	/*
	 * A claim above the total, or not above zero, is set to the total.
	 */
	void setMaxClaim(osp.threads.Thread thread, int requested) {
		// Example with a total of 5: a claim of 8 gives a warning and becomes 5, 0 or -1 becomes
		// 5, and 3 stays 3.
		if (requested > getTotal()) {
			osp.util.Log.warn(this, 
					"Requested amount " + requested +
					" of " + this + " exceeds the total " +
			getTotal());
			maxClaim[thread.getId()] = getTotal();
		} else if (requested <= 0) {
			maxClaim[thread.getId()] = getTotal();
		} else
			maxClaim[thread.getId()] = requested;

	}

	public final String toString() {
		return "ResourceCB(" +
		"Id(" + resourceId + ")," +
		"Total(" + getTotal() + ")," +
		"Avail(" + getAvailable() + "))";

	}

	/*
	 * This resource is cast to ResourceType to call the student's
	 * do_acquire.
	 */
	public final void acquire(int amount) {
		// Killed threads' pending requests are replaced first so that they do not count in the
		// checks below.
		removeKilledThreads(suspendedRrbs);
		osp.threads.Thread thread = null;
		osp.resources.RequestBlock rrb = null;
		try {
			thread = osp.memory.Kernel.getPTBR().getTask().getCurrentThread();
		} catch (NullPointerException e) {}

		osp.util.Log.info(this, thread + " acquires " + amount +
				" instances of " + this);
		checkConsistency(thread);

		int threadStatus = thread.getStatus();

		// If the thread has not got any existing suspended RRB, we need to
		// create a dummy entry, to keep track of this thread.
		if (!suspendedRrbs.containsKey(thread) && 
				threadStatus != 22)
			suspendedRrbs.put(thread, placeholderRrb);

		// A request that would take the thread's holdings past the total must make do_acquire
		// return null.
		boolean errorExpected = false;

		// Dealing with the null return from do_acquire() 
		if (getStudentAllocated(thread) + amount > getTotal()) {

			osp.util.Log.info(this, thread + 
					" requests " + amount +
					" instances of " + this +
					" and holds " + getStudentAllocated(thread) + 
					" instances. This exceeds the total of " +
					getTotal() +
					" for this resource. " +
			"do_acquire must return null");
			errorExpected = true;

		}

		// This works only when this object is a ResourceType.
		rrb = ((ResourceType) this).doAcquire(amount);

		if (errorExpected && rrb != null)
			osp.util.Log.error(this, "do_acquire(" + thread + "," + this +
					"," + amount + ")" +
					": Call was expected to fail but didn't");

		// A null RRB leaves the tables and acquireCount unchanged.
		if (rrb == null) return;

		// A valid request block has been received from the student

		ResourceType resource = rrb.getResource();

		// In detection mode OSP decides the outcome itself. If the amount fits it grants, with RRB
		// status 2 and thread status 21. Otherwise the request is suspended, with RRB status 1 and
		// thread status 30.
		if (getDeadlockMode() == 1) {
			int expectedThreadStatus = 21;
			int expectedRrbStatus = 2;

			// The request can be satisfied
			if (amount <= resource.getAvailable()) {
				int allocated = 
					getAllocated(rrb.getThread()) + 
					rrb.getQuantity();
				resource.setAllocated2(rrb.getThread(), allocated);
				resource.setAvailable2(resource.getAvailable() - rrb.getQuantity());

				grantedRrbs.addElement(rrb);
			} else {
				// The request must be suspended
				expectedThreadStatus = 30;
				expectedRrbStatus = 1;

				// An RRB that is already tracked is not stored again. Otherwise it replaces this
				// thread's placeholder.
				if (!suspendedRrbs.containsValue(rrb))
					suspendedRrbs.put(thread, rrb);
			}

			// Compare the student status of the rrb against the OSP status of that rrb  
			if (rrb.getStatus() != expectedRrbStatus) {
				String studentStatus = statusToString(rrb.getStatus());
				osp.util.Log.error(this, this +
						"Discrepancy in the status of RRB" +
						"\n\t  OSP value: " +
						statusToString(expectedRrbStatus) +
						"\n\t  Student value: " +
						studentStatus);
			}

			// Now compare the student status of the resource requester  
			// against the OSP status of the rrb.tcb 
			if (rrb.getThread().getStatus() != expectedThreadStatus) {
				String studentStatus = statusToString(rrb.getThread().getStatus());
				osp.util.Log.error(this, this +
						": Discrepancy in the status of " +
						rrb.getThread() +
						"\n\t  OSP value: " +
						statusToString(expectedThreadStatus) +
						"\n\t  Student value: " +
						studentStatus);
			}
			acquireCount++;
			checkConsistency(thread);
			osp.util.Log.info(this, "do_acquire() returns " + rrb + 
					", as expected");

			return;

		}

		// This must run before the OSP tables are updated below, because it reads the allocation
		// from before the grant.
		int expectedRrbStatus = isSafeRequest(thread, amount);
		if (rrb.getStatus() == expectedRrbStatus)
			osp.util.Log.info(this, "Leaving do_acquire() with RRB status " +
					statusToString(rrb.getStatus()) + ", as expected");
		else osp.util.Log.error(this, 
				"Leaving do_acquire() with RRB status " +
				statusToString(rrb.getStatus()) +
				", but " + statusToString(expectedRrbStatus) + 
		" is expected");

		// Thread statuses below 30 are treated as not suspended. For any other outcome, the
		// thread's status must match its status before do_acquire.
		if (rrb.getStatus() == 1) {
			// 	If this RRB has not been put into the IFL yet, i.e., 
			// it is not in the suspendedRrbs hashtable, we must put it in
			// to keep track of the suspended threads. Otherwise don't do 
			// anything.
			if (!suspendedRrbs.containsValue(rrb))
				suspendedRrbs.put(thread, rrb);

			// Check that the requesting thread is suspended as well
			if (rrb.getThread().getStatus() < 30)
				osp.util.Log.error(this, rrb.getThread() + " should have been " +
				"suspended");

		} else if (rrb.getThread().getStatus() != threadStatus) {

			// Compare the student status against the OSP status  
			String studentStatus = statusToString(rrb.getThread().getStatus());
			osp.util.Log.error(this, this +
					": Discrepancy in the status of thread" +
					"\n\t  OSP value:" +
					statusToString(threadStatus) +
					"\n\t  Student value: " +
					studentStatus);
		}

		// The request has been satisfied
		if (rrb.getStatus() == 2) {
			// Complete the resource allocation operation
			// Put in allocated values for these resources, to ensure that there 
			// is accurate resource table information for deadlock handling.
			int allocated = getAllocated(rrb.getThread()) + 
							rrb.getQuantity();

			// Only a granted RRB changes the OSP tables. Statuses 0 and 1 leave them as they are.
			resource.setAllocated2(rrb.getThread(), allocated);
			resource.setAvailable2(resource.getAvailable() - rrb.getQuantity());
			grantedRrbs.addElement(rrb);
		}
		checkConsistency(thread);
		acquireCount++;
	}

	/*
	 * Grants a suspended RRB if enough instances are available, and
	 * replaces its entry in the suspended RRB list by the placeholder.
	 */
	protected void resumeSuspended(osp.resources.RequestBlock rrb) {		
		// RRBs that are not tracked as suspended are ignored.
		if (!suspendedRrbs.containsValue(rrb))
			return;

		ResourceType resource = rrb.getResource();

		if (rrb.getQuantity() <=
			rrb.getResource().getAvailable()) {
			int allocated = 
					getAllocated(rrb.getThread()) + rrb.getQuantity();

			resource.setAllocated2(rrb.getThread(), allocated);

			resource.setAvailable2(resource.getAvailable() - rrb.getQuantity());

			grantedRrbs.addElement(rrb);
		}

		// The RRB is removed from the suspended RRB list in any case
		suspendedRrbs.put(rrb.getThread(), placeholderRrb);

		osp.util.Log.debug(this, rrb + 
				" is removed from the IFL queue of suspended RRBs");

	}

	/**
	 * Compares the student's deadlock detection against OSP's, and
	 * checks whether the student's recovery killed threads unnecessarily
	 * or left a deadlock. The OSP resource tables are saved and restored
	 * around these checks.
	 */
	public static void detectAndRecoverDeadlock() {
		osp.util.Log.info("osp.IFLModules.ResourceCB",
				"Entering deadlock detection method");

		// Hashtable.clone copies the table but shares its keys and values. Later puts on the live
		// table do not touch this backup.
		Hashtable savedSuspendedRrbs = (Hashtable) suspendedRrbs.clone();
		// Rows are indexed by thread id. Ids that are not in suspendedRrbs, and killed threads,
		// keep zero rows.
		int savedAllocated[][] = new int[threadTableSize][resourceCount];
		int savedAvailable[] = new int[resourceCount];

		// Back up the expected truth data structures
		for (int i =0; i < resourceCount; i++)
			savedAvailable[i] = ResourceTable.getResource(i).getAvailable();

		for (int i = 0; i < threadTableSize; i++) {
			osp.threads.Thread thread = findThread(suspendedRrbs, i);

			if (thread != null)
				for (int j = 0; j < resourceCount; j++) {
					if (thread != null && 
							thread.getStatus() != 22) 
						savedAllocated[i][j] = 
							ResourceTable.getResource(j).getAllocated(thread);
				}

		}

		// Make two independent calls to the deadlock detection method, 
		// one for the OSP, and one for the student.
		Vector ospLockList = findDeadlockedThreads();
		// OSP detection runs before the student's call because the student's detection and
		// recovery may kill threads and change the tables.
		int ospDeadlocked = 1;
		if (ospLockList == null) {
			ospDeadlocked = 0;
		}

		// The student's method uses the same convention: null means no deadlock.
		Vector studentLockList = ResourceType.doDeadlockDetection();
		int studentDeadlocked = 1;
		if (studentLockList == null)
			studentDeadlocked = 0;

		if (ospDeadlocked != studentDeadlocked) {
			osp.util.Log.debug("osp.IFLModules.ResourceCB",
					"OSP deadlocked: " +
					threadsToString(ospLockList) +
					"\n\t  Student deadlocked: " +
					threadsToString(studentLockList));
			osp.util.Log.error("osp.IFLModules.ResourceCB",
					"After do_deadlockDetection(): Student module says " +
					(studentDeadlocked != 0?
							"deadlock" : "no deadlock") +
					", which is wrong");
		} else {
			if (ospDeadlocked == studentDeadlocked &&
					ospDeadlocked == 0) {
				osp.util.Log.info("osp.IFLModules.ResourceCB",
						"After do_deadlockDetection(): No deadlocks found");
			} else if (ospDeadlocked == studentDeadlocked &&
					ospDeadlocked == 1) {

				osp.util.Log.info("osp.IFLModules.ResourceCB",
						"After do_deadlockDetection(): Deadlock detected " +
						"-- should do recovery");

				Vector lastKilled = new Vector();

				for (int i = 0; i < studentLockList.size(); i++) {
					// Find the lastKilled thread
					osp.threads.Thread thread = (osp.threads.Thread) studentLockList.get(i);

					// The threads killed by the student's recovery are the members of its list
					// that now have the killed status.
					if (thread.getStatus() == 22) {
						lastKilled.addElement(thread);
						osp.util.Log.debug("osp.IFLModules.ResourceCB", "" +
								"Student list of killed threads: " + 
								thread);
					}
				}

				// Now check to ensure that all the killed threads are in fact
				// in deadlockerList
				for (int i = 0; i < lastKilled.size(); i++) {
					osp.threads.Thread thread = (osp.threads.Thread) lastKilled.get(i);
					if (!ospLockList.contains(thread))
						osp.util.Log.error("osp.IFLModules.ResourceCB",
								"Your deadlock recovery has killed " + thread +
						" unnecessarily, since it was not deadlocked");

				}

				// A recovery that killed none of the deadlocked threads left the deadlock in place.
				if (lastKilled.isEmpty()) {
					osp.util.Log.error("osp.IFLModules.ResourceCB",
							"Deadlock remains after do_deadlockRecovery(): " +
					"The recovery algorithm is buggy");
					osp.util.Log.info("osp.IFLModules.ResourceCB",
							"Leaving deadlock detection ");
					return;
				}

				// This state after the student's recovery is saved, the state from before it is
				// restored for the replay below, and the saved state is put back at the end.
				int recoveredAllocated[][] = new int[threadTableSize][resourceCount];
				int recoveredAvailable[] = new int[resourceCount];

				Hashtable recoveredSuspendedRrbs = (Hashtable) suspendedRrbs.clone();

				// Save the state after the student's recovery
				for (int i =0; i < resourceCount; i++)
					recoveredAvailable[i] = ResourceTable.getResource(i).getAvailable();

				for (int i = 0; i < threadTableSize; i++) {
					osp.threads.Thread thread = findThread(suspendedRrbs, i);
					if (thread != null)
						for (int j = 0; j < resourceCount; j++) {
							if (thread != null && 
									thread.getStatus() != 22) 
								recoveredAllocated[i][j] = 
									ResourceTable.getResource(j).getAllocated(thread);
						}
				}

				// Now we restore the values saved before the detection
				suspendedRrbs = savedSuspendedRrbs;
				for (int i = 0; i < resourceCount; i++)
					ResourceTable.getResource(i).setAvailable2(savedAvailable[i]);
				for (int i = 0; i < threadTableSize; i++) {
					osp.threads.Thread thread = findThread(suspendedRrbs, i);

					if (thread != null)
						for (int j = 0; j < resourceCount; j++)
							if (thread != null)
								ResourceTable.getResource(j).setAllocated2(thread, 
										savedAllocated[i][j]);
				}

				// Find the killed thread with the highest weight

				int highestWeight = ((IflThread)lastKilled.get(0)).weight;
				int heaviestIndex = 0;

				for (int i = 1; i < lastKilled.size(); i++) {
					IflThread killed = (IflThread) lastKilled.get(i);
					// The strict comparison keeps the first of several equally heavy threads.
					if (killed.weight > highestWeight) {
						heaviestIndex = i;
						highestWeight = killed.weight;
					}
				}

				// The replay frees every killed thread except the heaviest. If the deadlock is
				// already gone, the heaviest was killed without need.
				osp.threads.Thread heaviestKilled = (osp.threads.Thread) lastKilled.get(heaviestIndex);
				Vector otherKilled = (Vector) lastKilled.clone();
				otherKilled.remove(heaviestKilled);

				// Release the holdings of every other killed thread

				for (int i = 0; i < otherKilled.size(); i++) {

					osp.threads.Thread killedThread = (osp.threads.Thread) otherKilled.get(i);
					osp.util.Log.debug("osp.IFLModules.ResourceCB", "" +
							"Removing " + 
							killedThread +
							" from suspended RRB list to check " +
					"for unnecessarily killed threads");

					// Putting to a key that is already present only replaces its value, so the
					// enumeration carries on over the same keys.
					Enumeration e = suspendedRrbs.keys();

					while (e.hasMoreElements()) {
						osp.threads.Thread thread = (osp.threads.Thread) e.nextElement();

						if (killedThread.getId() == thread.getId())
							suspendedRrbs.put(thread, placeholderRrb);
					}


					// Each holding is added back to available before the allocation is zeroed. The
					// reverse order would add back zero.
					for (int j = 0; j < resourceCount; j++) {
						ResourceType res = ResourceTable.getResource(j);
						res.setAvailable2(res.getAvailable() + 
								res.getAllocated(killedThread));

						res.setAllocated2(killedThread, 0);
					}
				}
				// If a deadlock remains, the last killed thread was needed:
				// release its holdings too and check that the deadlock is gone
				if (findDeadlockedThreads() != null) {
					osp.util.Log.debug("osp.IFLModules.ResourceCB", "" +
							heaviestKilled + " (lastKilled thread):\n\t" +
							" is removed from IFL's suspended RRB list " +
							"to see if it was killed unnecessarily");

					Enumeration e = suspendedRrbs.keys();

					while (e.hasMoreElements()) {
						osp.threads.Thread thread = (osp.threads.Thread) e.nextElement();

						if (heaviestKilled.getId() == thread.getId()) {
							suspendedRrbs.put(thread, placeholderRrb);
							break;
						}
					}

					for (int j = 0; j < resourceCount; j++) {
						ResourceType res = ResourceTable.getResource(j);
						res.setAvailable2(res.getAvailable() + 
								res.getAllocated(heaviestKilled));

						res.setAllocated2(heaviestKilled, 0);
					}


					// Once every killed thread has been freed, no deadlock may remain.
					if (findDeadlockedThreads() != null)
						osp.util.Log.error("osp.IFLModules.ResourceCB",
								"Deadlock remains after do_deadlockRecovery(): " +
						"The recovery algorithm is buggy");
				} else
					osp.util.Log.warn("osp.IFLModules.ResourceCB",
							"" +
							heaviestKilled + " was killed unnecessarily: " +
							"\n\t  Your deadlock recovery method already " +
							"broke the deadlock before this thread was killed");
				// Restore the allocated table
				suspendedRrbs = recoveredSuspendedRrbs;
				// The killed threads hold nothing after the recovery, the heaviest included.
				for (int j = 0; j < resourceCount; j++)
					ResourceTable.getResource(j).setAllocated2(heaviestKilled, 0);
				// This puts back the student's post-recovery state, so later checks see what the
				// student left.
				for (int i = 0; i < resourceCount; i++)
					ResourceTable.getResource(i).setAvailable2(recoveredAvailable[i]);

				for (int i = 0; i < threadTableSize; i++) {
					osp.threads.Thread thread = findThread(suspendedRrbs, i);

					if (thread != null)
						for (int j = 0; j < resourceCount; j++)
							if (thread != null && 
									thread.getStatus() != 22)
								ResourceTable.getResource(j).setAllocated2(thread, 
										recoveredAllocated[i][j]);
				}

				// This reports any suspended request that has become grantable after recovery.
				checkRecovery("do_deadlockDetection()");
			}
		}
		osp.util.Log.info("osp.IFLModules.ResourceCB",
				"Leaving deadlock detection ");
	}

	public static final Vector findDeadlockedThreads() {
		Vector deadlockedThreads = new Vector();

		// These are some variable for the algorithm
		int []Work = new int[resourceCount];
		int [][]Allocation = new int[threadTableSize][resourceCount];

		osp.util.Log.debug("osp.IFLModules.ResourceCB", 
				"Entering Deadlock Detection Algorithm");

		// Now we fill the table to contain the allocation amount of resources
		// for each thead
		for (int t = 0; t < threadTableSize; t++) {
			osp.threads.Thread thread = findThread(suspendedRrbs, t);

			if (thread != null)
				for (int rsc = 0; rsc < resourceCount; rsc++)
					if (thread != null)
						Allocation[t][rsc] = ResourceTable.getResource(rsc).getAllocated(thread);
		}

		// Mark the threads that hold any resource instances

		boolean holdsAnything[] = new boolean[threadTableSize]; 
		for (int t = 0; t < threadTableSize; t++) {

			holdsAnything[t] = false;

			for (int rsc = 0; rsc < resourceCount; rsc++) {
				if (Allocation[t][rsc] != 0) { 
					holdsAnything[t] = true;
					break;
				}
			}
		}

		// Now fill the available array
		for (int rsc = 0; rsc < resourceCount; rsc++)
			Work[rsc] = ResourceTable.getResource(rsc).getAvailable();

		// The main deadlock detection algorithm
		int nextPossibleMatch;

		// Example with one resource: 1 instance is free, T1 holds 1 and waits for 2, and T2 holds
		// 2 and waits for nothing. In the first pass T2 frees its 2, so Work becomes 3, and T1
		// still cannot go. In the second pass T1's request of 2 fits, so nothing stays held and
		// null is returned.
		do {
			nextPossibleMatch = 0;

			for (int t = 0; t < threadTableSize; t++) {
				osp.threads.Thread thread = findThread(suspendedRrbs, t);

				if (thread == null) continue;

				boolean mayBeDeadlock = true;

				// Only threads still holding instances are candidates. A thread that waits but
				// holds nothing is never reported as deadlocked.
				if (!holdsAnything[t]) continue;
				// This reads the thread's entry in suspendedRrbs, either its suspended request or
				// the placeholder.
				int requested =	((osp.resources.RequestBlock) 
						suspendedRrbs.get(thread)).getQuantity();

				// requested is zero for the placeholder entry of a thread 
				// without a suspended request
				if (requested != 0 &&
						requested > Work[((osp.resources.RequestBlock) 
								suspendedRrbs.get(thread)).getResource().getId()])
							mayBeDeadlock = false;

						// A thread whose request fits in Work, or that has no request, can finish
						// and return everything it holds. The outer loop then runs another full
						// pass.
						if (mayBeDeadlock) {
							// Release the resource holdings for this thread and continue
							for (int rsc = 0; rsc < resourceCount; rsc++)
								Work[rsc] += ResourceTable.getResource(rsc).getAllocated(thread);

							holdsAnything[t] = false;
							nextPossibleMatch = 1;
						}
			}

		} while (nextPossibleMatch != 0);

		StringBuffer diag = new StringBuffer("");
		diag.append("List of deadlocked threads in OSP:\n\t");
		for (int i = 0; i < threadTableSize; i++) {


			if (holdsAnything[i]) {
				osp.threads.Thread deadlockThread = findThread(suspendedRrbs, i);

				diag.append(deadlockThread + ",");

				deadlockedThreads.addElement(deadlockThread);
			}
		}

		// An empty result is returned as null, and callers test for null to mean no deadlock.
		if (deadlockedThreads.isEmpty())
			return null;
		osp.util.Log.info("osp.IFLModules.ResourceCB",
				diag.toString());

		return deadlockedThreads;

	}

	/**
	 * This is a linear scan of the keys and returns null for an id that is not a key. The table
	 * loops call it once per slot.
	 */
	private static osp.threads.Thread findThread(Hashtable hashtable, int threadId) {
		Enumeration e = hashtable.keys();

		while (e.hasMoreElements()) {
			osp.threads.Thread thread = (osp.threads.Thread) e.nextElement();
			if (thread.getId() == threadId)
				return thread;
		}

		return null;

	}


	/**
	 * Safety check of a request for amount instances of this resource
	 * by the given thread, following the banker's algorithm.
	 * 
	 * @return 0 if the request exceeds the thread's claim, 1 if it is
	 * unsafe, 2 if it is safe
	 */
	private final int isSafeRequest(osp.threads.Thread requester, int amount) {
		// Killed threads keep zero rows in Allocation and Max, so they always count as able to
		// finish.
		int []Work = new int[resourceCount];
		int [][]Allocation = new int[threadTableSize][resourceCount];
		int [][]Max = new int[threadTableSize][resourceCount];


		int requesterId = requester.getId();
		int requestedResource = this.getId();
		// Fill up the original available resource for each resouce type
		for (int rsc = 0; rsc < resourceCount; rsc++)
			Work[rsc] = ResourceTable.getResource(rsc).getAvailable();

		for (int t = 0; t < threadTableSize; t++) {
			osp.threads.Thread thread = findThread(suspendedRrbs, t);

			if (thread != null)
				for (int rsc = 0; rsc < resourceCount; rsc++)
					if (thread != null &&
							thread.getStatus() != 22) {
						Allocation[t][rsc] = 
							ResourceTable.getResource(rsc).getAllocated(thread);
						Max[t][rsc] = 
							ResourceTable.getResource(rsc).getMaxClaim(thread);
					}
		}

		// The return value becomes the RRB status that acquire expects: 0 when the request goes
		// past the thread's claim, 1 when it must wait, 2 when it can be granted.
		if ((Allocation[requesterId][requestedResource] + amount > 
				Max[requesterId][requestedResource])) 
			return 0;

		else if (amount > Work[requestedResource])
			return 1;

		// The grant is applied only to these local copies, and the resource tables are left
		// unchanged.
		Allocation[requesterId][requestedResource] += amount;
		Work[requestedResource] -= amount;

		// Loop in the entire system to find out which threads are still
		// able to finish
		Vector threadCollection = new  Vector ();
		Enumeration threadEnum = suspendedRrbs.keys();

		while (threadEnum.hasMoreElements())
			threadCollection.addElement(threadEnum.nextElement());


		boolean searching = true;
		boolean canFinish = true;
		osp.threads.Thread candidate = null;
		int threadID = -1;

		// Banker's check example: 3 are free and T1 holds 1 with a claim of 4 and asks for 2,
		// leaving Work at 1. T2 holds 2 with a claim of 3, needs 1 and finishes, so Work becomes
		// 3. T1 then needs 1 and finishes, so the request is safe.
		while (searching) {

			for (int t = 0; t < threadCollection.size(); t++) {

				candidate = (osp.threads.Thread) threadCollection.get(t);
				threadID = candidate.getId();
				canFinish = true;

				if (threadCollection.isEmpty()) {
					osp.util.Log.info(this, "Request(" + this + "," + requester +
							"," + amount + ") is safe");
					return 2;
				} else {
					for (int rsc = 0; rsc < resourceCount; rsc++) 
						if (Max[threadID][rsc] - Allocation[threadID][rsc] > Work[rsc])
							canFinish = false;

					if (canFinish){
						break;
					}
				}

			}

			// If the last thread examined cannot finish, no thread in this pass could, so the
			// search stops and the state counts as unsafe.
			if (canFinish) {

				for (int rsc = 0; rsc < resourceCount; rsc++) {
					Work[rsc] += Allocation[threadID][rsc];
				}

				threadCollection.remove(candidate);
				if (threadCollection.isEmpty())
					searching = false;
			} else
				searching = false;

		}

		if (threadCollection.isEmpty()) {
			osp.util.Log.info(this, "Request(" + this + "," + requester +
					"," + amount + ") is safe");
			return 2;
		}

		osp.util.Log.info(this, "Request(" + this + "," + requester +
				"," + amount + ") is " +
		"UNSAFE");
		return 1;
	}

	public static final int getDeadlockMode() {
		return deadlockMode;
	}


	/*
	 * Releases all instances held by the thread, calls the student's
	 * do_giveupResources and compares the resulting tables.
	 */ 
	public static final void giveUpResources(osp.threads.Thread thread) {

		// The thread's allocation is read before it is zeroed, so available gains exactly what the
		// thread held.
		for (int i = 0; i < resourceCount; i++) {
			ResourceType res = ResourceTable.getResource(i);
			int allocated = res.getAllocated(thread);
			int available = res.getAvailable() + allocated;

			if (allocated > 0)
				osp.util.Log.info("osp.IFLModules.ResourceCB", 
						thread + 
						": Giving up " + allocated +
						" instances of " + res);
			res.setAvailable2(available);
			res.setAllocated2(thread, 0);
		}
		// OSP releases first so that the student's tables can be compared with the result.
		ResourceType.doGiveupResources(thread);

		for (int i = 0; i < resourceCount; i++) {
			ResourceType res = ResourceTable.getResource(i);
			int ospValue = res.getAvailable(), studentValue =
				res.getStudentAvailable();

			if (ospValue != studentValue)
				osp.util.Log.error("osp.IFLModules.ResourceCB", 
						"After do_giveupResources(" + thread +
						"): Discrepancy in the available number of instances for " +
						res + 
						"\n\t OSP value: " + ospValue +
						" \n\t Student value " + studentValue);

			if (res.getStudentAllocated(thread) != 0)
				osp.util.Log.error("osp.IFLModules.ResourceCB", 
						"After do_giveupResource(" + thread +
				"): The thread still holds instances of " + res);
		}

		removeKilledThreads(suspendedRrbs);
		// The thread's entry is removed entirely rather than replaced, so the thread drops out of
		// every table.
		suspendedRrbs.remove(thread);
		checkRecovery("do_giveupResources(" + thread + ")");
	}

	/*
	 * This method will decrease the thread's allocation of this resource
	 * and increase the available number of instances of this resource.
	 */
	public final void release2(int amount) {

		removeKilledThreads(suspendedRrbs);

		osp.threads.Thread thread = null;

		try {
			thread = osp.memory.Kernel.getPTBR().getTask().getCurrentThread();
		} catch (NullPointerException e) {}

		int threadStatus = thread.getStatus();

		// Release at most the allocated amount
		if (amount > getAllocated(thread)) {
			osp.util.Log.warn(this, 
					"release(" +
					this + "," + thread + "," + amount +
					"): Trying to release more instances than the allocated amount: " +
			this.getAllocated(thread));
			// The amount is capped at the holding. For example, a thread holding 3 that asks to
			// release 5 gets a warning and releases 3.
			amount = getAllocated(thread);
		}

		osp.util.Log.info(this, thread + 
				" is about to release " + amount +
				" instances of " + this);
		checkConsistency(thread);
		// OSP updates its tables before doRelease so that the checks after it compare against the
		// released state.
		setAvailable2(getAvailable() + amount);
		setAllocated2(thread, getAllocated(thread) - amount);

		osp.util.Log.info(this, "After release(" + 
				thread +
				"," + amount + "," +
				getId() + "): OSP number of available resource instances is " +
				getAvailable());
		// Then call the student call back method to allowing the resource allocation
		// to go on
		((ResourceType) this).doRelease(amount);
		releaseCount++;

		// Releasing must not change the releasing thread's status.
		if (thread.getStatus() != threadStatus)
			osp.util.Log.error(this, "Discrepancy in the status of " + 
					thread +
					":\n\t  OSP value:" +
					statusToString(threadStatus) + 
					"\n\t  Student value:" + 
					statusToString(thread.getStatus()));
		checkRecovery("do_release(" + this + ")");

		checkConsistency(thread);
		osp.util.Log.info(this, "Leaving release()");
	}

	/**
	 * Find a suspended RRB that can be satisfied
	 * 
	 * @return RRB that can be granted, null if none found
	 */
	private static osp.resources.RequestBlock findGrantableSuspended() {
		// Check whether any request can now be granted.
		Collection col = suspendedRrbs.values();

		for (Iterator itr = col.iterator(); itr.hasNext();) {
			osp.resources.RequestBlock rrb = 
				(osp.resources.RequestBlock) itr.next();

			if (rrb.getThread() == null) continue;

			// In avoidance mode a request counts as grantable only when it is safe. In detection
			// mode it only has to fit in what is available. The first match in Hashtable order is
			// returned.
			if (getDeadlockMode() == 0) {
				if (((Resource)
						rrb.getResource()).isSafeRequest(rrb.getThread(),
								rrb.getQuantity()) ==
									2) {
					return rrb;
				}
			} else if (getDeadlockMode() == 1) {
				if (rrb.getQuantity() <=
					rrb.getResource().getAvailable())
					return rrb;
			}
		}
		return null;
	}

	/**
	 * 	Check whether after recovery, any suspended thread is runnable,
	 * and report if it is.
	 * 
	 * @param message Context message for the diagnostics
	 */
	private static void checkRecovery(String message) {
		osp.resources.RequestBlock rrb = findGrantableSuspended();
		if (rrb != null)
			osp.util.Log.warn("osp.IFLModules.ResourceCB",
					"After " + message + 
					": " + rrb +
					" is suspended and grantable, " +
					"but student's deadlock recovery method " +
			"fails to detect that");
	}

	/**
	 * 	Replace the entries of killed threads in the suspendedRrbs table
	 * by the placeholder RRB.
	 * 
	 * @param suspendedRrbs the suspendedRrbs field 
	 */
	private static void removeKilledThreads(Hashtable suspendedRrbs) {
		Enumeration threads = suspendedRrbs.keys();
		while (threads.hasMoreElements()) {
			osp.threads.Thread thread = (osp.threads.Thread) threads.nextElement();
			// Killed threads keep their key with the placeholder as value, and the table loops
			// skip them by status.
			if (thread.getStatus() == 22)
				suspendedRrbs.put(thread, placeholderRrb);
		}
	}

	/**
	 * 	Find a resource instance a thread currently holds.
	 * 
	 * @param thread the requester thread
	 * @return a resource that holds at least one instance, null if none
	 * @postcondition either null is returned or the requester owns an instance
	 * of the resource returned
	 */
	static ResourceType findResourceHeldBy(osp.threads.Thread thread) {
		// This returns the first resource in table order that the thread holds.
		for (int j = 0; j < resourceCount; j++) {
			ResourceType resource = ResourceTable.getResource(j);
			if (resource.getAllocated(thread) > 0)
				return resource;
		}
		return null;
	}

	/**
	 * 	Append a description of the current suspended RRBs to a string buffer
	 * 
	 * @param buf the string buffer
	 */
	public static final void appendSuspended(StringBuffer buf) {
		buf.append("\n\nThe suspended  RRBs: \n\n");
		Collection col = suspendedRrbs.values();
		for (Iterator itr = col.iterator(); itr.hasNext();) {
			osp.resources.RequestBlock rrb = 
				(osp.resources.RequestBlock) itr.next();
			if (rrb.getThread() != null)
				buf.append("\t" + rrb + "\n");
		}
	}

	/**
	 * 	Append a description of the current resource table to a string buffer
	 * 
	 * @param buf the string buffer
	 */
	public static final void appendAllocationTable(StringBuffer buf) {
		int margin = 5;
		// The column width is the digit count of maxResourceInstance plus the margin. For example,
		// 120 gives 1 + 2 + 5 = 8.
		int slot = 1 + (int)(Math.log(maxResourceInstance) / Math.log(10)) + margin;

		// Print Table Header
		buf.append("\n");
		buf.append("    Resource Allocation Table\n");
		buf.append("|------------------|");
		for (int i = 0; i < (resourceCount * slot); i++)
			buf.append("-");
		buf.append("|\n");
		buf.append("|Resource Type     |");
		for (int i = 0; i < resourceCount; i++) {
			buf.append(i);

			// Lets add some necessary number of white spaces
			int adjust = 1;
			// Math.log(0) is negative infinity, so zero is given a width of one digit separately.
			if (i != 0)
				adjust += (int)(Math.log(i) / Math.log(10));

			for (int j = 1; j <= (slot - adjust); j++)
				buf.append(" ");
		}
		buf.append("|\n");
		buf.append("|------------------|");
		for (int i = 0; i < (resourceCount * slot); i++)
			buf.append("-");
		buf.append("|");

		int holding = 0;
		for (int i = 0; i < threadTableSize; i++) {
			holding = 0;
			osp.threads.Thread thread = findThread(suspendedRrbs, i);
			if (thread != null) {
				for (int j = 0; j < resourceCount; j++)
					if (ResourceTable.getResource(j).getAllocated(thread) != 0) {
						holding = 1;
						break;
					}

				if (holding != 0)
				{
					int adjust1 = 1 + (int)(Math.log(i) / Math.log(10));
					int adjust2 = 1 + 
						(int)(Math.log(thread.getTask().getId()) / Math.log(10)); 


					buf.append("\n|Thread ID: " + thread.getFullId());
					for (int j = 1; j <= (margin - adjust1
							- adjust2); j++)
						buf.append(" ");

					buf.append(" |");
					for (int j = 0; j < resourceCount; j++) {
						int allocated = ResourceTable.getResource(j).getAllocated(thread);
						buf.append(allocated);

						int adjust = 1;
						if (allocated != 0)
							adjust += (int)(Math.log(allocated) / Math.log(10));

						for (int k = 1; k <= (slot - adjust); k++)
							buf.append(" ");
					}
					buf.append("|");
				}
			}
		}
		buf.append("\n");
		buf.append("|------------------|");
		for (int i = 0; i < (resourceCount * slot); i++)
			buf.append("-");
		buf.append("|\n");
		buf.append("\n\n");
	}

	/**
	 * 	Append a description of the current system resource availability.
	 * 
	 * @param buf the string buffer
	 */

	public static final void appendAvailabilityTable(StringBuffer buf) {

		// This is the same width rule as the allocation table with a margin of 3.
		int slot = 1 + (int)(Math.log(maxResourceInstance) / Math.log(10)) + 3;
		buf.append("\n");
		buf.append("    Resource Availability Table\n");
		buf.append("|---------------|");
		for (int i = 0; i < (resourceCount * slot); i++)
			buf.append("-");
		buf.append("|\n");
		buf.append("|Resource Type  |");
		for (int i = 0; i < resourceCount; i++) {
			buf.append(i);

			int adjust = 1;
			if (i != 0)
				adjust += (int)(Math.log(i) / Math.log(10));
			for (int j = 1; j <= (slot - adjust); j++)
				buf.append(" ");
		}
		buf.append("|\n");
		buf.append("|---------------|");
		for (int i = 0; i < (resourceCount * slot); i++) {
			buf.append("-");
		}
		buf.append("|\n");
		// Print Total Resources
		buf.append("|  Total        |");
		for (int i = 0; i < resourceCount; i++) {
			int total = ResourceTable.getResource(i).getTotal();
			buf.append(total);

			int adjust = 1;
			if (total != 0)
				adjust += (int)(Math.log(total) / Math.log(10));

			for (int j = 1; j <= (slot - adjust); j++) 
				buf.append(" ");
		}
		buf.append("|\n");
		buf.append("|---------------|");
		for (int i = 0; i < (resourceCount * slot); i++)
			buf.append("-");
		buf.append("|\n");
		// Print available Resources.
		buf.append("|  Available    |");
		for (int i = 0; i < resourceCount; i++) {
			int available = ResourceTable.getResource(i).getAvailable();

			buf.append(available);

			int adjust = 1;
			if (available != 0)
				adjust += (int)(Math.log(available) / Math.log(10));

			for (int j = 1; j <= (slot - adjust); j++)
				buf.append(" ");
		}
		buf.append("|\n");
		buf.append("|---------------|");
		for (int i = 0; i < (resourceCount * slot); i++)
			buf.append("-");
		buf.append("|\n");
		buf.append("\n\n");
	}

	/**
	 * A null list gives an empty string.
	 */
	static String threadsToString(Vector threads) {
		StringBuffer buf = new StringBuffer("");

		if (threads != null)
			for (int i = 0; i < threads.size(); i++)
				buf.append(" " + threads.elementAt(i));
		return buf.toString();
	}
}
