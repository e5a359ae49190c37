package com.tibco.tibrv;

/** 
  * A certified message delivery (CM) transport layered on top of a
  * <code>TibrvRvdTransport</code>.
  *
  * <p> Most operations of this class are not permitted when the object
  * is a distributed CM transport (<code>TibrvCmQueueTransport</code>);
  * they throw <code>IllegalStateException</code> in that case.</p>
 */ 
public class TibrvCmTransport extends TibrvTransport
{
    public static final double DEFAULT_TIME_LIMIT = 0.0;
    
    /**
     * Set only after createCM succeeds. Stays null when the object is built through the
     * package-private constructor.
     */
    protected TibrvTransport _tport = null;
    protected String         _cmName = null;

    private String           _relayAgent = null;
    private String           _ledgerName = null;
    private boolean          _syncLedger = false;
    private boolean          _requestOld = false;
    /**
     * Mirrors the last value accepted by the native side. It starts at DEFAULT_TIME_LIMIT until
     * setDefaultTimeLimit succeeds.
     */
    private double           _defaultTimeLimit = DEFAULT_TIME_LIMIT;
    /**
     * Message for the IllegalStateException thrown when a restricted operation is called on a
     * TibrvCmQueueTransport.
     */
    private static final String ERR_CMD = "Not permitted for Distributed CM transport";


    /**
      * Creates a new CM transport object.
      * @param tport the <code>TibrvRvdTransport</code> the CM transport uses.
      *
      * @throws TibrvException An error occurred during creation.
      * @throws IllegalArgumentException tport is null.
     */
    public TibrvCmTransport(TibrvRvdTransport tport) throws TibrvException 
    {
        // No CM name, no old-message request, no ledger and no Relay Agent.
        _create(tport, null, false, null, false, null);
    }

    /**
      * Creates a new CM transport object.
      * @param tport the <code>TibrvRvdTransport</code> the CM transport uses.
      * @param cmName the CM name associated with the transport. 
      * @param requestOld whether old messages are requested.
      *
      * @throws IllegalArgumentException tport is null.
      * @throws TibrvException An error occurred during creation.
      *
      * @see #getName
     */
    public TibrvCmTransport(TibrvRvdTransport tport, String cmName, 
                        boolean requestOld)
    throws TibrvException 
    {
        _create(tport, cmName, requestOld, null, false, null);
    }

    /**
      * Creates a new CM transport object with a ledger.
      *
      * @param tport the <code>TibrvRvdTransport</code> the CM transport uses.
      * @param cmName the CM name associated with the transport. 
      * @param requestOld whether old messages are requested.
      * @param ledgerName the name of the ledger, or null.
      * @param syncLedger whether the ledger is synchronized.
      *
      * @throws IllegalArgumentException tport is null.
      * @throws TibrvException There is an error creating the CMTransport.
      *
      * @see #getName
      * @see #getSyncLedger
      * @see #reviewLedger
      * @see #syncLedger
     */
    public TibrvCmTransport(TibrvRvdTransport tport, String cmName, 
                        boolean requestOld, String ledgerName, 
                        boolean syncLedger)
    throws TibrvException 
    {
        _create(tport, cmName, requestOld, ledgerName, syncLedger, null);
    }

    /**
      * Creates a new CM transport object with a ledger and a Relay Agent.
      *
      * @param tport the <code>TibrvRvdTransport</code> the CM transport uses.
      * @param cmName the CM name associated with the transport. 
      * @param requestOld whether old messages are requested.
      * @param ledgerName the name of the ledger, or null.
      * @param syncLedger whether the ledger is synchronized.
      * @param relayAgent the Relay Agent, or null.
      *
      * @throws IllegalArgumentException tport is null.
      * @throws TibrvException There is an error creating the CMTransport.
      *
      * @see #getName
      * @see #getSyncLedger
      * @see #reviewLedger
      * @see #syncLedger
     */
    public TibrvCmTransport(TibrvRvdTransport tport, String cmName, 
                        boolean requestOld, String ledgerName, 
                        boolean syncLedger, String relayAgent)
    throws TibrvException 
    {
        _create(tport, cmName, requestOld, ledgerName, syncLedger, relayAgent);
    }

