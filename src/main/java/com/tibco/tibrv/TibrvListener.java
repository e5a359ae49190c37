package com.tibco.tibrv;

/**
 * <p><code>TibrvListener</code> is used to receive messages on a specific subject
 * from a transport.</p>
 * 
 * <p>Messages are dispatched by the queue that a Listener is attached
 * to.</p>
 * 
 * <p>See {@link TibrvMsgCallback#onMsg onMsg()} for information about an application callback
 * that processes received messages.</p>
 * 
 * @see TibrvMsgCallback
 */
public class TibrvListener extends TibrvEvent {
    String         _subject = null;
    TibrvTransport _transport = null;
    Long           _listenId = null;
    TibrvMsgCallback
                   _callback = null;
    private TibrvListener _shadow = null;

    class SL implements TibrvMsgCallback {
        private TibrvListener _listener;
        SL(TibrvListener l) { _listener = l; }
        public void
        onMsg(TibrvListener l, TibrvMsg msg) {
            try {
                String subject      = (String) msg.get("subject");
                String replySubject = (String) msg.get("reply");
                TibrvMsg outerMs    = (TibrvMsg) msg.get("msg");
                outerMs.setSendSubject(subject);
                outerMs.setReplySubject(replySubject);
                _listener.invoke(outerMs);
            }
            catch (TibrvException e) { e.printStackTrace(); }
        }
    }

    protected TibrvListener() throws TibrvException {
    }

    /**
     * Creates a <code>TibrvListener</code> object for a specified subject.<p>
     *
     * @param queue not null.
     * @param callback not null. See {@link TibrvMsgCallback#onMsg onMsg()}.
     * @param transport an instance of TibrvTransport or one of it subclasses, not null.
     * @param subject not null.
     * @param closure a user object, can be null.
     * @throws IllegalArgumentException if any required parameter is null.
     * @throws TibrvException if transport or queue is invalid or
     *                        Tibrv is not initialized.
     */
    public TibrvListener(TibrvQueue queue,
                         TibrvMsgCallback callback,
                         TibrvTransport transport,
                         String subject,
                         Object closure) throws TibrvException {
        init(queue,callback,transport,subject,closure,false);
    }

    TibrvListener(TibrvQueue queue,
                  TibrvMsgCallback callback,
                  TibrvTransport transport,
                  String subject,
                  Object closure,
                  boolean direct) throws TibrvException {
        init(queue,callback,transport,subject,closure,direct);
    }

    private void
    init(TibrvQueue queue,
         TibrvMsgCallback callback,
         TibrvTransport transport,
         String subject,
         Object closure,
         boolean direct) throws TibrvException {
        if (queue == null) throw new IllegalArgumentException("queue is null");
        if (callback == null) throw new IllegalArgumentException("callback is null");
        if (transport == null) throw new IllegalArgumentException("transport is null");
        if (subject == null) throw new IllegalArgumentException("subject is null");

        if (!queue.isValid()) throw new TibrvException(TibrvStatus.INVALID_QUEUE);

        // these statements check validity
        TibrvImpl impl=Tibrv._impl;
        TibrvImplTPort implTport=transport._impl;
        Tibrv.checkValid();
        if(impl==null) throw new TibrvException(TibrvStatus.NOT_INITIALIZED);
        if (!transport.isValid() || implTport==null)
            throw new TibrvException(TibrvStatus.INVALID_TRANSPORT);

        _queue = queue;
        _callback = callback;
        _transport = transport;
        _subject = subject;
        _closure = closure;

        if(transport instanceof TibrvCmTransport && !direct) { 
        	TibrvCmTransport cmTrans = (TibrvCmTransport) transport;
        	cmTrans._tport._impl.createListener(this);
        } 
        else {
        	implTport.createListener(this);
        }

        // for shadow implementation, register to the process transport
        if ((transport instanceof TibrvNetTransport) &&
            !(transport instanceof TibrvRvdTransport) &&
            Tibrv.isNativeImpl()) {
            createShadowListener();
        }

        impl.register(this);
        _valid=true;
    }

