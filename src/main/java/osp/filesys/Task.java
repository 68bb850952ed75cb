/*
 * Wraps each call to a do-method of osp.tasks.Task with checks against its own lists of threads,
 * ports and open files, and logs an error for each discrepancy it finds. It also keeps a CPU
 * stopwatch per task. The static side holds the list of live tasks, the id counter and the
 * counters that drive the task creation and kill events. createTask and destroyTask are the two
 * ends of a task's life: kill2 only schedules a TaskKillEvent, whose handler later calls
 * destroyTask. Construction is meant to happen only while creationGuard is false, and the
 * constructor sets the guard back to true.
 */
package osp.filesys;

import java.util.Vector;

/**
 * Internal task control block. Keeps its own record of the threads, ports
 * and open files of a task and checks the results of the student's
 * do-methods against it.
 */
public class Task extends osp.util.KernelObject
{

	/**
	 * Counts tasks finished by destroyTask; initialize resets it to zero.
	 */
	public static int killedCount = 0;

	/**
	 * Number of tasks created since the last initialization
	 */
	public static int createdCount = 0;

	/**
	 * Returns the accumulated total, plus the open interval while the stopwatch runs. For example,
	 * accumulated 10.0, started at 50.0 and clock now at 55.0 gives 15.0.
	 */
	public final double getCpuTime()
	{
		if (cpuStartTime == -1)
		{
			return cpuTimeAccumulated;
		}
		else
		{
			double now = osp.util.Config.clock.getTime();
			return cpuTimeAccumulated + now - cpuStartTime;
		}
	}

	/**
	 * true if kill2() has been called but the kill event is pending for the
	 * task
	 */
	boolean killing = false;

	/**
	 * true once destroyTask() has killed the task
	 */
	boolean killed = false;

	/**
	 * Used for the CPU time statistics
	 */
	private double cpuTimeAccumulated = 0.0;

	/**
	 * A non-negative value means, this task is currently using CPU.
	 */
	private double cpuStartTime = -1;

	/**
	 * While true, the constructor logs an error. Each creation path clears it right before
	 * constructing, and the constructor sets it again.
	 */
	static boolean creationGuard = true;
	/**
	 * The id-0 task built by createDaemon; kill2 refuses to kill id 0.
	 */
	static osp.tasks.Task daemon = null;
	/**
	 * Tasks added by createTask and removed by destroyTask; initialize replaces it with an empty
	 * list.
	 */
	static private Vector allTasks;

	/**
	 * Vector of all threads owned by this task
	 */
	Vector threads;

	/**
	 * Vector of all ports owned by this task
	 */
	private Vector ports;

	/**
	 * Vector of all open files for this task
	 */
	Vector openFiles;

	/**
	 * Maximum number of tasks in the system
	 */
	public static int maxTasks;

	/**
	 * Id given to the next constructed task. createTask reads it beforehand to know which id
	 * doCreate should yield.
	 */
	private static int nextTaskId = 1;
	/**
	 * Swap file size in blocks, which is 2 to the power of the page address bits. createTask
	 * checks each new swap file against it.
	 */
	private static int swapSizeBlocks; // see initialize()

	private int id;
	/**
	 * Assigned only through setCurrentThread, after that method's checks.
	 */
	osp.threads.Thread currentThread;
	private int priority;
	/**
	 * Stays -1 until setStatus is called. setCurrentThread treats any task status other than 0 as
	 * terminated.
	 */
	private int status = -1;
	/**
	 * Negative until setCreationTime is called; createTask rejects a task that doCreate left with
	 * a negative value.
	 */
	private double creationTime = -1;
	osp.memory.PageTable pageTable;

	/**
	 * Live task count: raised in createTask, lowered in destroyTask, and compared with maxTasks
	 * before each creation.
	 */
	public static osp.util.Counter taskCounter = new osp.util.Counter(0);
	/**
	 * Configured average task count. It feeds the creation threshold event and the re-creation
	 * test in destroyTask.
	 */
	public static osp.util.Counter taskCountStat = new osp.util.Counter(0);
	/**
	 * CPU time at or above which killOldTasks2 calls kill2 on a task.
	 */
	public static osp.util.Counter killThresholdStat = new osp.util.Counter(0);
	private osp.files.OpenFile swapFile;

