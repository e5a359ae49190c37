package com.tibco.tibrv;

/**
 * Communication mechanism for accessing the Rendezvous daemon through the RVA agent.
 * <p>
 * The application must call {@link Tibrv#open Tibrv.open} prior to instantiating 
 * a TibrvRvaTransport object; failure to do so results in a TibrvException being thrown.
 * <p>
 * Constructors:
 * <p>
 * {@link #TibrvRvaTransport() TibrvRvaTransport()} uses host null, port 7600 and tunneling {@link #HTTP_TUNNEL_DISABLE} mode.<br>
 * {@link #TibrvRvaTransport(java.lang.String) TibrvRvaTransport(String hostName)} uses "hostName", port 7600 and tunneling {@link #HTTP_TUNNEL_DISABLE} mode. <br>
 * {@link #TibrvRvaTransport(java.lang.String,int) TibrvRvaTransport(String hostName, int port)} uses "hostName", "port" and tunneling {@link #HTTP_TUNNEL_DISABLE} mode. <br>
 * {@link #TibrvRvaTransport(java.lang.String,int,int) TibrvRvaTransport(String hostName, int port, int mode)} uses "hostName", "port" and "mode". <br>
 * {@link #TibrvRvaTransport(java.lang.String,int,boolean) TibrvRvaTransport(String hostName, int port, boolean enableHttpTunnel)} <b>Deprecated</b>, use {@link #TibrvRvaTransport(java.lang.String,int,int) TibrvRvaTransport(String hostName, int port, int mode)}.<br>
 * <p>
 * For example, the following statement constructs a TibrvRvaTransport instance attached to port 7600 on a remote host called "myserver".
 * <pre>
 * TibrvRvaTransport transport = new TibrvRvaTransport("myserver", 7600); 
 * </pre>
 */
public class TibrvRvaTransport extends TibrvNetTransport
{
    /**
     * Holds the host exactly as passed; null is allowed and is the default.
     */
    private String _hostName = null;
    /**
     * Holds the port after 0 has been replaced by DEFAULT_RVA_PORT.
     */
    private int    _port     = 0;
    /**
     * Holds the full mode, including the USE_NETSCAPE_SECURITY bit, after -1 has been mapped.
     */
    private int    _tunnelMode = 0;
    
    // Legacy value for disabling HTTP tunneling; treated as HTTP_TUNNEL_DISABLE
    private static final int HTTP_TUNNEL_DISABLE_OLD = -1;
    
    /** HTTP tunnel mode enable */
    public static final int HTTP_TUNNEL_ENABLE = 0;
    
    /** HTTP tunnel mode enforce */
    public static final int HTTP_TUNNEL_ENFORCE = 1;
    
    /** HTTP tunnel mode disable (replaces old -1) */
    public static final int HTTP_TUNNEL_DISABLE = 2;
    
    /** Optional security flag */
    public static final int USE_NETSCAPE_SECURITY = 0x1000;
    
    /** The default port value */
    public static final int DEFAULT_RVA_PORT = 7600;

    /** 
     * Creates new connection to RVA agent.
     * This RVA connection is created as follows:
     * <pre>
     *   port       = 7600
     *   host name  = null
     *   HTTP tunnel mode = {@link #HTTP_TUNNEL_DISABLE}
     * </pre>
     * 
     * @throws TibrvException Tibrv is not open or
     *         failure to create or open RVA connection.
     *
     * @see #TibrvRvaTransport(java.lang.String) 
     * @see #TibrvRvaTransport(java.lang.String,int) 
     * @see #TibrvRvaTransport(java.lang.String,int,int) 
     * @see #TibrvRvaTransport(java.lang.String,int,boolean) 
     * @see Tibrv#open 
     */
    public TibrvRvaTransport() throws TibrvException
    {
        init(null, DEFAULT_RVA_PORT, HTTP_TUNNEL_DISABLE);
    }
    
    /** 
     * Creates new connection to RVA agent.
     * This RVA connection is created as follows:
     * <pre>
     *   port       = 7600
     *   HTTP tunnel mode = {@link #HTTP_TUNNEL_DISABLE}
     * </pre>
     *
     * @param hostName name of host running RVA agent
     * 
     * @throws TibrvException Tibrv is not open or
     *         failure to create or open RVA connection.
     *
     * @see #TibrvRvaTransport() 
     * @see #TibrvRvaTransport(java.lang.String,int) 
     * @see #TibrvRvaTransport(java.lang.String,int,int) 
     * @see #TibrvRvaTransport(java.lang.String,int,boolean) 
     * @see Tibrv#open 
     */
    public TibrvRvaTransport(String hostName) throws TibrvException
    {
        init(hostName, DEFAULT_RVA_PORT, HTTP_TUNNEL_DISABLE);
    }
    