    protected void
    invoke(TibrvMsg msg) {
        synchronized (_lock) {
            if (!_valid || _callback == null) return;
        }
        try { _callback.onMsg(this, msg); }
        catch (Throwable t) { t.printStackTrace(); }
    }

    private void
    createShadowListener() throws TibrvException {
        TibrvProcessTransport defaultTrans =  Tibrv.processTransport();
        if (defaultTrans == null) {
            throw new TibrvException(TibrvStatus.NOT_INITIALIZED);
        }

        String            subject = defaultTrans.createInbox();
        _shadow = new TibrvListener(_queue, new SL(this), defaultTrans, subject, null);
    }

    private void 
    destroyShadowListener() {
        synchronized (_lock) {
            if (_shadow != null) {
                _shadow.destroy();
                _shadow = null;
            }
        }
    }

    //
    // destroy the listener
    //
    /**
     * Destroys the listener. After this call the <code>TibrvListener</code>
     * object ceases to be usable and no new messages will be dispatched.
     */
    public void
    destroy() {
        destroyImpl(0);
    }

    protected final void
    destroyImpl(int destroyMode) {
        // acquire handles needed for the destruction under the lock
        TibrvImplTPort implTport = null;
        TibrvImpl implTibrv;
        boolean valid=false;
        synchronized(_lock) {
            implTibrv = Tibrv._impl;
            TibrvTransport tport=_transport;
            if (tport != null) {
                implTport = tport._impl;
                if (implTport == null) implTport = tport._destroyImpl;
            }
            if (!Tibrv.isValid()) return;
            if (implTibrv == null) return;
            if (!_valid) return;
            destroyShadowListener();
            _valid = false;
            _queue = null;
            _transport = null;
            _callback = null;
            valid = true;
        }
        if (valid) {
            if (implTibrv != null) implTibrv.unregister(this);
            if (implTport != null) {
                implTport.destroyListener(this, destroyMode);
            }
            super.destroy();  // see TibrvEvent.destroy()
        }
    }

    /**
     * Returns the transport object associated with this listener.
     * 
     * @return the associated transport object.
     */
    public TibrvTransport
    getTransport() {
        return _transport;
    }

    /**
     * Returns the name of the subject associated with this listener.
     * 
     * @return the associated subject name.
     */
    public String
    getSubject() {
        return _subject;
    }

    public String
    toString() {
        return "TibrvListener[subject="+_subject+"]";
    }

    //
    // flow control/invocation overrides
    //

    protected TibrvTransport
    getDependTport() {
        return _transport;
    }

    protected boolean
    fire(TibrvMsg msg, boolean discard) {
        if (Tibrv.isNativeImpl() && msg instanceof TibrvMsg) {
            TibrvMsg outerMs;
            TibrvMsg innerMs = (TibrvMsg)msg;
            TibrvQueue defaultQueue = _queue;
            TibrvProcessTransport defaultTrans = Tibrv.processTransport();

            synchronized(_lock) {
                if (!_valid || defaultQueue == null || _shadow == null ||
                    defaultTrans == null) return false;

                try {
                    outerMs = new TibrvMsg();
                    String replySubject = innerMs.getReplySubject();
                    outerMs.add("subject", innerMs.getSendSubject());
                    if (replySubject != null)
                        outerMs.add("reply", replySubject);
                    outerMs.add("msg", innerMs);
                    outerMs.setSendSubject(_shadow.getSubject());
                    defaultTrans.send(outerMs);
                } catch (TibrvException e) { return false; }
            }
            return true;
        } else return super.fire(msg, discard);
    }

    protected boolean
    fire(Object o, boolean b) {
        return fire((TibrvMsg)o, b);
    }
}
