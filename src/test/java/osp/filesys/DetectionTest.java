/*
 * Drives a deadlock scenario through one shared simulation that has one instance of each of two
 * resource types. The tests run in the fixed @Order sequence because each builds on the holdings,
 * suspensions and killed task left by the one before. setUp takes task 1 and makes two more. Each
 * test reads the log and thread statuses, and afterwards no error or warning may have been logged.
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
import osp.util.Config;
import osp.util.Log;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DetectionTest
{
	/**
	 * Tasks 1, 2 and 3 in creation order, kept static so their state carries across the ordered
	 * tests.
	 */
	static osp.tasks.Task a, b, c;
	static ResourceType r0, r1;

	@BeforeAll
	static void setUp() throws Exception
	{
		Sim.start("Memory.FrameCount=24", "Resources.DeadlockMethod=1", "Resources.ResourceTableSize=2",
				"Resources.MaxResourceInstance=1");
		a = Task.findTaskById(1);
		b = Sim.newTask();
		c = Sim.newTask();
		r0 = ResourceTable.getResource(0);
		r1 = ResourceTable.getResource(1);
	}

	@AfterEach
	void noErrorOrWarning()
	{
		assertEquals(0, Log.errorCount);
		assertEquals(0, Log.warningCount);
	}

	/**
	 * A request is made for whichever thread is running, so the task is dispatched first; an
	 * amount of 1 is the whole resource here, since MaxResourceInstance is 1.
	 */
	static void acquire(Task task, ResourceType resource)
	{
		Sim.dispatchTo(task);
		resource.acquire(1);
	}

	@Test
	@Order(1)
	void requestThatFitsIsGrantedAndOneThatDoesNotIsSuspended()
	{
		// a holds r0, so b's request for r0 cannot fit and b's thread is left at status 30.
		acquire(a, r0);
		acquire(b, r0);
		String log = Sim.log();
		assertTrue(log.contains("RRB(Thread(1/1/ThreadRunning),0,1,Granted), as expected"), log);
		assertTrue(log.contains(",0,1,Suspended), as expected"), log);
		assertEquals(30, Sim.threadOf(b).getStatus());
	}

	@Test
	@Order(2)
	void twoThreadDeadlockIsDetectedAndBrokenWithOneKill()
	{
		// c takes r1 and then waits on r0, which a holds; a then waits on r1, which c holds,
		// closing a cycle between a and c while b still waits on r0.
		acquire(c, r1);
		acquire(c, r0);
		acquire(a, r1);
		// The detection event fires within the 20 units run next; recovery kills a, and r0 goes to
		// b, which asked first, so b leaves status 30 while c keeps waiting.
		Config.clock.addEvent(new DeadlockDetectionEvent(20), "Deadlock Detection Event");
		Sim.runFor(20);
		assertTrue(Sim.log().contains("Deadlock detected -- should do recovery"));
		assertEquals(20, Sim.threadOf(b).getStatus());
		assertEquals(0, a.getThreadCount());
		assertEquals(30, Sim.threadOf(c).getStatus());
		assertEquals(1, r0.getStudentAllocated(Sim.threadOf(b)));
		// A second detection run finds no cycle left.
		Sim.runFor(20);
		assertTrue(Sim.log().contains("No deadlocks found"));
	}

	@Test
	@Order(3)
	void releaseGrantsTheSuspendedRequest()
	{
		// b releases r0 so that c's suspended request is granted; the report must then show c's
		// thread in the allocation table.
		Sim.dispatchTo(b);
		r0.release2(1);
		assertEquals(20, Sim.threadOf(c).getStatus());
		StringBuffer report = new StringBuffer();
		Resource.appendAllocationTable(report);
		Resource.appendSuspended(report);
		assertTrue(report.toString().contains("|Thread ID: " + Sim.threadOf(c).getFullId()));
	}
}
