package com.tibco.tibrv;

/**
 * This class creates an instance of a TIB/Rendezvous event queue.
 * Treat this class as a handle to its internal queue record.
 */
public class TibrvQueue implements TibrvDispatchable
{
    /**
     * This is the Java-specific identifier for an event type of ID_TYPE_QUEUE.
     */
    public static final int ID_TYPE_QUEUE = 2;
    
	/**
	 * This value indicates no limit policy is specified.
	 */
	public static final int DISCARD_NONE = 0;

	/**
	 * This value enables the queue limit policy so that new events
	 * that arrive when the queue is full are discarded.
	 */
	public static final int DISCARD_NEW = 1;

	/**
	 * This value enables the queue limit policy so that events
	 * are deleted from the beginning of the queue to make room for 
	 * incoming events when the queue is full.
	 */
	public static final int DISCARD_FIRST = 2;

	/**
	 * This value enables the queue limit policy so that events
	 * are deleted from the end of the queue to make room for 
	 * incoming events when the queue is full.
	 */
	public static final int DISCARD_LAST = 3;

    //--------------------------------------------------------------------
    /**
     * <p>Default limit policy.
     */
    public static final int     DEFAULT_POLICY   = 0;
    public static final int     DEFAULT_PRIORITY = 1;

    //--------------------------------------------------------------------
    // public members

    static private TibrvQueue defaultQueue = new TibrvQueue(1);    
    /**
     * <p>This member holds the name of the default queue.
     */
    public static final String DEFAULT_NAME = "Default Queue";
    
    /**
     * <p>This member returns the instance of the default queue.
     */
    public static TibrvQueue getDefaultQueue()
    {
        return defaultQueue;
    }

    static {
        // Runs after the constructor has set the name field to "tibrvQueue". It replaces that with
        // DEFAULT_NAME for the default queue.
        defaultQueue.name = DEFAULT_NAME;        
    }    

    /**
     *<p>Creates an instance of a TIB/Rendezvous event queue.</p>
     *
     *
     * @throws TibrvException Thrown if the underlying API reports an error during the call.
     */
    public TibrvQueue() throws TibrvException
    {
        // Fails before the native create when Tibrv.isValid() is false.
        if (!Tibrv.isValid())
        {
            throw new TibrvException(4);
        }

        this.id = tibrvQueue_Create();
    }

    /**
     * Wraps an existing id without checking Tibrv.isValid. Id 1 is the default queue.
     */
    TibrvQueue(int id)
    {
        this.id = id;
    }

    //--------------------------------------------------------------------
    // TibrvQueue interface

    /**
     * <p>Checks if the TibrvQueue is valid.</p>
     * @return <code>true</code> if the TibrvQueue is valid; otherwise
     *         <code>false</code> .
     */
    public boolean isValid()
    {
        return Tibrv.tibrv_IsValid(id, ID_TYPE_QUEUE);
    }

    /**
     * <p>Checks if the TibrvQueue is a default queue.</p>
     * @return <code>true</code> if the TibrvQueue is a default queue; 
     * otherwise <code>false</code> .
     */
    public final boolean isDefault()
    {
        // destroy and setName both leave this queue untouched.
        return this.id == 1; // default queue id
    }

    /**
     * Deletes the underlying queue object. The default queue is never deleted.
     */
    public void destroy()
    {
        if(this.id != 1) // not the default queue
        {
            tibrvQueue_Destroy(this.id);
        }
    }
    
    /**
     * Sets the name of the queue. The default queue keeps its name.
     * @param name is the name to assign to the queue or null to clear the name.
     * @throws TibrvException
     */
    public void setName(    // assign a name to a queue, or null to clear it
        String name)        // assign a name to a queue, or null to clear it
    throws TibrvException
    {
        // For the default queue, this returns without error and without changing anything.
        if(this.id != 1) // not the default queue
        {
            byte[] buf = Tibrv.encodeString(name);
            tibrvQueue_SetName(
                this.id, 
                buf, 
                (buf==null) ?-1 :buf.length);
            // The name is cached only after the native call returns, so a TibrvException leaves
            // the previous name in place.
            this.name = name;
        }
    }

    /**
     * Retrieves the name of the queue.
     * @return The name of the queue.
     */
    public String getName()
    {
        // The native name is read only after setName(null) has cleared the field.
        if (this.name==null)
        {
            return Tibrv.decodeString(tibrvQueue_GetName(this.id));
        }
        else
        {
            return this.name;
        }
    }

    /**
     * Retrieves the number of events in the queue.
     * @return The number of events in the queue.
     * @throws TibrvException
     */
    public int getCount()
        throws TibrvException
    {
        return tibrvQueue_GetCount(this.id);
    }

    
    /**
     * Sets a priority value for this TibrvQueue object.
     * @param priority The priority value to assign to the queue.
     * @throws TibrvException
     */
    public void setPriority(
        int priority)
    throws TibrvException
    {
        // Priority, limit policy, max events and discard amount pass to and from the native layer
        // with no Java-side range checks.
        tibrvQueue_SetPriority(this.id, priority);
    }

