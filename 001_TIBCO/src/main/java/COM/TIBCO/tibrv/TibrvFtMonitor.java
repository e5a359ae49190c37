/*
 * Watches a fault-tolerant group through the native library and reports to a
 * TibrvFtMonitorCallback through invoke with an active count. Construction follows the same steps
 * as the member: it requires the native implementation, rejects null arguments, and requires an
 * open library, a valid TibrvRvdTransport with a native transport and a valid queue, then calls
 * natCreate, registers and sets _valid last. destroyImpl clears state under _lock, then
 * unregisters and destroys natively outside it.
 */
package com.tibco.tibrv;

/** Fault tolerant process group monitor.
 */
public class TibrvFtMonitor extends TibrvEvent
{
    private String _groupName;
    /**
     * Passed to natCreate unchanged; no range check is made on it.
     */
    private double _lostInterval;
    private TibrvTransport _tport;

    /* Private constructor
     */
    private TibrvFtMonitor()
        throws TibrvException
    {
    }
    
    public TibrvFtMonitor(TibrvQueue queue,
		                  TibrvFtMonitorCallback callback,
		                  TibrvTransport tport,
		                  String groupName,
		                  double lostInterval,
		                  Object closure)
        throws TibrvException
    {
        if (!Tibrv.isNativeImpl())
        {
            throw new TibrvException("Native implementation required", 27);
        }

        if (queue == null)
        {
            throw new IllegalArgumentException("queue is null");
        }
        if (callback == null)
        {
            throw new IllegalArgumentException("callback is null");
        }
        if (tport == null)
        {
            throw new IllegalArgumentException("transport is null");
        }
        if (groupName == null)
        {
            throw new IllegalArgumentException("groupName is null");
        }

        TibrvImpl impl = Tibrv._impl;

        Tibrv.checkValid();

        if (impl == null)
        {
            throw new TibrvException(4);
        }
        // Only TibrvRvdTransport is accepted, and its _impl is then cast to the native transport
        // class to obtain a handle.
        if (!(tport instanceof TibrvRvdTransport))
        {
            throw new TibrvException("TibrvRvdTransport is required", 2);
        }

        // native transport implementation
        TibrvImplTPortC ttport = (TibrvImplTPortC) tport._impl;
        if (!tport.isValid() || ttport == null)
        {
            throw new TibrvException(2);
        }
        
        TibrvImplQueue qq = queue._impl;
        if (!queue.isValid() || qq == null)
        {
            throw new TibrvException(62);
        }

        // The fields are assigned before natCreate; if it throws, _valid stays false and nothing
        // is registered.
        _queue      = queue;
        _callback   = callback;
        _tport      = tport;
        _groupName  = groupName;
        _closure    = closure;
        _lostInterval = lostInterval;
        
        natCreate(ttport._handle, 
                  ((TibrvImplQueueC)qq)._handle, 
                  TibrvMsg.defStringToBytes(_groupName), 
                  _lostInterval);
                  
        impl.register(this);
        _valid = true;
    }

    /** Destroys the monitor.
    */
    public void destroy()
    {
        destroyImpl();
    }

    /**
     * A closed library is detected with Tibrv.isValid and causes a quiet return, not a caught
     * exception; the method is protected and not final, so a subclass can override it.
     */
    protected void destroyImpl()
    {
        TibrvImpl impl;
        boolean doit = false;

        synchronized(_lock)
        {
            impl = Tibrv._impl;
            if (!Tibrv.isValid())       // tibrv is closed
                return;

            if (impl == null)           // can't destroy if no impl
                return;

            if (!_valid)                // already destroyed
                return;

            // Clearing state inside _lock makes repeated or concurrent calls return early, and
            // leaves getTransport and invoke seeing null.
            _valid = false; // must be set before natDestroy
            _queue = null;
            _tport = null;
            _callback = null;
            doit = true;
        }

        if (!doit)                      // already destroyed
            return;

        // Native cleanup runs outside _lock, and any TibrvException it throws is dropped.
        try
        {
            if (impl != null)
                impl.unregister(this);
            
            natDestroy();
        }
        catch (TibrvException e) { }

        super.destroy();
    }

    /** Return the transport associated with this monitor.
     *
     *  @return the transport that is associated with this monitor.
     *
     */
    public TibrvTransport getTransport()
    {
        return _tport;
    }

    /** Return the group name associated with this monitor.
     *
     *  @return the group name associated with this monitor.
     *
     */
    public String getGroupName()
    {
        return _groupName;
    }

    /**
     * Copies _callback to a local first, so a concurrent destroy cannot null it between the type
     * test and the call; activeCount is passed through unchanged.
     */
    private void invoke(int activeCount)
    {
        Object callback = _callback;

        if (callback != null && callback instanceof TibrvFtMonitorCallback)
            ((TibrvFtMonitorCallback)callback).onFtMonitor(this, _groupName, activeCount);
    }

    // ------------------------- JNI native methods -------------------------

    private native void natCreate(int tportHandle, int queueHandle, byte[] group, double lostInterval)
      throws TibrvException;

    private native void natDestroy()
      throws TibrvException;
}
