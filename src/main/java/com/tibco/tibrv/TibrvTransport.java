package com.tibco.tibrv;

/**
 * Transport for Rendezvous messages.
 * <p>
 * The TibrvTransport defines the essential methods implemented by all
 * transports.
 * 
 * @see TibrvNetTransport
 */
public abstract class TibrvTransport
{
    TibrvImplTPort _impl = null;
    Object         _lock = new Object();
    boolean        _valid = false;
    boolean        _destroying = false;
    TibrvImplTPort _destroyImpl = null;

    /**
     * Starts as "" rather than null, matching setDescription, which stores null as "".
     */
    String         _description = "";      // cache for get desc

    double         _reliability = -1.0;

    protected TibrvTransport() throws TibrvException
    {
        // check if Tibrv is valid
        Tibrv.checkValid();
    }
    
    /**
     * The base transport has no transport it depends on. Subclasses may override this.
     */
    protected TibrvTransport getDependTport()
    {
        return null;
    }

    /** Indicates whether this instance is valid.
     * <p>
     * Indicates whether this instance is valid. A TibrvTransport instance
     * becomes invalid after its destroy method has been called.
     * 
     * @return valid indicates whether the instance is valid
     *
     */
    public boolean isValid()
    {
        // Both conditions are required, because destroyImpl clears _impl and _valid together.
        return (_valid && (_impl != null));
    }

    /**
     * Destroys this transport and reclaims its associated resources.
     *
     */
    public abstract void destroy();

    /**
     * Under the lock, the implementation is detached and the transport marked invalid, so every
     * later checkValid fails. The slow native destroy then runs unlocked. _destroyImpl and
     * _destroying describe the teardown while it is in progress.
     */
    protected void destroyImpl()
    {
        try
        {
            TibrvImpl impl;
            TibrvImplTPort oldImpl;
            
            synchronized(_lock)
            {
                impl = Tibrv._impl;
                Tibrv.checkValid();
                checkValid();
                
                _destroying = true;
                
                oldImpl = _impl;
                _destroyImpl = oldImpl;
                _impl = null;
                _valid = false;
            }
            
            // The native port is destroyed before dependents are torn down and the transport is
            // unregistered.
            oldImpl.destroy();
            
            if (impl != null)
            {
                impl.destroyTransportDependents(this);
                impl.unregister(this);
            }
            
            _destroyImpl = null;
            _destroying = false;
        }
        catch (TibrvException ex) {}
    }

    /**
     * Subject is "_RV." + class + "." + source + "." + name. For example, ("INFO", "SYSTEM", "X",
     * null) gives "_RV.INFO.SYSTEM.X" with no ADV_DESC field. Returns null if building fails.
     */
    static TibrvMsg buildAdvisory(String advClass, String advSource,
                                  String advName,  String advDesc)
    {
        TibrvMsg msg = new TibrvMsg();
        try
        {
            msg.setSendSubject("_RV."+ advClass +"."+ advSource +"."+ advName);
            msg.add("ADV_CLASS",  advClass);
            msg.add("ADV_SOURCE", advSource);
            msg.add("ADV_NAME",   advName);
            if (advDesc != null) msg.add("ADV_DESC", advDesc);
        }
        catch (TibrvException ex)
        {
            return null;
        }
        return msg;
    }

    /** Retrieves transport description.
     * <p>
     * Retrieves the description of this transport.
     * 
     * @return the transport description string          
     */
    public String getDescription()
    {
        return _description;
    }

    /** Sets transport description.
     * <p>
     * Sets the description of this transport; null is stored as an empty string.
     *
     * @param description is a string value representing transport description
     * 
     * @throws TibrvException when transport is invalid
     */
    public void setDescription(String description)
        throws TibrvException
    {
        String newDesc;
        if (description == null) newDesc = "";
        else newDesc = description;

        // Setting an equal value makes no implementation call.
        if (newDesc.equals(_description) == false)
        {
            _description = newDesc;
            TibrvImplTPort impl;
            synchronized(_lock)
            {
                checkValid();
                impl = _impl;
            }
            impl.setDescription(_description);
        }
    }