	// ==================================================

	void startCpuStopWatch()
	{
		// A second start without a stop fails this check, so start and stop calls must alternate.
		osp.util.Log.check(cpuStartTime == -1, this, "In IflTaskCB.StartTimeOnCPUStopWatch ");
		cpuStartTime = osp.util.Config.clock.getTime();
	}

	/**
	 * Adds the time since the matching start to the total and sets cpuStartTime back to -1.
	 */
	void stopCpuStopWatch()
	{
		osp.util.Log
				.check(cpuStartTime != -1, this, "In IflTaskCB.StopTimeOnCPUStopWatch ");
		cpuTimeAccumulated = cpuTimeAccumulated + osp.util.Config.clock.getTime() - cpuStartTime;
		cpuStartTime = -1;
	}

	/**
	 * Takes the next id and fresh empty lists. If creationGuard is still set, an error is logged
	 * but construction goes on.
	 */
	public Task()
	{
		if (creationGuard)
		{
			osp.util.Log.error("osp.IFLModules.ThreadCB",
					"Illegal attempt to create a new task");
		}

		// Initialize
		id = nextTaskId++;

		cpuStartTime = -1;
		swapFile = null;

		threads = new Vector();
		ports = new Vector();
		openFiles = new Vector();

		// Setting the guard again means every later construction needs its own clearance.
		creationGuard = true;
	}

	// ==================================================
	// Kernel interface
	// ==================================================

	/**
	 * Initialization for the class. All statically allocated variables are
	 * initialized here.
	 */
	public static void initialize()
	{
		taskCounter.set(0L);
		allTasks = new Vector();
		// The id counter restarts at 0 here, not at the 1 used as its initial value.
		nextTaskId = 0;
		killedCount = 0;
		createdCount = 0;

		// For example, 4 page address bits give 16 blocks per swap file.
		swapSizeBlocks = (int) Math.pow(2, osp.memory.Kernel.getPageAddressBits());

		osp.tasks.Task.init();
	}

	/**
	 * Loads taskCountStat and maxTasks from the Tasks section of the configuration parameters.
	 */
	public static final void loadStatistics() throws osp.util.ConfigException
	{
		String sectionName = "Tasks";
		double value = osp.util.Config.parameters.getDouble(sectionName,
				"AverageNumberOfTasks");
		taskCountStat.set(value);

		maxTasks = osp.util.Config.parameters.getInt(sectionName, "MaxTasks");
	}

	public static final void registerEvents()
	{
		// Task creation is driven by a threshold event built from the average count, the kill
		// threshold and the live counter, with TaskEvents as its callback.
		osp.events.ThresholdEvent creationEvent = new osp.events.ThresholdEvent(taskCountStat,
				killThresholdStat, taskCounter);
		creationEvent.add(new TaskEvents(), "Task Creation Callback");
		osp.util.Config.clock.addEvent(creationEvent, "Task Creation Event");

		// task killing event
		osp.events.EventGenerator killEvent = new osp.events.EventGenerator(6
				* osp.util.Config.eventInterval);
		// Kill checks run from a separate generator whose interval is 6 event intervals.
		killEvent.add(new TaskKillCallback(), "Task Kill Callback");
		osp.util.Config.clock.addEvent(killEvent, "Task Kill Event");
	}

	// ==================================================
	// Student interface
	// ==================================================

	public static final Vector getAllTasks()
	{
		// Returns the live Vector itself, so callers see later additions and removals.
		return allTasks;
	}

	public final osp.files.OpenFile getSwapFile()
	{
		return swapFile;
	}

	public final void setSwapFile(osp.files.OpenFile f)
	{
		// A null handle is rejected and the previous swap file is kept.
		if (f == null)
		{
			osp.util.Log.error(this, "While setting the swap file for " + this
					+ ":\n\t  Null open file handle");
			return;
		}
		// A file on a device other than 0 is logged as an error but is still stored.
		if (f.getINode().getDeviceID() != 0)
		{
			osp.util.Log.error(this, "While setting the swap file for " + this
					+ ":\n\t  Device ID " + f.getINode().getDeviceID() + " of " + f
					+ " is not SwapDeviceID");
		}
		swapFile = f;
	}

