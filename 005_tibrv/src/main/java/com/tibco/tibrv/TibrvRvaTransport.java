package com.tibco.tibrv;

/** 
 * TIB/Rendezvous transport implemented by a connection to a 
 * TIB/Rendezvous Agent (RVA). The server to which the connection will be made 
 * is determined by the transport parameters.
 */
public class TibrvRvaTransport extends TibrvNetTransport
{
	// Tunnel mode values
	private final static int HTTP_TUNNEL_DISABLE_OLD = -1;
	/**  HTTP(S) with its normal behavior. */
	public final static int HTTP_TUNNEL_ENABLE = 0;
	/** HTTP(S) only */
	public final static int HTTP_TUNNEL_ENFORCE = 1;
	/** TCP only */
	public final static int HTTP_TUNNEL_DISABLE = 2;

	// Miscellaneous constants
	/** Use internal Netscape security mechanism */
	public final static int USE_NETSCAPE_SECURITY = 0x00001000;
	/** Default RVA port number */
	public final static int DEFAULT_RVA_PORT = 7600;

	/**
	 * Create a TIB/Rendezvous RVA transport.
	 * No host is given and the default port is used.
	 * 
	 * @exception TibrvException tibrvStatus class may throw NOT_INITIALIZED
	 *    @see Tibrv#open
	 */
	public TibrvRvaTransport() throws TibrvException
	{
		// The no-argument and host-only constructors both use DEFAULT_RVA_PORT with tunneling
		// disabled.
		init(null, DEFAULT_RVA_PORT, HTTP_TUNNEL_DISABLE);
	}

	/**
	 * Create a TIB/Rendezvous RVA transport.
	 * This transport will be remote RVA with default port.
	 * 
	 * @param hostName RVA host (name or IP address)
	 * @exception TibrvException tibrvStatus class may throw NOT_INITIALIZED
	 *    @see Tibrv#open
	 */
	public TibrvRvaTransport(String hostName) throws TibrvException
	{
		init(hostName, DEFAULT_RVA_PORT, HTTP_TUNNEL_DISABLE);
	}

	/**
	 * Create a TIB/Rendezvous RVA transport.
	 * This transport will be remote RVA with specific RVA port.
	 * 
	 * @param hostName RVA host (name or IP address)
	 * @param port RVA port
	 * @exception TibrvException tibrvStatus class may throw NOT_INITIALIZED
	 *    @see Tibrv#open
	 */
	public TibrvRvaTransport(String hostName, int port) throws TibrvException
	{
		init(hostName, port, HTTP_TUNNEL_DISABLE);
	}

	/**
	 * Create a TIB/Rendezvous RVA transport.
	 * This transport will be remote RVA with specific RVA port.
	 * 
	 * @param hostName RVA host (name or IP address)
	 * @param port RVA port number
	 * @param tunnelEnabled <b>true</b> selects HTTP_TUNNEL_ENABLE, 
	 * 		<b>false</b> selects HTTP_TUNNEL_DISABLE.
	 * @exception TibrvException tibrvStatus class may throw NOT_INITIALIZED
	 *    @see Tibrv#open
	 */
	public TibrvRvaTransport(String hostName, int port, boolean tunnelEnabled)
		throws TibrvException
	{
		// The boolean form can only choose ENABLE or DISABLE. ENFORCE and the security flag need
		// the int form.
		init(hostName, port, tunnelEnabled ? HTTP_TUNNEL_ENABLE : HTTP_TUNNEL_DISABLE);
	}

	/**
	 * Create a TIB/Rendezvous RVA transport.
	 * This transport will be remote RVA with specific RVA port.
	 * 
	 * @param hostName RVA host (name or IP address)
	 * @param port RVA port number
	 * @param tunnelMode Sets the HTTP tunneling mode for this transport. 
	 * 		Legal values are TibrvRvaTransport.HTTP_TUNNEL_ENABLE, 
	 * 		TibrvRvaTransport.HTTP_TUNNEL_ENFORCE, or 
	 * 		TibrvRvaTransport.HTTP_TUNNEL_DISABLE, optionally combined with 
	 * 		USE_NETSCAPE_SECURITY.
	 * @exception TibrvException tibrvStatus class may throw NOT_INITIALIZED
	 *    @see Tibrv#open
	 */
	public TibrvRvaTransport(String hostName, int port, int tunnelMode)
		throws TibrvException
	{
		init(hostName, port, tunnelMode);
	}

