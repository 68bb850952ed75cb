package osp.filesys;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

import osp.events.EventDistributor;
import osp.events.EventGenerator;
import osp.memory.Kernel;
import osp.ports.Message;
import osp.ports.PortCB;
import osp.threads.Thread;
import osp.util.Config;
import osp.util.SumException;
import osp.util.ConfigException;
import osp.util.RangeException;
import osp.util.Log;

/**
 * Implements a communication port.  Every port is owned by a single task.
 * Threads send messages to ports and receive messages from the ports of
 * their own task.  This class keeps the port statistics, checks the results
 * of the port operations implemented in {@link PortCB}, and sets up the
 * generator of random port events.
 *
 * <p>Configurable port properties are held in the <b>Ports</b> and
 * <b>General</b> sections of the configuration:</p>
 * <ul>
 *  <li> {@link #eventPercentage} determines how often the event generator
 *       performs port-related actions
 *  <li> {@link #createPercentage} determines how often a new port is
 *       created, given that a port-related action was chosen.
 *  <li> {@link #destroyPercentage} determines how often a port is
 *       destroyed, given that a port-related action was chosen.
 *  <li> {@link #sendPercentage} determines how often a message is sent,
 *       given that a port-related action was chosen.
 *  <li> {@link #receivePercentage} determines how often a message is
 *       received, given that a port-related action was chosen.
 *  <li> Note: these four percentages must add up to 100.
 *  <li> {@link #maxPortsPerTask} determines the maximum number of
 *       ports that a task can have at a time.
 *  <li> {@link #meanMessageLength} is the average length of the messages
 *       that are sent to ports.
 * </ul>
 */

public class Port extends osp.events.Event
{
    /**
     * The ID that the next constructed port gets.
     */
    private static int nextPortId = 0;

    /**
     * An internal collection of all the live ports.  Used to pick ports
     * for the generated port events.
     */
    private static Vector livePorts;

    /**
     * Port ID, a number which uniquely identifies the port.
     * It is assigned when the port is constructed.
     */
    private int portId;

    /**
     * The task which owns the port.
     */
    private Task owner;

    /**
     * The status that the port is expected to have: 10 once it has been
     * created (live), 11 once it has been destroyed.  Starts out as -1.
     */
    protected int state = -1;

    /**
     * The actual status of the port: 10 (live) or 11 (destroyed).
     * Starts out as -1.
     */
    private int status = -1;

    /**
     * A port can have messages queued up in it.
     */
    private Vector messages;

    /**
     * Messages taken out of the buffer that the current receive has
     * not yet returned.
     */
    private Vector dequeued;

    /**
     * The number of bytes currently used in the message buffer.
     * Initially, when nothing is buffered into a Port, the number of bytes
     * is zero.  A Message uses as many bytes in the buffer as the "length"
     * of the Message.
     */
    private int usedBytes;
    
    /**
     * Number of ports created since the beginning of the simulation or
     * invocation of {@link reset()}.
     */
    public static int createdCount = 0;
    
    /**
     * Number of ports destroyed since the beginning of the simulation or
     * invocation of {@link reset()}.
     */
    public static int destroyedCount = 0;

    /**
     * Number of messages sent since the beginning of the simulation or
     * invocation of {@link reset()}.
     */
    public static int sentCount = 0;

    /**
     * Number of messages received since the beginning of the simulation or
     * invocation of {@link reset()}.
     */
    public static int receivedCount = 0;


    /* ==============================================================
     * Global port parameters loaded from the configuration
     * ==============================================================
     */

    /** 
     * The percentage of system events that are port-related.
     */
    public static int eventPercentage;

    /** 
     * The ratio of port creations to other port-related activities.
     */
    public static int createPercentage;

    /** 
     * The ratio of port destructions to other port-related activities.
     */
    public static int destroyPercentage;

    /** 
     * The ratio of port sends to other port-related activities.
     */
    public static int sendPercentage;

    /** 
     * The ratio of port receives to other port-related activities.
     */
    public static int receivePercentage;

    /** 
     * The average length of messages sent to or received from a Port.
     */
    public static int meanMessageLength;

    /** 
     * The maximum number of ports a Task can have at a given time.
     */
    public static int maxPortsPerTask;

    /** 
     * The maximum aggregate length of messages stored in a Port.
     */
    public static int bufferLength;


    /* Variables used in Partitioning Algorithm */
    /** 
     * Ports with at least this many blocked threads and a non-empty
     * buffer are avoided when a port is picked with excessive blocking
     * avoidance.
     */
    private static final int blockedThreadLimit = 2;

