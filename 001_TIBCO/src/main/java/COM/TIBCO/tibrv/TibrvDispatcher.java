package com.tibco.tibrv;

/** A thread that repeatedly dispatches events from a
 *  TibrvDispatchable object.
 *
 * <p>The thread is started as soon as the dispatcher is constructed
 * and runs until the dispatcher is destroyed, the dispatch fails,
 * or a timed dispatch returns without an event.</p>
 *
 */
public class TibrvDispatcher extends Thread
{
    /**
     * Default thread name for constructors that take no name.
     */
    public static final String DEFAULT_NAME = "Tibrv Dispatcher";

    /**
     * Set to true only after registration succeeds and cleared once by destroy; the dispatch loop
     * and checkValid read it to decide whether to keep going.
     */
    protected boolean _valid = false;
    /**
     * Guards the startup checks in run, the clearing of _valid in destroy and reads of the
     * dispatchable.
     */
    protected Object _lock = new Object();

    private static ThreadGroup _group = null;

    /**
     * The constructors reject every negative timeout except this exact value, so -1.0 is the only
     * negative value that can reach _timeout.
     */
    private static final double NO_TIMEOUT = -1.0;
    
    /* Timeout in seconds passed to timedDispatch;
     * NO_TIMEOUT (any negative value) means call dispatch without a timeout.
     */
    private double _timeout = NO_TIMEOUT;
    
    private TibrvDispatchable _dispatchable;
    /**
     * Set only after native setup in run has completed; destroy uses it to decide whether the
     * native dispatcher needs a signal.
     */
    private boolean _running = false;

    private byte[] _jniptr;

    // constructors

    /** Construct a dispatcher.
     *
     *  Dispatchers must reference an object that implements
     *  the TibrvDispatchable interface.
     *
     *  @param dispatchable an object that implements
     *  TibrvDispatchable interface.
     *
     *  @throws IllegalArgumentException argument is <code>null</code>.
     *  @throws IllegalStateException Tibrv is not open.
     *
     */

    public TibrvDispatcher(TibrvDispatchable dispatchable)
    {
        super(DEFAULT_NAME);
        
        create(dispatchable, NO_TIMEOUT);
    }

    /** Construct a timed dispatcher.
     *
     *  Dispatchers must reference an object that implements
     *  the TibrvDispatchable interface.
     *
     *  @param dispatchable an object that implements
     *  TibrvDispatchable interface.
     *  @param timeout the timeout, in seconds, for a dispatcher to return if there is 
     *  no event to dispatch.
     *
     *  @throws IllegalArgumentException invalid parameter.
     *  @throws IllegalStateException Tibrv is not open.
     *
     */
    public TibrvDispatcher(TibrvDispatchable dispatchable, double timeout)
    {
        super(DEFAULT_NAME);
        
        // Exactly NO_TIMEOUT passes as "dispatch without timeout"; any other negative value is
        // rejected here, before registration or thread start.
        if (timeout != NO_TIMEOUT && timeout < 0.0)
            throw new IllegalArgumentException("Invalid timeout value");
        
        create(dispatchable, timeout);
    }

    /** Construct a named dispatcher.
     *
     *  Dispatchers must reference an object that implements
     *  the TibrvDispatchable interface.
     *
     *  @param name thread name for the thread that calls dispatch.
     *  @param dispatchable an object that implements
     *  TibrvDispatchable interface.
     *
     *  @throws IllegalArgumentException invalid parameter.
     *  @throws IllegalStateException Tibrv is not open.
     *
     */

    public TibrvDispatcher(String name, TibrvDispatchable dispatchable)
    {
        super(name);
        
        create(dispatchable, NO_TIMEOUT);
    }

    /** Construct a named timed dispatcher.
     *
     *  Dispatchers must reference an object that implements
     *  the TibrvDispatchable interface.
     *
     *  @param name thread name for the thread that calls dispatch.
     *  @param dispatchable an object that implements
     *  TibrvDispatchable interface.
     *  @param timeout the timeout, in seconds, for a dispatcher to
     *  return if there is no event to dispatch.
     *
     *  @throws IllegalArgumentException invalid parameter.
     *  @throws IllegalStateException Tibrv is not open.
     *
     */

