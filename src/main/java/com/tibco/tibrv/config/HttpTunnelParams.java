package com.tibco.tibrv.config;

/**
 * <code>HttpTunnelParams</code> defines the class for HTTP tunnel parameters such
 * as they may be available inside the HttpTunnel block for a TIBCO Rendezvous Daemon.
 *
 */
public class HttpTunnelParams extends DataMap {

	/**
	 * Every numeric argument is parsed as a decimal integer. A null or malformed one silently ends
	 * the parsing, and the keys after it are not stored.
	 */
	HttpTunnelParams(String tunnelingStatus, String port, String clientTimeout, String pingInterval, String maxClientQueue,
		String maxQueueSize, String activeFlush, String inactiveFlush, String requestFlush, String maxProxyBuffer) {
		super();
		try
		{
			// Stored first, so isEnabled is always readable. Any non-null status string counts as
			// enabled, whatever its text.
			map.put("enabled", new Boolean(tunnelingStatus != null));
			// The order of these puts decides which getters still work after a parse failure: only
			// keys put before the failing one exist.
			map.put("port", new Integer(port));
			map.put("clientTimeout", new Integer(clientTimeout));
			map.put("pingInterval", new Integer(pingInterval));
			map.put("maxClientQueue", new Integer(maxClientQueue));
			map.put("maxQueueSize", new Integer(maxQueueSize));
			map.put("activeFlush", new Integer(activeFlush));
			map.put("inactiveFlush", new Integer(inactiveFlush));
			map.put("requestFlush", new Integer(requestFlush));
			map.put("maxProxyBuffer", new Integer(maxProxyBuffer));
		} catch (NumberFormatException nfe) { }
	}

	/**
	 * Returns true if the first constructor value was given.
	 * @return true if the HTTP tunnel is enabled.
	 */
	public boolean isEnabled(){ return ((Boolean)map.get("enabled")).booleanValue(); }

	/**
	 * Returns the port of the HTTP tunnel.
	 * @return the port of the HTTP tunnel
	 */
	public int getPort(){ return ((Integer)map.get("port")).intValue(); }

	/**
	 * Returns the client timeout of the HTTP tunnel.
	 * @return the client timeout of the HTTP tunnel
	 */
	public int getClientTimeout(){ return ((Integer)map.get("clientTimeout")).intValue(); }

	/**
	 * Returns the ping interval of the HTTP tunnel.
	 * @return the ping interval of the HTTP tunnel
	 */
	public int getPingInterval(){ return ((Integer)map.get("pingInterval")).intValue(); }

	/**
	 * Returns the maximum client queue of the HTTP tunnel.
	 * @return the maximum client queue of the HTTP tunnel
	 */
	public int getMaxClientQueue(){ return ((Integer)map.get("maxClientQueue")).intValue(); }

	/**
	 * Returns the maximum queue size of the HTTP tunnel.
	 * @return the maximum queue size of the HTTP tunnel
	 */
	public int getMaxQueueSize(){ return ((Integer)map.get("maxQueueSize")).intValue(); }

	/**
	 * Returns the active flush value of the HTTP tunnel.
	 * @return the active flush value of the HTTP tunnel
	 */
	public int getActiveFlush(){ return ((Integer)map.get("activeFlush")).intValue(); }

	/**
	 * Returns the inactive flush value of the HTTP tunnel.
	 * @return the inactive flush value of the HTTP tunnel
	 */
	public int getInactiveFlush(){ return ((Integer)map.get("inactiveFlush")).intValue(); }

	/**
	 * Returns the request flush value of the HTTP tunnel.
	 * @return the request flush value of the HTTP tunnel
	 */
	public int getRequestFlush(){ return ((Integer)map.get("requestFlush")).intValue(); }

	/**
	 * Returns the maximum proxy buffer of the HTTP tunnel.
	 * @return the maximum proxy buffer of the HTTP tunnel
	 */
	public int getMaxProxyBuffer(){ return ((Integer)map.get("maxProxyBuffer")).intValue(); }
}
