package com.tibco.tibrv.config;

/** 
 *	Instances of this interface represent remote Rendezvous Channel Agents. Support is included for remotely configuring a Channel Agent, monitoring its state, and changing its state.
 *
 */ 
public interface RvaProxy extends DaemonProxy {

	/**
	 * Defines the idle state in which the Rendezvous Channel Agent  does not accept connections from RVD clients and does not route messages between Rendezvous and the network. Passed as a parameter to the <I>changeState(int)</I> method.
	 */
	public static final int IDLE_STATE =					0;

	/**
	 * Defines the running state in which the Rendezvous Channel Agent accepts connections from RVD clients and routes  messages between Rendezvous and the network. Passed as a parameter to the <I>changeState(int)</I> method.
	 */
	public static final int RUNNING_STATE =				1;

	/** 
	 * The default port number on which the Rendezvous Channel Agent listens for client connections.
	 */
	public static final int DEFAULT_TUNNEL_PORT =		0;

	/**
	 * The default client connection timeout in seconds for the Rendezvous Channel Agent.
	 */
	public static final int DEFAULT_CLIENT_TIMEOUT =	120;

	/**
	 * The default ping interval in seconds for the Rendezvous Channel Agent.
	 */
	public static final int DEFAULT_PING_INTERVAL =	120;

	/**
	 * The default maximum number of messages in an HTTP-tunneled client queue for the Rendezvous Channel Agent.
	 */
	public static final int DEFAULT_MAX_CLIENT_QUEUE =	500;

	/**
	 * The default maximum size in bytes of an HTTP-tunneled client queue for the Rendezvous Channel Agent.
	 */
	public static final int DEFAULT_MAX_QUEUE_SIZE =		0;

	/**
	 * The default maximum time in seconds messages collected for an active tunneled client can remain queued before being flushed to the client by the Rendezvous Channel Agent.
	 */
	public static final int DEFAULT_ACTIVE_FLUSH =		3;

	/**
	 * The default maximum time in seconds messages collected for an inactive tunneled client can remain queued before being flushed to the client by the Rendezvous Channel Agent.
	 */
	public static final int DEFAULT_INACTIVE_FLUSH =		3;

	/**
	 * The default maximum time in seconds messages collected for a requesting tunneled client can remain queued before being flushed to the client by the Rendezvous Channel Agent.
	 */
	public static final int DEFAULT_REQUEST_FLUSH =		3;

	/**
	 * The default maximum time in seconds messages collected in a local proxy queue for the Rendezvous Channel Agent before being sent to tunneled clients.
	 */
	public static final int DEFAULT_MAX_PROXY_BUFFER =	0x008;

	/**
	 * If the method returns <I>true</I> then the Rendezvous Channel Agent represented by the <I>RvaProxy</I> reference is in running state, and if it returns <I>false</I>, then the Rendezvous Channel Agent is in idle state.
	 * @exception com.tibco.tibrv.config.ConfigurationException Thrown if an error is encountered during parsing or verification of web page data.
	 */
	public boolean isRunning() throws ConfigurationException;

	/**
	 * If the specified Rendezvous Channel Agent is in running state , then this method changes it to idle state, and vice versa. This method can only be invoked on logged-in proxies
	 * @exception com.tibco.tibrv.config.ConfigurationException Thrown if an error is encountered during parsing or verification of web page data.
	 */
	public RvaProxy changeState() throws ConfigurationException;

	/**
	 * If the state of the Rendezvous Channel Agent represented by the <I>RvaProxy</I> reference differs from the specified state, calls <I>changeState()</I>. For example, if the Channel Agent is in running state, and the parameter is <I>IDLE_STATE</I>, this method calls <I>changeState()</I> to change the Channel Agent to idle state. Valid parameters to this method are <A HREF="#IDLE_STATE"><I>IDLE_STATE</I></A> and <A HREF="#RUNNING_STATE"><I>RUNNING_STATE</I></A>. This method can only be invoked on logged-in proxies.
	 * @param state The state to switch to if different from current state. Must be either <A HREF="#IDLE_STATE"><I>IDLE_STATE</I></A> or <A HREF="#RUNNING_STATE"><I>RUNNING_STATE</I></A>.
	 * @exception com.tibco.tibrv.config.ConfigurationException Thrown if an error is encountered during parsing or verification of web page data.
	 */
	public RvaProxy changeState(int state) throws ConfigurationException;