    /** 
     * Table of cumulative counts, which indicate how often the various
     * lengths appear in the triples of lengths.
     */
    private static int[] countTable;

    /** 
     * Total number of length occurrences counted in the table.
     */
    private static int tripleCount;
    
    /**
     * While true, constructing a port is reported as an error.
     * It is set back to true after each construction.
     */
    static boolean creationLocked = true;
    
    /* ================================
     * Constructors
     * ================================
     */

    /**
     * Constructs a port with the next port ID and an empty message buffer.
     */
    public Port()
    {
    	// Construction is reported as an error unless the caller first sets creationLocked to
    	// false.
    	if (creationLocked)
            Log.error(this,"Illegal attempt to create a communication port");

	portId = nextPortId;
	nextPortId++;
	messages = new Vector();
    	dequeued = new Vector();
    	usedBytes = 0;
    	// The flag is locked again here, so each clearing of creationLocked permits exactly one
    	// construction.
    	creationLocked = true;
    }


    /* ================================
     * Getters & Setters
     * ================================
     */

    /**
     * Clears the port statistics, the port IDs and the list of live ports,
     * and rebuilds the message length table.
     */
    public static void reset()
    {
	createdCount = 0;
	destroyedCount = 0;
	sentCount = 0;
	receivedCount = 0;
	nextPortId = 0;
	livePorts = new Vector();

	// The table is sized from bufferLength and filled from meanMessageLength, so reset must run
	// after loadConfig. livePorts is also first created here, and describeStatistics and the pick
	// methods depend on it.
	buildCountTable();
	PortCB.init();
    }

    /**
     * @return the ID of the port.
     */
    public final int getId()
    {
	return portId;
    }

    /**
     * Internal use only.
     * @internal
     */
    public final String describe()
    {
	return portId + ":" + (owner != null ? owner.getId() : "null");
    }

    /**
     * Internal use only.
     * @internal
     */
    @Override
    public final String toString()
    {
	return "Port("+describe()+"/"+statusToString(status)+")";
    }

    /**
     * @return the Task to which the Port belongs.
     */
    public final Task getOwner()
    {
	return owner;
    }

    /**
     * @param owner Sets the owner of the port to the specified Task.
     * @internal
     */
    public final void setOwner(Task owner)
    {
	this.owner = owner;
    }

    /**
     * @return Port's status, 10 for a live port and 11 for a destroyed one.
     */
    public final int getStatus()
    {
	return status;
    }

    public final void appendMessage(Message msg) 
    {
	if (getStatus() != 10)
	    Log.error(this,"Attempt to send to a destroyed port " + this);
	// This only checks the room; usedBytes is not changed here. For example, bufferLength 10,
	// usedBytes 7 and a message of length 4 gives 11, which is reported.
	if (usedBytes + msg.getLength() > bufferLength)
	{
            Log.error(this,"Appending " + msg + " to " + this +
                   ", which has no room in the message buffer");
	}
	messages.addElement(msg);
    }

    public final Message dequeueMessage() 
    {
	if (getStatus() != 10)
	    Log.error(this,"Attempt to receive from a destroyed port " + this);
	if (hasNoMessages())
	    Log.error(this,"Attempt to remove a message from an empty message buffer of " + this);
	
	// Takes the oldest buffered message. It is parked in dequeued so that receive2 can confirm
	// that the message it gets back was removed by this same receive.
	Message msg = (Message)messages.firstElement();
	messages.removeElement(msg);
	dequeued.addElement(msg);
	return msg;
    }
    public final boolean isBufferEmpty()
    {
	if (getStatus() != 10)
	    Log.error(this,"Attempt to test the emptiness of a destroyed " + this);

	return messages.isEmpty();
    }

    private boolean hasNoMessages() 
    {
	// messages is null only after destroy2. In that case a destroyed port reports false here, not
	// empty.
	if (messages == null)
	    return false;
	
	return messages.isEmpty();
    }

    private boolean hasMessage(Message msg) 
    {
	return messages.contains(msg);
    }
    
     /** @internal
     */
    public final void setStatus(int status)
    {
	// Only 10 (live) and 11 (destroyed) are valid
	if ((status != 10) && (status != 11))
	     Log.error(this, "Setting the status of " + this +
		" to something other than PortLive or PortDestroyed");

	// The value is stored even when the check above reported it as invalid.
	this.status = status;
    }

