package com.tibco.tibrv.config;

/**
 * <code>HttpTunnelParams</code> defines the class for HTTP tunnel parameters such
 * as they may be available inside the HttpTunnel block for a TIBCO Rendezvous Daemon.
 *
 */
public class HttpTunnelParams extends DataTube {

	HttpTunnelParams(String secret, String port, String clientTimeout, String pingInterval, String maxClientQueue,
		String maxQueueSize, String activeFlush, String inactiveFlush, String requestFlush, String maxProxyBuffer) {
		super();
		try
		{
			tube.put("enabled", new Boolean(secret != null));
			tube.put("port", new Integer(port));
			tube.put("clientTimeout", new Integer(clientTimeout));
			tube.put("pingInterval", new Integer(pingInterval));
			tube.put("maxClientQueue", new Integer(maxClientQueue));
			tube.put("maxQueueSize", new Integer(maxQueueSize));
			tube.put("activeFlush", new Integer(activeFlush));
			tube.put("inactiveFlush", new Integer(inactiveFlush));
			tube.put("requestFlush", new Integer(requestFlush));
			tube.put("maxProxyBuffer", new Integer(maxProxyBuffer));
		} catch (NumberFormatException nfe) { }
	}

	/**
	 * Returns true if the first constructor value was given.
	 * @return true if the HTTP tunnel is enabled.
	 */
	public boolean isEnabled(){ return ((Boolean)tube.get("enabled")).booleanValue(); }

	/**
	 * Returns the port of the HTTP tunnel.
	 * @return the port of the HTTP tunnel
	 */
	public int getPort(){ return ((Integer)tube.get("port")).intValue(); }

	/**
	 * Returns the client timeout of the HTTP tunnel.
	 * @return the client timeout of the HTTP tunnel
	 */
	public int getClientTimeout(){ return ((Integer)tube.get("clientTimeout")).intValue(); }

	/**
	 * Returns the ping interval of the HTTP tunnel.
	 * @return the ping interval of the HTTP tunnel
	 */
	public int getPingInterval(){ return ((Integer)tube.get("pingInterval")).intValue(); }

	/**
	 * Returns the maximum client queue of the HTTP tunnel.
	 * @return the maximum client queue of the HTTP tunnel
	 */
	public int getMaxClientQueue(){ return ((Integer)tube.get("maxClientQueue")).intValue(); }

	/**
	 * Returns the maximum queue size of the HTTP tunnel.
	 * @return the maximum queue size of the HTTP tunnel
	 */
	public int getMaxQueueSize(){ return ((Integer)tube.get("maxQueueSize")).intValue(); }

	/**
	 * Returns the active flush value of the HTTP tunnel.
	 * @return the active flush value of the HTTP tunnel
	 */
	public int getActiveFlush(){ return ((Integer)tube.get("activeFlush")).intValue(); }

	/**
	 * Returns the inactive flush value of the HTTP tunnel.
	 * @return the inactive flush value of the HTTP tunnel
	 */
	public int getInactiveFlush(){ return ((Integer)tube.get("inactiveFlush")).intValue(); }

	/**
	 * Returns the request flush value of the HTTP tunnel.
	 * @return the request flush value of the HTTP tunnel
	 */
	public int getRequestFlush(){ return ((Integer)tube.get("requestFlush")).intValue(); }

	/**
	 * Returns the maximum proxy buffer of the HTTP tunnel.
	 * @return the maximum proxy buffer of the HTTP tunnel
	 */
	public int getMaxProxyBuffer(){ return ((Integer)tube.get("maxProxyBuffer")).intValue(); }
}
