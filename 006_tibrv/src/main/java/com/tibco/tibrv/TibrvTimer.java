package com.tibco.tibrv;

/**
 * The TibrvTimer class manages the sending of a timeout at scheduled
 * intervals to a callback.
 * @see TibrvTimerCallback
 */
public class TibrvTimer extends TibrvEvent
{
    /**
     * This is the constructor for the object.
     * <p>
     * When dispatched, the timer executes the TibrvTimerCallback's onTimer method.
     * <p>
     * Use the resetInterval() method to reset the time interval.
     *  
     * @param queue the queue to dispatch the event. Can be any queue within the process.
     * @param callback the callback object describing action(s) to take when the event fires
     * @param interval the time interval between event firings
     * @param closure this object is returned in the callback upon event dispatch
     * @exception TibrvException
     */
    public TibrvTimer(TibrvQueue queue, TibrvTimerCallback callback, double interval, Object closure)
	     throws TibrvException
    {
        // Both fields are set before the native create, which may throw TibrvException.
        this.callback = callback;
        this.closure = closure;
        
        // queue.id is read without a null check, so a null queue gives a NullPointerException
        // here.
        id = tibrvEvent_CreateTimer(queue.id, interval);
    }

    public boolean isTimer() 
    { 
    	return true; 
    }
    
    
    public void destroy() 
    {
    	super.destroy();
    }
    
    /**
     * This method is used to reset the interval between event firings.
     *
     * @param interval the time interval before the next firing
     */
    public void resetInterval(double interval)
    throws TibrvException
    {
        tibrvEvent_ResetTimerInterval(this.id, interval);
    }
    
    
    /**
     * This method is used to get the interval between event firings.
     *
     * @return the time interval before the next firing
     */
    public double getInterval()
    {
        // Read from the native timer on every call, not cached, so the value reflects
        // resetInterval.
        return tibrvEvent_GetInterval(this.id);
    }
    
    /**
     * Returns a string representation of the object.  The result is never null.
     * @return a string representation of the object.
     */
    public String toString()
    {
        // Calls getInterval, so the text comes from the native timer each time.
        return "TibrvTimer[interval=" + this.getInterval() + " seconds]";
    }
    
    /**
     * Invoked on dispatch. The callback is not null-checked here or in the constructor, so a null
     * callback fails only when the timer fires.
     */
    void fire()
    {
        this.callback.onTimer(this);
    }
    
    private native final int tibrvEvent_CreateTimer(int queue, double interval)
	throws TibrvException;
    
    private static native double tibrvEvent_GetInterval(int event);
    
    private static native void tibrvEvent_ResetTimerInterval(int event, double interval)
	throws TibrvException;

    TibrvTimerCallback callback;
}
