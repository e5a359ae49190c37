package com.tibco.tibrv;

/**
 * A Certified Messaging (CM) transport layered on a
 * <code>TibrvRvdTransport</code>.
 *
 * <p> Requires the native implementation.  Most operations throw
 * <code>IllegalStateException</code> when called on a
 * <code>TibrvCmQueueTransport</code>.
 *
 * @see TibrvCmListener
 *
 */
public class TibrvCmTransport extends TibrvTransport
{
    /*---------------------------------------------------------------------
    * Static members
    *--------------------------------------------------------------------*/
    public static final double   DEFAULT_TIME_LIMIT = 0.0;

    /*---------------------------------------------------------------------
    * Internal members
    *--------------------------------------------------------------------*/
    protected TibrvTransport  _tport;
    /**
     * Null when the single-argument constructor is used.
     */
    protected String          _cmName;
    /**
     * Null means no relay agent; connectToRelayAgent and disconnectFromRelayAgent then throw.
     */
    private   String          _relayAgent;
    private   String          _ledgerName;
    private   boolean         _syncLedger = false;
    private   boolean         _requestOld = false;
    private   double          _defaultTimeLimit = DEFAULT_TIME_LIMIT;
    /**
     * Message for the IllegalStateException raised by every operation that TibrvCmQueueTransport
     * must not perform.
     */
    private static final String ERR_CMD = 
        "Not permitted for Distributed CM transport";

    /*---------------------------------------------------------------------
    * Public methods
    *--------------------------------------------------------------------*/
    /** 
     * Create a Certified Messaging transport object, specifying only
     * the underlying transport.  The CM name, ledger name and relay agent
     * are null; requestOld and syncLedger are false.
     *
     * @param transport The transport through which CM messages are sent and received.
     * @throws TibrvException Failed to create the transport.
     *
     */
    public TibrvCmTransport(TibrvRvdTransport transport)
        throws TibrvException
    {
        // Only the transport is required; cmName, ledgerName and relayAgent may all be null.
        _create(transport, null, false, null, false, null);
    }

    /** 
     * Create a CM transport object, specifying the underlying transport,
     * the CM name and the requestOld option.
     * <p> The following parameters are defaulted as follows:
     * <ul>
     * <li>ledgerName is set to null</li>
     * <li>syncLedger is set to false</li>
     * <li>relayAgent is set to null</li> 
     * </ul>
     *
     * @param transport The transport through which CM messages are sent and received.
     * @param cmName The Certified Messaging name.
     * @param requestOld The requestOld option.
     *
     * @throws TibrvException Failed to create the transport.
     * @throws IllegalArgumentException One or more of the parameters is invalid.
     *
     */
    public TibrvCmTransport(TibrvRvdTransport transport, String cmName, boolean requestOld)
        throws TibrvException
    {
        _create(transport, cmName, requestOld, null, false, null);
    }

    /** 
     * Create a CM transport object, specifying the underlying transport,
     * the CM name, the requestOld option, the ledger name and the
     * syncLedger option.
     * <p> The following parameters are defaulted as follows:
     * <ul>
     * <li>relayAgent is set to null</li> 
     * </ul>
     *
     * @param transport The transport through which CM messages are sent and received.
     * @param cmName The Certified Messaging name.
     * @param requestOld The requestOld option.
     * @param ledgerName The ledger name.
     * @param syncLedger The syncLedger option.
     *
     * @throws TibrvException Failed to create the transport.
     * @throws IllegalArgumentException One or more of the parameters is invalid.
     *
     * @see #allowListener 
     *
     */
    public TibrvCmTransport(TibrvRvdTransport transport, String cmName, 
                           boolean requestOld, String ledgerName, boolean syncLedger)
        throws TibrvException
    {
        _create(transport, cmName, requestOld, ledgerName, syncLedger, null);
    }
    