    public TibrvDispatcher(String name, TibrvDispatchable dispatchable, double timeout)
    {
        super(name);
        
        if (timeout != NO_TIMEOUT && timeout < 0.0)
            throw new IllegalArgumentException("Invalid timeout value");
        
        create(dispatchable, timeout);
    }

    /** Construct a named dispatcher.
     *
     *  Dispatchers must reference an object that implements
     *  the TibrvDispatchable interface.
     *
     *  @param group thread group where this thread will be a member.
     *  @param name thread name for the thread that calls dispatch.
     *  @param dispatchable an object that implements
     *  TibrvDispatchable interface.
     *
     *  @throws IllegalArgumentException invalid parameter.
     *  @throws IllegalStateException Tibrv is not open.
     *
     */

    public TibrvDispatcher(ThreadGroup group, String name, TibrvDispatchable dispatchable)
    {
        super(group, name);
        
        create(dispatchable, NO_TIMEOUT);
    }

    /** Construct a named timed dispatcher.
     *
     *  Dispatchers must reference an object that implements
     *  the TibrvDispatchable interface.
     *
     *  @param group thread group where this thread will be a member.
     *  @param name thread name for the thread that calls dispatch.
     *  @param dispatchable an object that implements
     *  TibrvDispatchable interface.
     *  @param timeout the timeout, in seconds, for a dispatcher to return if there is 
     *  no event to dispatch.
     *
     *  @throws IllegalArgumentException invalid parameter.
     *  @throws IllegalStateException Tibrv is not open.
     *
     */

    public TibrvDispatcher(ThreadGroup group, String name, TibrvDispatchable dispatchable, double timeout)
    {
        super(group, name);
        
        if (timeout != NO_TIMEOUT && timeout < 0.0)
            throw new IllegalArgumentException("Invalid timeout value");
        
        create(dispatchable, timeout);
    }

    /**
     * Shared setup for all constructors. The thread starts last, so run sees the dispatchable, the
     * timeout and _valid already set; starting earlier would let run return at once with _valid
     * still false.
     */
    private void create(TibrvDispatchable dispatchable, double timeout)
    {
        TibrvImpl impl = Tibrv._impl;
        
        if (!Tibrv.isValid())
            throw new IllegalStateException("Tibrv is not open");

        if (dispatchable == null)
            throw new IllegalArgumentException("null parameter");

        _dispatchable = dispatchable;
        _timeout      = timeout;

        try
        {
            // A registration failure is reported as IllegalStateException, matching the documented
            // constructor contract; in that case the thread is never started and _valid stays
            // false.
            impl.register(this);
        }
        catch (TibrvException e)
        {
            // convert to ISE
            throw new IllegalStateException("Tibrv is not open");
        }
        
        _valid = true;

        start(); // java thread start method
    }

    
    /** Return the status of a dispatcher.
     *
     *  @return boolean <code>true</code> if the dispatcher is
     *  valid, otherwise <code>false</code>.
     *
     */
    public final boolean isValid()
    {
        return _valid;
    }

    /** Return the object associated with this dispatcher.
     *
     *  @return the object that is associated with current dispatcher.
     *
     */
    public TibrvDispatchable getDispatchable()
    {
        synchronized(_lock)
        {
            return _dispatchable;
        }
    }