    /** 
     * Creates new connection to RVA agent.
     * This RVA connection is created as follows:
     * <pre>
     *   HTTP tunnel mode = {@link #HTTP_TUNNEL_DISABLE}
     * </pre>
     *
     * @param hostName name of host running RVA agent
     * @param port     port number of RVA agent (0 selects 7600)
     *
     * @throws TibrvException Tibrv is not open or
     *         failure to create or open RVA connection.
     *
     * @see #TibrvRvaTransport() 
     * @see #TibrvRvaTransport(java.lang.String) 
     * @see #TibrvRvaTransport(java.lang.String,int,int) 
     * @see #TibrvRvaTransport(java.lang.String,int,boolean) 
     * @see Tibrv#open 
     */
    public TibrvRvaTransport(String hostName, int port)
        throws TibrvException
    {
        init(hostName, port, HTTP_TUNNEL_DISABLE);
    }
    
    /** 
     * Creates new connection to RVA agent.
     *
     * @param hostName name of host running RVA agent
     * @param port     port number of RVA agent (0 selects 7600)
     * @param enableHttpTunnel true selects {@link #HTTP_TUNNEL_ENABLE},
     *         false selects {@link #HTTP_TUNNEL_DISABLE}
     *
     * @throws TibrvException Tibrv is not open or
     *         failure to create or open RVA connection.
     *
     * @see #TibrvRvaTransport() 
     * @see #TibrvRvaTransport(java.lang.String) 
     * @see #TibrvRvaTransport(java.lang.String,int) 
     * @see #TibrvRvaTransport(java.lang.String,int,int) 
     * @deprecated Use {@link #TibrvRvaTransport(java.lang.String,int,int)} with {@link #HTTP_TUNNEL_ENABLE HTTP_TUNNEL_ENABLE} or {@link #HTTP_TUNNEL_DISABLE HTTP_TUNNEL_DISABLE}.
     */
    public TibrvRvaTransport(String hostName, int port, boolean enableHttpTunnel)
        throws TibrvException
    {
        init(hostName, port, ((enableHttpTunnel)?(HTTP_TUNNEL_ENABLE):(HTTP_TUNNEL_DISABLE)));
    }
    
    /** 
     * Creates new connection to RVA agent.
     *
     * @param hostName      name of host running RVA agent
     * @param port          port number of RVA agent (0 selects 7600)
     * @param mode          HTTP tunneling mode is one of:
     *         <ul>
     *           <li>{@link #HTTP_TUNNEL_ENABLE HTTP_TUNNEL_ENABLE} (value = 0)</li>
     *           <li>{@link #HTTP_TUNNEL_ENFORCE HTTP_TUNNEL_ENFORCE} (value = 1)</li>
     *           <li>{@link #HTTP_TUNNEL_DISABLE HTTP_TUNNEL_DISABLE} (value = 2)</li>
     *           <li>-1, the legacy value, which is treated as HTTP_TUNNEL_DISABLE</li>
     *         </ul>
     *         {@link #USE_NETSCAPE_SECURITY} may be combined with the mode using
     *         the logical OR (|) operator.
     *
     * @throws TibrvException Tibrv is not open or
     *          failure to create or open RVA connection.
     * @throws IllegalArgumentException when the mode is not valid
     *
     * @see #TibrvRvaTransport() 
     * @see #TibrvRvaTransport(java.lang.String) 
     * @see #TibrvRvaTransport(java.lang.String,int) 
     * @see #TibrvRvaTransport(java.lang.String,int,boolean) 
     * @see Tibrv#open 
     * @see #HTTP_TUNNEL_ENABLE 
     * @see #HTTP_TUNNEL_DISABLE 
     */
    public TibrvRvaTransport(String hostName, int port, int mode)
        throws TibrvException
    {
        init(hostName, port, mode);
    }
    
