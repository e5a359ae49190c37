package com.tibco.tibrv;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Dispatches events from one or more {@link TibrvQueue}.
 * <p>
 * The TibrvQueueGroup class contains methods to add one or more instances of 
 * {@link TibrvQueue} to a queue group instance and dispatch 
 * events from all the queues.
 *
 * @see TibrvQueue
 * @see TibrvDispatcher
 */
public class TibrvQueueGroup implements TibrvDispatchable
{
    /**
     * Guards _valid, _impl and _queues.
     */
    protected Object            _lock   = new Object();
    
    private boolean             _valid  = false;
    protected TibrvImplQGroup   _impl   = null;
    protected Vector            _queues = new Vector();
    
    private final static String _implName = "TibrvImplQGroup";
    
    /**
     * Creates an instance of TibrvQueueGroup.
     * <p>
     * Creates an instance of TibrvQueueGroup in the default Tibrv instance. 
     * You must make a call to {@link Tibrv#open} prior to using 
     * this method.
     * 
     * @throws TibrvException when Tibrv is not open.
     * 
     * @see #add
     * @see Tibrv#open
     */
    public TibrvQueueGroup() throws TibrvException
    {
        init();
    }
    
    /** Indicates whether this instance is valid.
     * <p>
     * Indicates whether this instance is valid. A TibrvQueueGroup instance
     * becomes invalid after its destroy method has been called.
     * 
     * @return valid indicates whether the instance is valid
     */
    public boolean isValid()
    {
        return _valid;
    }
    
    /** Destroys the queue group instance.
     * <p>
     * Destroys the queue group instance and reclaims its associated
     * resources.
     */
    public void destroy()
    {
        destroyImpl();
    }
    
    /**
     * The whole teardown runs under the group lock. Waiters woken by notifyAll cannot proceed
     * until it is released. If Tibrv is invalid, the exception is swallowed and the group stays
     * valid with its implementation.
     */
    protected void destroyImpl()
    {
        try
        {
            synchronized(_lock)
            {
                if (!_valid)
                    return;
                
                _lock.notifyAll();
                
                TibrvImpl impl = Tibrv._impl;
                
                Tibrv.checkValid();
                TibrvImplQGroup oldImpl = _impl;
                _impl = null;
                _valid = false;
                
                // Each queue drops this group so it stops notifying it.
                for (int i=0; i<_queues.size(); i++)
                {
                    TibrvQueue queue = (TibrvQueue)_queues.elementAt(i);
                    queue.unregister(this);
                }
                _queues.removeAllElements();
                
                impl.unregister(this);
                
                if (oldImpl != null)
                    oldImpl.destroy();
            }
        }
        catch (TibrvException ex) {}
    }
    
    /** Adds a queue to the queue group.
     * <p>
     * Associates a queue instance to be dispatched within the queue group.
     * 
     * @param queue instance of the {@link TibrvQueue} to add
     * 
     * @throws TibrvException queue group is invalid or queue is invalid
     * @throws IllegalArgumentException when the required parameter is null 
     * 
     * @see #remove
     * @see #contains
     */
    public void add(TibrvQueue queue) throws TibrvException
    {
        if (queue == null)
            throw new IllegalArgumentException("Null parameter");
        
        // The queue is checked before the group lock is taken.
        queue.checkValid();
        
        synchronized(_lock)
        {
            checkValid();
            
            // Adding the same queue again does nothing.
            if (_queues.contains(queue))
                return; // adding queue only once
            
            _impl.addQueue(queue);
            // This takes the queue's lock while the group's lock is held. Keep the order group,
            // then queue: TibrvQueue.ungroup calls remove without holding its own lock.
            queue.register(this);
        }
    }
    
    /** Removes a queue from the queue group.
     * <p>
     * Removes a queue instance from the queue group and prohibits this queue 
     * from being dispatched.
     * 
     * @param queue instance of the {@link TibrvQueue} to remove
     * 
     * @throws TibrvException queue group is invalid or queue is not in the
     *                        queue group
     * @throws IllegalArgumentException when the required parameter is null 
     * 
     * @see #add
     * @see #contains
     */
    public void remove(TibrvQueue queue) throws TibrvException
    {
        if (queue == null)
            throw new IllegalArgumentException("Null parameter");
        
        synchronized(_lock)
        {
            checkValid();
            
            // Removing a queue that is not in the group throws INVALID_QUEUE.
            if (!_queues.contains(queue))
                throw new TibrvException(TibrvStatus.INVALID_QUEUE);
            
            _impl.removeQueue(queue);
            queue.unregister(this);
        }
    }
    