    /** @internal
     */
    public static final String describeStatistics()
    {
        StringBuffer sBuf = new StringBuffer();

        sBuf.append("  Number of Live Ports: \t"+livePorts.size()+"\n");
        sBuf.append("  Number of Ports Created: \t"+createdCount+"\n");
        sBuf.append("  Number of Ports Destroyed: \t"+destroyedCount+"\n");
        sBuf.append("  Number of Messages Sent: \t"+sentCount+"\n");
        sBuf.append("  Number of Messages Received: \t"+receivedCount+"\n");
        for (int i=0 ; i < livePorts.size(); i++)
        {
            sBuf.append("  " + describePort((Port) livePorts.elementAt(i)));
            sBuf.append("\t\t Port waiting queue: " + ((Port) livePorts.elementAt(i)).describeWaiting() + "\n");
        }
        return sBuf.toString();
    }

    public static final String describePort(Port p)
    {
        StringBuffer sBuf = new StringBuffer();

        sBuf.append(p + "\tBuffer length: " + p.usedBytes);
        sBuf.append(";  Threads suspended: "+p.getBlockedCount());
        sBuf.append("\n");

        return sBuf.toString();
    }

    /* ==============================================================
     * Static loader and initializer for port-related config parameters
     * ============================================================== */

    /**
     * Loads port-related params from the configuration.
     */
    public static final void loadConfig() throws ConfigException
    {
	// Load the global port event percentage
	eventPercentage = Config.parameters.getInt("General", "PortEventPercentage");

	// Load the port-related parameters
	String portString = "Ports";
	createPercentage = Config.parameters.getInt(portString, "PortCreatePercentage");
	destroyPercentage = Config.parameters.getInt(portString, "PortDestroyPercentage");
	sendPercentage = Config.parameters.getInt(portString, "PortSendPercentage");
	receivePercentage = Config.parameters.getInt(portString, "PortReceivePercentage");
	
	maxPortsPerTask = Config.parameters.getInt(portString, "MaxPortsPerTask");

	meanMessageLength = Config.parameters.getInt(portString, "MeanMessageLength");
	bufferLength = Config.parameters.getInt(portString, "PortBufferLength");

	// Validation runs only after every value is loaded, because it compares meanMessageLength with
	// bufferLength.
	validateConfig();
    }

    /**
     * Assures that port-related params are within bounds and consistent.
     * If unacceptable values are read from the configuration, exceptions
     * are thrown.
     * @exception RangeException 
     * @exception SumException  
     * @exception ConfigException 
     */
    public static final void validateConfig() throws RangeException, SumException, ConfigException
    {
	// Check the port event percentage for the range [0...100]
	if ( (eventPercentage < 0) || (eventPercentage > 100) )
	    throw new RangeException("General","PortEventPercentage",0,100);

	// Check all of the port ratios, which they should
	// add up to precisely 100
	String portString = "Ports";
	if ( (createPercentage < 0) || (createPercentage > 100) )
	    throw new RangeException(portString,"PortCreatePercentage",0,100);
	if ( (destroyPercentage < 0) || (destroyPercentage > 100) )
	    throw new RangeException(portString,"PortDestroyPercentage",0,100);
	if ( (sendPercentage < 0) || (sendPercentage > 100) )
	    throw new RangeException(portString,"PortSendPercentage",0,100);
	if ( (receivePercentage < 0) || (receivePercentage > 100) )
	    throw new RangeException(portString,"PortReceivePercentage",0,100);
	// The four ratios are the weights given to the event distributer, so they must sum to exactly
	// 100. Each ratio is range-checked on its own first, so a bad value is reported by name.
	if (createPercentage + destroyPercentage + sendPercentage + 
	    receivePercentage != 100) 
	{
            String[] keys = new String[5];
            keys[0]="PortCreatePercentage";
            keys[1]="PortDestroyPercentage";
            keys[2]="PortSendPercentage";
            keys[3]="PortReplyPercentage";
            keys[4]="PortReceivePercentage";
            throw new SumException(portString, keys, 100.0);
	}

	// Check the length of the buffer
	if ( (bufferLength < 1) || (bufferLength > 100) )
	    throw new RangeException(portString,"PortBufferLength",1,100);
	    
	// Check the mean message length
	if ( (meanMessageLength < 1) || (meanMessageLength > 100) )
	    throw new RangeException(portString,"MeanMessageLength",1,100);
	
	// Check the maximum number of ports per task
	if ( (maxPortsPerTask < 0) || (maxPortsPerTask > 100) )
	    throw new RangeException(portString,"MaxPortsPerTask",0,100);

	// Make sure that the mean message length is not longer than the
 	// size of the buffer.
 	if (meanMessageLength > bufferLength)
 	    throw new ConfigException(portString, "MeanMessageLength");
    }

