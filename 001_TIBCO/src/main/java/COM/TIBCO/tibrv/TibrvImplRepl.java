/*
 * A listener that captures one reply message on a subject and hands it to a thread waiting on this
 * object's monitor.
 */
package com.tibco.tibrv;

final class TibrvImplRepl extends TibrvListener
{
    TibrvMsg reply;

    TibrvImplRepl(TibrvTransport tport, String subject)
        throws TibrvException
    {
        TibrvImpl  impl      = Tibrv._impl;
        TibrvImplTPort iport = tport._impl;

        Tibrv.checkValid();
        // An invalid transport fails with error code 2 before anything is registered.
        if (!tport.isValid())
            throw new TibrvException(2);

        _transport = tport;
        _subject = subject;

        // Registration with the transport and the global impl happens before _valid is set.
        iport.createListener(this);
        impl.register(this);
        _valid = true;
    }

    public void destroy()
    {
        synchronized (_lock)
        {
            TibrvImpl  impl      = Tibrv._impl;
            TibrvTransport tport = _transport;
            TibrvImplTPort iport = (tport == null) ? null : tport._impl;

            // The early returns make repeated destroy calls, or calls after Tibrv shutdown, do
            // nothing.
            if (!Tibrv.isValid()) return;
            if (!_valid) return;

            if (iport != null) iport.destroyListener(this, 0);
            impl.unregister(this);
            _valid = false;

            _transport = null;
            _callback = null;
        }
    }

    /* stores the reply, destroys the listener and wakes up waiting threads */
    protected boolean fire(Object messageObj, boolean closure)
    {
        // The reply is stored under this object's monitor before notifyAll, so a waiter that wakes
        // and reads reply sees the message.
        synchronized (this)
        {
            reply = (TibrvMsg)messageObj;
            this.destroy();
            this.notifyAll();
        }
        return true;
    }
}
