package com.tibco.tibrv;

/**
* <p>TibrvFtMonitor class implements the FtMonitor which observes but does not participate in
* the Tibrv Fault Tolerance protocol. The observed group state is reported through
* the onFtMonitor() callback.</p>
*/
public class TibrvFtMonitor extends TibrvEvent {
    private String              _groupName      = null;
    private double             _lostInterval   = 0;
    private TibrvTransport      _tport          = null;

    private TibrvFtMonitorCallback    _callback       = null;

    /**
     * Constructor
     *
     * @param queue     queue on which dispatching is performed
     * @param callback  reference to callback object.
     * @param transport transport object to use
     * @param groupName name of the group on which the actions are monitored
     * @param lostInterval time interval after which a member is considered lost, in seconds
     * @param closure   any application-defined data
     * @throws TibrvException  can not create object
     */
    public TibrvFtMonitor(
        TibrvQueue          queue,
        TibrvFtMonitorCallback    callback,
        TibrvTransport      transport,
        String              groupName,
        double             lostInterval,
        Object              closure) throws TibrvException
    {
        // check native implementation required
        if (!Tibrv.isNativeImpl()) {
            // This check runs before the argument checks, so without the native library this
            // exception is thrown even when every argument is null.
            throw new TibrvException(
                "Native implementation required",  //$NON-NLS-1$
                 27, Tibrv.getLoadLibException());
        }

        // check parameters
        if (queue == null)
            throw new IllegalArgumentException("queue is null"); //$NON-NLS-1$
        if (callback == null)
            throw new IllegalArgumentException("callback is null"); //$NON-NLS-1$
        if (transport == null)
            throw new IllegalArgumentException("transport is null"); //$NON-NLS-1$
        if (groupName == null)
            throw new IllegalArgumentException("groupName is null"); //$NON-NLS-1$

        // check current state
        TibrvImpl impl = Tibrv._impl;
        Tibrv.checkValid();
        if (impl == null) {
            throw new TibrvException(TibrvStatus.NOT_INITIALIZED);
        }

        // check transport
        if (!(transport instanceof TibrvRvdTransport))
            throw new TibrvException("TibrvRvdTransport is required", //$NON-NLS-1$
                                       2);
        // The cast is reached only after the TibrvRvdTransport check above, and the native
        // transport handle is read from it.
        TibrvImplTPortC tportImpl = (TibrvImplTPortC)transport._impl;
        if (!transport.isValid() || tportImpl == null) {
            throw new TibrvException(TibrvStatus.INVALID_TRANSPORT);
        }

        // check queue
        TibrvImplQueue queueImpl = queue._impl;
        if (!queue.isValid() || queueImpl == null) {
            // can not create object using a destroyed queue
            throw new TibrvException(TibrvStatus.INVALID_QUEUE);
        }

        // initialize
        _queue              = queue;
        // Fields are filled before the native object exists. If natCreate() throws, the monitor is
        // never registered and _valid stays false.
        _callback           = callback;
        _tport              = transport;
        _groupName          = groupName;
        _closure            = closure;
        _lostInterval          = (double)lostInterval;

        // create native object
        natCreate(
            tportImpl._handle,
            ((TibrvImplQueueC)queueImpl)._handle,
            TibrvMsg.defStringToBytes(_groupName),
            _lostInterval);

        // success
        impl.register(this);
        // _valid is set only after natCreate() and register() both succeed. A monitor that failed
        // here makes destroy() return early, and natDestroy() is never reached.
        _valid = true;
    }

    /**
     * Destroy monitor.
     *
     */
    public void destroy() {
        // Safe to call more than once: after the first call _valid is false and destroyImpl()
        // returns at once.
        destroyImpl();
    }

    /** do not use; used internally by destroy(). */
    protected void destroyImpl(){
        TibrvImpl impl;

        // enter sync
        synchronized (_lock) {
            // check current state
            impl = Tibrv._impl;
            // If the library is closed or the monitor is already destroyed, nothing is cleared and
            // natDestroy() is not called.
            if (!Tibrv.isValid())
                return;
            if (impl == null)
                return;
            if (!_valid)
                return;

            // Cleared under _lock so a second, concurrent destroy sees _valid false and returns.
            // The unregister and native teardown run after the lock is released.
            _valid = false;
            _queue = null;
            _tport = null;
            _callback = null;
        }

        try {
             // impl is never null here; the checks above already returned in that case.
             if (impl != null)
                 impl.unregister(this);
            // A failing natDestroy() is swallowed, so super.destroy() still runs.
            natDestroy();
        }
        catch (TibrvException e) {
            // ignored; the monitor is already marked invalid
        }

        super.destroy();
    }

    /**
     * Retrieve the transport
     *
     * @return TibrvTransport the transport associated with this monitor
     */
    public TibrvTransport getTransport() {
        return _tport;
    }

    /**
     * Retrieve the ft group name
     *
     * @return group the name of the process group associated with this monitor
     */
    public String getGroupName() {
        return _groupName;
    }

    // private no-arg constructor, not used by callers
    private TibrvFtMonitor() throws TibrvException {}

        // callback (do not use)
    private void invoke(int action) {
        // route
        if (_callback != null) {
            // _callback is nulled by destroy, so an action reported after destroy is dropped.
            _callback.onFtMonitor(this, _groupName, action);
        }
    }

    // /////////////////////////////////////////////////////////////////
    // native methods

    private native void natCreate(
        int transport, int queue, byte[] groupBytes, double lostInt) throws TibrvException;

    private native void natDestroy() throws TibrvException;
}