    /**
     * Sets up the generator of random port events, if port events are
     * enabled.
     */
    public static final void startEventGenerator()
    {
        // The guard also keeps the division below from dividing by zero. When eventPercentage is
        // 0, no port generator is scheduled.
        if (eventPercentage > 0)
        {
            // This uses integer division. For example, eventInterval 1000 and eventPercentage 30
            // gives 1000*100/30 = 3333.
            EventGenerator eg = new EventGenerator(Config.eventInterval*100/eventPercentage);

            EventDistributor ed = new EventDistributor();

            // Note: The percentage assigned to the distributer is relative
            // to whatever the percentage for the generator has itself.
 
            PortCreateCallback createCB = new PortCreateCallback();
            PortDestroyCallback destroyCB = new PortDestroyCallback();
            PortSendCallback sendCB = new PortSendCallback();
            PortReceiveCallback receiveCB = new PortReceiveCallback();

            // Same goes for each of these percentages, followed by the description.
            ed.add(createPercentage, createCB, "Port Creation Callback");
            // These weights are relative to the port share chosen by the generator, not to all
            // events.
            ed.add(destroyPercentage, destroyCB, "Port Destruction Callback");
            ed.add(sendPercentage, sendCB, "Port Send Callback");
            ed.add(receivePercentage, receiveCB, "Port Receive Callback");

            // Add the distributer to the Generator, and add the generator to the 
            // Scheduler and we're done.
            eg.add(ed, "Port Event Distributer");

            Config.clock.addEvent(eg, "Port Event Generator");
	}
    }
    
    
    // ====================
    // interface operations
    // ====================

    /**
     * Creates a port for the current task through {@link PortCB#create()}
     * and checks the result.
     */
    public static final void createPort()
    {
        Task currentTask = null;
        Thread currentThread = null;
	PortCB cPort = null;

	try
	{
	    // Any exception here, including a null current task, is swallowed and leaves currentThread
	    // null. That case is reported just below.
	    currentTask = Kernel.getPTBR().getTask();
	    currentThread = currentTask.getCurrentThread();
	}
	catch (Exception e)
	{
	    // No current thread; reported below
	}
        if (currentThread == null)
        {
            Log.error("osp.IFLModules.PortCB", "Attempt to create port for task  when no thread is running");
            return ;
        }
        Log.info("osp.IFLModules.PortCB", currentThread + " is trying to create port to " + currentTask);

        // 100 = success expected, 101 = failure expected
        long expectedResult = 100L;
        // A task that already has maxPortsPerTask ports is expected to fail. With maxPortsPerTask
        // 0, every creation is expected to fail.
        if (currentTask.getPortCount() >= maxPortsPerTask)
            expectedResult = 101L;

        // Remember the number of ports of the task for sanity checks
        int numPorts = currentTask.getPortCount();
        
	// Create the port, etc.
	creationLocked = false;
	cPort = PortCB.create();

	// Right after return from do_create():
	// Check that the port was allocated, and sanity checks
	if (cPort != null)
	{
	    // The port is counted and tracked before the checks, so a port that fails them still stays
	    // in livePorts.
	    createdCount++;
	    livePorts.addElement(cPort);

	    // state records the expected status; PortCB.create must already have set the actual status
	    // to 10 through setStatus.
	    cPort.state = 10;
	    
	    if (cPort.state != ((Port)cPort).status)
	        Log.error("osp.IFLModules.PortCB", "After do_create(): Failed to set the status of " + cPort);

	    if (cPort.getOwner() != currentTask)
		Log.error("osp.IFLModules.PortCB","Created " + cPort + " (presumably for " + currentTask + 
				") but the port doesn't say "+
				"that it belongs to that task");
	    
	    // The owner's port count must grow by exactly one over the count read before create.
	    if (currentTask.getPortCount() != numPorts+1)
		Log.error("osp.IFLModules.PortCB","Created " + cPort + "without adding port to owner task " + currentTask);
	    if (cPort.getWaitingQueue().size() != 0)
		Log.error("osp.IFLModules.PortCB", "Created new port with non-empty waiting queue - this makes no sense");
	}

	// Compare the outcome with the expected one
	if (expectedResult == 100L && (cPort != null))
	    Log.debug("osp.IFLModules.PortCB",cPort + " created, as expected");
	else
	    if (expectedResult == 100L && (cPort == null))
		Log.error("osp.IFLModules.PortCB","New port for " + currentTask + " was not created when it should");
	    else
		if (expectedResult == 101L && (cPort != null))
		    Log.error("osp.IFLModules.PortCB",cPort + " was created when it should not have been");
		else
		    if (expectedResult == 101L && (cPort == null))
			Log.debug("osp.IFLModules.PortCB","New port for " + currentTask + " was not created, as expected");
    }
    