    /**
     * Shared by all public constructors. The null check on tport comes first, so a null transport
     * gives IllegalArgumentException even when the library is closed. Fields are copied and _valid
     * set only after createCM returns, so a failed native create leaves none of the getters'
     * values filled in.
     */
    private void _create(TibrvRvdTransport tport, String cmName, 
                         boolean requestOld, String ledgerName, 
                         boolean syncLedger, String relayAgent)
    throws TibrvException 
    {
        if (tport == null)
            throw new IllegalArgumentException("transport is null");

        // Captured once, so the null check and the final register call use the same instance.
        TibrvImpl        impl       = Tibrv._impl;
        
        Tibrv.checkValid();
        tport.checkValid();
        if (impl == null)
            throw new TibrvException(4);

        if (!Tibrv.isNativeImpl())
            throw new TibrvException("Must use native implementation", 27);

        // Assigned before createCM runs, so _impl already holds the native object if creation
        // throws.
        _impl = new TibrvImplCmTPortC();

        // Slot order is fixed: transport, CM name, request-old, ledger name, sync-ledger, Relay
        // Agent. Reordering these slots changes what createCM receives. The two flags are boxed
        // because the array holds Objects.
        Object[] config = new Object[6];
        config[0] = tport;
        config[1] = cmName;
        config[2] = new Boolean(requestOld);
        config[3] = ledgerName;
        config[4] = new Boolean(syncLedger);
        config[5] = relayAgent;

        ((TibrvImplCmTPortC)_impl).createCM(this, config);

        _tport = tport;
        _cmName = cmName;
        _relayAgent = relayAgent;
        _ledgerName = ledgerName;
        _syncLedger = syncLedger;
        _requestOld = requestOld;

        // Marked valid only after every cached field is set, so checkValid cannot pass on a
        // half-built transport.
        _valid = true;

        // Registered last, once the transport is fully usable.
        impl.register(this);
    }

    /**
      * Determines if the CMTransport is valid.
     */
    public boolean isValid()
    {
        return _valid;
    }
    

    /**
     * Destroys this transport.
    */
    public void destroy()
    {
        destroyImpl();
    }

    /**
      * Destroys this transport through the native extended destroy call.
     */
    public void destroyEx()
    {
        // Every TibrvException is swallowed. Calling this on a closed library or an already
        // destroyed transport returns silently.
        try
        {
            TibrvTransport     dependent  = null;
            TibrvDispatchable  dispatch   = null;
               int            dorImpl    = 0;

            TibrvImpl       impl     = null;
            TibrvImplCmTPortC pInstance  = null;

            synchronized (_lock)
            {
                // Read under the lock, so the impl used for cleanup is the one current when the
                // transport was detached.
                impl     = Tibrv._impl;
                Tibrv.checkValid();

                checkValid();

                // Stays set until the native destroy and dependent cleanup below have finished.
                _destroying = true;

                //
                // detach the native implementation from this transport
                //
                dorImpl    = 1;
                // _impl is cleared under the lock, so any later checkValid-guarded call cannot
                // reach the native object. _destroyImpl keeps it reachable until the destroy
                // completes.
                pInstance  = (TibrvImplCmTPortC)_impl;
                _destroyImpl = pInstance;
                _impl        = null;

                _valid = false;
            }

            if (dorImpl != 0)
            {
                // Runs after _lock is released, so the lock is not held during the native destroy.
                pInstance.destroyEx();

                if (impl != null)
                {
                    // Dependents are destroyed before this transport is unregistered.
                    impl.destroyTransportDependents(this);
                    impl.unregister(this);
                }

                _destroyImpl = null;
            }

            _destroying = false;
        }
        catch (TibrvException ex)
        {
        }
        return;
        
    }

    /** 
      * Sends a message.
      *
      * @param msg the message to send.
      *
      * @throws TibrvException There is an error attempting to send the event.
      *
      * @see #sendRequest
     */
    public void send(TibrvMsg msg)
    throws TibrvException
    {
        // Each restricted method runs this check before any argument or validity check.
        if (this instanceof TibrvCmQueueTransport)
            throw new IllegalStateException(ERR_CMD);
        super.send(msg);
    }

    /** 
      * Sends a request message and returns the reply.
      *
      * @param msg the message to send.
      * @param timeout the timeout, in seconds.
      * @return TibrvMsg The reply message.
      *
      * @throws TibrvException There is an error attempting to send the event.
      *
      * @see #send
     */
    public TibrvMsg sendRequest(TibrvMsg msg, double timeout)
    throws TibrvException
    {
        if (this instanceof TibrvCmQueueTransport)
            throw new IllegalStateException(ERR_CMD);
        return super.sendRequest(msg, timeout);
    }
    /** 
      * Send a reply to a request.
      *
      * @param msg the message to send.
      * @param request the original request message.
      *
      * @throws TibrvException There is an error attempting to send the event.
      *
      * @see #sendRequest
     */
    public void sendReply(TibrvMsg msg, TibrvMsg request)
    throws TibrvException
    {
        if (this instanceof TibrvCmQueueTransport)
            throw new IllegalStateException(ERR_CMD);
        super.sendReply(msg, request);
    }
    /** 
      * Creates a new inbox subject.
      *
      * @return String inbox The inbox subject.
      *
      * @see #sendRequest
     */
    public String createInbox()
    throws TibrvException
    {
        if (this instanceof TibrvCmQueueTransport)
            throw new IllegalStateException(ERR_CMD);
        return super.createInbox();
    }
    
