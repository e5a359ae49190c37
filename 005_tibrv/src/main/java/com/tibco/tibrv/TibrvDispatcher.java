package com.tibco.tibrv;

/**
Class to dispatch events from a queue.

<p>A TIB/RV dispatcher object represents a thread which
continuously dispatches events from a queue.  Each dispatcher
is associated with a TibrvDispatchable object, which typically
is a TibrvQueue object. However, this association is not
exclusive, so each queue can be associated with more
than one dispatcher.

<p>When the dispatcher thread exits, whether because of an error
during dispatch or because of shutdown, it sends an advisory
message indicating that it has exited. The subject of the
advisory message is:
<br><code>_RV.INFO.SYSTEM.DISPATCHER.THREAD_EXITED.</code><I>threadname</I>
<br>See the Advisory Reference in TIB/RV online documentation
for details on the contents of this message.

@see TibrvQueue

@see TibrvTransport#buildAdvisory
*/

public class TibrvDispatcher extends Thread
{
	/**
    The default name of a TibrvDispatcher object.
	*/
	public static final String DEFAULT_NAME = "Tibrv Dispatcher";

    /** flag to indicate object has been disposed */
    protected boolean _valid = false;

    /**
     * _lock guards the _valid test-and-clear in destroy(), the startup block in run() and reads of
     * _dispatchable.
     */
    protected Object _lock = new Object();

    // thread group (not used)
    private static ThreadGroup _group = null;

    // NO_TIMEOUT: default timeout value, dispatchable.dispatch() waits forever
    private static final double NO_TIMEOUT = -1;   // no time out at dispatch
    /**
     * A negative value makes run() call dispatch() and wait without limit. Zero or more makes it
     * call timedDispatch(). The constructors reject negative values other than NO_TIMEOUT.
     */
    private double _timeout = NO_TIMEOUT;

    private TibrvDispatchable _dispatchable = null;

    // flag (JNI) to keep track of overall state of the Dispatcher
    private boolean _running = false;

    // native handle, managed by the JNI layer
    private byte[] _jniptr = null;


    /**
    Constructor - builds dispatcher with an infinite timeout.

    @param dispatchable reference to the dispatchable object.

    @exception java.lang.IllegalStateException if TIB/RV is not open.
    @exception java.lang.IllegalArgumentException if dispatchable is null.

    @see Tibrv#open
    */
    public TibrvDispatcher(TibrvDispatchable dispatchable)
    {
        // The name must be set before create() because create() starts the thread, and the exit
        // advisory subject is built from getName().
        super(DEFAULT_NAME);
        create(dispatchable, NO_TIMEOUT);
    }

    /**
    Constructor - builds dispatcher with specified timeout.

    @param dispatchable reference to the dispatchable object.
    @param timeout maximum dispatchable wait time (in seconds).

    @exception java.lang.IllegalStateException if TIB/RV is not open.
    @exception java.lang.IllegalArgumentException if dispatchable is null, or timeout is invalid.

    @see Tibrv#open
    */
    public TibrvDispatcher(TibrvDispatchable dispatchable, double timeout)
    {
        super(DEFAULT_NAME);
        if (timeout!=NO_TIMEOUT && timeout<0)
            throw new IllegalArgumentException("Invalid timeout value");
        create(dispatchable, timeout);
    }

    /**
    Constructor - builds dispatcher with specified name.

    @param name thread assigned for dispatcher.
    @param dispatchable reference to the dispatchable object.

    @exception java.lang.IllegalStateException if TIB/RV is not open.
    @exception java.lang.IllegalArgumentException if dispatchable is null.

    @see Tibrv#open
    */
    public TibrvDispatcher(String name, TibrvDispatchable dispatchable)
    {
        super(name);
        create(dispatchable, NO_TIMEOUT);
    }

