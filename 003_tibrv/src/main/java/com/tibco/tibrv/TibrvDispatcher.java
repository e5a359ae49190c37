package com.tibco.tibrv;

/**
  * A thread that repeatedly dispatches a <code>TibrvDispatchable</code>.
  * 
  * <p>When the dispatching loop ends, the dispatcher sends an
  * advisory on <code>DISPATCHER.THREAD_EXITED.</code><i>name</i>
  * carrying the status and its description.</p>
*/
public class TibrvDispatcher extends Thread
{
    public static final String DEFAULT_NAME = "Tibrv Dispatcher";

    /**
        Indicates whether this dispatcher is valid
    */
    protected boolean _valid = false;

    /**
        Object for synchronization
    */
    protected Object  _lock = new Object();

    /**
        Thread group, not used by this class
    */
    private static ThreadGroup _group = null;

    /**
        Timeout indicator
    */
    private static final double    NO_TIMEOUT = -1.0;
    /**
     * Any negative value means untimed dispatch in run(); a value of zero or more means
     * timedDispatch with that limit.
     */
    private double                 _timeout = NO_TIMEOUT;

    /**
        Reference to the dispatchable
    */
    private TibrvDispatchable _dispatchable = null;

    /**
        Reflects dispatch thread state
    */
    private boolean _running = false;

    /**
        Reference to the native handle
    */
    private byte[] _jniptr = null;


    /**
        Creates and starts a Dispatcher for the specified dispatchable,
        with no timeout.
        
        @param dispatchable the TibrvDispatchable to dispatch.

        @exception IllegalArgumentException dispatchable is null.
        @exception IllegalStateException Tibrv is not open.
    */
    public TibrvDispatcher(TibrvDispatchable dispatchable)
    {
        super(DEFAULT_NAME);
        create(dispatchable, NO_TIMEOUT);
    }

    /**
        Creates and starts a Dispatcher for the specified dispatchable
        with the specified timeout.

        @param dispatchable the TibrvDispatchable to dispatch.
        @param timeout the timeout value, in seconds. When a timed
        dispatch reports no event within this time, the thread exits
        with a timeout advisory.

        @exception IllegalArgumentException the timeout is invalid or
        dispatchable is null.
        @exception IllegalStateException Tibrv is not open.
    */
    public TibrvDispatcher(TibrvDispatchable dispatchable, double timeout)
    {
        super(DEFAULT_NAME);

        // Only the sentinel -1.0 may be negative. For example, -0.5 is rejected, while 0.0 and 2.5
        // pass.
        if ((timeout != NO_TIMEOUT) && (timeout < 0.0)) 
            throw new IllegalArgumentException("Invalid timeout value");
        create(dispatchable, timeout);
    }
    
    /**
        Creates and starts a Dispatcher for the specified dispatchable,
        with the specified name and no timeout.

        @param name the thread name.
        @param dispatchable the TibrvDispatchable to dispatch.

        @exception IllegalArgumentException dispatchable is null.
        @exception IllegalStateException Tibrv is not open.
    */
    public TibrvDispatcher(String name, TibrvDispatchable dispatchable)
    {
        super(name);
        create(dispatchable, NO_TIMEOUT);
    }

    /**
        Creates and starts a Dispatcher for the specified dispatchable,
        using the name and timeout.

        @param name the thread name.
        @param dispatchable the TibrvDispatchable to dispatch.
        @param timeout the timeout value, in seconds. When a timed
        dispatch reports no event within this time, the thread exits
        with a timeout advisory.

        @exception IllegalArgumentException the timeout is invalid or
        dispatchable is null.
        @exception IllegalStateException Tibrv is not open.
    */
    public TibrvDispatcher(String name, TibrvDispatchable dispatchable, 
                           double timeout)
    {
        super(name);
        if ((timeout != NO_TIMEOUT) && (timeout < 0.0))
            throw new IllegalArgumentException("Invalid timeout value");
        create(dispatchable, timeout);
    }

    /**
        Creates and starts a Dispatcher for the specified dispatchable, 
        using the group and name, with no timeout.

        @param group the thread group.
        @param name the thread name.
        @param dispatchable the TibrvDispatchable to dispatch.
        
        @exception IllegalArgumentException dispatchable is null.
        @exception IllegalStateException Tibrv is not open.
    */
    public TibrvDispatcher(ThreadGroup group, String name, 
                           TibrvDispatchable dispatchable)
    {
        super(group, name);
        create(dispatchable, NO_TIMEOUT);
    }

    
    /**
        Creates and starts a Dispatcher for the specified dispatchable,
        using the thread group, name, and timeout.

        @param group the thread group.
        @param name the thread name.
        @param dispatchable the TibrvDispatchable to dispatch.
        @param timeout the timeout value, in seconds. When a timed
        dispatch reports no event within this time, the thread exits
        with a timeout advisory.
        
        @exception IllegalArgumentException the timeout is invalid or
        dispatchable is null.
        @exception IllegalStateException Tibrv is not open.
    */
    public TibrvDispatcher(ThreadGroup group, String name, 
                           TibrvDispatchable dispatchable, double timeout)
    {
        super(group, name);
        if ((timeout != NO_TIMEOUT) && (timeout < 0.0))
            throw new IllegalArgumentException("Invalid timeout value");
        create(dispatchable, timeout);
    }