    /** 
      * Returns the transport used by the CMTransport.
     * @return TibrvRvdTransport to_transport
      *
      * @note This method is reentrant and returns promptly.
     */
    public TibrvRvdTransport getTransport()
    {
        // The cast holds for objects built by the public constructors, which only accept
        // TibrvRvdTransport. Returns null when _tport was never set.
        return (TibrvRvdTransport) _tport;
    }
    
    /** 
      * Returns the CM name.
     * @return String cm_name the CM name.
      *
      * @note This method is reentrant and returns promptly.
     */
    public String getName()
    {
        // Unlike most accessors here, this one is also permitted on a TibrvCmQueueTransport.
        return _cmName;
    }

    /** 
      * Returns the Relay Agent information string.
     * @return the Relay Agent information string.
      *
      * @note This method is reentrant and returns promptly.
     */
    public String getRelayAgent()
    {
        if (this instanceof TibrvCmQueueTransport)
            throw new IllegalStateException(ERR_CMD);
        return _relayAgent;
    }

    /** 
      * Returns the ledger name.
     * @return String ledger_name The ledger name.  
      *
      * @note This method is reentrant and returns promptly.
     */
    public String getLedgerName()
    {
        if (this instanceof TibrvCmQueueTransport)
            throw new IllegalStateException(ERR_CMD);
        return _ledgerName;
    }

    /** 
      * Returns the sync ledger setting given at creation.
     * @return boolean the sync ledger setting.
     */
    public boolean getSyncLedger()
    {
        if (this instanceof TibrvCmQueueTransport)
            throw new IllegalStateException(ERR_CMD);
        return _syncLedger;
    }

    /** 
      * Returns the request old setting given at creation. 
      *
      * @return boolean request_old the request old setting.
      *
      * @note This method is reentrant and returns promptly.
      */
    public boolean getRequestOld()
    {
        if (this instanceof TibrvCmQueueTransport)
            throw new IllegalStateException(ERR_CMD);
        return _requestOld;
    }

    /** 
      * Allows a listener on the given subject.
      *
      * @param subject the subject.
      *
      * @throws TibrvException The CMTransport is closed.
      * @throws IllegalArgumentException subject is null.
      *
      * @see #disallowListener
     */
    public void allowListener(String subject)
    throws TibrvException
    {
        if (this instanceof TibrvCmQueueTransport)
            throw new IllegalStateException(ERR_CMD);

        if (subject == null)
            throw new IllegalArgumentException("Null parameter");

        // checkValid and the native call share one lock region, so destroyEx cannot detach _impl
        // between them.
        synchronized (_lock)
        {
            checkValid();
            ((TibrvImplCmTPortC)_impl).allowListener(subject);
        }
    }

    /** 
      * Disallows a listener on the given subject.
      *
      * @param subject the subject.
      *
      * @throws TibrvException The CMTransport is closed.
      * @throws IllegalArgumentException subject is null.
      *
      * @see #allowListener
     */
    public void disallowListener(String subject)
    throws TibrvException
    {
        if (this instanceof TibrvCmQueueTransport)
            throw new IllegalStateException(ERR_CMD);

        if (subject == null)
            throw new IllegalArgumentException("Null parameter");

        synchronized (_lock)
        {
            checkValid();
            ((TibrvImplCmTPortC)_impl).disallowListener(subject);
        }
    }

    /** 
      * Adds a CM listener for a subject.
      *
      * @param subject the subject.
      * @param cmListener the name of the listener to add.
      *
      * @throws TibrvException The CMTransport is closed.
      * @throws IllegalArgumentException one of the parameters is null.
      *
      * @see #removeListener
     */
    public void addListener(String subject, String cmListener)
    throws TibrvException
    {
        if (this instanceof TibrvCmQueueTransport)
            throw new IllegalStateException(ERR_CMD);

        if (subject == null || cmListener == null)
            throw new IllegalArgumentException("Null parameter");

        synchronized (_lock)
        {
            checkValid();
            ((TibrvImplCmTPortC)_impl).addListener(subject, cmListener);
        }
    }