    private void init(String hostName, int port, int mode)
        throws TibrvException
    {
        // The legacy -1 is mapped before validation, so a mode of -1 is stored and passed on as 2.
        if (mode == HTTP_TUNNEL_DISABLE_OLD)
            mode = HTTP_TUNNEL_DISABLE;
        // The security bit is removed only for validation. For example, HTTP_TUNNEL_ENFORCE |
        // USE_NETSCAPE_SECURITY (0x1001) is checked as 1 but passed on as 0x1001. A mode of 3 is
        // rejected. USE_NETSCAPE_SECURITY alone (0x1000) is checked as 0 and accepted as enable.
        int tMode = mode & ~USE_NETSCAPE_SECURITY;
        if (tMode != HTTP_TUNNEL_ENABLE && tMode != HTTP_TUNNEL_DISABLE && tMode != HTTP_TUNNEL_ENFORCE)
            throw new IllegalArgumentException("Invalid tunnel mode value");
        
        this._hostName = hostName;
        this._port = port;
        this._tunnelMode = mode;
        
        // Only 0 selects the default port. Other values, including negative ones, are used as
        // given.
        if (_port == 0)
            _port = DEFAULT_RVA_PORT;
        
        TibrvImpl impl = Tibrv._impl;
        
        Tibrv.checkValid();
        
        // Tibrv may pass its own validity check while its implementation is absent, so this is
        // tested separately.
        if (impl == null)
            throw new TibrvException(TibrvStatus.NOT_INITIALIZED);
        
        // Built directly rather than through Tibrv.createObjectImpl, so an RVA transport always
        // uses this implementation.
        _impl = new TibrvImplTPortRva();
        // Parameter order is host, port, mode. The port is already defaulted and the mode keeps
        // the security bit.
        Object[] params = new Object[3];
        params[0] = _hostName;
        params[1] = new Integer(_port);
        params[2] = new Integer(mode);
        _impl.create(this, params);
        
        // The transport becomes valid only after create succeeds, and it is registered after that.
        _valid = true;
        impl.register(this); // add to impl's list of dependents
    }
    
    /** Destroys RVA transport connection.
     * <p>
     * Destroys this RVA transport connection and reclaims its associated resources.
     */
    public void destroy()
    {
        destroyImpl();
    }
    
    /** 
     * Retrieves RVA agent hostName.
     *
     * @return String is name of host running RVA agent
     */
    public String getHostName()
    {
        return _hostName;
    }
    
    /** 
     * Retrieves RVA agent port number.
     *
     * @return int is port number of RVA agent
     */
    public int getPort()
    {
        return _port;
    }
    
    /** 
     * Indicates whether HTTP tunneling is in use.
     *
     * @return boolean indicating whether HTTP tunneling is in use;
     *         false when the transport is destroyed
     */
    public boolean isHttpTunneling()
    {
        boolean result = false;
        // Returns false once the transport has been destroyed and its implementation cleared.
        TibrvImplTPortRva impl = (TibrvImplTPortRva)_impl;
        
        if (impl != null)
        {
            result = impl.isHttpTunneling();
        }
        return result;
        
    }
    
    /** 
     * Sets seconds between reconnection attempts for HTTP pipe.
     *
     * @param delay is seconds between reconnection attempts for HTTP pipe
     */
    public void setHttpReconnectDelay(double delay)
    {
        TibrvImplTPortRva impl = (TibrvImplTPortRva)_impl;
        
        // After destroy the delay is silently ignored.
        if (impl != null)
        {
            impl.setPipeDelay(delay);
        }
    }
    
    /**
     * Retrieves seconds between reconnection attempts for HTTP pipe.
     * Returns 0.2 when the transport is destroyed.
     *
     * @return double value of delay between reconnection attempts for HTTP pipe
     * 
     * @see #setHttpReconnectDelay(double)
     */
    public double getHttpReconnectDelay()
    {
        TibrvImplTPortRva impl = (TibrvImplTPortRva)_impl;
        
        if (impl != null)
        {
            // 0.2 is returned only when no implementation is attached; a delay set earlier is not
            // remembered.
            return impl.getPipeDelay();
        }
        else
            return 0.2; // default
    }
    
    /** Returns a "printable" memory representation of the 
     * TibrvRvaTransport object.
     * <p>
     * Returns a "printable" memory representation of the 
     * TibrvRvaTransport object.
     * 
     * @return a string representing the Tibrv object (used for debugging purposes)
     */
    public String toString()
    {
        return "TibrvRvaTransport[host="+ _hostName +",port="+ _port +"]";
    }
}