    /** 
     * Create a CM transport object, specifying the underlying transport,
     * the CM name, the requestOld option, the ledger name, the
     * syncLedger option and the relay agent.
     *
     * @param transport The transport through which CM messages are sent and received.
     * @param cmName The Certified Messaging name.
     * @param requestOld The requestOld option.
     * @param ledgerName The ledger name.
     * @param syncLedger The syncLedger option.
     * @param relayAgent The relay agent.
     *
     * @throws TibrvException Failed to create the transport.
     * @throws IllegalArgumentException One or more of the parameters is invalid.
     *
     * @see #connectToRelayAgent 
     * @see #allowListener 
     *
     */
    public TibrvCmTransport(TibrvRvdTransport transport, String cmName, 
                          boolean requestOld, String ledgerName, 
                          boolean syncLedger, String relayAgent)
        throws TibrvException
    {
        _create(transport, cmName, requestOld, ledgerName, syncLedger, relayAgent);
    }

    /** 
     * Create a CM transport object.
     */
    private void _create(TibrvRvdTransport transport, String cmName, 
                        boolean requestOld, String ledgerName, 
                        boolean syncLedger, String relayAgent)
        throws TibrvException
    {
        // Only the transport is null-checked here; names and flags go to createCM as given, nulls
        // included.
        if (transport == null) {
            throw new IllegalArgumentException("transport is null");
        }

        // Tibrv._impl is read first, but a null instance is reported only after Tibrv and the
        // transport have passed their checks.
        TibrvImpl instance = Tibrv._impl;
        Tibrv.checkValid();
        transport.checkValid();
                
        if (instance == null) {
            throw new TibrvException(4);
        }

        // CM has no non-native form; this fails before _impl is assigned.
        if (!Tibrv.isNativeImpl()) {
            String excMsg = "Must use native implementation";
            throw new TibrvException(excMsg, 27);
        }
        _impl = new TibrvImplCmTPortC();
        // The order is positional and must match what createCM reads: transport, cmName, Boolean
        // requestOld, ledgerName, Boolean syncLedger, relayAgent.
        Object[] args = new Object[6];
        args[0] = transport;
        args[1] = cmName;
        args[2] = new Boolean(requestOld);
        args[3] = ledgerName;
        args[4] = new Boolean(syncLedger);
        args[5] = relayAgent;
        ((TibrvImplCmTPortC)_impl).createCM(this, args);
        // State is recorded and _valid set only after createCM returns. A throwing createCM leaves
        // the object invalid and unregistered.
        _tport        = transport;
        _cmName       = cmName;
        _relayAgent   = relayAgent;
        _ledgerName   = ledgerName;
        _syncLedger   = syncLedger;
        _requestOld   = requestOld;
        _valid = true;
        instance.register(this);
    }

    /** 
     * Return the validity of this transport.
     */ 
    public boolean isValid()
    {
        // Reports only this object's flag. The underlying RVD transport is checked by checkValid,
        // not here.
        return _valid;
    }

    /** 
     * Destroy this transport.
     */ 
    public void destroy()
    {
        // Destroys only this CM transport; the RVD transport passed at creation is left alone.
        destroyImpl();
    }

    /**
     * Send a message.
     *
     * @param msg The message to be sent.
     *
     * @throws TibrvException The send failed.
     * @throws IllegalStateException Called on a Distributed CM queue transport.
     */
    public void send(TibrvMsg msg)
        throws TibrvException
    {
        // The queue-transport check runs before anything else. A TibrvCmQueueTransport therefore
        // always gets IllegalStateException, whatever the message.
        if (this instanceof TibrvCmQueueTransport) {
            throw new IllegalStateException(ERR_CMD);

        }
        super.send(msg);
    }

    /**
     * Send a request message and wait for a reply.
     *
     * @param msg The message to be sent.
     * @param timeLimit The time limit for the reply
     *
     * @throws TibrvException The request failed.
     * @throws IllegalStateException Called on a Distributed CM queue transport.
     * 
     */
    public TibrvMsg sendRequest(TibrvMsg msg, double timeLimit)
        throws TibrvException
    {
        if (this instanceof TibrvCmQueueTransport) {
            throw new IllegalStateException(ERR_CMD);

        }
        return super.sendRequest(msg, timeLimit);
    }