	/**
	 * Runs doCreate and checks its result: the predicted id, a set creation time, more threads
	 * than before, and an open swap file /vm/<id> of swapSizeBlocks blocks. Any failed check
	 * returns null. Finally it compares the outcome with the failure predicted from the free frame
	 * count.
	 */
	public final static osp.tasks.Task createTask()
	{
		osp.util.Log.debug("osp.IFLModules.TaskCB", "Entering create()");

		// At the limit no attempt is made. For example, with maxTasks 5 and 5 live tasks, null is
		// returned at once.
		if (taskCounter.get() >= maxTasks)
		{
			osp.util.Log.debug("osp.IFLModules.TaskCB", "Cannot create any more tasks");
			return null;
		}

		// remember the thread count and the next task id before creation
		int threadCnt = IflThread.allThreads.size();
		// doCreate should construct exactly one task, so the new task's id must equal this
		// snapshot.
		int expectedId = nextTaskId;

		// Failure is predicted when there are fewer free frames than pages in one address space.
		// For example, with 4 page address bits, 10 free frames is fewer than 16.
		boolean FailureExpected = osp.memory.Kernel.getFreeFrameCount(0) < (int) Math.pow(2,
				osp.memory.Kernel.getPageAddressBits());
		if (FailureExpected)
		{
			osp.threads.Thread.expectFailure("osp.IFLModules.TaskCB", "Before TaskCB.do_create()",
					true, "create task request failed");
		}
		// Cleared only for this call; the constructor sets the guard again.
		creationGuard = false;
		osp.tasks.Task task = osp.tasks.Task.doCreate();
		IflThread.checkConsistency("After do_create(" + task
				+ ")");

		if (task != null)
		{
			if (task.getId() != expectedId)
			{
				osp.util.Log.error("osp.IFLModules.TaskCB",
						"TaskCB.do_create() returned " + task + " with ID "
								+ task.getId() + "; should have been: " + expectedId +
								"\n\t  Perhaps the returned task wasn't " + "the one created");
				return null;
			}
			// ok, task has been created

			taskCounter.increment();
			// The task is counted and listed before the remaining checks, so a later null return
			// still leaves it in allTasks and taskCounter.
			allTasks.addElement(task);

			if (((Task) task).creationTime < 0)
			{
				osp.util.Log.error("osp.IFLModules.TaskCB",
						"After do_create(): Task creation time not set");
				return null;
			}

			createdCount++;

			// check if the running thread is OK
			osp.threads.Thread RunningThread = null;
			try
			{
				RunningThread = osp.memory.Kernel.getPTBR().getTask().getCurrentThread();
			}
			catch (NullPointerException e)
			{
				// normal; there is no current task
			}

			// Only logged; a wrong running-thread status does not stop creation.
			if (RunningThread != null
					&& RunningThread.getStatus() != 21)
			{
				osp.util.Log.error("osp.IFLModules.TaskCB", "After do_create("
						+ task + "): " + "running thread " + RunningThread +
						" has wrong status " + Task.statusToString(RunningThread.getStatus()));
				// will continue running
			}

			// check the total number of threads
			if (IflThread.allThreads.size() <= threadCnt)
			{
				// doCreate must have added at least one thread to IflThread.allThreads.
				osp.util.Log.error("osp.IFLModules.TaskCB", "After do_create(" + task
						+ "): " + "The total number of threads didn't increase");
				return null;
			}

			// check the swap file
			if (!FileSys.exists("/vm/" + task.getId()))
			{
				// The swap file is expected under /vm, named after the task id.
				osp.util.Log.error("osp.IFLModules.TaskCB",
						"Swap file wasn't created during task creation");
				return null;
			}

			if (task.getSwapFile() == null)
			{
				osp.util.Log.error("osp.IFLModules.TaskCB",
						"Swap file wasn't open during task creation");
				return null;
			}

			// For example, with 16 expected blocks, a 15-block swap file fails here.
			if (task.getSwapFile().getINode().getNumberOfBlocks() != swapSizeBlocks)
			{
				osp.util.Log.error("osp.IFLModules.TaskCB", task
						+ ": Swap file has wrong size: "
						+ task.getSwapFile().getINode().getNumberOfBlocks()
						+ " blocks; should be: "
						+ swapSizeBlocks
						+ "\n\t  Reason: a previous FileSys.create() "
						+ "created a file, but miscalculated its size "
						+ "in blocks");
				return null;
			}

		}
		else

		{ // task == null i.e. create() returned null
			// If the id counter moved even though null came back, the constructor ran.
			if (expectedId < nextTaskId)
			{
				// the constructor has already been called
				osp.util.Log.error(
						"osp.IFLModules.TaskCB",
						"TaskCB.do_create() has called the TaskCB constructor even "
								+ "though task creation was expected to fail.");
				return null;

			}
		}

		// The four cases below compare the outcome with FailureExpected; only the two mismatches
		// are logged as errors.
		if (task != null && FailureExpected)
		{
			osp.util.Log.error("osp.IFLModules.TaskCB",
					"Task created while it should have failed");
		}

		if (task == null && FailureExpected)
		{
			osp.util.Log.debug("osp.IFLModules.TaskCB",
					"Task creation event failed");
		}

		if (task != null && !FailureExpected)
		{
			osp.util.Log.debug("osp.IFLModules.TaskCB", task + " created OK, as expected");
		}

		if (task == null && !FailureExpected)
		{
			osp.util.Log.error("osp.IFLModules.TaskCB",
					"Task not created while should have been");
		}

		return task;
	}

