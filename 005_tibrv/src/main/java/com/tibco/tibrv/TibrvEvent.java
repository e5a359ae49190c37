package com.tibco.tibrv;

/**
Internal base class for queue events (timers and listeners).
*/

public class TibrvEvent
{
    protected Object _callback = null;
    protected TibrvQueue _queue = null;
    protected boolean _valid = false;
    protected Object _lock = new Object();
    protected Object _closure = null;
    private byte[] _jniptr = null;

    protected TibrvEvent() throws TibrvException
    {
        Tibrv.checkValid();
    }

    /**
     * Only _jniptr is cleared; checkValid() fails from then on.
     */
    public void destroy()
    {
        // we just invalidate the JNI pointer to indicate that this
        // event has been disposed
        _jniptr = null;
    }

    public boolean isValid()
    {
        return _valid;
    }

    public TibrvQueue getQueue()
    {
        return _queue;
    }

    public Object getClosure()
    {
        return _closure;
    }

    protected boolean fire()
    {       
        return fire(null, false);
    }

    protected boolean fire(Object data, boolean updatePending)
    {
        TibrvQueue q = _queue;

        if (q == null) return false;

        // get/synchronize on the queue
        synchronized (q._lock)
        {
            // Lock order is queue lock, then event lock. Taking them the other way round elsewhere
            // could deadlock.
            synchronized(_lock)
            {
                // if the listener/timer is destroyed while locked,
                // then we return false
                if (_valid == false) return false;
                // The _valid check and the post happen under both locks, so a destroyed event
                // cannot post after the check.
                return ((TibrvQueue)q).postEvent(new TibrvImplEvtData(this, data), updatePending);
            }
        }
    }

    protected final void unschedule()
    {
        // nothing to do
    }

    protected void invoke(Object data)
    {
        // The callback is read once, so a concurrent change does not affect this call.
        Object cb = _callback;

        // check validity under the event lock, then invoke the
        // callback without holding it
        synchronized(_lock)
        {
            if (_valid == false || cb == null) return;
        }

        // In non-native mode a timer is re-added before its callback runs, so the next firing is
        // scheduled even if the callback throws.
        if (!Tibrv.isNativeImpl())
        {
            if (this instanceof TibrvTimer)
            {
                TibrvImpl impl = Tibrv._impl;
                if (impl != null)
                    impl.readdTimer((TibrvTimer)this);
            }
        }

        try
        {
            // A callback whose type does not match the event, or a listener call with null data,
            // is silently skipped.
            if (cb instanceof TibrvTimerCallback && this instanceof TibrvTimer)
            {
                ((TibrvTimerCallback)cb).onTimer((TibrvTimer)this);
            }      
            else if (cb instanceof TibrvMsgCallback && this instanceof TibrvListener && data != null)
            {
                ((TibrvMsgCallback)cb).onMsg((TibrvListener)this, ((TibrvMsg)data));
            }
        }

        catch (Throwable excp)
        {            
            // Exceptions from the callback are printed and never reach the caller.
            excp.printStackTrace();
        }
    }

    protected void checkValid() throws TibrvException
    {
        if (_valid == false || _jniptr == null) throw new TibrvException(60);
    }

    protected TibrvTransport getDependTport()
    {
        return null;
    }
}
