package com.tibco.tibrv;

import java.util.Enumeration;
import java.util.Vector;

/**
 * <p>This class can be used to add one or more TibrvQueue objects to the group of
 * queues to be dispatched from in a single TibrvQueueGroup.timedDispatch 
 * or TibrvQueueGroup.dispatch call.</p>
 * <p>Treat this class as a handle to its internal group record.</p>
 */
public class TibrvQueueGroup implements TibrvDispatchable
{
    /**
     * <p>This is the Java-specific identifier for an event type of ID_TYPE_QGROUP.
     */
    public static final int ID_TYPE_QGROUP = 3;
    
    /**
     *  <p>This member stores the internal C ID of an object.
     */
    int id;

    /**
     * Java-side record of the group's queues. contains, elements and getCount read only this list,
     * never the native group.
     */
    Vector queues;

    /**
     * Creates a TibrvQueueGroup instance.
     * @throws TibrvException Thrown if the underlying API reports an error during the call.
     */
    public TibrvQueueGroup()
        throws TibrvException
    {
        this.id = tibrvQueueGroup_Create();
        this.queues = new Vector();
    }

    /**
     * Checks if the TibrvQueueGroup is valid.
     * @return <code>true</code> if the TibrvQueueGroup is valid; otherwise
     *         <code>false</code>.
     */
    public boolean isValid()
    {
        return Tibrv.tibrv_IsValid(this.id, ID_TYPE_QGROUP);
    }

    /**
     * Destroys the underlying queue group object, thereby making it invalid,
     * and forgets all queues of the group.
     */
    public void destroy()
    {
        // The native destroy runs first, and the list is cleared whatever it returns.
        tibrvQueueGroup_Destroy(this.id);
        this.queues.removeAllElements();
    }
 

    /**
     * Adds a queue to the queue group.
     * @param queue is the queue instance to add to the group.
     * @throws TibrvException
     */
    public void add(
        TibrvQueue queue)
        throws TibrvException
    {
        if (queue == null)
        {
            throw new java.lang.IllegalArgumentException("Null parameter");
        }
        
        // The native add runs first, so a TibrvException leaves the list unchanged. Adding the
        // same queue twice appends it twice.
        tibrvQueueGroup_Add(this.id, queue.id);
        this.queues.addElement(queue);
    }

    /**
     * Removes a queue from the queue group.
     * @param queue is the queue instance to remove from the group.
     * @throws TibrvException
     */
    public void remove(
        TibrvQueue queue)
        throws TibrvException
    {
        if (queue == null)
        {
            throw new java.lang.IllegalArgumentException("Null parameter");
        }
        
        // Same order as add. removeElement drops only the first matching entry.
        tibrvQueueGroup_Remove(this.id, queue.id);
        this.queues.removeElement(queue);
    }

    public boolean contains(
    		TibrvQueue queue)
    {
    	return this.queues.contains(queue);
    }
    
    public Enumeration elements()
    {
    	// Vector.elements is a live view over the list, not a snapshot.
    	return this.queues.elements();
    }
    
    public int getCount()
    {
    	return this.queues.size();
    }

    /**
     * Dispatches one event from one of the queues in the queue group,
     * waiting without a time limit.
     * @throws TibrvException
     * @throws InterruptedException
     */
    public void dispatch()
        throws TibrvException, 
               InterruptedException
    {
        // A negative timeout waits without a time limit.
        timedDispatch(-1.0);
    }

    /**
     * Dispatches an event from the queue group.
     * @param timeout is the timeout value in seconds.
     * @return <code>false</code> if the dispatched event was no longer
     * present; otherwise <code>true</code>.
     * @throws InterruptedException
     */
    public boolean timedDispatch(
        double timeout)
        throws TibrvException,
               InterruptedException
    {
        // Same rules as TibrvQueue.timedDispatch. Null, for example on timeout, returns true, and
        // an id of 0 returns false without firing.
        TibrvEvent event = tibrvQueueGroup_TimedDispatch(this.id, timeout);
    	
    	if(event != null)
    	{
            if(event.id == 0)
            {
                // event woke up thread, but disappeared.
                return false;
            }
    
            event.fire();
    	}
           
        return true;
    }

    /**
     * Tries to process one event and returns immediately.
     * @return the result of <code>timedDispatch(0.0)</code>.
     * @throws TibrvException
     * @throws InterruptedException
     */
    public boolean poll()
        throws TibrvException,
               InterruptedException
    {
        return timedDispatch(0.0);
    }

    // java.lang.Object
    public String toString()
    {
        return "TibrvQueueGroup";
    }

    // Native methods (tibrvQueueGroup_ prefix)
    private static native int      tibrvQueueGroup_Create()
    throws TibrvException;

    private static native boolean  tibrvQueueGroup_Destroy(int qgroup);

    private static native void     tibrvQueueGroup_Add(int qgroup, int queue)
    throws TibrvException;

    private static native void     tibrvQueueGroup_Remove(int qgroup, int queue)
    throws TibrvException;
    
    private static native TibrvEvent tibrvQueueGroup_TimedDispatch(
    		int qgroup,
    		double timeout)
    	throws TibrvException;
}