	/**
	 * This method destroys all the threads of the task and releases all the
	 * resources owned by it. The method returns immediately after scheduling a
	 * kill event. The event handler will execute the body of kill() after
	 * that.
	 */
	public final void kill2()
	{
		// Repeated calls while the kill event is pending do nothing.
		if (killing)
		{
			osp.util.Log.debug(this, "Already killing " + this);
			return;
		}

		// now we make sure the daemon is never destroyed
		if (getId() == 0)
		{
			// Id 0 is the one createDaemon forces onto the daemon.
			osp.util.Log.debug(this, "Daemon task is never destroyed");
			return;
		}

		// Set before scheduling, so any kill2 call made before the event runs returns early.
		killing = true;
		TaskKillEvent.scheduleKill(this);
	}

	/**
	 * The body of a kill, run from TaskKillEvent. It removes the task from allTasks, notes its
	 * frames, calls doKill and updates the counters. It then logs an error for each leftover: a
	 * live thread, an open or undeleted swap file, owned frames, ports, open files, or frames
	 * still holding pages. Finally it may schedule a new creation.
	 */
	static void destroyTask(Task task)
	{
		osp.util.Log.debug("osp.IFLModules.TaskCB", "Entering kill(" + task + ")");

		// Removed first, so the task is gone from the list whatever doKill does.
		allTasks.removeElement(task);

		// remember the frames owned by the task so that we can
		// make sure at the end that all frames have been released
		boolean taskFrames[] = new boolean[osp.memory.Kernel.getFrameCount()];
		// Snapshot taken before doKill, because afterwards no frame should still name this task as
		// its owner.
		for (int i = 0; i < osp.memory.Kernel.getFrameCount(); i++)
		{
			if (osp.memory.Kernel.getFrame(i).getOwnerTask() == task)
			{
				taskFrames[i] = true;

				// Done before doKill, so it finds these frames neither dirty nor reserved.
				osp.memory.Kernel.getFrame(i).setDirty(false);
				osp.memory.Kernel.getFrame(i).reservedBy = null;

				osp.util.Log.debug("osp.IFLModules.TaskCB",
						osp.memory.Kernel.getFrame(i) + " is now IFL-clean");
			}
		}

		// this remembers the descriptor of the task's swap file
		osp.files.OpenFile swap = task.getSwapFile();

		// this is the call to the student's do kill() method
		((osp.tasks.Task) task).doKill();

		// Counters change even if the checks below find errors.
		taskCounter.decrement();
		killedCount++;
		task.killed = true;

		IflThread liveThread = IflThread.getLiveThread((osp.tasks.Task) task);
		if (liveThread != null)
		{
			osp.util.Log.error(
					"osp.IFLModules.TaskCB",
					"Failed to destroy all threads of killed " + task
							+ "\n\t  For instance, " + liveThread
							+ " is alive");
		}

		// swap holds the descriptor read before doKill, while these checks read the field as it is
		// now.
		if (task.swapFile != null)
		{
			if (!task.swapFile.isClosed())
			{
				osp.util.Log.error("osp.IFLModules.TaskCB", "Failed to close swap file for " + task);
			}
		}

		// The swap file path must no longer exist after doKill.
		if (FileSys.exists("/vm/" + task.getId()))
		{
			osp.util.Log.error("osp.IFLModules.TaskCB", "Failed to delete swap file "
					+ task.swapFile + " (" + (task.swapFile == null ? null : task.swapFile.getINode())
					+ ") for " + task);
		}

		// check for frames still owned by the task
		for (int i = 0; i < osp.memory.Kernel.getFrameCount(); i++)
		{
			if (osp.memory.Kernel.getFrame(i).getOwnerTask() == task)
			{
				osp.util.Log.error("osp.IFLModules.TaskCB", "Frame("
						+ i + ") is still " + "owned by dead " + task);
			}
		}

		if (task.ports.size() != 0)
		{
			osp.util.Log.error("osp.IFLModules.TaskCB", "Killed task " + task
					+ " still owns ports");
		}

		for (int i = 0; i < task.openFiles.size(); i++)
		{
			if (!((osp.files.OpenFile) task.openFiles.elementAt(i)).closed)
			{
				osp.util.Log.error("osp.IFLModules.TaskCB", "Killed task " + task
						+ " still owns open files");
			}
		}

		// the swap file must have been destroyed
		if (swap != null)
		{
			// A closed swap file, or one with no blocks, counts as destroyed.
			if (!swap.closed && swap.getINode().getNumberOfBlocks() > 0)
			{
				osp.util.Log.error("osp.IFLModules.TaskCB", "After kill(" + task
						+ "): Swap file wasn't destroyed");
			}
		}

		for (int i = 0; i < osp.memory.Kernel.getFrameCount(); i++)
		{
			// Frames noted before doKill must no longer hold any page.
			if (taskFrames[i] && osp.memory.Kernel.getFrame(i).getPage() != null)
			{
				osp.util.Log.error("osp.IFLModules.TaskCB", "After kill(" + task
						+ "): " + osp.memory.Kernel.getFrame(i) + " is still"
						+ " marked as holding page " + osp.memory.Kernel.getFrame(i).getPage());
			}
		}

		// For example, an average of 7 tasks gives a bound of 5.0, so a live count of 4 schedules
		// a new creation.
		if (taskCounter.get() < taskCountStat.get() / 1.4)
		{
			TaskEvents.scheduleTaskCreation(300);
		}

		osp.util.Log.debug("osp.IFLModules.TaskCB", "Leaving kill(" + task + ")");
	}

