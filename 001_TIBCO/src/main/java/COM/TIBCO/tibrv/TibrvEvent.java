package com.tibco.tibrv;

/** An object that awaits a specific kind of occurrence.
 *
 *  Events are placed on a queue and their callbacks are
 *  invoked when the queue is dispatched.
 *
 *  @see TibrvTimer
 *  @see TibrvQueue
 *  @see TibrvListener
 *
 */
public class TibrvEvent
{
    /**
     * invoke runs only a TibrvTimerCallback on a TibrvTimer or a TibrvMsgCallback on a
     * TibrvListener; other pairings are silently ignored.
     */
    protected Object _callback;
    protected TibrvQueue _queue;

    protected boolean _valid = false;
    protected Object _lock = new Object();
    protected Object _closure;

    private byte[] _jniptr;
        
    protected TibrvEvent()
        throws TibrvException
    {
        Tibrv.checkValid();
    }

    /**
     * Clears only the native pointer; subclasses clear _valid themselves before calling this.
     * Afterwards checkValid always throws.
     */
    public void destroy() 
    {
        _jniptr = null;
    }
    

    /** Return the status of the event.
     *
     *  @return boolean <code>true</code> if the event is
     *  valid, otherwise <code>false</code>.
     *
     */
    public boolean isValid()
    {
        return(_valid);
    }

    /** Return the queue associated with this event.
     *
     *  @return the queue that is associated with current event.
     *
     */
    public TibrvQueue getQueue()
    {
        return _queue;
    }

    /** Return the closure associated with this event.
     *
     *  @return the closure that is associated with current event.
     *
     */
    public Object getClosure()
    {
        return _closure;
    }

    /** Cause a queue pass through to invoke the event callback.
     *
     *  @see #fire(java.lang.Object, boolean)
     *
     */
    protected boolean fire()
    {
        return fire(null, false);
    }

    /** Queue an event to invoke the event callback.
     *
     *  Cause a queue pass through to invoke the event
     *  callback.
     *
     *  @param data the data to be distributed to the
     *  callback.
     *
     *  @param wakeup whether to wakeup a dispatcher.
     *
     */
    protected boolean fire(Object data, boolean wakeup)
    {
        // _queue is read once, so a concurrent destroy that nulls it cannot cause a failure
        // between the null check and use.
        TibrvQueue queue = _queue;

        if (queue == null)              // null queue
            return false;

        // Locks are taken as queue lock first, then event lock; other code that takes both must
        // use the same order to avoid deadlock.
        synchronized(queue._lock)
        {
            synchronized(_lock)
            {
                if (_valid)
                {
                    // Posting while both locks are held means the event cannot be invalidated
                    // between the _valid check and the post.
                    return queue.postEvent(new TibrvImplEvtData(this, data), wakeup);
                }
            }
        }
        
        return false;
    }

    /** Does nothing.
    */
    protected final void unschedule()
    {
    }

    /** Invoke the callback, with optional data.
    */
    protected void invoke(Object data)
    {
        // Snapshot of the callback, so a concurrent destroy that nulls _callback cannot cause a
        // failure below.
        Object callback = _callback;

        synchronized(_lock)
        {
            if (!_valid || callback == null)
                return;
        }

        // re-add the Java timer if not native impl
        if (!Tibrv.isNativeImpl() && this instanceof TibrvTimer)
        {
            // The Java timer is re-added before the callback runs, so the next firing is scheduled
            // even if the callback throws.
            TibrvImpl impl = Tibrv._impl;
            if (impl != null)
                impl.readdTimer((TibrvTimer)this);
        }

        try
        {
            // TimerCallback
            if (callback instanceof TibrvTimerCallback && 
                this instanceof TibrvTimer)
            {
                ((TibrvTimerCallback)callback).onTimer((TibrvTimer)this);
                return;
            }

            // MsgCallback
            if (callback instanceof TibrvMsgCallback && 
                this instanceof TibrvListener &&
                data != null)
            {
                ((TibrvMsgCallback)callback).onMsg((TibrvListener)this, (TibrvMsg)data);
                return;
            }
        }
        catch (Throwable e)
        {
            // prevent user from killing dispatcher
            e.printStackTrace();
        }
    }

    /**
     * Requires both _valid and a native pointer; because destroy clears the pointer, a destroyed
     * event always fails here.
     */
    protected void checkValid()
        throws TibrvException
    {
        if (_valid && _jniptr != null)
            return; // valid, OK to use
        
        throw new TibrvException(60);
    }

    protected TibrvTransport getDependTport()
    {
        return null;
    }
}