    /** Thread method, runs the dispatch loop.
    */
    public void run()
    {
        TibrvImpl impl;
        
        // Startup runs under the lock. A concurrent destroy therefore either clears _valid before
        // this check, and run returns, or waits until native setup has finished.
        synchronized(_lock)
        {
            if (!_valid || this.isInterrupted())
                return;

            // The native implementation needs a native dispatcher for this thread before
            // dispatching. If creating it fails, an advisory carries the exception status and the
            // thread ends without dispatching.
            if (Tibrv.isNativeImpl())
            {
                impl = Tibrv._impl;
                if (impl == null)
                    return;

                try
                {
                    impl.createDispatcher(this);
                }
                catch (TibrvException e)
                {
                    sendAdv(e.error);
                    return;
                }
            }

            _running = true;
        }
        
        // The loop ends when destroy clears _valid or interrupts the thread; each pass blocks in
        // dispatch or timedDispatch.
        while(_valid && !this.isInterrupted())
        {
            try
            {
                if (_timeout < 0.0)     // no timeout
                {
                    _dispatchable.dispatch();
                }
                else
                {
                    // A false return means no event arrived within _timeout. Per the class
                    // contract, the thread posts an advisory and exits instead of retrying.
                    if (!_dispatchable.timedDispatch(_timeout))
                    {
                	    sendAdv(50);
                        _running = false;
                        return;
                    }
                } 
            }
            catch (TibrvException e)
            {
        		sendAdv(e.error);
                _running = false;
                return;
            }
            catch (InterruptedException e)
            {
        		// An interrupt from destroy can surface here while the thread is blocked in
        		// dispatch.
        		sendAdv(53);
                _running = false;
                return;
            }
        }

		// Reached when the loop condition fails after destroy or an interrupt; it posts the same
		// status as the interrupted path.
		sendAdv(53);
    }

    /** Destroy the dispatcher and stop its thread.
     *
     *  @see TibrvDispatchable
     */
    public void destroy()
    {
        TibrvImpl impl;
        
        // Only the first call gets past this block; later calls return at once.
        synchronized(_lock)
        {
            if (!_valid)                    // already destroyed
                return;

            _valid = false; // must be set before interrupt
        }
        
        // Only another thread needs waking; when the dispatch thread calls destroy itself, the
        // loop sees _valid false on its next check.
        if (this != Thread.currentThread()) // destroy from not dispatcher
        {
            // wake up the dispatch thread
            this.interrupt();
        }

        if (Tibrv.isNativeImpl())
        {
            impl = Tibrv._impl;
            if (impl == null)
                return;
            
            if (this == Thread.currentThread()) // destroy from within dispatch
            {
                // must skip join, would deadlock
            }
            else
            {
                // Signal only when run got past native setup, so a native dispatcher exists to
                // wake. This lets the join below return.
                if (_running) // destroy from not dispatcher thread
                {
                    try
                    {
                        impl.signalDispatcher(this);
                    }
                    catch (TibrvException e) { }
                }

                try
                {
                    // join has no timeout, so a destroy from another thread blocks until the
                    // dispatch thread leaves run.
                    this.join();    // wait for the dispatcher thread to exit
                }     
                catch (InterruptedException e) { }
            }

            try
            {
                // Runs after the join when called from another thread, so the native dispatcher is
                // not torn down while run still uses it.
                impl.destroyDispatcher(this);
            }
            catch (TibrvException ex)
            { }
        }
        else
        {
            if (this != Thread.currentThread()) // destroy from not dispatcher
            {
                try
                {
                    // Without the native implementation there is nothing to tear down; the caller
                    // only waits for the thread to finish.
                    this.join();    // wait for the dispatcher thread to exit
                                    // skip on destroy from the dispatch handler
                }     
                catch (InterruptedException e) { }
            }
        }
    }

    /**
     * Posts a DISPATCHER.THREAD_EXITED.<thread name> advisory on the process transport. All
     * failures are swallowed because this runs on the exiting thread, with no caller to report to.
     */
    private void sendAdv(int status)
    {
        try
        {
			TibrvMsg advMsg = TibrvTransport.buildAdvisory("INFO",
				                                       "SYSTEM",
				                                       "DISPATCHER.THREAD_EXITED." + getName(),
				                                       null);
	
		    if (advMsg == null)     // no advisory to send
		        return; 
	
			advMsg.add("status",      status);
			advMsg.add("description", TibrvStatus.getText(status));
			
			TibrvTransport tport = Tibrv.processTransport();
			// No process transport means no advisory; the exit is not reported in any other way.
			if (tport == null)
			    return;
			
			tport.send(advMsg);
        }
        catch (TibrvException e)
        {
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Throws a TibrvException with status 53 once destroy has cleared _valid.
     */
    protected final void checkValid()
        throws TibrvException
    {
        if (!_valid)
            throw new TibrvException(53);
    }
}