    /**
    Constructor - builds dispatcher with specified name and timeout.

    @param name thread assigned for dispatcher.
    @param dispatchable reference to the dispatchable object.
    @param timeout maximum dispatchable wait time (in seconds).

    @exception java.lang.IllegalStateException if TIB/RV is not open.
    @exception java.lang.IllegalArgumentException if dispatchable is null, or timeout is invalid.

    @see Tibrv#open
    */
    public TibrvDispatcher(String name, TibrvDispatchable dispatchable, double timeout)
    {
        super(name);
        if (timeout!=NO_TIMEOUT && timeout<0)
            throw new IllegalArgumentException("Invalid timeout value");
        create(dispatchable, timeout);
    }

    /**
    Constructor - builds dispatcher with specified group and name.

    @param group assigned group for dispatcher.
    @param name thread assigned for dispatcher.
    @param dispatchable reference to the dispatchable object.

    @exception java.lang.IllegalStateException if TIB/RV is not open.
    @exception java.lang.IllegalArgumentException if dispatchable is null.
    
    @see Tibrv#open
    */
    public TibrvDispatcher(ThreadGroup group, String name, TibrvDispatchable dispatchable)
    {
        super(group, name);
        create(dispatchable, NO_TIMEOUT);
    }

    /**
    Constructor - builds dispatcher with specified group, name, and timeout.

    @param group assigned group for dispatcher.
    @param name thread assigned for dispatcher.
    @param dispatchable reference to the dispatchable object.
    @param timeout maximum dispatchable wait time (in seconds).

    @exception java.lang.IllegalStateException if TIB/RV is not open.
    @exception java.lang.IllegalArgumentException if dispatchable is null, or timeout is invalid.
    
    @see Tibrv#open
    */
    public TibrvDispatcher(ThreadGroup group, String name, TibrvDispatchable dispatchable, double timeout)
    {
        super(group, name);
        if (timeout!=NO_TIMEOUT && timeout<0)
            throw new IllegalArgumentException("Invalid timeout value");
        create(dispatchable, timeout);
    }

    /**
     * Runs inside every constructor and ends with start(), so the thread can begin before a
     * subclass constructor finishes. Order matters: checks, then register, then _valid, then
     * start. If register fails, the thread is never started.
     */
    private void create(TibrvDispatchable dispatchable, double timeout)
    {
        // impl is not used until after the isValid() check.
        TibrvImpl impl = Tibrv._impl;

		if (Tibrv.isValid() == false)
			throw new IllegalStateException("Tibrv is not open");

        if (dispatchable == null)
            throw new IllegalArgumentException("null parameter");

        _dispatchable = dispatchable;

        // NO_TIMEOUT = wait forever, otherwise timeout value
        _timeout = timeout;
        
        // register Dispatcher with Tibrv Thread
        try { impl.register(this); } catch (TibrvException exp) { throw new IllegalStateException("Tibrv is not open"); }

        // mark distpacher valid AFTER we've registered it with Tibrv...
        _valid = true;

        // and, start the thread
        start();
    }

    /**
    Determines if the dispatcher is valid.

    @return true if the object is valid, false otherwise.
    */
    public final boolean isValid()
    {
        return _valid;
    }

    /**
    Returns the dispatchable object for this dispatcher.

    @return reference to the dispatchable.
    */
    public TibrvDispatchable getDispatchable()
    {
        synchronized(_lock) { return _dispatchable; }
    }

