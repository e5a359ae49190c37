package com.tibco.tibrv;

/**
 * Virtual circuit transport.
 * <p>
 * Instances are created with {@link #createAcceptVc} or {@link #createConnectVc}
 * on top of an existing native transport. This transport requires the
 * native implementation.
 */
public final class TibrvVcTransport extends TibrvTransport
{
    private String _connectSubject;
    
    /**
     * The underlying transport must carry the native port implementation. A destroyed transport
     * has a null _impl and fails this instanceof test. A null transport throws
     * NullPointerException on the field access.
     */
    public static TibrvVcTransport createAcceptVc(TibrvTransport transport)
        throws TibrvException
    {
        if (!(transport._impl instanceof TibrvImplTPortC))
            throw new IllegalArgumentException("Invalid transport.");
        
        TibrvImplTPortC impl;
        TibrvVcTransport vcTransport = new TibrvVcTransport();
        synchronized(vcTransport._lock)
        {
            vcTransport.checkValid();
            impl = (TibrvImplTPortC)vcTransport._impl;
        }
        // On the accept side, the connect subject is produced by the implementation. On the
        // connect side it is supplied by the caller.
        vcTransport._connectSubject = impl.createAcceptVc(transport);
        return vcTransport;
    }
    
    public static TibrvVcTransport createConnectVc(
            String connectSubject, 
            TibrvTransport transport)
        throws TibrvException
    {
        // Null and empty subjects are both rejected before any native object is created.
        if (connectSubject == null || connectSubject.length() == 0)
            throw new IllegalArgumentException("Invalid subject.");
        
        if (!(transport._impl instanceof TibrvImplTPortC))
            throw new IllegalArgumentException("Invalid transport.");
        
        TibrvImplTPortC impl;
        TibrvVcTransport vcTransport = new TibrvVcTransport();
        // Stored before the native call, so getConnectSubject reports the requested subject as
        // soon as the object exists.
        vcTransport._connectSubject = connectSubject;
        synchronized(vcTransport._lock)
        {
            vcTransport.checkValid();
            impl = (TibrvImplTPortC)vcTransport._impl;
        }
        impl.createConnectVc(vcTransport._connectSubject, transport);
        return vcTransport;
    }
    
    public void waitForVcConnection(double timeout) throws TibrvException
    {
        TibrvImplTPortC impl;
        synchronized(_lock)
        {
            checkValid();
            impl = (TibrvImplTPortC)_impl;
        }
        impl.waitForVcConnection(timeout);
    }
    
    public String getConnectSubject()
    {
        return _connectSubject;
    }

    /** Destroys the Virtual Circuit object.
     * 
     * <p>
     * Destroys the Virtual Circuit and reclaims its associated resources.
     */
    public final void destroy()
    {
        destroyImpl();
    }

    /** Returns a "printable" memory representation 
     * of the TibrvVcTransport object.
     * <p>
     * Returns a "printable" memory representation of the 
     * TibrvVcTransport object.
     * 
     * @return a string representing the Tibrv object (used for debugging purposes)
     */
    public String toString()
    {
        return "TibrvVcTransport";
    }
    
    //---------------------------------------------------------------------
    // Private implementation section
    //---------------------------------------------------------------------
    
    private TibrvVcTransport() throws TibrvException
    {
        // The superclass constructor has already called Tibrv.checkValid. This repeats the check
        // next to the initialization and native checks.
        TibrvImpl impl = Tibrv._impl;
        
        Tibrv.checkValid();
        
        if (impl == null)
            throw new TibrvException(TibrvStatus.NOT_INITIALIZED);
        
        if (!Tibrv.isNativeImpl())
            throw new TibrvException("Native implementation required",
                                     TibrvStatus.NOT_PERMITTED,
                                     Tibrv.getLoadLibException());
        
        _impl = (TibrvImplTPortC)Tibrv.createObjectImpl("TibrvImplTPort");
        
        // Same five-slot layout as TibrvRvdTransport. A virtual circuit has no service, network,
        // daemon or extra parameter, only the kind "vc".
        Object[] params = new Object[5];
        params[0] = null;
        params[1] = null;
        params[2] = null;
        params[3] = "vc";
        params[4] = null;
        
        _impl.create(this, params);
        
        // Valid only after create succeeds. The accept or connect step is done afterwards by the
        // factory methods.
        _valid = true;
        impl.register(this); // add to impl's list of dependents
    }
}