    /**
     * Destroys this port through {@link PortCB#clearThreads()} and checks
     * the result.
     */
    public final void destroy2()
    {
	Log.info(this, " trying to destroy " + this);
	Task ownerTask = this.getOwner();
	
	// The count is read before clearThreads so the final check can demand a drop of exactly one.
	int numPorts = ownerTask.getPortCount();

	// Actually destroy the port
	((PortCB) this).clearThreads();
	destroyedCount++;
	// The buffers are dropped after clearThreads. From here on, hasNoMessages reports false for
	// this port.
	this.messages = null;
	this.dequeued = null;
	
	// Once removed, the port is no longer offered by pickPortOf or pickPortNotOf.
	livePorts.removeElement(this);

	
	this.state = 11;
	
	// Check to see that the status was properly set
	if (this.state != this.status)
	    Log.error(this, "After do_destroy(): Failed to set the status of "+this);

	// Check to see that the task field was cleared
	if (this.getOwner() != null)
	    Log.error(this, "After do_destroy(): Failed to clear up the task field of the destroyed "+this);

	// Any thread that was on this port's waiting queue should have been
	// removed from the queue and resumed
	Enumeration e = this.getWaitingQueue().elements();
	Thread wt;

	while (e.hasMoreElements())
	{
	    wt = (Thread) e.nextElement();

	    // Threads still in the queue are checked one by one. State 22 counts as still blocked, and
	    // only 20 or 21 count as resumed.
	    if (wt.getStatus() == 22)
	        Log.error(this,"Call to do_destroy(" + this + ") didn't remove " +
				wt + " from the list of blocked threads");

	    if ( (wt.getStatus() != 20) &&
	         (wt.getStatus() != 21)    )
		    Log.error(this,"Call to do_destroy(" + this + ") didn't resume " + wt +
			   ", which is blocked on the port");
	}

	// Now the queue better be empty
	if (this.getBlockedCount() > 0)
	    Log.error(this,"Call to destroy(" + this + ") didn't remove all its blocked" +
		" threads:\n\t" + describePort(this) + "\n\tBlocked threads: " +
		this.describeWaiting());

	// Check that the port was removed from its owner
	if (ownerTask.getPortCount() != numPorts - 1)
	    Log.error(this, "Destroyed " + this + " without removing it " +
					"from owner " + ownerTask);
    }
    