	/**
	 * Returns the count from doCountPorts, but logs an error when it differs from the internal
	 * list size.
	 */
	public final int countPorts()
	{
		int val = ((osp.tasks.Task) this).doCountPorts();

		if (val != ports.size())
		{
			osp.util.Log.error(this, "Discrepancy in port count for " + this
					+ ": Student value=" + val + "; OSP value=" + ports.size());
		}
		return val;
	}

	public final int addPort(osp.ports.PortCB port)
	{

		// The internal list is touched only after doAddPort returns 100; any other value gives
		// 101.
		if (((osp.tasks.Task) this).doAddPort(port) != 100)
		{
			return 101;
		}

		// The list does not yet include the new port here, so a task already at maxPortsPerTask
		// gets 101 and an error even though doAddPort accepted the port.
		if (ports.size() >= osp.ports.PortCB.maxPortsPerTask)
		{
			osp.util.Log.error(this,
					"Port added to task, exceeding maximum number of ports.");
			return 101;
		}
		ports.addElement(port);
		return 100;
	}

	public final int removePort(osp.ports.PortCB port)
	{
		// Both outcomes are cross-checked: a 100 for a port not in the list is logged, and so is
		// any other result for a port that is in the list.
		if (((osp.tasks.Task) this).doRemovePort(port) == 100)
		{
			if (!ports.contains(port))
			{
				osp.util.Log.error(this, "do_removePort(" + port + "," + this
						+ ") reports SUCCESS," + "\n\t  but the port doesn't belong to "
						+ this);
			}
			// removeElement on a port that is not listed leaves the list unchanged.
			ports.removeElement(port);
			return 100;
		}
		else
		{
			if (ports.contains(port))
			{
				osp.util.Log
						.error(this, "do_removePort(" + port + "," + this
								+ ") reports FAILURE," + "\n\t  while it should have removed the port");
			}
			return 101;
		}
	}

