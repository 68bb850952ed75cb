/*
 * Follows tasks through one simulation in @Order. Start gives task 1 its 8 frames, an 8-block swap
 * file and one thread; memory then takes only one more task; killing that task frees everything it
 * held. After that, the scheduler and timer share CPU time, and the registered task events kill
 * and create tasks. The tests look tasks up by id and check the error count themselves.
 */
package osp.filesys;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import osp.memory.Kernel;
import osp.util.Config;
import osp.util.Log;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TaskTest
{
	static osp.tasks.Task first;

	@BeforeAll
	static void setUp() throws Exception
	{
		Sim.start("General.Debug=true");
		first = Task.findTaskById(1);
	}

	/**
	 * Scans every frame in Kernel and counts those owned by the task.
	 */
	static int framesOf(Task task)
	{
		int frames = 0;
		for (int i = 0; i < Kernel.getFrameCount(); i++)
		{
			frames += Kernel.getFrame(i).getOwnerTask() == task ? 1 : 0;
		}
		return frames;
	}

	@Test
	@Order(1)
	void startCreatesATaskWithFramesSwapFileAndThread()
	{
		assertTrue(Sim.log().contains("Task(1/TaskLive) created OK, as expected"));
		assertEquals(8, framesOf(first));
		assertEquals(8, first.getSwapFile().getINode().getNumberOfBlocks());
		assertTrue(FileSys.exists("/vm/1") && !first.getSwapFile().isClosed());
		assertEquals(1, first.getThreadCount());
		assertEquals(0, Log.errorCount);
	}

	@Test
	@Order(2)
	void creationIsRefusedWhenMemoryIsFull()
	{
		// Task 2 fits, but with memory full the next createTask returns null and logs the failure.
		osp.tasks.Task second = Task.createTask();
		assertEquals(2, second.getId());
		assertNull(Task.createTask());
		assertTrue(Sim.log().contains("Task creation event failed"));
		assertEquals(0, Log.errorCount);
	}

	@Test
	@Order(3)
	void killedTaskKeepsNoFramePortOpenFileOrSwapFile()
	{
		Task second = Task.findTaskById(2);
		Sim.dispatchTo(second);
		// Gives task 2 a port so that the kill must remove it as well.
		Port.createPort();
		assertEquals(1, second.countPorts());
		second.kill2();
		// Lets the effects of the kill run at the current time before the checks.
		Sim.runFor(0);
		assertEquals(0, framesOf(second));
		assertEquals(0, second.getPortCount());
		assertTrue(second.openFiles.isEmpty() && second.getSwapFile().isClosed());
		assertFalse(FileSys.exists("/vm/2"));
		assertNull(osp.files.FileOps.findInode("/vm/2"));
		assertEquals(1, Task.killedCount);
		assertEquals(0, Log.errorCount);
		// the refused creation called no constructor: the next task takes the next id
		assertEquals(3, Task.createTask().getId());
	}

	@Test
	@Order(4)
	void dispatchNeverPicksAThreadOfATerminatedTask()
	{
		osp.tasks.Task third = Task.findTaskById(3);
		Sim.dispatchTo(first);
		// With status set to 1, four dispatches must never pick this task's thread; status 0 and
		// ready put it back for the later tests.
		third.setStatus(1);
		for (int i = 0; i < 4; i++)
		{
			Scheduler.dispatch();
			assertNotEquals(third, Scheduler.running() == null ? null : Scheduler.running().getTask());
		}
		third.setStatus(0);
		Scheduler.ready(Sim.threadOf(third));
	}

	@Test
	@Order(5)
	void timerRunsTheThreadsInTurn()
	{
		osp.tasks.Task third = Task.findTaskById(3);
		double before = first.getCpuTime() + third.getCpuTime();
		// A generator at Config.eventInterval fires the Scheduler; over 40 units both tasks must
		// run, and their combined CPU time must grow by 40, give or take 10.
		osp.events.EventGenerator timer = new osp.events.EventGenerator(Config.eventInterval);
		timer.add(new Scheduler(), "Scheduler");
		Config.clock.addEvent(timer, "Timer");
		Sim.runFor(40);
		assertTrue(first.getCpuTime() > 0 && third.getCpuTime() > 0);
		assertEquals(before + 40, first.getCpuTime() + third.getCpuTime(), 10);
	}

	@Test
	@Order(6)
	void tasksAreKilledEverySixIntervalsAndCreatedAgain()
	{
		int killed = Task.killedCount;
		int created = Task.createdCount;
		// Once the task events are registered, 75 units must kill exactly two tasks, task 1 among
		// them, and create at least one.
		Task.registerEvents();
		Sim.runFor(75);
		String log = Sim.log();
		assertTrue(log.contains("Trying to kill Task(1/TaskLive)"), log);
		assertEquals(killed + 2, Task.killedCount);
		assertTrue(Task.createdCount > created);
		assertEquals(0, Log.errorCount);
	}
}