    /**
     * Retrieves the priority value of this TibrvQueue object.
     * @return The priority value of this TibrvQueue object.
     * @throws TibrvException
     */
    public int getPriority()
    throws TibrvException
    {
        return tibrvQueue_GetPriority(this.id);
    }

    /**
     * <p>Sets the limit policy for this TibrvQueue object.</p>
     *
     * @param policy TibrvQueue.DISCARD_NONE, TibrvQueue.DISCARD_NEW,
     *               TibrvQueue.DISCARD_FIRST or TibrvQueue.DISCARD_LAST.
     * @param maxEvents Maximum number of events the queue can hold.
     * @param discardAmount The number of events to be discarded.
     * @throws TibrvException
     */
    public void setLimitPolicy(
        int policy, 
        int maxEvents, 
        int discardAmount)
    throws TibrvException
    {
        tibrvQueue_SetLimitPolicy(this.id, policy, maxEvents, discardAmount);
    }

    /** 
     * 
     * <p>Retrieves the limit policy of the queue.</p>
     *
     *
     * @return The limit policy, one of TibrvQueue.DISCARD_NONE,
     * TibrvQueue.DISCARD_NEW, TibrvQueue.DISCARD_FIRST and
     * TibrvQueue.DISCARD_LAST.
     * @throws TibrvException
     */
    public int getLimitPolicy()
    throws TibrvException
    {
        return tibrvQueue_GetLimitPolicy(this.id);
    }

    /**
     * Returns the maximum number of events allowed in the queue.
     * @return The maximum number of events allowed into the queue.
     * @throws TibrvException
     */
    public int getMaxEvents()
    throws TibrvException
    {
        return tibrvQueue_GetMaxEvents(this.id);
    }
    
    /**
     * Returns the number of events the queue discards each time 
     * the <code>maxEvents</code> limit is exceeded.
     * @return The number of events the queue discards.
     */
    public int getDiscardAmount()
    throws TibrvException
    {
        return tibrvQueue_GetDiscardAmount(this.id);
    }

    /**
     * <p>Dispatches one event from the queue, waiting without a time limit.</p>
     *
     *
     * @throws TibrvException Thrown if the underlying API reports an error during the call.
     * @throws InterruptedException
     */
    public void dispatch()
    throws TibrvException,
           InterruptedException
    {
        // A negative timeout waits without a time limit.
        timedDispatch(-1.00);
    }

    /**
     * <p>Dispatches an event from the queue.</p>
     *
     *
     * @param timeout is the timeout value in seconds.
     * @return <code>false</code> if the dispatched event was no longer
     *         present; otherwise <code>true</code>.
     * @throws TibrvException Thrown if the underlying API reports an error during the call.
     * @throws InterruptedException
     */
    public boolean timedDispatch(
        double timeout)
    throws TibrvException, 
           InterruptedException
    {
        // Null means no event was dispatched, for example on timeout. That case still returns
        // true.
        TibrvEvent event = tibrvQueue_TimedDispatch(this.id, timeout);
    	
    	if(event!=null)
    	{
            // This is the only case that returns false, and the event is not fired.
            if(event.id == 0)
            {
                // event woke up thread, but disappeared.
                return false;
            }

            // The callback runs on the thread that called timedDispatch.
            event.fire();
    	}
    	
        return true;
    }

    /**
     * Tries to process one event and returns immediately.
     * @return the result of <code>timedDispatch(0.0)</code>.
     * @throws TibrvException Thrown if the underlying API reports an error during the call.
     * @throws InterruptedException
     */
    public boolean poll()
    throws TibrvException,
           InterruptedException
    {
        // A timeout of zero returns without waiting.
        return timedDispatch(0.00);
    }

    //--------------------------------------------------------------------
    // java.lang.Object

    /**
     * <p>toString interface</p>
     */
    public String toString()
    {
        return "TibrvQueue[name=" + this.name + "]";
    }

    //--------------------------------------------------------------------
    // internal members
    int     id;
    /**
     * Non-null by default, so getName returns this value rather than asking the native layer.
     */
    String  name = "tibrvQueue";

    // Native methods (tibrvQueue_ prefix)    
    private static native int    tibrvQueue_Create()
    throws TibrvException;

    private static native void   tibrvQueue_Destroy(int queue);

    private static native void   tibrvQueue_SetName(
        int    queue,
        byte[] name,
        int    nameLength)
    throws TibrvException;
    
    private static native byte[] tibrvQueue_GetName(int queue);

    /**
     * Package-visible, unlike the other natives, so other classes in the package can call it.
     */
    static native int             tibrvQueue_GetCount(int queue)
    throws TibrvException;
    
    private static native TibrvEvent   tibrvQueue_TimedDispatch(
            int queue, 
            double timeout)
        throws TibrvException;

    private static native void tibrvQueue_SetPriority(int queue, int priority);
    
    private static native int tibrvQueue_GetPriority(int queue);

    private static native void tibrvQueue_SetLimitPolicy(int queue, int policy, int max, int discard);
    
    private static native int tibrvQueue_GetLimitPolicy(int queue);
    
    private static native int tibrvQueue_GetMaxEvents(int queue);
    
    private static native int tibrvQueue_GetDiscardAmount(int queue);
}