	/* Constructor helper */
	private void init(String hostName, int port, int tunnelMode)
		throws TibrvException
	{
		// Validate tunnel mode value or overwrite the old mode value
		if (tunnelMode == HTTP_TUNNEL_DISABLE_OLD)
		{
			// overwrite the old tunnel mode value
			tunnelMode = HTTP_TUNNEL_DISABLE;
		}

		// The security flag bit is masked off before the mode is validated. For example,
		// HTTP_TUNNEL_ENFORCE | USE_NETSCAPE_SECURITY = 0x1001 gives base mode 1, which is
		// accepted. The old value -1 must be mapped first, because -1 with the bit masked off is
		// not a legal base mode.
		int baseMode = tunnelMode & (~USE_NETSCAPE_SECURITY);
		if (baseMode != HTTP_TUNNEL_ENABLE &&
			baseMode != HTTP_TUNNEL_DISABLE &&
			baseMode != HTTP_TUNNEL_ENFORCE)
		{
			throw new IllegalArgumentException("Invalid tunnel mode value");
		}

		// Store transport parameters in instance variables
		_hostName = hostName;
		_port = port;
		// The stored mode keeps the security flag; only the validation used the masked value.
		_tunnelMode = tunnelMode;

		// Assign default port if needed
		if (_port == 0)
		{
			// A port of 0 means "use the default", so getPort() returns 7600, not 0. Other values
			// are passed on unchecked.
			_port = DEFAULT_RVA_PORT;
		}

		// Check for implementation
		TibrvImpl impl = Tibrv._impl;
		Tibrv.checkValid();
		if (impl == null)
		{
			throw new TibrvException(TibrvStatus.NOT_INITIALIZED);
		}

		// Create the implementation object
		_impl = new TibrvImplTPortRva();

		// Open the transport
		Object[] params = {_hostName, new Integer(_port), new Integer(tunnelMode)};
		// The parameters are positional: host, port after default substitution, then the full mode
		// including the flag bit.
		_impl.create(this, params);
		// The transport becomes valid only after create succeeds. Registration with Tibrv comes
		// last.
		_valid = true;
		impl.register(this);
	}

	/**
	 * Destroy this transport.
	 * All resource associated with the transport will be released.
	 */
	public void destroy()
	{
		destroyImpl();
	}

	/**
	 * Get the host name (IP address) of this RVA transport.
	 *
	 * @return the host name of the RVA transport
	 */
	public String getHostName()
	{
		return _hostName;
	}

	/**
	 * Get the port of this RVA transport.
	 *
	 * @return the port of the RVA transport
	 */
	public int getPort()
	{
		return _port;
	}

	/**
	 * Check if the transport uses HTTP tunneling.
	 * 
	 * @return <b>true</b> if HTTP tunneling is in use; <b>false</b> 
	 * otherwise or if the transport has no implementation.
	 */
	public boolean isHttpTunneling()
	{
		TibrvImplTPortRva impl = (TibrvImplTPortRva) _impl;
		if (impl != null)
		{
			// After destroy, _impl is null and this returns false.
			return impl.isHttpTunneling();
		}
		return false;
	}

	/**
	 * Set the reconnect delay value for the HTTP pipe.
	 * 
	 * @param delay the time (in seconds) waiting for the next reconnect attempt 
	 * 		after the pipe is shutdown.
	 */
	public void setHttpReconnectDelay(double delay)
	{
		TibrvImplTPortRva impl = (TibrvImplTPortRva) _impl;
		if (impl != null)
		{
			// After destroy, the new delay is silently ignored.
			impl.setPipeDelay(delay);
		}
	}

	/**
	 * Get the reconnect delay value for the HTTP pipe.
	 * 
	 * @return the time (in seconds) waiting for the next reconnect attempt 
	 * 		after the pipe is shutdown; 0.2 if the transport has no 
	 * 		implementation.
	 */
	public double getHttpReconnectDelay()
	{
		TibrvImplTPortRva impl = (TibrvImplTPortRva) _impl;
		if (impl != null)
		{
			return impl.getPipeDelay();
		}
		// 0.2 seconds is reported only when there is no implementation to ask.
		return 0.2;
	}

	/**
	 * Return a printable string of the transport.
	 * 
	 * @return a printable string of the transport in format: 
	 * TibrvRvaTransport[host=&lt;hostName&gt;,port=&lt;serverPort&gt;].
	 */
	public String toString()
	{
		return new StringBuffer()
			.append("TibrvRvaTransport[host=").append(_hostName)
			.append(",port=").append(_port)
			.append("]")
			.toString();
	}

	// -------------------------------------------------------------------------
	// Private members

	private String _hostName = null;
	private int _port = 0;
	private int _tunnelMode = 0;
}