    /** 
      * Removes a CM listener for a subject. 
      *
      * @param subject the subject.
      * @param cmListener the name of the listener to remove.
      *
      * @throws TibrvException The CMTransport is closed.
      * @throws IllegalArgumentException one of the parameters is null.
      *
      * @see #addListener
     */
    public void removeListener(String subject, String cmListener)
    throws TibrvException
    {
        if (this instanceof TibrvCmQueueTransport)
            throw new IllegalStateException(ERR_CMD);

        if (subject == null || cmListener == null)
            throw new IllegalArgumentException("Null parameter");

        synchronized (_lock)
        { 
            checkValid();
            ((TibrvImplCmTPortC)_impl).removeListener(subject, cmListener);
        }
    }

    /** 
      * Removes the send state associated with a given listener.
      *
      * @param cmListener the name of the listener.
      *
      * @throws IllegalArgumentException The parameter is null.
      * @throws TibrvException The CMTransport is closed.
      *
      * @see #removeListener
      */
    public void removeSendState(String cmListener)
    throws TibrvException
    {
        if (this instanceof TibrvCmQueueTransport)
            throw new IllegalStateException(ERR_CMD);

        if (cmListener == null)
            throw new IllegalArgumentException("Null parameter");

        synchronized (_lock)
        { 
            checkValid();
            ((TibrvImplCmTPortC)_impl).removeSendState(cmListener);
        }
    }

    /** 
      * Expires messages.
      *
      * @param subject the subject whose messages will be expired.
      * @param sequence the sequence number.
      *
      * @throws IllegalArgumentException subject is null or sequence is negative.
      * @throws TibrvException There is an error expiring messages.
     */
    public void expireMessages(String subject, long sequence)
    throws TibrvException
    {
        if (this instanceof TibrvCmQueueTransport)
            throw new IllegalStateException(ERR_CMD);

        if (subject == null)
            throw new IllegalArgumentException("Null parameter");

        // Zero is accepted; only negative sequence numbers are rejected.
        if (0 > sequence)
            throw new IllegalArgumentException();

        synchronized (_lock)
        { 
            checkValid();
            ((TibrvImplCmTPortC)_impl).expireMessages(subject, sequence);
        }
    }

    /** 
      * Synchronizes the ledger.
      *
      * @throws TibrvException The CMTransport is closed.
     */
    public void syncLedger()
    throws TibrvException
    {
        if (this instanceof TibrvCmQueueTransport)
            throw new IllegalStateException(ERR_CMD);

        TibrvImplCmTPortC pInstance;

        // Only the lookup is locked. The ledger sync runs on the captured instance without holding
        // _lock.
        synchronized (_lock)
        {
            checkValid();
            pInstance = (TibrvImplCmTPortC)_impl;
        }
        pInstance.syncLedger();
    }

    /** 
      * Connects to the Relay Agent given at creation.
      *
      * @throws TibrvException No Relay Agent was specified, or there was
      *         an error connecting to the Relay Agent.
      *
      * @see #disconnectFromRelayAgent
      * @see #getRelayAgent
     */
    public void connectToRelayAgent()
    throws TibrvException
    {
        if (this instanceof TibrvCmQueueTransport)
            throw new IllegalStateException(ERR_CMD);

        // Checked before validity. On a destroyed transport created without a Relay Agent, this
        // error is reported first.
        if (_relayAgent == null)
            throw new TibrvException("Relay Agent not specified", 27);
        TibrvImplCmTPortC pInstance;

        synchronized (_lock)
        { 
            checkValid();
            pInstance = (TibrvImplCmTPortC)_impl;
        }
        pInstance.connectToRelayAgent();
    }

    /** 
      * Disconnects from the Relay Agent given at creation.
      *
      * @throws TibrvException No Relay Agent was specified, or there was
      *         an error disconnecting.
      *
      * @see #connectToRelayAgent
      * @see #getRelayAgent
     */
    public void disconnectFromRelayAgent()
    throws TibrvException
    {
        if (this instanceof TibrvCmQueueTransport)
            throw new IllegalStateException(ERR_CMD);

        // Same ordering as connectToRelayAgent: a missing Relay Agent is reported before validity.
        if (_relayAgent == null)
            throw new TibrvException("Relay Agent not specified", 27);

        TibrvImplCmTPortC pInstance;
        synchronized (_lock)
        { 
            checkValid();
            pInstance = (TibrvImplCmTPortC)_impl;
        }
        pInstance.disconnectFromRelayAgent();
    }