    /** Requests reliability.
     * <p>
     * Passes the requested reliability interval to the transport implementation.
     *  
     * @param reliability in seconds
     *
     * @throws TibrvException when transport is invalid
     * 
     */
    public void requestReliability(double reliability)
        throws TibrvException
    {
        TibrvImplTPort impl;
        synchronized(_lock)
        {
            checkValid();
            impl = _impl;
        }
	    impl.requestReliability(reliability);
    }

    /** Sends a Rendezvous message.
     * <p>
     * Sends a Rendezvous message over this transport.
     * 
     * @param msg      the {@link TibrvMsg} instance to send
     * 
     * @throws IllegalArgumentException when parameter is null 
     * @throws TibrvException   transport is invalid, or failure to send
     * 
     * @see #sendReply
     * @see #sendRequest
     */
    public void send(TibrvMsg msg) throws TibrvException
    {
    	// Same pattern as the other senders: snapshot _impl under the lock, then call it unlocked,
    	// so a concurrent destroy cannot null it between the check and the read.
    	if (msg == null) throw new IllegalArgumentException("Null parameter");
        TibrvImplTPort impl;
        synchronized(_lock)
        {
            checkValid();
            impl = _impl;
        }
        impl.send(msg);
    }

    /** Sends a request for reply.
     * 
     * @param request  The message to send.
     * @param timeout  Maximum time to wait for the reply.
     *                 Specify -1.0 for an indefinite wait.
     * 
     * @return TibrvMsg   the TibrvMsg reply
     * @throws TibrvException when transport is invalid or sending fails
     * @throws IllegalArgumentException when request is null or
     *                                   timeout is invalid
     * 
     * @see TibrvQueue
     */
    public TibrvMsg sendRequest(
        TibrvMsg request, double timeout) throws TibrvException
    {
        if (request == null)
            throw new IllegalArgumentException("Null parameter");
        
        // -1.0 is the only negative value allowed, meaning wait indefinitely. 0.0 is accepted.
        if (timeout < 0.0 && timeout != -1.0)
            throw new IllegalArgumentException("Invalid timeout");
        
        TibrvImplTPort impl;
        synchronized(_lock)
        {
            checkValid();
            impl = _impl;
        }
        return impl.sendRequest(request, timeout);
    }

    /** Sends reply to request message.
     * <p>
     * Sends a reply to a request message.
     * 
     * @param request  The message being replied to
     * @param reply    The reply content
     * 
     * @throws TibrvException when transport is invalid
     * @throws IllegalArgumentException when one of the parameters is null
     * 
     * @see #sendRequest
     */
    public void sendReply(TibrvMsg request, TibrvMsg reply)
        throws TibrvException
    {
        if (request == null || reply == null)
            throw new IllegalArgumentException("Null parameter");
        
        TibrvImplTPort impl;
        synchronized(_lock)
        {
            checkValid();
            impl = _impl;
        }
        impl.sendReply(request, reply);
    }

    /** Creates an inbox for the process to receive reply messages.
     * <p>
     * Creates an inbox subject on this transport.
     * 
     * @return String  the inbox subject
     * 
     * @throws TibrvException when transport is invalid
     */
    public String createInbox()
        throws TibrvException
    {
        TibrvImplTPort impl;
        synchronized(_lock)
        {
            checkValid();
            impl = _impl;
        }
        return impl.createInbox();
    }

    /**
     * Throws INVALID_TRANSPORT after destroy or before the implementation is set.
     */
    protected void checkValid() throws TibrvException
    {
        if (!_valid || _impl == null)
            throw new TibrvException(TibrvStatus.INVALID_TRANSPORT);
    }
    
    /**
     * Stricter variant: it also rejects a transport whose destroyImpl has begun but not finished.
     */
    protected void checkValidOrDestroying() throws TibrvException
    {
        if (!_valid || _destroying || _impl == null)
            throw new TibrvException(TibrvStatus.INVALID_TRANSPORT);
    }
}
