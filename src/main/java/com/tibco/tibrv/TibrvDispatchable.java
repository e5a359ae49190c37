package com.tibco.tibrv;

/**
 * Interface to event dispatching object such as queue or queue group.
 */
public interface TibrvDispatchable
{
    /** 
     * Check if the dispatchable object is valid.
     * @return true if the dispatchable object is valid and still dispatchable
     */
    public boolean isValid();
    
    /** 
     * Destroy the dispatchable object.
     */
    public void destroy();
    
    /** 
     * Dispatch one event.  Caller thread is blocked until
     * an event is available.
     * @throws TibrvException TIB/Rendezvous API error
     * @throws InterruptedException if interrupted
     */
    public void dispatch() 
        throws TibrvException, InterruptedException;
    
    /** 
     * Dispatch one event, waiting at most the given timeout in seconds.
     * @return <B>true</B> if an event was dispatched
     * @throws TibrvException TIB/Rendezvous API error
     * @throws InterruptedException if interrupted
     */
    public boolean timedDispatch(double timeout)
        throws TibrvException, InterruptedException;
    
    /** 
     * Poll one event.  Immediately return false if no event is available. 
     * @return <B>true</B> if an event was dispatched.
     * @throws TibrvException TIB/Rendezvous API error
     * @throws InterruptedException if interrupted
     */
    public boolean poll()
        throws TibrvException, InterruptedException;
}
