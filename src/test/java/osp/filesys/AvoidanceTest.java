/*
 * Drives ResourceType in avoidance mode through a simulation started by Sim: three tasks request
 * one resource with chosen claims, and the log and counts must show grant, denial, suspension,
 * release and give-up. The tests run by @Order and share the tasks and the resource, so each
 * starts from the state the previous one left, and each must end with no logged error or warning.
 */
package osp.filesys;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import osp.resources.ResourceTable;
import osp.resources.ResourceType;
import osp.util.Log;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AvoidanceTest
{
	static osp.tasks.Task a, b, c;
	static ResourceType resource;

	@BeforeAll
	static void setUp() throws Exception
	{
		Sim.start("Memory.FrameCount=24", "Resources.DeadlockMethod=0",
				"Resources.MaxResourceInstance=3");
		a = Task.findTaskById(1);
		b = Sim.newTask();
		c = Sim.newTask();
		// Scanning down from the last index leaves the lowest-indexed resource with at least 2
		// instances, which the unsafe case needs.
		for (int i = ResourceTable.count() - 1; i >= 0; i--)
		{
			resource = ResourceTable.getResource(i).getTotal() >= 2 ? ResourceTable.getResource(i) : resource;
		}
	}

	@AfterEach
	void noErrorOrWarning()
	{
		assertEquals(0, Log.errorCount);
		assertEquals(0, Log.warningCount);
	}

	static void acquire(Task task, int claim, int amount)
	{
		// Dispatching makes the task's thread the running one; its claim is then set just before
		// the request, replacing any earlier claim.
		Sim.dispatchTo(task);
		((Resource) resource).setMaxClaim(Sim.threadOf(task), claim);
		resource.acquire(amount);
	}

	@Test
	@Order(1)
	void requestPastTheClaimIsDeniedAndReleaseReturnsTheInstances()
	{
		acquire(a, 1, 1);
		// Same thread again: holding 1 with a claim of 1, a second instance exceeds the claim and
		// is denied.
		acquire(a, 1, 1);
		String log = Sim.log();
		assertTrue(log.contains("RRB status Granted, as expected"));
		assertTrue(log.contains("RRB status Denied, as expected"));
		resource.release2(1);
		assertEquals(0, resource.getStudentAllocated(Sim.threadOf(a)));
		assertEquals(resource.getTotal(), resource.getStudentAvailable());
	}

	@Test
	@Order(2)
	void availableButUnsafeRequestWaitsUntilAReleaseMakesItSafe()
	{
		int total = resource.getTotal();
		acquire(b, total, 1);
		// With a total T, b holding 1 and c asking for 1 leaves T - 2 free while each still needs
		// T - 1, so c waits with status 30.
		acquire(c, total, 1);
		assertTrue(Sim.log().contains("RRB status Suspended, as expected"));
		assertEquals(30, Sim.threadOf(c).getStatus());
		Sim.dispatchTo(b);
		// After b's release, c's grant leaves T - 1 free. c needs T - 1 and finishes, then b, so c
		// is granted and ready (20).
		resource.release2(1);
		assertEquals(20, Sim.threadOf(c).getStatus());
		assertEquals(1, resource.getStudentAllocated(Sim.threadOf(c)));
	}

	@Test
	@Order(3)
	void killedThreadGivesUpItsResources()
	{
		c.kill2();
		Sim.runFor(0);
		assertTrue(Sim.log().contains("Giving up 1 instances of ResourceCB(Id(" + resource.getId() + ")"));
		// b released its instance in the previous test and c's is given up here, so every instance
		// is available again.
		assertEquals(resource.getTotal(), resource.getStudentAvailable());
	}

	@Test
	@Order(4)
	void acquireAndReleaseEventsGetTheExpectedResults()
	{
		int acquired = Resource.acquireCount;
		int released = Resource.releaseCount;
		for (int i = 0; i < 12; i++)
		{
			Scheduler.dispatch();
			// Every third event is a release; the rest are acquires.
			Sim.run(i % 3 == 2 ? new ResourceReleaseEvent() : new AcquireResourceEvent());
		}
		assertTrue(Resource.acquireCount > acquired && Resource.releaseCount > released);
		StringBuffer report = new StringBuffer();
		Resource.appendAvailabilityTable(report);
		assertTrue(report.toString().contains("|  Available    |"));
	}
}