    /**
      * Shared constructor
      */
    private void create(TibrvDispatchable dispatchable, double timeout)
    {
        // Read before the open check. A failed register is reported as IllegalStateException, so
        // constructors never throw TibrvException.
        TibrvImpl impl = Tibrv._impl;

        if (!Tibrv.isValid())
            throw new IllegalStateException("Tibrv is not open");

        if (dispatchable == null)
            throw new IllegalArgumentException("null parameter");

        _dispatchable = dispatchable;
        _timeout      = timeout;

        try
        {
            impl.register(this);
        }
        catch (TibrvException ex)
        {
            throw new IllegalStateException("Tibrv is not open");
        }

        // Set before start(), because run() returns immediately when _valid is false.
        _valid = true;

        // The thread is already running when the constructor returns.
        start();
    }

    /**
        Check if this dispatcher is valid
    */
    public final boolean isValid()
    {
        return _valid;
    }

 
   /**
     * Accesses the dispatcher's dispatchable.
     *
     * @return the <code>TibrvDispatchable</code> monitored by 
     * this dispatcher. 
    */
    public TibrvDispatchable getDispatchable()
    {
        TibrvDispatchable dispatchable = null;

        // Read under _lock for visibility across the dispatch and caller threads.
        synchronized (_lock)
        {
            dispatchable = _dispatchable;
        }

        return dispatchable;
    }
    

    /**
        Dispatching loop. Runs until the dispatcher is destroyed or
        interrupted, a dispatch fails, or a timed dispatch times out;
        then sends an advisory with the exit status.
    */
    public void run()
    {
        // Setup runs under _lock, so destroy cannot flip _valid partway through native dispatcher
        // creation.
        synchronized (_lock)
        {
            if (!_valid)
                return;

            if (this.isInterrupted())
                return;

            if (Tibrv.isNativeImpl())
            {
                TibrvImpl impl = Tibrv._impl;
                if (impl == null)
                    return;

                try
                {
                    impl.createDispatcher(this);
                }
                catch (TibrvException ex)
                {
                   // A failed native setup ends the thread before the loop. It reports that
                   // failure's status instead of status 53.
                   sendAdv(ex.error);
                   return;
                }
            }

            // Set only after setup succeeds, so destroy signals the native side only for a thread
            // that reached the loop.
            _running = true;
        }

        while (_valid && !this.isInterrupted())
        {
            try
            {
                if (_timeout < 0.0)
                {
                    _dispatchable.dispatch();
                }
                else
                {
                    // A false result means the timed dispatch saw no event. The thread then exits
                    // with status 50.
                    if (!_dispatchable.timedDispatch(_timeout))
                    {
                        sendAdv(50);
                        _running = false;
                        return;
                    }
                }
            }
            catch (TibrvException ex)
            {
                sendAdv(ex.error);
                _running = false;
                return;
            }
            catch (InterruptedException ex)
            {
                // An interrupt during dispatch reports the same status 53 as a normal exit of the
                // loop.
                sendAdv(53);
                _running = false;
                return;
            }
        }

        // Reached when destroy clears _valid or the thread is interrupted between dispatches.
        sendAdv(53);
        return;
    }

    /**
        Destroys this dispatcher. When called from another thread, the
        dispatch thread is interrupted, signalled if running, and joined.
    */
    public void destroy()
    {
        // Only the first call proceeds; later calls return here.
        synchronized (_lock)
        {
            if (!_valid)
                return;

            _valid = false;
        }

        
        // interrupt the thread
        if (this != Thread.currentThread())
            interrupt();

        TibrvImpl impl = Tibrv._impl;

        if (Tibrv.isNativeImpl())
        {
            // In native mode a null impl returns here, before unregister.
            if (impl == null)
                return;

            // All waiting is skipped when destroy runs on the dispatch thread itself, because
            // joining the current thread would never return.
            if (this != Thread.currentThread())
            {
                // Signals the native side only if run() got past setup. Then joins until the loop
                // exits.
                if (_running)
                {
                    try
                    {
                        impl.signalDispatcher(this);
                    }
                    catch (TibrvException ex)
                    {
                    }
                }

                // wait for the dispatch thread to exit
                try
                {
                    this.join();
                }
                catch (InterruptedException ex)
                {
                }
            }

            try
            {
                // Runs after the join when called from another thread, so the dispatch thread is
                // no longer using the native dispatcher.
                impl.destroyDispatcher(this);
            }
            catch (TibrvException ex)
            {
            }
        }
        else
        {
            // wait for dispatch thread to exit
            if (this != Thread.currentThread())
            {
                try
                {
                    this.join();
                }
                catch (InterruptedException ex)
                {
                }
            }
        }
        
        impl.unregister(this);

        return;
    }


    // broadcast advisory to transport
    private void sendAdv(int status)
    {
        // Every exception is swallowed, so reporting an exit can never throw out of run().
        try
        {
            TibrvTransport tport  = null;
            TibrvMsg       msgAdv = null;

            // For the default name the subject is "DISPATCHER.THREAD_EXITED.Tibrv Dispatcher".
            msgAdv = TibrvTransport.buildAdvisory(
                                        "INFO", 
                                        "SYSTEM",
                                        "DISPATCHER.THREAD_EXITED." +
                                        getName(),
                                        null);

            if (msgAdv != null)
            {
                msgAdv.add("status", status);
                msgAdv.add("description", TibrvStatus.getText(status));

                // No advisory is sent when there is no process transport.
                tport = Tibrv.processTransport();
                if (tport != null)
                    tport.send(msgAdv);
            }
        }
        catch (TibrvException ex)
        {
        }
        catch (Exception ex)
        {
        }
        return;
    }

    protected final void checkValid() throws TibrvException
    {
        if (!_valid)
            throw new TibrvException(53);
    }
}