    /**
     * Sends the message to this port through {@link PortCB#deliver(Message)}
     * for the current thread and checks the result.
     */
    public final void send2(Message pm)
    {
        Thread currentThread;
        long rc;

        currentThread = null;
        try
        {
            currentThread = (Kernel.getPTBR().getTask()).getCurrentThread();
        }
        catch (Exception e)
        {
        }
        // Stop if the simulation has halted
        if (Config.simulationOver() )
        {
           // When the simulation has halted, the whole JVM exits unless appletMode or
           // guiMode is set. In that case the send is abandoned without calling deliver.
           if ( (!Config.appletMode) && 
                (!Config.guiMode) )
                System.exit(0);
           else
                return ;
        }

        if (currentThread == null)
        {
            Log.error(this, "Attempt to send to " + this + 
                " when no thread is running");
            return ;
        }
        Log.info(this, currentThread + " trying to send to " + this);

        // 100 = success expected, 101 = failure expected
        long expectedResult = 100L;
        // A message longer than the whole buffer is expected to fail. With bufferLength 10, a
        // length of 12 can never be delivered.
        if ( (pm.getLength() > bufferLength) || (pm == null) )
            expectedResult = 101L;

        // Remember whether the port was empty before the send
        boolean portWasEmpty = (usedBytes == 0);
        
        rc = ((PortCB)this).deliver(pm);

        // Right after return from do_send():
        if (rc == 100L)
            sentCount++;
        // Halting is checked again because it may happen while deliver runs.
        if (Config.simulationOver() )
        {
           if ( (!Config.appletMode) && 
                (!Config.guiMode) )
                System.exit(0);
           else
                return ;
        }

        // If the thread ended in state 22, or the port was destroyed during the send, failure
        // becomes the expected outcome.
        if (currentThread.getStatus() == 22 || 
            this.getStatus() == 11)
        {
            expectedResult = 101L;
        }

        if (this.state == 11 && 
                rc == 100L)
        {
           Log.error(this, "In send("+currentThread+","+this+"): Returned SUCCESS but port "+" was destroyed");
        }
        if (pm.getLength() > bufferLength && (rc == 100L))
        {
	    Log.error(this, "In send(" + currentThread + "," + this + "," + pm + 
		"): Returned SUCCESS but message " + "exceeds port buffer size" + 
		bufferLength);
	    Log.debug(this, currentThread + "'s real thread: " + currentThread.getRealThread());
        }

        // usedBytes has not yet been updated, so this is the count before the send plus this
        // message. With 8 bytes used, a length of 3 and a buffer of 10, the total is 11 and is
        // reported.
        if (((usedBytes + pm.getLength()) > bufferLength) && (rc == 100L))
        {
            Log.error(this, "In send("+currentThread+","+this+","+pm+
               "): Returned SUCCESS, but message doesn't " +
	    "fit in the port buffer.\n\t"+
	    "  Total buffer size: "+bufferLength+";\n\t"+
	    "  number of used bytes: "+usedBytes);
        }

        if (currentThread.getStatus() != 20 && 
			currentThread.getStatus() != 22 &&
			currentThread.getStatus() != 21) {
            Log.error(this, "After do_send("+this+
               "): Didn't resume " + currentThread + ", which was blocked on the port." +
               "\n\t  The thread is suspended on " + currentThread.getWaitingOn());
        }

        // If the port were not empty, no reason to check other blocked threads.
        if (portWasEmpty) {
          Enumeration e = this.getWaitingQueue().elements();
	  while (e.hasMoreElements())
	  {
	      e.nextElement();
	      Log.debug(this, currentThread + "'s real thread: " + currentThread.getRealThread());
	   }
		
	  // A successful send into a port that was empty must leave no thread blocked on it.
	  if (this.getBlockedCount() != 0 && rc == 100L)
	      Log.error(this, "System call send("+this+
		  ") left some threads blocked on the port:\n\t" +
		  this.describeWaiting());
	  }
        

        Log.debug(this, currentThread + "'s real thread: " + currentThread.getRealThread());

        if (expectedResult == 100L && rc == 100L)
       {
       	Log.info(this, "Sending to " + this + " by " + currentThread + " suceeded, as expected");
       }
        else
            if (expectedResult == 100L && rc == 101L)
                   Log.error(this, "Sending to " + this + " by " + currentThread +
                      " failed when it should have succeeded." +
                      "\n\t  Possible reason: Port message buffer had no room and thread didn't" +
                      " wait for more room to become available");
	    else
		if (expectedResult == 101L && rc == 100L)
		{
		    Log.error(this,"Sending to " + this + " by " + currentThread +
                         " suceeded when it should have failed." +
                         "\n\tPossible reasons: thread or port might bave" +
			 " been destroyed while the thread was suspended");
		}
	        else
		    if (expectedResult == 101L && rc == 101L)
		    {
			Log.info(this, "Sending to " + this + " by " + currentThread + " failed, as expected");
		    }
       if (expectedResult == 100L)
	   {
	       // usedBytes grows only here and shrinks only in receive2. The buffer methods never
	       // touch it.
	       usedBytes += pm.getLength();
	       if (!(this.hasMessage(pm)))
		   Log.error(this,"After do_send(" + pm + ") to " + this + ": Message is not in the port's message buffer");
	   }
    }
    