	/**
	 * No cross-check here; checkThreadCount compares this same student value with the internal
	 * list.
	 */
	public final int getThreadCount()
	{
		return ((osp.tasks.Task) this).doGetThreadCount();
	}

	public final int addThread(osp.threads.Thread thread)
	{

		if (((osp.tasks.Task) this).doAddThread(thread) != 100)
		{
			return 101;
		}

		// Unlike addPort, going past maxThreadsPerTask is only logged, and the thread is still
		// recorded and 100 returned.
		if (this.threads.size() >= IflThread.maxThreadsPerTask)
		{
			osp.util.Log.error(this, "TaskCB.do_addThread(" + thread
					+ " returned SUCCESS, exceeding the maximal "
					+ "number of threads allowed for " + this);
		}
		threads.addElement(thread);
		return 100;
	}

	public final int removeThread(osp.threads.Thread thread)
	{

		// Any result other than 100 returns 101 with no cross-check.
		if (((osp.tasks.Task) this).doRemoveThread(thread) == 100)
		{
			// Both checks only log; the thread is removed from the list and 100 is returned
			// anyway.
			if (this.threads.size() == 0)
			{
				osp.util.Log.error(this, "TaskCB.do_removeThread(" + thread
						+ ") returned SUCCESS but " + this + " had no threads");
			}

			if (!this.threads.contains(thread))
			{
				osp.util.Log.error(this, "TaskCB.do_removeThread(" + thread
						+ ") returned SUCCESS but the thread wasn't on " + this +
						"'s list");
			}
			this.threads.removeElement(thread);
			return 100;
		}
		else
		{
			return 101;
		}
	}

	/**
	 * Records the file internally before calling doAddFile, whose result is not checked.
	 */
	public final void addOpenFile(osp.files.OpenFile file)
	{
		osp.util.Log.debug(this, "Adding " + file + " to the open files table of "
				+ this);
		if (openFiles != null)
		{
			openFiles.addElement(file);
		}
		((osp.tasks.Task) this).doAddFile(file);
	}

	public final void removeOpenFile(osp.files.OpenFile file)
	{
		// A file that is closed but still has I/O requests counted is not removed by this call.
		if (file.closed && file.getIORequestCount() > 0)
		{
			osp.util.Log.error(this, "Trying to remove " + file + " from "
					+ this + " while close() is still pending for the file");
			return;
		}

		osp.util.Log.debug(this, "Removing " + file + " from " + this);

		// compare our own list with the result of the student's
		// doRemoveFile()
		boolean expected = openFiles.contains(file);
		// expected was read before this call, so it reflects the list as it stood before
		// doRemoveFile ran.
		boolean removed = (((osp.tasks.Task) this).doRemoveFile(file) == 100);
		if (expected != removed)
		{
			osp.util.Log.error(this, openFiles.elements() + "\n"
					+ "After removeFile(" + this + "," + file + "): "
					+ resultString(expected) + " expected; " + resultString(removed) + " returned");
		}

		// The internal list follows what doRemoveFile returned, not what was expected.
		if (removed)
		{
			openFiles.removeElement(file);
		}
	}

	// ==================================================
	// Debugging
	// ==================================================

