/*
 * Checks message ports across one simulation in which each task may hold at most two ports. The
 * tests run in @Order and share task a's ports p1 and p2 along with the counters on Port. send and
 * receive each start a PortThread for the task's first thread inside a clock run, so blocking and
 * waking happen as events. The log is scanned for success and failure lines, and no test may log
 * an error.
 */
package osp.filesys;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import osp.ports.Message;
import osp.util.Config;
import osp.util.Log;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PortTest
{
	static osp.tasks.Task a, b, c;
	static Port p1, p2;

	@BeforeAll
	static void setUp() throws Exception
	{
		Sim.start("General.Debug=true", "Memory.FrameCount=24", "Ports.MaxPortsPerTask=2");
		a = Task.findTaskById(1);
		b = Sim.newTask();
		c = Sim.newTask();
	}

	@AfterEach
	void noError()
	{
		assertEquals(0, Log.errorCount);
	}

	/**
	 * Runs inside Sim.run with the sender dispatched; receive passes null where send passes a
	 * message of the given length.
	 */
	static void send(Task from, Port to, int length)
	{
		Sim.run(() -> {
			Sim.dispatchTo(from);
			new PortThread(Sim.threadOf(from), to, new Message(length)).start();
		});
	}

	static void receive(Task by, Port from)
	{
		Sim.run(() -> {
			Sim.dispatchTo(by);
			new PortThread(Sim.threadOf(by), from, null).start();
		});
	}

	/**
	 * Counts occurrences: quoting keeps regex characters literal, and limit -1 keeps trailing
	 * empty parts, so "xaxa" split on "a" gives 3 parts and a count of 2.
	 */
	static int count(String log, String text)
	{
		return log.split(java.util.regex.Pattern.quote(text), -1).length - 1;
	}

	@Test
	@Order(1)
	void portsAreCreatedForTheRunningTaskUpToTheLimit()
	{
		// The third call exceeds MaxPortsPerTask=2 and is refused.
		Sim.dispatchTo(a);
		Port.createPort();
		Port.createPort();
		Port.createPort();
		assertEquals(2, a.countPorts());
		String log = Sim.log();
		assertEquals(2, count(log, "PortLive) created, as expected"));
		assertTrue(log.contains("New port for " + a + " was not created, as expected"));
		p1 = Port.pickPortOf(a, false);
		p2 = Port.pickPortOf(a, false);
		// pickPortOf may return p1 again, so it is retried up to 20 times to get the other port.
		for (int i = 0; p2 == p1 && i < 20; i++)
		{
			p2 = Port.pickPortOf(a, false);
		}
	}

	@Test
	@Order(2)
	void receiverWaitsForAMessage()
	{
		// a waits on the empty port p1 until b's 3-length message arrives; both calls then
		// succeed, and the buffer is empty again.
		receive(a, p1);
		assertEquals(30, Sim.threadOf(a).getStatus());
		send(b, p1, 3);
		String log = Sim.log();
		assertTrue(log.contains("Receiving from " + p1 + " by"));
		assertEquals(2, count(log, "suceeded, as expected"), log);
		assertEquals(1, Port.receivedCount);
		assertEquals(1, Port.sentCount);
		assertTrue(Port.describePort(p1).contains("Buffer length: 0;"));
	}

	@Test
	@Order(3)
	void senderWaitsForRoomAndSucceedsAfterAReceive()
	{
		// b's 6 fits but c's 6 does not, so c waits; a's receive makes room, c's send completes as
		// the third, and one 6-length message stays buffered.
		send(b, p1, 6);
		send(c, p1, 6);
		assertEquals(30, Sim.threadOf(c).getStatus());
		assertEquals(1, p1.getBlockedCount());
		receive(a, p1);
		String log = Sim.log();
		assertEquals(3, count(log, "suceeded, as expected"), log);
		assertEquals(3, Port.sentCount);
		assertTrue(Port.describePort(p1).contains("Buffer length: 6;"));
	}

	@Test
	@Order(4)
	void blockedSendersAreAvoidedAndFailWhenKilledOrTheirPortIsDestroyed()
	{
		// b's 8-length send is delivered, and the two 6-length sends block on p2; with a true
		// flag, every pick must pass over p2 and return p1.
		send(b, p2, 8);
		send(b, p2, 6);
		send(c, p2, 6);
		assertEquals(2, p2.getBlockedCount());
		for (int i = 0; i < 20; i++)
		{
			assertEquals(p1, Port.pickPortNotOf(c, true));
		}
		// Killing b fails its blocked send; destroying p2 from a then fails c's send, leaving
		// sentCount at 4.
		b.kill2();
		Sim.runFor(0);
		assertEquals(1, count(Sim.log(), "failed, as expected"));
		Sim.run(() -> {
			Sim.dispatchTo(a);
			p2.destroy2();
			Config.clock.engineLock.unlock();
		});
		String log = Sim.log();
		assertTrue(log.contains("Sending to " + p2 + " by Thread(" + Sim.threadOf(c).getFullId()
				+ "/ThreadReady) failed, as expected"), log);
		assertEquals(4, Port.sentCount);
	}

	@Test
	@Order(5)
	void messageLengthsStayWithinTheBuffer()
	{
		// A sample of 1000 draws must all lie within 1 to bufferLength.
		for (int i = 0; i < 1000; i++)
		{
			int length = Port.drawPartitionSize();
			assertTrue(length >= 1 && length <= Port.bufferLength, "" + length);
		}
		// After p2 is destroyed, only p1 is still live.
		String statistics = Port.describeStatistics();
		assertTrue(statistics.contains("Number of Live Ports: \t1\n"), statistics);
		assertTrue(statistics.contains("Number of Ports Destroyed: \t1\n"), statistics);
	}
}