    /**
    Begins dispatch processing.
    Loops until interrupted.
    */
    public void run()
    {
        synchronized(_lock)
        {
            // If destroy() or interrupt() got here first, the thread returns without sending an
            // advisory.
            if (_valid == false || this.isInterrupted()) return;

            if (Tibrv.isNativeImpl() == true)
            {
                TibrvImpl impl = Tibrv._impl;
        
                if (impl == null) return;

                // create Dispatcher thread
                try
                {
                    // With the native implementation, the native dispatcher must exist before
                    // dispatching. On failure the advisory carries the exception's status and
                    // _running stays false.
                    impl.createDispatcher(this);
                }
                catch (TibrvException exp)
                {
                    // failed to create the Dispatcher thread
                    sendAdv(exp.error);
                    return;
                }
            }

            // destroy() reads _running to decide whether the native thread needs a signal.
            _running = true;
        }

        // Loop indefinitely
        // until dispatchable.dispatch() or timedDispatch() throws a TibrvException, InterrupedException, or timed out
        while (_valid == true && this.isInterrupted() == false)
        {
            try
            {
                // The loop condition is only re-tested between dispatch calls, so a blocked
                // dispatch() ends only through interrupt() or an exception.
                if (_timeout < 0)
                {
                    // no timeout - Dispatchable.dispatch() waits forever
                    _dispatchable.dispatch();
                }
                else
                {
                    // timeout - Dispatchable.timedDispatch() waits until timeout
                    if (_dispatchable.timedDispatch(_timeout) == false)
                    {
                        // did not dispatch any message, then quit (status 50)
                        sendAdv(50);
                        _running = false;
                        return;
                    }
                }
            }
            catch (TibrvException tibexp)
            {
                // dispatchable.dispatch() or timedDispatch() throw TibrvException
                sendAdv(tibexp.error);
                _running = false;
                return;
            }
            catch (InterruptedException excp)
            {
                // interrupted while waiting on dispatch() (status 53)
                sendAdv(53);
                _running = false;
                return;
            }
        }

        // we get here when destroy() invalidated or interrupted the thread
        sendAdv(53);
    }

    /**
    Kills Dispatcher thread.
    */
    public void destroy()
    {
        // check for "valid" before anything else, so a repeated
        // call (e.g. from within this thread) does nothing twice.
        synchronized(_lock)
        {
            // Test and clear happen under the lock, so only the first caller goes on; repeated
            // calls return at once.
            if (_valid == false) return;
            _valid = false;
        }

        // if the current executing thread different from self, we
        // need to "interrupt" the Dispatcher thread, since it may
        // be waiting in "dispatch()".
        if (this != Thread.currentThread())
        {
            // Interrupting wakes a thread blocked in dispatch(); run() then sends advisory 53 and
            // exits.
            interrupt();
        }

        // now, take care of destroying the JNI infra-structure
        if (Tibrv.isNativeImpl() == true)
        {
            // Join is skipped when called on the dispatcher thread itself, because a thread
            // joining itself never returns. destroyDispatcher() then runs while still on that
            // thread.
            TibrvImpl impl = Tibrv._impl;

            if (impl == null) return;

            // if different thread, then we signal and join;
            // when called in the Dispatcher thread, neither is done
            if (this != Thread.currentThread())
            {
                // if the dispatch thread previously started,
                // signal the native thread so it wakes up and exits
                if (_running==true)
                {
                    // A failed signal is ignored; the join below still runs.
                    try { impl.signalDispatcher(this); } catch (TibrvException excp) { }
                }

                // wait for the thread to finish
                try { this.join(); } catch (InterruptedException jiexp) { }
            }

            // destroy the native pointer
            try { impl.destroyDispatcher(this); } catch (TibrvException exp) { }
        }
        else
        {
            // wait for the thread to finish
            if (this != Thread.currentThread())
            {
                try { this.join(); } catch (InterruptedException jiexp) { }
            }
        }
    }

    /**
    Sends Dispatcher Advisory message.
    */
    private void sendAdv(int status)
    {
        try
        {
            TibrvMsg advmsg = null;
            
            // Any failure while building or sending is swallowed, so the thread's exit never
            // throws from here. The subject ends with this thread's name.
            advmsg = TibrvTransport.buildAdvisory("INFO", "SYSTEM", "DISPATCHER.THREAD_EXITED." + this.getName(), null);
            if (advmsg != null)
            {
                advmsg.add("status", status);
                advmsg.add("description", TibrvStatus.getText(status));

                // If there is no process transport, the advisory is built but not sent.
                TibrvTransport tp = Tibrv.processTransport();
                if (tp != null) tp.send(advmsg);
            }
        }
        catch (TibrvException exp)
        {
            // if cannot send advisory, skip
        }
        catch (Exception jexp)
        {
            // if cannot send advisory, skip
        }
    }

    protected final void checkValid() throws TibrvException
    {
        // After destroy(), every checked call fails with status 53.
        if (_valid == false) throw new TibrvException(53);
    }
}