	public static final osp.tasks.Task getRandomTask()
	{
		// An empty task list gives null.
		if (allTasks.size() == 0)
		{
			return null;
		}
		else
		{
			return (osp.tasks.Task) allTasks.elementAt(osp.util.Config.random
					.nextInt(allTasks.size() - 1, 0));
		}
	}

	public static final osp.tasks.Task findTaskById(int id)
	{
		// Linear scan of allTasks; returns null when no task has the id.
		for (int i = 0; i < allTasks.size(); i++)
		{
			if (((Task) allTasks.elementAt(i)).getId() == id)
			{
				return (osp.tasks.Task) allTasks.elementAt(i);
			}
		}
		return null;
	}

	@Override
	public String toString()
	{
		return "Task(" + getId() + "/" + statusString(status) + ")";
	}

	/**
	 * <p>
	 * Kills off all tasks whose CPU time has reached the killing threshold.
	 */
	static final void killOldTasks2()
	{
		osp.util.Log.debug("osp.IFLModules.TaskCB", "Entering killOldTasks()");

		// kill2 only schedules the kill, so tasks stay in allTasks during this loop and indexing
		// by i is not disturbed.
		for (int i = 0; i < allTasks.size(); i++)
		{
			osp.tasks.Task task = (osp.tasks.Task) allTasks.elementAt(i);

			// For example, with a threshold of 50.0, a task with 50.0 of CPU time is passed to
			// kill2 and one with 49.9 is not.
			if (task != null && task.getCpuTime()>=killThresholdStat.get())
			{
				osp.util.Log.debug("osp.IFLModules.TaskCB", "Trying to kill " + task +
						" (total CPU time " + (int) task.getCpuTime() + ")");
				task.kill2();
			}
		}
	}

	/**
	 * Builds the daemon first, then schedules a task creation with argument 0.
	 */
	public static final void resetTasks()
	{
		createDaemon();
		TaskEvents.scheduleTaskCreation(0);
	}

	public final int getId()
	{
		return id;
	}

	public final osp.threads.Thread getCurrentThread()
	{
		return currentThread;
	}

	/**
	 * Marks the old current thread as not current, then checks that the new thread belongs to this
	 * task, that the task is not terminated and that it is the task the PTBR points to, and marks
	 * the thread current. Each failed check is only logged.
	 */
	public final void setCurrentThread(osp.threads.Thread thread)
	{
		osp.tasks.Task current = null;

		// the current task, if there is one
		try
		{
			// With no page table or no task, the NullPointerException is caught and current stays
			// null.
			current = osp.memory.Kernel.getPTBR().getTask();
		}
		catch (NullPointerException e)
		{
			// no current task
		}

		// make sure this.currentThread is first as 'not current'
		if (currentThread != null)
		{
			((IflThread) currentThread).setNotCurrent();
		}

		// A null argument skips all checks and just clears the current thread.
		if (thread != null)
		{
			if (thread.getTask() != this)
			{
				osp.util.Log.error(this, "Attempt to make " + thread
						+ " into the current thread of " + this + " but this "
						+ "thread doesn't belong to that task");
			}

			osp.util.Log.debug(this, "Setting " + thread + " as current thread for " + this);

			// A status other than 0 is treated as terminated.
			if (thread.getTask().getStatus() != 0)
			{
				osp.util.Log.error(this, "Attempt to set " + thread
						+ " as current thread of terminated " + this);
			}

			if (current != thread.getTask())
			{
				osp.util.Log.error(
						this,
						"Attempt to set " + thread
								+ " as current thread of non-current "
								+ thread.getTask() + "\n\t  The current task is "
								+ (current == null ? "null task" : current.toString()) +
								"\n\t  Possible cause: PTBR hasn't been set " +
								"to point to the page table of " + thread.getTask());
			}

			((IflThread) thread).setCurrent();
		}
		else
		{
			osp.util.Log.debug(this, "Setting current thread for " + this
					+ " to null (old current thread was " + currentThread + ")");
		}

		// Assigned even when the checks above logged errors.
		currentThread = thread;
	}

	public final int getPriority()
	{
		return priority;
	}

	public final void setPriority(int pr)
	{
		priority = pr;
	}

