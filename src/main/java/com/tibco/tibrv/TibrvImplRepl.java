package com.tibco.tibrv;

//One-shot listener for a request's reply. Added "reply" field to be set when
//the listener is fired to contain reply message.
//
final class TibrvImplRepl extends TibrvListener {
    TibrvMsg reply = null;

    /**
     * The listener is created on the transport before it is registered, and becomes valid only
     * after both succeed.
     */
    TibrvImplRepl(TibrvTransport tport, String subject)
            throws TibrvException{

        TibrvImpl   impl     = Tibrv._impl;
        TibrvImplTPort tportImpl = tport._impl;
        Tibrv.checkValid();
        if (!tport.isValid()) throw new TibrvException(TibrvStatus.INVALID_TRANSPORT);

        // Set the initial parameters
        _transport = tport;
        _subject   = subject;

        // Create the underlying implementation
        tportImpl.createListener(this);

        // Register with parent:
        impl.register(this);

        _valid = true;
    }

    //--------------------------------------------------------------------------
    // destroy():
    // - Deregister with the Tibrv event dispatcher
    // - Deal with outstanding events
    // - Lock out calls to destroy
    //--------------------------------------------------------------------------
    public void destroy() {
        // Returns early once destroyed or when Tibrv is no longer valid, so repeated calls are
        // harmless.
        synchronized (_lock) {
            TibrvImpl      impl = Tibrv._impl;
            TibrvTransport tport = _transport;
            TibrvImplTPort tportImpl =  (tport == null) ? null : tport._impl;

            if(!Tibrv.isValid()) return;
            if(!_valid)          return;

            if(tportImpl != null) tportImpl.destroyListener(this, 0);
            impl.unregister(this);

            // forget about outstanding callbacks:
            //
            _valid = false;

            // Release instances so the GC can work on instances:
            //
            _transport = null;

            // Release callback instance
            //
            _callback = null;
        }
    }

    /**
     * Takes this instance's monitor, then _lock inside destroy(). The reply is stored before
     * notifyAll so a woken waiter sees it.
     */
    protected boolean fire(TibrvMsg msg, boolean localSender) {
        synchronized (this) {
            this.reply = msg;
            // This is a one-shot; release immediately:
            destroy();
            this.notifyAll();
        }
        return true;
    }
}