    /** 
     * Send a reply message in response to a request message.
     *
     * @param msg The reply message.
     * @param request The message to send a reply to.
     *
     * @throws IllegalStateException Called on a Distributed CM queue transport.
     *
     */
    public void sendReply(TibrvMsg msg, TibrvMsg request)
        throws TibrvException
    {
        if (this instanceof TibrvCmQueueTransport) {
            throw new IllegalStateException(ERR_CMD);

        }
        super.sendReply(msg, request);
    }

    /**
     * Create an inbox name.
     *
     * @return The inbox name
     *
     * @throws IllegalStateException Called on a Distributed CM queue transport.
     */
    public String createInbox()
        throws TibrvException
    {
        if (this instanceof TibrvCmQueueTransport) {
            throw new IllegalStateException(ERR_CMD);

        }
        return super.createInbox();
    }

    /** 
     * Get the underlying TibrvRvdTransport transport object associated with
     * this Certified Messaging transport.
     *
     * @return The underlying TibrvRvdTransport object that this Certified
     * Messaging transport is bound to.
     *
     */ 
    public TibrvRvdTransport getTransport()
    {
        // The cast holds because _create stores only a TibrvRvdTransport. Returns null if _create
        // never ran.
        return (TibrvRvdTransport)_tport;
    }

    /**
     * Get the Certified Messaging name.
     *
     * @return String - This transport's Certified Messaging name.
     *
     */
    public String getName()
    {
        return _cmName;
    }

    /**
     * Get the relay agent.
     * Returns null if relay agent was not set.
     *
     */
    public String getRelayAgent()
    {
        // The field exists on a queue transport too, but it is never set there, so reading it is
        // refused.
        if (this instanceof TibrvCmQueueTransport) {
            throw new IllegalStateException(ERR_CMD);

        }
        return _relayAgent;
    }

    /**
     * Return the Certified Messaging ledger name.
     * Returns null if ledger name was not set.
     */
    public String getLedgerName()
    {
        if (this instanceof TibrvCmQueueTransport) {
            throw new IllegalStateException(ERR_CMD);

        }
        return _ledgerName;
    }

    /**
     * Return syncLedger option.
     */
    public boolean getSyncLedger()
    {
        if (this instanceof TibrvCmQueueTransport) {
            throw new IllegalStateException(ERR_CMD);

        }
        return _syncLedger;
    }

    /**
     * Return requestOld option.
     */
    public boolean getRequestOld()
    {
        if (this instanceof TibrvCmQueueTransport) {
            throw new IllegalStateException(ERR_CMD);

        }
        return _requestOld;
    }

    /** 
     * Allow a listener.
     *
     * @param listener The listener name.
     *
     * @throws TibrvException The operation failed.
     * @throws IllegalArgumentException The parameter is null.
     *
     * @see #disallowListener
     *
     */
    public void allowListener(String listener)
        throws TibrvException
    {
        if (this instanceof TibrvCmQueueTransport) {
            throw new IllegalStateException(ERR_CMD);

        }
        // Argument checks follow the queue-transport check, so a queue transport gets
        // IllegalStateException even when the argument is null.
        if (listener == null)
            throw new IllegalArgumentException("Null parameter");

        // Validity check and native call share one section under _lock, so the transport is
        // checked immediately before the call.
        synchronized (_lock) {
            checkValid();
            TibrvImplCmTPortC implObj = (TibrvImplCmTPortC)_impl;
            implObj.allowListener(listener);
        }
    }

    /** 
     * Disallow a listener.
     *
     * @throws TibrvException The operation failed.
     * @throws IllegalArgumentException The parameter is null.
     *
     */
    public void disallowListener(String listener)
        throws TibrvException
    {
        if (this instanceof TibrvCmQueueTransport) {
            throw new IllegalStateException(ERR_CMD);

        }
        if (listener == null)
            throw new IllegalArgumentException("Null parameter");

        synchronized (_lock) {
            checkValid();
            TibrvImplCmTPortC implObj = (TibrvImplCmTPortC)_impl;
            implObj.disallowListener(listener);
        }
    }