    /** 
      * Returns the default time limit last set on this transport.
      *
      * @see #setDefaultTimeLimit
     */
    public double getDefaultTimeLimit()
    {
        if (this instanceof TibrvCmQueueTransport)
            throw new IllegalStateException(ERR_CMD);
        return _defaultTimeLimit;
    }


    /** 
      * Modifies the default time limit.
      *
      * @param timeout the time limit.
      *
      * @throws TibrvException The CMTransport is closed.
      * @throws IllegalArgumentException timeout is negative.
      *
      * @see #getDefaultTimeLimit
     */
    public void setDefaultTimeLimit(double timeout)
    throws TibrvException
    {
        if (this instanceof TibrvCmQueueTransport)
            throw new IllegalStateException(ERR_CMD);

        // Zero is accepted; only values below zero are rejected here.
        if (timeout < 0)
            throw new IllegalArgumentException("negative time value");

        synchronized (_lock)
        {
            checkValid();
            ((TibrvImplCmTPortC)_impl).setDefaultTimeLimit(timeout);
            // Cached only after the native call returns. If that call throws, getDefaultTimeLimit
            // still reports the previous value.
            _defaultTimeLimit = timeout;
        }
    }
    
    /** 
      * Reviews the ledger, invoking the callback for ledger messages.
      *
      * @param cb the callback to be invoked for ledger messages.
      * @param ledgerName the name to review.
      * @param closure closure passed to the callback.
      *
      * @throws IllegalArgumentException one of the parameters is null.
      * @throws TibrvException There is an error reviewing the ledger.
     */
    public void reviewLedger(TibrvCmReviewCallback cb, String ledgerName, 
                             Object closure)
    throws TibrvException
    {
        if (this instanceof TibrvCmQueueTransport)
            throw new IllegalStateException(ERR_CMD);

        // closure may be null; only the callback and ledger name are required.
        if (cb == null || ledgerName == null)
            throw new IllegalArgumentException("Null parameter");

        TibrvImplCmTPortC pInstance;
        synchronized (_lock)
        {
            checkValid();
            pInstance = (TibrvImplCmTPortC)_impl;
        }

        // The callback is driven without _lock held.
        pInstance.reviewLedger(cb, ledgerName, closure);
    }

    /**
      * Sets the publisher inactivity discard interval.
      *
      * @param interval the inactivity discard interval.
      *
      * @throws TibrvException The CM transport is closed.
     */
    public void setPublisherInactivityDiscardInterval(int interval)
    throws TibrvException
    {
        // Not restricted for TibrvCmQueueTransport, and interval is passed on with no range check.
        synchronized (_lock)
        {
            checkValid();
            ((TibrvImplCmTPortC)_impl).setPublisherInactivityDiscardInterval(interval);
        }
    }

    /**
     * Turns the subject bytes into a String and hands them to the review callback. byteSubject
     * must not be null, because its length is read before the catch can help. A null callback
     * yields true.
     */
    private boolean invokeReview(Object closureObject, byte[] byteSubject,
                                 TibrvMsg msg, Object closure)
    {
        TibrvCmReviewCallback cb = (TibrvCmReviewCallback)closureObject;
        String               subject = "";

        try
        {
            subject = TibrvImplMsgBuffer.stringFromBytes(byteSubject, 0, 
                                                         byteSubject.length, 
                                                         TibrvMsg.getStringEncoding());
        }
        catch (TibrvException ex)
        {
            // Fallback when conversion with the message string encoding fails: the platform
            // default charset is used instead.
            subject = new String(byteSubject);
        }

        if (cb != null)
            return cb.onLedgerMsg(this, subject, msg, closure);

        return true;
    }


    /**
      * Returns underlying transport.
      *
      * @return underlying transport.
     */
    protected TibrvTransport getDependTport()
    {
        return _tport;
    }


    /**
     * Package-private constructor that only checks the library is open. _tport, _cmName and
     * validity stay unset until a subclass fills them.
     */
    TibrvCmTransport() throws TibrvException
    {
        Tibrv.checkValid();
    }

    // also checks the underlying transport
    protected void checkValid()
    throws TibrvException
    {
        // Validates this transport first, then the underlying one. A destroyed underlying
        // transport therefore makes this one unusable too.
        super.checkValid();

         // Read into a local once, so the null check and the validity call see the same reference.
         TibrvTransport tport = _tport;
         if (tport == null)
             throw new TibrvException(2);
         tport.checkValid();
    }

}