	/**
	 * Returns an instance of <A HREF="RvaNetworkParams.html"><I>RvaNetworkParams</I></A> containing network parameters configured for the Rendezvous Channel Agent represented by the <I>RvaProxy</I> reference. This method can only be invoked on logged-in proxies. 
	 * @exception com.tibco.tibrv.config.ConfigurationException Thrown if an error is encountered during parsing or verification of web page data.
	 * @see com.tibco.tibrv.config.RvaNetworkParams
	 */
	public RvaNetworkParams getNetworkParams() throws ConfigurationException;

	/**
	 * Sets the network parameters of this Rendezvous Channel Agent. This method can only be invoked on logged-in proxies. 
	 * @param listenPort the port to use for listening to connections from TIBCO Rendezvous daemons
	 * @param service Rendezvous port.
	 * @param network Rendezvous network.
	 * @param daemon Rendezvous daemon.
	 * @exception com.tibco.tibrv.config.ConfigurationException Thrown if an error is encountered during parsing or verification of web page data.
	 */
	public RvaProxy setNetworkParams (
		int listenPort, int service, String network, String daemon
	) throws ConfigurationException;

	/**
	 * Returns names of all subjects imported by the Rendezvous Channel Agent represented by the <I>RvaProxy</I> reference. This method can only be invoked on logged-in proxies. 
	 * @exception com.tibco.tibrv.config.ConfigurationException Thrown if an error is encountered during parsing or verification of web page data.
	 */
	public String[] getImportSubjects() throws ConfigurationException;

	/**
	 * Returns names of all subjects exported by the Rendezvous Channel Agent represented by the <I>RvaProxy</I> reference. This method can only be invoked on logged-in proxies. 
	 * @exception com.tibco.tibrv.config.ConfigurationException Thrown if an error is encountered during parsing or verification of web page data.
	 */
	public String[] getExportSubjects() throws ConfigurationException;

	/**
	 * Adds the specified subject for importing with this Rendezvous Channel Agent. This method can only be invoked on logged-in proxies. 
	 * @param subject The subject-name string to add.
	 * @exception com.tibco.tibrv.config.ConfigurationException Thrown if an error is encountered during parsing or verification of web page data.
	 */
	public RvaProxy addImportSubject(String subject) throws ConfigurationException;

	/**
	 * Adds the specified subject for exporting with this Rendezvous Channel Agent. This method can only be invoked on logged-in proxies. 
	 * @param subject The subject-name string to add.
	 * @exception com.tibco.tibrv.config.ConfigurationException Thrown if an error is encountered during parsing or verification of web page data.
	 */
	public RvaProxy addExportSubject(String subject) throws ConfigurationException;

	/**
	 * Adds the specified subject for importing and exporting with this Rendezvous Channel Agent. This method can only be invoked on logged-in proxies.
	 * @param subject The subject-name string to add.
	 * @exception com.tibco.tibrv.config.ConfigurationException Thrown if an error is encountered during parsing or verification of web page data.
	 */
	public RvaProxy addSubject(String subject) throws ConfigurationException;

	/**
	 * Removes the specified subject from the list of subjects imported by this Rendezvous Channel Agent. This method can only be invoked on logged-in proxies.
	 * @param subject The subject-name string to remove.
	 * @exception com.tibco.tibrv.config.ConfigurationException Thrown if an error is encountered during parsing or verification of web page data.
	 */
	public RvaProxy removeImportSubject(String subject) throws ConfigurationException;

	/**
	 * Removes the specified subjects from the list of subjects imported by this Rendezvous Channel Agent. This method can only be invoked on logged-in proxies.
	 * @param subjects The subject name parameters for subjects to be removed.
	 * @exception com.tibco.tibrv.config.ConfigurationException Thrown if an error is encountered during parsing or verification of web page data.
	 */
	public RvaProxy removeImportSubjects(String[] subjects) throws ConfigurationException;