    /**
     * Receives a message from this port through {@link PortCB#takeMessage()}
     * for the current thread and checks the result.
     */
    public final Message receive2()
    {
        Message pm = null;
        Task currentTask = null;
        Thread currentThread;

        currentThread = null;
        try
        {
            currentTask = Kernel.getPTBR().getTask();
            currentThread = currentTask.getCurrentThread();
        }
        catch (Exception e)
        {
        }

       // Stop if the simulation has halted
       if (Config.simulationOver() )
       {
          if ( (!Config.appletMode) && 
               (!Config.guiMode) )
               System.exit(0);
           else
                return null;
       }
      
        if (currentThread == null)
        {
            Log.error(this, "Attempt to receive from " + this + " when no thread is running");
            return null;
        }
        Log.info(this, currentThread + " trying to receive from " + this);

	// 100 = success expected, 101 = failure expected
	long expectedResult = 100L;
	// A thread may receive only from a port of its own task. Any other port is expected to fail.
	if (this.getOwner() != currentTask)
	    expectedResult = 101L;

        // Remember whether the port was empty before the receive
        boolean portWasEmpty = (usedBytes == 0);
	
        // takeMessage is expected to go through dequeueMessage, so the returned message should
        // appear in dequeued.
        pm = ((PortCB)this).takeMessage();
        
        // Right after return from do_receive():
        if (Config.simulationOver() )
        {
           if ( (!Config.appletMode) && 
                (!Config.guiMode) )
                System.exit(0);
           else
                return null;
        }
        
        Log.info(this,"Leaving receive(" + currentThread + "," + this + ")");
        if (pm != null)
            receivedCount++;
        if (currentThread.getStatus() == 22)
	   expectedResult = 101L;

	if (currentTask != this.getOwner() && pm != null)
	{
            Log.debug(this, currentThread + "'s real thread: " + currentThread.getRealThread());
	    Log.error(this, "Current " + currentTask + " received message on port " + 
		this + " that it doesn't own");
	}

	// state 11 means destroy2 has already run on this port, so any message returned is reported.
	if (this.state == 11){
            expectedResult = 101L;
            if (pm != null)
            {
            Log.debug(this, currentThread + "'s real thread: " + currentThread.getRealThread());
            Log.error(this,"In receive("+this+"): Returned SUCCESS "
                +"but the port was previously destroyed");
            }
	}

	if ((pm == null) && (expectedResult == 100L))
	    Log.error(this,"Receiving from " + this + " by " + currentThread + 
		" failed when it should have succeeded." +
		"\n\t  Possible reason: Port was" +
		" empty and thread didn't wait for a message to arrive");

	if ( !hasNoMessages() && pm == null &&
             expectedResult == 100L)
	{
	    Log.error(this,""+this+" has messages in the buffer, but do_receive() returns null");
	}

	// Each message parked by dequeueMessage is removed once it is returned, so a second return of
	// the same message is reported.
	if (pm != null)
	    if (dequeued.contains(pm))
               	dequeued.removeElement(pm);
	    else
		Log.error(this, "Call to do_receive() on "+this+" returned "+pm +
		    "\n\t  but this message wasn't previously removed from "+
                    "the message buffer" +
  	    	    "\n\t  by this receive() operation");

        if (currentThread.getStatus() != 20 &&
			currentThread.getStatus() != 22 &&
			currentThread.getStatus() != 21)
        {
            Log.error(this, "After do_receive(" + this +
                "): Didn't resume " + currentThread + ", which was blocked on the port." +
                "\n\t  The thread is suspended on " + currentThread.getWaitingOn());
        }

        if (!portWasEmpty || this.getStatus() != 10) {
          Enumeration e = this.getWaitingQueue().elements();
          while (e.hasMoreElements() && !portWasEmpty)
          {
              e.nextElement();
              Log.debug(this, currentThread + "'s real thread: " + currentThread.getRealThread());
          }
        }

	if (expectedResult == 100L && pm != null)
	    try
	    {
	        // The returned message's length is released only when success was expected.
	        usedBytes -= pm.getLength();
            }
	    catch (NoSuchElementException nsee)
	    {

	    }

        Log.debug(this, currentThread + "'s real thread: " + currentThread.getRealThread());
        if (expectedResult == 100L && pm != null)
           {
	         {
		    Log.info(this,"Receiving from " + this + " by " + currentThread + " suceeded, as expected");
	         }
	   }
	    else
		if (expectedResult == 100L && pm == null)
		    Log.error(this, "Receiving from "+this+" by "+currentThread +
			" failed when it should succeed");
		    else
		        if (expectedResult == 101L && pm != null)
		        {
				Log.error(this,"Receiving from "+this+" by "+currentThread+" succeeded when it should fail." +
					  "\n\tPossible reasons: thread or port might bave" +
					  " been destroyed while the thread was suspended.");
			}
			else
			    if (expectedResult == 101L && pm == null)
	                    {
				Log.info(this,"Receiving from "+this+" by "+currentThread+" failed, as expected");
			}

	return pm;
    }

    // ================================
    // Private methods, internal use only
    // ================================

    /**
     * Chooses a random port of the given owner.  If the
     * <code>avoidExcessiveBlocking</code> parameter is true, avoids ports
     * that are already blocking a lot of threads and have a non-empty
     * buffer.
     *
     * @param owner
     *            the owner whose port is required
     * @param avoidExcessiveBlocking
     *            tells whether excessively blocking ports should be avoided
     *            or not.
     */
    static final PortCB pickPortOf(Task owner, boolean avoidExcessiveBlocking)
    {
        int k = 0;

	// Find the next available port
	int[] candidates = new int[maxPortsPerTask];
	// candidates holds indices into livePorts, not ports. It has room for maxPortsPerTask entries, which
	// is the most ports one task may own.
	for (int i = 0; i < livePorts.size(); i++)
	{
	    if (((Port)livePorts.elementAt(i)).getOwner() == owner)
	    {
	    	// With avoidance on, a port is skipped only when it has at least blockedThreadLimit
	    	// blocked threads and usedBytes is 0. Without avoidance, every port of the owner is a
	    	// candidate.
	    	if (!avoidExcessiveBlocking ||
	            ((Port)livePorts.elementAt(i)).getBlockedCount()<blockedThreadLimit ||
		    ((Port)livePorts.elementAt(i)).usedBytes != 0)
		{
	            candidates[k] = i;
        	    k++;
        	}
	    }
	}

	// Returns null when the owner has no port that passed the filter, so callers must handle null.
	if (k > 0)
	{
            int chosen = candidates[Config.random.nextInt(k-1,0)];
            return (PortCB)livePorts.elementAt(chosen);
	}
	else
	    return null;
    }
    