    /** Determines whether a queue is in the queue group.
     * <p>
     * Returns whether a queue instance is currently in the queue group.
     * 
     * @param queue instance of the {@link TibrvQueue} to examine
     * 
     * @return whether queue is contained in the queue group
     * 
     * @see #add
     * @see #remove
     */
    public boolean contains(TibrvQueue queue)
    {
        synchronized(_lock)
        {
            // After destroy, contains returns false, elements returns null and getCount returns 0;
            // none of them throws.
            if (_impl == null || _queues == null)
                return false;
            
            return _queues.contains(queue);
        }
    }
    
    /** Retrieves an enumeration of the queues.
     * <p>
     * Returns an enumeration of the queues in the queue group,
     * or null when the queue group is destroyed.
     * 
     * @return the enumeration object for queues
     */
    public Enumeration elements()
    {
        synchronized(_lock)
        {
            if (_impl == null || _queues == null)
                return null;
            
            // This enumeration is live over the Vector, not a snapshot.
            return _queues.elements();
        }
    }
    
    /** Returns the number of queues.
     * <p>
     * Returns the number of queues in the queue group.
     * 
     * @return the number of queues
     */
    public int getCount()
    {
        synchronized(_lock)
        {
            if (_impl == null || _queues == null)
                return 0;
            
            return _queues.size();
        }
    }
    
    /** Dispatches events from the queues in the queue group.
     * 
     * @throws TibrvException queue group is invalid
     * @throws InterruptedException when interrupted while dispatching
     * 
     * @see #timedDispatch
     */
    public void dispatch() throws TibrvException, InterruptedException
    {
        // Read before the check and without the lock, so a blocking dispatch does not hold _lock.
        TibrvImplQGroup qgroupImpl = _impl;
        checkValid();
        
        if (qgroupImpl != null)
            qgroupImpl.dispatch();
        else
            throw new TibrvException(TibrvStatus.INVALID_QUEUE_GROUP);
    }
    
    /** Dispatches an event from one of the queues in the queue group.
     * <p>
     * If the specified timeout is -1.0, the method waits without a time limit.
     * 
     * @param timeout timeout in seconds. It may be -1.0 or zero or a 
     *                positive value (may include decimal places).
     * 
     * @return boolean    a return value of <code>true</code> indicates an event is available; 
     *                    <code>false</code> indicates timeout instead
     * @throws TibrvException queue group is invalid
     * @throws InterruptedException when interrupted while dispatching
     * @throws IllegalArgumentException when timeout is not 
     *                                  -1.0 and is negative
     * 
     * @see #dispatch
     */
    public boolean timedDispatch(double timeout)
               throws TibrvException, InterruptedException
    {
        // -1.0 is the only negative timeout accepted.
        if (timeout != -1.0 && timeout < 0.0)
            throw new IllegalArgumentException("Invalid timeout");
        
        TibrvImplQGroup qgroupImpl = _impl;
        checkValid();
        
        if (qgroupImpl != null)
            return qgroupImpl.timedDispatch(timeout);
        else
            throw new TibrvException(TibrvStatus.INVALID_QUEUE_GROUP);
    }
    
    /** Dispatches an event without waiting; same as timedDispatch(0.0).
     * 
     * @return boolean    result of {@link #timedDispatch} with a zero timeout
     * @throws TibrvException queue group is invalid
     * @throws InterruptedException when interrupted while dispatching
     */
    public boolean poll()
               throws TibrvException, InterruptedException
    {
        return timedDispatch(0.0);
    }
    
    /** Returns a "printable" memory representation 
     * of the TibrvQueueGroup object.
     * <p>
     * Returns a "printable" memory representation of the 
     * TibrvQueueGroup object.
     * 
     * @return a string representing the Tibrv object (used for debugging purposes)
     */
    public String toString()
    {
        return "TibrvQueueGroup";
    }
    
    private void init() throws TibrvException
    {
        TibrvImpl impl = Tibrv._impl;
        
        Tibrv.checkValid();
        _impl = (TibrvImplQGroup)Tibrv.createObjectImpl(_implName);
        _impl.create(this);
        
        _valid = true;
        // Registered only after the group is marked valid.
        impl.register(this); // add to impl's list of dependents
    }
    
    protected void checkValid() throws TibrvException
    {
        if (!_valid || _impl == null)
            throw new TibrvException(TibrvStatus.INVALID_QUEUE_GROUP);
    }
}
