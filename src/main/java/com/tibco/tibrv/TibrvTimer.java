package com.tibco.tibrv;

/**
 * A timed event.
 * <p>
 * The TibrvTimer class defines an interval timed event associated with a 
 * {@link TibrvQueue} object.
 *
 * @see TibrvEvent
 */
public class TibrvTimer extends TibrvEvent
{
    double            _interval;
    double            _target;
    TibrvTimerCallback _callback;
    
    /** Creates a timer object.
     * <p>
     * Creates a timer object to be associated with the specified queue.
     * 
     * @param queue A {@link TibrvQueue} instance to which the event is associated
     * @param callback A {@link TibrvTimerCallback} instance to receive the timer event notification
     * @param interval A timer interval, in seconds; must not be negative
     * @param closure A user defined closure provided by user, may be null
     * @throws IllegalArgumentException when interval is negative or 
     *            queue or callback is null
     * @throws TibrvException when Tibrv is not initialized
     */
    public TibrvTimer(
            TibrvQueue queue, 
            TibrvTimerCallback callback, 
            double interval,
            Object closure) throws TibrvException
    {
        init(queue, callback, interval, closure);
    }
    
    /**
     * Argument checks come before the library check, so a null queue or callback throws
     * IllegalArgumentException even when Tibrv is not initialized. An interval of 0.0 is accepted.
     */
    private void init(
            TibrvQueue queue, 
            TibrvTimerCallback callback, 
            double interval,
            Object closure) throws TibrvException
    {
        if (queue == null)
            throw new IllegalArgumentException("queue is null");
        
        if (callback == null)
            throw new IllegalArgumentException("callback is null");
        
        if (interval < 0.0)
            throw new IllegalArgumentException("negative interval");
        
        TibrvImpl impl = Tibrv._impl;
        
        if (impl == null)
            throw new TibrvException(TibrvStatus.NOT_INITIALIZED);
        
        this._queue = queue;
        this._callback = callback;
        this._interval = interval;
        this._closure = closure;
        
        // Fields are set first because createTimer receives this object. _valid is set last, so a
        // failure in createTimer or register leaves the timer invalid.
        impl.createTimer(this);
        impl.register(this);
        
        this._valid = true; 
    }
    
    /**
     * Returns silently once the timer is destroyed or has no callback.
     */
    protected void invoke(TibrvMsg msg)
    {
        synchronized(_lock)
        {
            if (!_valid || _callback == null)
                return;
        }
        
        // the non-native implementation re-arms the timer before each callback
        if (!Tibrv.isNativeImpl())
        {
            TibrvImpl impl = Tibrv._impl;
            
            if (impl != null)
                impl.readdTimer(this);
        }
        
        // Anything the user callback throws is printed and swallowed, so it never propagates into
        // the dispatching caller.
        try
        {
            _callback.onTimer(this);
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }
    
    /** Destroys the TibrvTimer object.
     * 
     *  <p>
     *  Destroys the timer instance and reclaims its associated resources.
     */
    public void destroy()
    {
        // Repeated calls are no-ops: only the call that flips _valid from true does the teardown.
        // It also does nothing once Tibrv itself is no longer valid.
        TibrvImpl impl;
        boolean proceed = false;
        Object   closure = null;
        
        synchronized(_lock)
        {
            impl = Tibrv._impl;
            if (!Tibrv.isValid())
                return;
            
            if (!_valid)
                return;
            _valid      = false;
            _queue      = null;
            _callback   = null;
            proceed     = true;
        }
        
        // Unregistering and native teardown run outside the lock.
        if (proceed)
        {
            if (impl != null)
            {
                impl.unregister(this);
                impl.destroyTimer(this);
            }
            super.destroy();
        }
    }
    
    /** Reset the interval associated with this TibrvTimer object.
     * 
     * @param interval A timer interval to use for the timer, in seconds. 
     * 
     * @throws TibrvException when Tibrv is not valid or the timer is invalid
     * @throws IllegalArgumentException when interval is negative
     */
    public void resetInterval(double interval) throws TibrvException
    {
        // Zero is accepted; only negative intervals are rejected.
        if (interval < 0.0)
            throw new IllegalArgumentException("negative interval");
        
        TibrvImpl impl;
        Object    closure = null;
        
        synchronized(_lock)
        {
            impl = Tibrv._impl;
            Tibrv.checkValid();
            
            if (!_valid)
                throw new TibrvException(TibrvStatus.INVALID_EVENT);
            
            // _interval changes only after the implementation accepts the new value. If
            // resetInterval throws, getInterval keeps the old interval.
            impl.resetInterval(this, interval);
            _interval = interval;
        }
    }
    
    /**
     * Retrieves the interval associated with the TibrvTimer object.
     * @return double value of timer interval, in seconds
     */
    public double getInterval()
    {
        return _interval;
    }
    
    /** Returns a "printable" memory representation 
     * of the TibrvTimer object.
     * <p>
     * Returns a "printable" memory representation of the 
     * TibrvTimer object.
     * 
     * @return a string representing the Tibrv object (used for debugging purposes)
     */
    public String toString()
    {
        return "TibrvTimer[interval="+ _interval +" seconds]";
    }
}