	public final int getStatus()
	{
		return status;
	}

	public final void setStatus(int status)
	{
		this.status = status;
	}

	public final double getCreationTime()
	{
		return creationTime;
	}

	public final void setCreationTime(double time)
	{
		creationTime = time;
	}

	public final osp.memory.PageTable getPageTable()
	{
		return pageTable;
	}

	/**
	 * Expects a non-null table. It logs replacing an existing table, stores the new one, then
	 * checks its page array: present, owned by this task, one entry per page of the address space,
	 * and each entry's id equal to its index.
	 */
	public final void setPageTable(osp.memory.PageTable table)
	{
		if (getPageTable() != null)
		{
			osp.util.Log.error(this, "In TaskCB.setPageTable(): Trying to set "
					+ "the page table of " + this + " but the task already has "
					+ "a page table");
		}

		// Stored before the checks, so a table that fails them is still kept.
		pageTable = table;

		osp.util.Log.debug(this, "Setting page table of " + this
				+ " to " + table);
		if (pageTable.pages == null)
		{
			osp.util.Log.error(this, "In TaskCB.setPageTable(): Setting task's"
					+ " page table to null" + "\n\t  Possible reason: failed to "
					+ "implement the PageTable() constructor");
			// Without a page array the per-page checks below cannot run.
			return;
		}

		if (pageTable.getTask() != this)
		{
			osp.util.Log.error(this, "In TaskCB.setPageTable(): Setting page "
					+ "table of " + this + " but the table says it belongs to " +
					pageTable.getTask());
		}

		// For example, 4 page address bits require exactly 16 entries.
		if (pageTable.pages.length != (int) Math.pow(2, osp.memory.Kernel.getPageAddressBits()))
		{
			osp.util.Log.error(this, "Created wrong size page table for " + this +
					"\n\t  Most likely a mistake in the " +
					"PageTable constructor");
		}

		for (int i = 0; i < pageTable.pages.length; i++)
		{
			osp.memory.PageEntry page = pageTable.pages[i];
			if (page.getID() != i)
			{
				osp.util.Log.error(this, page + " has wrong id: should be " + i);
			}

			if (page.getTask() != this)
			{
				osp.util.Log.error(this, page + " is in the page table of " + this +
						"\n\t  but its method getTask() returns " + page.getTask());
			}
		}
	}

	/**
	 * Raw list size, read without calling any do-method.
	 */
	int getPortCount()
	{
		return ports.size();
	}

	int getThreadCountRaw()
	{
		return threads.size();
	}

	boolean hasThread(IflThread thread)
	{
		return threads.contains(thread);
	}

	/**
	 * Compares doGetThreadCount with the internal thread list and logs any mismatch, prefixed with
	 * where.
	 */
	void checkThreadCount(String where)
	{
		if (((osp.tasks.Task) this).doGetThreadCount() != getThreadCountRaw())
		{
			osp.util.Log.error(this, where
					+ ": Discrepancy in thread count for " + this + "; "
					+ "Student value=" + ((osp.tasks.Task) this).doGetThreadCount()
					+ "; OSP value=" + getThreadCountRaw()
					+ "\n\t  Possible cause: Failed to add/remove "
					+ "a thread to/from task");
		}
	}

	// ==================================================
	// Support
	// ==================================================

	public static final void createDaemon()
	{
		// Cleared here because the daemon is constructed directly, not through doCreate.
		creationGuard = false; // allow creation of the daemon
		// The constructor uses up one nextTaskId value; the daemon's id is then forced to 0.
		daemon = new osp.tasks.Task();
		((Task) daemon).id = 0;

		daemon.setPageTable(new osp.memory.PageTable(daemon));

		osp.util.Log.debug("osp.IFLModules.TaskCB", "Daemon " + daemon + " created");

		daemon.setCreationTime(osp.util.Config.clock.getTime());

		// just to be sure; the daemon wasn't created in the usual do_create()
		// call
		daemon.setPriority(0);
		// Status 0 is the one value setCurrentThread does not treat as terminated.
		daemon.setStatus(0);

		creationGuard = true;
	}
}