    /** 
     * Add a listener for a subject.
     *
     * @param subject The subject.
     * @param listener The listener name.
     *
     * @throws TibrvException Method failed.
     * @throws IllegalArgumentException a parameter is null.
     *
     * @see #removeListener
     * 
     */
    public void addListener(String subject, String listener)
        throws TibrvException
    {
        if (this instanceof TibrvCmQueueTransport) {
            throw new IllegalStateException(ERR_CMD);

        }
        if (subject == null || listener == null)
            throw new IllegalArgumentException("Null parameter");

        synchronized (_lock) {
            checkValid();
            TibrvImplCmTPortC implObj = (TibrvImplCmTPortC)_impl;
            implObj.addListener(subject, listener);
        }
    }

    /** 
     * Remove a listener for a subject.
     *
     * @param subject The subject.
     * @param listener The listener name.
     *
     * @throws TibrvException Method failed.
     * @throws IllegalArgumentException a parameter is null.
     * 
     */
    public void removeListener(String subject, String listener)
        throws TibrvException
    {
        if (this instanceof TibrvCmQueueTransport) {
            throw new IllegalStateException(ERR_CMD);

        }
        if (subject == null || listener == null)
            throw new IllegalArgumentException("Null parameter");

        synchronized (_lock) {
            checkValid();
            TibrvImplCmTPortC implObj = (TibrvImplCmTPortC)_impl;
            implObj.removeListener(subject, listener);
        }
    }

    /** 
     * Remove the send state kept for a listener.
     * 
     * @param sender The name of the listener whose send state is removed.
     *
     * @throws TibrvException Method failed.
     * @throws IllegalArgumentException a parameter is null.
     * 
     */
    public void removeSendState(String sender)
        throws TibrvException
    {
        if (this instanceof TibrvCmQueueTransport) {
            throw new IllegalStateException(ERR_CMD);

        }
        if (sender == null)
            throw new IllegalArgumentException("Null parameter");

        synchronized (_lock) {
            checkValid();
            TibrvImplCmTPortC implObj = (TibrvImplCmTPortC)_impl;
            implObj.removeSendState(sender);
        }
    }

    /** 
     * Synchronize the ledger.
     *
     * @throws TibrvException The transport is invalid, or the method failed.
     *
     */
    public void syncLedger()
        throws TibrvException
    {
        if (this instanceof TibrvCmQueueTransport) {
            throw new IllegalStateException(ERR_CMD);

        }
        // Only the validity check and the read of _impl are under _lock. The sync itself runs
        // outside it, so other operations that take _lock are not held up while it runs.
        TibrvImplCmTPortC implObj;
        synchronized (_lock) {
            checkValid();
            implObj = (TibrvImplCmTPortC)_impl;
        }
        implObj.syncLedger();
    }

    /**
     * Connect to the relay agent given at creation.
     *
     * @throws TibrvException No relay agent was specified, or the
     * connection failed.
     *
     */
    public void connectToRelayAgent()
        throws TibrvException
    {
        if (this instanceof TibrvCmQueueTransport) {
            throw new IllegalStateException(ERR_CMD);

        }
        // _relayAgent is written only in _create, so this check needs no lock. It fails before the
        // validity check.
        if (_relayAgent == null)
            throw new TibrvException(
                "Relay Agent not specified", 27);

        // As in syncLedger, the native connect runs outside _lock.
        TibrvImplCmTPortC implObj;
        synchronized (_lock) {
            checkValid();
            implObj = (TibrvImplCmTPortC)_impl;
        }
        implObj.connectToRelayAgent();
    }

    /**
     * Disconnect from the relay agent given at creation.
     *
     * @throws TibrvException No relay agent was specified, or the
     * disconnection failed.
     *
     */
    public void disconnectFromRelayAgent()
        throws TibrvException
    {
        if (this instanceof TibrvCmQueueTransport) {
            throw new IllegalStateException(ERR_CMD);

        }
        if (_relayAgent == null)
            throw new TibrvException(
                "Relay Agent not specified", 27);

        TibrvImplCmTPortC implObj;
        synchronized (_lock) {
            checkValid();
            implObj = (TibrvImplCmTPortC)_impl;
        }
        implObj.disconnectFromRelayAgent();
    }

