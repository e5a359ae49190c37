package com.tibco.tibrv;

/**
 * Performs communication through a 
 * Rendezvous daemon.
 * <p>
 * The application must call {@link Tibrv#open Tibrv.open} prior to instantiating 
 * a TibrvRvdTransport; failure to do so results in a TibrvException being thrown.
 * This transport requires the native implementation.
 */
public class TibrvRvdTransport extends TibrvNetTransport
{
    private String _service = null;
    private String _network = null;
    private String _daemon  = null;

    /** The default port value */
    public final static int DEFAULT_RVD_PORT = 7500;

    /**
     * Creates an instance of transport object.
     * <p>
     * Creates an instance of a transport for communication through 
     * the Rendezvous daemon process with default values.            
     *
     * @throws TibrvException Tibrv is not open, the native implementation
     *         is not available, or failure to create or open connection.
     */
    public TibrvRvdTransport() throws TibrvException
    {
        init(null, null, null, null);
    }
    
    /**
     * Creates an instance of transport object.
     * <p>
     * Creates an instance of a transport for communication through 
     * the Rendezvous daemon process.
     *
     * @param service is a string value representing
     *        Rendezvous daemon service, may be null.
     * @param network is a string value representing 
     *        Rendezvous daemon network, may be null.
     * @param daemon is a string value representing 
     *        Rendezvous daemon, may be null.
     *
     * @throws TibrvException Tibrv is not open, the native implementation
     *         is not available, or failure to create or open connection.
     */
    public TibrvRvdTransport(String service, String network, String daemon)
        throws TibrvException
    {
        init(service, network, daemon, null);
    }
    
    /**
     * Creates an instance of transport object.
     * <p>
     * Creates an instance of a transport for communication through 
     * the Rendezvous daemon process.
     *
     * @param service is a string value representing
     *        Rendezvous daemon service, may be null.
     * @param network is a string value representing 
     *        Rendezvous daemon network, may be null.
     * @param daemon is a string value representing 
     *        Rendezvous daemon, may be null.
     * @param param  additional transport parameter, may be null.
     *
     * @throws TibrvException Tibrv is not open, the native implementation
     *         is not available, or failure to create or open connection.
     */
    public TibrvRvdTransport(String service, String network, String daemon, String param)
        throws TibrvException
    {
        init(service, network, daemon, param);
    }
    
    /**
     * The names are stored before any check, so the getters return exactly what the caller passed,
     * including null. A constructor that throws never hands back the object.
     */
    private void init(String service, String network, String daemon, String param)
        throws TibrvException
    {
        this._service = service;
        this._network = network;
        this._daemon = daemon;
        
        // Captured once, so the same library instance that is null-checked here is the one this
        // transport is later registered with.
        TibrvImpl impl = Tibrv._impl;
        
        Tibrv.checkValid();
        
        if (impl == null)
            throw new TibrvException(TibrvStatus.NOT_INITIALIZED);
        
        // Rvd transports exist only in the native implementation. The library load failure is
        // attached so the caller can see why native code is unavailable.
        if (!Tibrv.isNativeImpl())
            throw new TibrvException("Native implementation required",
                                     TibrvStatus.NOT_PERMITTED,
                                     Tibrv.getLoadLibException());
        
        _impl = (TibrvImplTPortC)Tibrv.createObjectImpl("TibrvImplTPort");
        // Slot layout is fixed: 0 service, 1 network, 2 daemon, 3 transport kind, 4 extra
        // parameter. TibrvVcTransport fills the same five slots with kind "vc".
        Object[] params = new Object[5];
        params[0] = service;
        params[1] = network;
        params[2] = daemon;
        params[3] = "rvd";
        params[4] = param;
        _impl.create(this, params);
        
        // Marked valid only after create returns. If create throws, the transport stays invalid
        // and is never registered.
        _valid = true;
        impl.register(this); // add to impl's list of dependents
    }

    /** Destroys this transport.
     * <p>
     * Destroys this transport and reclaims its associated resources.
     */
    public void destroy()
    {
        destroyImpl();
    }
    
    /** 
     * Retrieves Rendezvous daemon service.
     *
     * @return String is Rendezvous daemon service
     */
    public String getService()
    {
        return _service;
    }
    
    
    /** 
     * Retrieves Rendezvous daemon network.
     *
     * @return String is Rendezvous daemon network
     */
    public String getNetwork()
    {
        return _network;
    }

    /** 
     * Retrieves Rendezvous daemon daemon.
     *
     * @return String is Rendezvous daemon daemon
     */
    public String getDaemon()
    {
        return _daemon;
    }

    /** Returns a "printable" memory representation 
     * of the TibrvRvdTransport object.
     * <p>
     * Returns a "printable" memory representation of the 
     * TibrvRvdTransport object.
     * 
     * @return a string representing the Tibrv object (used for debugging purposes)
     */
    public String toString()
    {
        // Unset values print as "null", e.g.
        // "TibrvRvdTransport[service=null,network=null,daemon=null]" for the no-argument
        // constructor.
        return "TibrvRvdTransport[service="+ _service +
            ",network="+ _network +
            ",daemon="+ _daemon +"]";
    }
    
    //---------------------------------------------------------------------
    // Batch mode
    //---------------------------------------------------------------------
    
    /** Default batching mode.
     * @see #setBatchMode */
    public static final int DEFAULT_BATCH = 0;
    
    /** Timer-based batching mode.
     * @see #setBatchMode */
    public static final int TIMER_BATCH = 1;
    
    /** Sets batching mode for sending operations.
     * 
     * @param mode <ul>
     *        <li>{@link #DEFAULT_BATCH DEFAULT_BATCH}</li>
     *        <li>{@link #TIMER_BATCH TIMER_BATCH}</li>
     *        </ul>
     * 
     * @throws IllegalArgumentException when mode is not one of the above
     * @throws TibrvException when the transport is invalid
     */    
    public void setBatchMode(int mode)
        throws TibrvException
    {
        // The mode is checked before the lock and before validity, so a bad mode throws
        // IllegalArgumentException even on a destroyed transport.
        if (mode != DEFAULT_BATCH && mode != TIMER_BATCH)
            throw new IllegalArgumentException("Invalid mode.");

        TibrvImplTPortC impl = null;
        // The lock only guards the validity check and the read of _impl, because destroyImpl nulls
        // _impl under the same lock. The native call runs outside it.
        synchronized(_lock)
        {
            checkValid();
            impl = (TibrvImplTPortC) _impl;
        }
        impl.setBatchMode(mode);
    }
}
