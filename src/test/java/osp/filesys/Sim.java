/*
 * Shares one simulation among the tests of a class: start loads the parameters and settles the
 * current time, then run, runFor and dispatchTo advance the clock and the scheduler. Everything
 * printed goes into a buffer that log drains, so each log call sees only the output since the
 * previous one.
 */
package osp.filesys;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.PrintStream;

import osp.util.Config;

/**
 * Builds the simulation from the shipped parameter file with some parameters replaced, and
 * runs chosen events on its clock; the log is kept for the tests to read.
 */
class Sim
{
	/**
	 * Receives all output once start redirects System.out; log empties it.
	 */
	static ByteArrayOutputStream out = new ByteArrayOutputStream();

	static void start(String... parameters) throws Exception
	{
		// The shipped file is read from the working directory; each override must be key=value
		// with a single '='.
		try (FileInputStream in = new FileInputStream("simulation.properties"))
		{
			Config.parameters.load(in);
		}
		for (String parameter : parameters)
		{
			String[] pair = parameter.split("=");
			Config.parameters.setProperty(pair[0], pair[1]);
		}
		// Redirected before initialize so that the creation messages land in the log the first
		// test reads.
		System.setOut(new PrintStream(out, true));
		Config.initialize();
		Task.resetTasks();
		// Processes the events due now before any test runs.
		runFor(0);
	}

	/**
	 * The log since the last call.
	 */
	static String log()
	{
		String text = out.toString();
		out.reset();
		return text;
	}

	/**
	 * Runs the event, and the events it inserts now, as the clock does.
	 */
	static void run(osp.events.EventHandler event)
	{
		// Inserted with delay 0 and run only up to the current time; engineLock is released after
		// every clock run here so that the clock can run again.
		Config.clock.insertEvent(event, "test event", 0);
		Config.clock.run(Config.clock.getTime());
		Config.clock.engineLock.unlock();
	}

	/**
	 * Runs the clock's events for the given time.
	 */
	static void runFor(long length)
	{
		Config.clock.run(Config.clock.getTime() + length);
		Config.clock.engineLock.unlock();
	}

	static osp.tasks.Task newTask()
	{
		osp.tasks.Task task = Task.createTask();
		dispatchTo(task);
		return task;
	}

	/**
	 * Dispatches until a thread of the task runs.
	 */
	static void dispatchTo(Task task)
	{
		// At most 50 dispatches, so a task with no thread to run leaves some other thread running
		// rather than looping forever.
		for (int i = 0; i < 50 && (Scheduler.running() == null || Scheduler.running().getTask() != task); i++)
		{
			Scheduler.dispatch();
		}
	}

	static osp.threads.Thread threadOf(Task task)
	{
		// The task's first thread, which is the only thread the tests use.
		return (osp.threads.Thread) task.threads.firstElement();
	}
}