    /**
     * Chooses a random port that does not belong to the given
     * owner.  If the <code>avoidExcessiveBlocking</code> parameter is
     * true, avoids ports that are already blocking a lot of
     * threads.
     *
     * @param owner
     *            the task that doesn't own the port
     * @param avoidExcessiveBlocking
     *            tells whether excessively blocking ports should be avoided
     *            or not.
     */
    static final PortCB pickPortNotOf(Task owner, boolean avoidExcessiveBlocking)
    {
        int k = 0;

        // Find the next available port
        // Any port whose owner is not the passed-in owner is fair game.
        int[] candidates = new int[maxPortsPerTask*Task.maxTasks];

        // candidates is sized for maxPortsPerTask ports of each of Task.maxTasks tasks.
        for (int i = 0; i < livePorts.size(); i++) {
	    
	    if (((Port)livePorts.elementAt(i)).getOwner() != owner)  // not my own port
	    {
		// Unlike pickPortOf, avoidance here skips a port only when it has at least
		// blockedThreadLimit blocked threads and usedBytes is above 0.
		if (!avoidExcessiveBlocking ||
		    ((Port)livePorts.elementAt(i)).getBlockedCount() < blockedThreadLimit ||
		    ((Port)livePorts.elementAt(i)).usedBytes <= 0)
		{
                    candidates[k] = i;
		    k++;
                }
	    }
        }

		if (k > 0)
		{
                    int chosen = candidates[Config.random.nextInt(k-1,0)];
                    return (PortCB)livePorts.elementAt(chosen);
                }
                else
                    return null;
    }


    /**
     * Draws a random message length, weighted by how often each length
     * occurs in the triples of lengths whose mean is the mean message
     * length.
     * 
     * @return
     *     a randomized message length
     */
    static int drawPartitionSize()
    {
	// tripleCount and countTable come from buildCountTable, which reset runs. This method must not
	// be called before reset.
	int draw = Config.random.nextInt(tripleCount,1);

	// Draw some numbers in proportion to their frequency in the triple set
	int i = 1;
	// Stops at the smallest length whose running total reaches the draw. With the table [0, 6, 15,
	// 21], draws 7 through 15 give length 2. A draw above tripleCount would run past the end of
	// the table.
	while (draw > countTable[i])
	    i++;

	return i;
    }

    /**
     * Builds a table of the frequency of all the possible values
     */
    private static void buildCountTable()
    {
	// validateConfig keeps meanMessageLength within 1..bufferLength, so the triple (mean, mean,
	// mean) always qualifies and tripleCount is at least 3. The loops run bufferLength cubed
	// times, at most 1,000,000.
	int a = 1, b = 1, c = 1, i;
	countTable = new int[bufferLength+1];
	for (i=0; i <= bufferLength; i++) countTable[i] = 0;
    
	tripleCount = 0;
	while (a <= bufferLength)
	{
	    while (b <= bufferLength)
	    {
		while (c <= bufferLength)
		{
		    // Counts every ordered triple of lengths in 1..bufferLength whose sum is three times
		    // meanMessageLength, adding one per occurrence of each member. For bufferLength 3 and
		    // mean 2, the triples are the six orders of (1,2,3) and (2,2,2). That gives counts 6,
		    // 9 and 6 for lengths 1, 2 and 3, and tripleCount 21.
		    if (a + b + c == 3 * meanMessageLength)
		    {
			countTable[a]++;
			countTable[b]++;
			countTable[c]++;
			tripleCount += 3;
		    }
		    c++;
		}
		b++;
		c = 1;
	    }
	    a++;
	    b = 1;
	}

	// Turn the counts into cumulative counts
	int tmp = 0;
	// Turns the counts into running totals, so countTable[bufferLength] equals tripleCount and
	// index 0 stays 0. In the example above the table becomes [0, 6, 15, 21].
	for (i=1; i <= bufferLength; i++)
	{
	    countTable[i] += tmp;
	    tmp = countTable[i];
	}
    }
}