    /** 
     * Return the default time limit.  Defaults to
     * <code>DEFAULT_TIME_LIMIT</code>.
     *
     * @throws IllegalStateException Called on a Distributed CM queue transport.
     *
     */
    public double getDefaultTimeLimit()
    {
        if (this instanceof TibrvCmQueueTransport) {
            throw new IllegalStateException(ERR_CMD);

        }
        return _defaultTimeLimit;
    }

    /** 
     * Set the default time limit.
     *
     * @param timeLimit A new time limit; must not be negative.
     *
     * @see #getDefaultTimeLimit
     *
     */
    public void setDefaultTimeLimit(double timeLimit)
        throws TibrvException
    {
        if (this instanceof TibrvCmQueueTransport) {
            throw new IllegalStateException(ERR_CMD);

        }
        // Zero is accepted; it equals DEFAULT_TIME_LIMIT.
        if (timeLimit < 0)
            throw new IllegalArgumentException("negative time value");

        synchronized (_lock) {
            checkValid();
            TibrvImplCmTPortC implObj = (TibrvImplCmTPortC)_impl;
            implObj.setDefaultTimeLimit(timeLimit);
            // Cached only after the native call returns, so a failure leaves getDefaultTimeLimit
            // unchanged.
            _defaultTimeLimit = timeLimit;
        }
    }

    /**
     * Review the ledger, invoking the callback for ledger messages
     * on the given subject.
     *
     * @throws TibrvException The review failed.
     * @throws IllegalArgumentException The callback or subject is null.
     *
     */
    public void reviewLedger(TibrvCmReviewCallback callback, String token, Object closure)
        throws TibrvException
    {
        if (this instanceof TibrvCmQueueTransport) {
            throw new IllegalStateException(ERR_CMD);

        }
        // closure may be null; it is handed on as given.
        if (callback == null || token == null)
            throw new IllegalArgumentException("Null parameter");

        TibrvImplCmTPortC implObj;
        synchronized (_lock) {
            checkValid();
            implObj = (TibrvImplCmTPortC)_impl;
        }
        // The review runs outside _lock, so callbacks made during it do not run while _lock is
        // held by this call.
        implObj.reviewLedger(callback, token, closure);
    }

    /*---------------------------------------------------------------------
    * Internal methods
    *--------------------------------------------------------------------*/
    private boolean invokeReview(
        Object tportCB, byte[] buffer, 
            TibrvMsg msg, Object reviewUserObj)
    {
        // Decodes the token bytes with the message string encoding. If that throws, it falls back
        // to the platform default charset. With a null callback the method returns true.
        TibrvCmReviewCallback callback = (TibrvCmReviewCallback)tportCB;

        String token = "";
        try {
            token = TibrvImplMsgBuffer.stringFromBytes(
                        buffer,0, buffer.length, TibrvMsg.getStringEncoding());
        } catch (TibrvException e) {
            // fall back to the platform default charset
            token = new String(buffer);
        }

        boolean acceptFlag = true;
        if (callback != null) {
            acceptFlag = callback.onLedgerMsg(this, token, msg, reviewUserObj);
        }
        return acceptFlag;
    }

    /**
     * The transport this CM transport depends on; null until _create has run.
     */
    protected TibrvTransport getDependTport()
    {
        return _tport;
    }

    /**
     * For subclasses. It leaves _tport null, so checkValid throws until the subclass has created
     * its native object.
     */
    TibrvCmTransport()
        throws TibrvException
    {
	Tibrv.checkValid();
    }

    /**
     * Valid only when this transport passes the base check and the RVD transport it depends on is
     * still valid. A null _tport fails before the dependent check.
     */
    protected void checkValid()
        throws TibrvException
    {
        super.checkValid();
        TibrvTransport dependTport = _tport;
        if (dependTport == null) {
            throw new TibrvException(2);
        }
        dependTport.checkValid();
    }
}
