package com.tibco.tibrv;

/** 
 * TIB/Rendezvous transport implemented by an RVD daemon. 
 * The parameters specify the daemon service, network and daemon. 
 * This transport requires the native implementation.
 */
public class TibrvRvdTransport extends TibrvNetTransport
{
	/** Default RVD port number */
	public final static int DEFAULT_RVD_PORT	= 7500;

	/**
	 * Create a transport with default parameters.
	 * 
	 * @exception TibrvException tibrvStatus class may throw NOT_INITIALIZED, 
	 * 			NOT_PERMITTED
	 *    @see Tibrv#open
	 */
	public TibrvRvdTransport() throws TibrvException
	{
		// All-null parameters let the implementation choose each default.
		init(null, null, null, null);
	}

	/**
	 * Create a transport with all parameters given
	 * 
	 * @param service service parameter, or null for the default.
	 * @param network network parameter, or null for the default.
	 * @param daemon daemon parameter, or null for the default.
	 * @exception TibrvException tibrvStatus class may throw NOT_INITIALIZED, 
	 * 			NOT_PERMITTED
	 *    @see Tibrv#open
	 */
	public TibrvRvdTransport(String service, String network, String daemon)
		throws TibrvException
	{
		init(service, network, daemon, null);
	}

	/**
	 * Create a transport with all parameters given
	 * 
	 * @param service service parameter, or null for the default.
	 * @param network network parameter, or null for the default.
	 * @param daemon daemon parameter, or null for the default.
	 * @param options additional options passed to the implementation
	 * @exception TibrvException tibrvStatus class may throw NOT_INITIALIZED, 
	 * 			NOT_PERMITTED
	 *    @see Tibrv#open
	 */
	public TibrvRvdTransport(
		String service, String network, String daemon, String options)
		throws TibrvException
	{
		init(service, network, daemon, options);
	}

	/* Constructor helper */
	private void init(
		String service, String network, String daemon, String options)
		throws TibrvException
	{
		// Store transport parameters in instance variables
		_service = service;
		// The parameters are stored before any check, so toString() and the getters reflect the
		// constructor arguments.
		_network = network;
		_daemon = daemon;

		// Check for implementation
		TibrvImpl impl = Tibrv._impl;
		Tibrv.checkValid();
		if (impl == null)
		{
			throw new TibrvException(TibrvStatus.NOT_INITIALIZED);
		}

		// This transport requires native implementation
		if (Tibrv.isNativeImpl() == false)
		{
			// NOT_INITIALIZED is checked before NOT_PERMITTED. With Tibrv missing, the caller sees
			// NOT_INITIALIZED even when the implementation is not native.
			throw new TibrvException(
				"Native implementation required", TibrvStatus.NOT_PERMITTED);
		}
		// Create the implementation object
		_impl = (TibrvImplTPortC) Tibrv.createObjectImpl("TibrvImplTPort");

		// Open the transport
		Object[] params =
		{
			service, network, daemon, "rvd", options
		};
		// The parameters are positional: service, network, daemon, the fixed tag "rvd", then
		// options. Options may be null.
		_impl.create(this, params);
		// The transport becomes valid only after create succeeds, and is registered with Tibrv
		// after that.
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
	 * Get the service parameter of the RVD transport.
	 *
	 * @return the service parameter of the RVD transport
	 */
	public String getService()
	{
		return _service;
	}

	/**
	 * Get the network parameter of the RVD transport.
	 *
	 * @return the network parameter of the RVD transport
	 */
	public String getNetwork()
	{
		return _network;
	}

	/**
	 * Get the daemon parameter of the RVD transport.
	 *
	 * @return the daemon parameter of the RVD transport
	 */
	public String getDaemon()
	{
		return _daemon;
	}

	/**
	 * Return a printable string of the transport.
	 * 
	 * @return a printable string of the transport in format: 
	 * TibrvRvdTransport[service=&lt;service&gt;,network=&lt;network&gt;,
	 * daemon=&lt;daemon&gt;].
	 */
	public String toString()
	{
		return new StringBuffer()
			.append("TibrvRvdTransport[service=").append(_service)
			.append(",network=").append(_network)
			.append(",daemon=").append(_daemon)
			.append("]")
			.toString();
	}

	/**
	 * Set the batching mode of the transport.
	 * 
	 * @param mode batching mode, one of DEFAULT_BATCH or TIMER_BATCH.
	 * @throws TibrvException tibrvStatus will be set if the transport is 
	 * 			invalid.
	 * @throws IllegalArgumentException if the mode is invalid.
	 *    @see #DEFAULT_BATCH
	 *    @see #TIMER_BATCH
	 */
	public void setBatchMode(int mode) throws TibrvException
	{
		// Only 0 (DEFAULT_BATCH) and 1 (TIMER_BATCH) are accepted. The check happens before any
		// lock or validity test.
		if (mode != DEFAULT_BATCH && mode != TIMER_BATCH)
		{
			throw new IllegalArgumentException("Invalid mode.");
		}

		TibrvImplTPortC impl = null;
		// The implementation is captured under the lock and called outside it. A concurrent
		// destroy cannot null the reference this call uses.
		synchronized (_lock)
		{
			checkValid();
			impl = (TibrvImplTPortC) _impl;
		}
		impl.setBatchMode(mode);
	}

	// -----------------------------------------------------------------------
	// Batch modes

	/** Default batch mode */
	static public final int DEFAULT_BATCH = 0;

	/** Timer batch mode */
	static public final int TIMER_BATCH = 1;

	// ------------------------------------------------------------------------
	// Private members

	/* Transport parameters */
	private String _service = null;
	private String _network = null;
	private String _daemon = null;
}