	/**
	 * Removes the specified subject from the list of subjects exported by this Rendezvous Channel Agent. This method can only be invoked on logged-in proxies.
	 * @param subject The subject-name string to remove.
	 * @exception com.tibco.tibrv.config.ConfigurationException Thrown if an error is encountered during parsing or verification of web page data.
	 */
	public RvaProxy removeExportSubject(String subject) throws ConfigurationException;

	/**
	 * Removes the specified subjects from the list of subjects exported by this Rendezvous Channel Agent. This method can only be invoked on logged-in proxies.
	 * @param subjects The subject name parameters for subjects to be removed.
	 * @exception com.tibco.tibrv.config.ConfigurationException Thrown if an error is encountered during parsing or verification of web page data.
	 */
	public RvaProxy removeExportSubjects(String[] subjects) throws ConfigurationException;

	/**
	 * Removes the specified subject from the lists of subjects imported and exported by this Rendezvous Channel Agent. This method can only be invoked on logged-in proxies.
	 * @param subject The subject-name string to remove.
	 * @exception com.tibco.tibrv.config.ConfigurationException Thrown if an error is encountered during parsing or verification of web page data.
	 */
	public RvaProxy removeSubject(String subject) throws ConfigurationException;

	/**
	 * Removes the specified subjects from the lists of subjects imported and exported by this Rendezvous Channel Agent. This method can only be invoked on logged-in proxies.
	 * @param subjects The subject name parameters for subjects to be removed.
	 * @exception com.tibco.tibrv.config.ConfigurationException Thrown if an error is encountered during parsing or verification of web page data.
	 */
	public RvaProxy removeSubjects(String[] subjects) throws ConfigurationException;

	/**
	 * Returns an instance of <A HREF="HttpTunnelParams.html"><I>HttpTunnelParams</I></A>  tunneling parameters configured for the Rendezvous Channel Agent represented by the  <I>RvaProxy</I> reference. This method can only be invoked on logged-in proxies
	 * @exception com.tibco.tibrv.config.ConfigurationException Thrown if an error is encountered during parsing or verification of web page data.
	 * @see com.tibco.tibrv.config.HttpTunnelParams
	 */
	public HttpTunnelParams getHttpTunnelParams() throws ConfigurationException;

	/**
	 * Sets the HTTP tunneling parameters of this Rendezvous Channel Agent. 
	 * @param enableTunnel set to <I>true</I> to enable HTTP tunneling, <I>false</I> to disable it.
	 * @param port the port used to listen for tunneled clients. Set to zero to leave the port unaffected.
	 * @param clientTimeout the time in seconds to elapse before considering a tunneled client inactive, if no data are received from the client. Set to zero to leave the timeout unaffected.
	 * @param pingInterval the maximum time in seconds to wait for a ping from tunneled client. Set to zero to leave the interval unaffected.
	 * @param max_clientQueue the maximum number of messages in a tunneled client's queue. Set to zero to leave the value unaffected.
	 * @param max_queueSize the maximum size of a tunneled client's queue. Set to zero to leave the value unaffected.
	 * @param activeFlush The maximum time in seconds messages for an active tunneled client can remain queued before being flushed to the client. Set to zero to leave the value unaffected.
	 * @param inactiveFlush The maximum time in seconds messages for an inactive tunneled client can remain queued before being flushed to the client. Set to zero to leave the value unaffected.
	 * @param requestFlush The maximum time in seconds messages for a client requesting data can remain queued before being flushed to the client. Set to zero to leave the value unaffected.
	 * @param max_proxyBuffer the maximum time in seconds messages can remain in a local proxy queue before being sent to the client. Set to zero to leave the value unaffected.
	 * @exception com.tibco.tibrv.config.ConfigurationException Thrown if an error is encountered during parsing or verification of web page data.
	 */
	public RvaProxy setHttpTunnelParams (
		boolean enableTunnel, int port,
		int clientTimeout, int pingInterval, int max_clientQueue,
		int max_queueSize, int activeFlush, int inactiveFlush,
		int requestFlush, int max_proxyBuffer
	) throws ConfigurationException;

}
