package com.tibco.tibrv.config;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * Class Router represents a router process. 
 * 
 */
public class Router {

	RvrdFacade parent;
	
	private String name;
	private int localNetworkInterfaceCount;
	private int neighborInterfaceCount;

	/* Router information */
	private int maxBacklog;

	/**
	 * These sets are null until the first fetch and are replaced, never updated in place.
	 */
	private Set localNetworkInterfaces;
	private Set neighborInterfaces;
	
//--------------------------------------------------------------------------
// Public methods
//--------------------------------------------------------------------------	
	
	/**
	 * Sets the maximum limit of the backlog.
	 * 
	 * @param maximumBacklog  the maximum memory limit.
	 * 
	 * @return this instance (for method chaining).
	 * 
	 * @throws ConfigurationException if configuration fails.
	 */
	public Router setMaxBacklog(int maximumBacklog) throws ConfigurationException {
		// The field is set before the request. If the request throws, the field still holds the
		// new value until getMaxBacklog fetches it again.
		maxBacklog = maximumBacklog;
		storeMaxBacklog();
		return this;
	}

	/**
	 * Returns the router name.
	 * 
	 * @return the router name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the maximum limit of the backlog.
	 * 
	 * @return the maximum memory limit.
	 * 
	 * @throws ConfigurationException if status data cannot be retrieved.
	 */
	public int getMaxBacklog() throws ConfigurationException {
		// Every call queries the daemon. The returned value is whatever the fetch left in the
		// field, including a stale value if the reply could not be parsed.
		fetchMaxBacklog();
		return maxBacklog;
	}

	/**
	 * Returns an array of the configured local network interfaces.
	 * 
	 * @return an array of the configured local network interfaces.
	 * 
	 * @throws ConfigurationException if status data cannot be retrieved.
	 */
	public LocalNetworkInterface[] getLocalNetworkInterfaces() throws ConfigurationException {
		// Each call replaces the set with a fresh one built from the daemon's reply. Rows that
		// fail to parse are silently absent from the array.
		fetchLocalNetworkInterfaces();
		return (LocalNetworkInterface[]) localNetworkInterfaces.toArray(new LocalNetworkInterface[0]);
	}

	/**
	 * Returns an array of the configured neighbor interfaces.
	 * 
	 * @return an array of the configured neighbor interfaces.
	 * 
	 * @throws ConfigurationException if status data cannot be retrieved.
	 */
	public NeighborInterface[] getNeighborInterfaces() throws ConfigurationException {
		// Each call rebuilds the set from the daemon, and interface types are inferred from the
		// status columns.
		fetchNeighborInterfaces();
		return (NeighborInterface[]) neighborInterfaces.toArray(new NeighborInterface[0]);
	}

	/**
	 * Adds a new local network interface.
	 * 
	 * @param interfaceName  interface name, must be unique.
	 * @param routerService  interface service number.
	 * @param networkSpecification  the automatic rendezvous network name, if specified. 
	 * @param cost  interface cost, must be greater than zero.
	 * 
	 * @return the new local network interface.
	 * 
	 * @throws ConfigurationException if configuration fails.
	 * 
	 * @see LocalNetworkInterface
	 */
	public LocalNetworkInterface addLocalNetworkInterface(String interfaceName, int routerService, String networkSpecification, int cost) throws ConfigurationException {
		// The final flag is true here and false when instances are rebuilt in
		// fetchLocalNetworkInterfaces.
		return new LocalNetworkInterface(this, interfaceName, routerService, networkSpecification, cost, true);
	}

	/**
	 * Adds a new accept-any neighbor interface.<br>
	 * <br>
	 * rvrd v. 7.2 and later:  Specifies an accept-any interface and uses the specified local host address.<br>
	 * 
	 * @param localHost  local host, must be null for rvrd versions prior to v. 7.2.
	 * @param localPort  local port number.
	 * @param cost  neighbor interface cost, zero or greater.
	 * @param compress  if true, enable compression.
	 * 
	 * @return the new neighbor interface.
	 * 
	 * @throws ConfigurationException if configuration fails.
	 * @throws UnsupportedOperationException if local host address is specified but this feature is not available.
	 * 
	 * @see #getNeighborInterfaces
	 * @see NeighborInterface
	 */
	public NeighborInterface addAcceptAnyInterface(String localHost, int localPort, int cost, boolean compress) throws ConfigurationException {
		// Versions are compared as strings, character by character. "7.1.5" counts as older than
		// "7.2", while "7.2" and "7.2.0" do not (compareTo gives 0 or a negative value). Only
		// older versions reject a local host, and the rejection happens before any request is
		// sent.
		if ("7.2".compareTo(parent.parent.getComponentInformation().getVersion()) > 0) {
			// root server version less than 7.2
			// local host always set to Any
			if (localHost != null) {
				throw new UnsupportedOperationException("This operation is not supported by this version of the component.");
			}
		}
		// Type codes used throughout: 0 accept-any, 1 passive, 2 active, 3 seek-any. A remote port
		// of -1 and a null remote host mean absent. Accept-any never enables ssl.
		return addNeighborInterface(0, localHost, localPort, null, -1, null, cost, new Boolean(compress), false, null);
	}

	/**
	 * Adds a new passive neighbor interface.<br> 
	 * <br> 
	 * rvrd v. 7.2 and later:  Specifies a passive interface and uses the specified local host address.<br> 
	 * 
	 * @param localHost  local host, must be null for rvrd versions prior to v. 7.2.
	 * @param localPort  local port number.
	 * @param remoteRouterName  remote router name, if specified.
	 * @param cost  neighbor interface cost, zero or greater.
	 * @param compress  if true, enable compression. For rvrd v. 7.2 and later: If ssl is true, both ssl and compression are enabled (compress is ignored).
	 * @param ssl  if true, enable ssl. 
	 * @param interfaceId  neighbor interface id, absent if null.
	 * 
	 * @return the new neighbor interface.
	 * 
	 * @throws ConfigurationException if configuration fails.
	 * @throws UnsupportedOperationException if local host address is specified but this feature is not available.
	 * 
	 * @see #getNeighborInterfaces
	 * @see NeighborInterface
	 */
	public NeighborInterface addPassiveInterface(String localHost, int localPort, String remoteRouterName, int cost, boolean compress, boolean ssl, String interfaceId) throws ConfigurationException {
		// On 7.2 and later, ssl forces compression on, so the compress argument only matters when
		// ssl is false. Older versions keep compress as given and reject any local host.
		if ("7.2".compareTo(parent.parent.getComponentInformation().getVersion()) > 0) {
			// root server version less than 7.2
			// local host always set to Any
			if (localHost != null) {
				throw new UnsupportedOperationException("This operation is not supported by this version of the component.");
			}
		} else if (ssl) {
			// if ssl on, then compression on as well
			compress = true;
		}
		// compress may already have been forced true above when ssl is on for 7.2 and later.
		return addNeighborInterface(1, localHost, localPort, null, -1, remoteRouterName, cost, new Boolean(compress), ssl, interfaceId);
	}

	/**
	 * Adds a new active neighbor interface.<br> 
	 * <br> 
	 * rvrd v. 7.2 and later:  Specifies an active interface and uses the specified local host address.<br> 
	 * 
	 * @param localHost  local host, must be null for rvrd versions prior to v. 7.2.
	 * @param localPort  local port number.
	 * @param remoteHost  remote host, Any is not allowed.
	 * @param remotePort  remote port number.
	 * @param remoteRouterName  remote router name, if specified.
	 * @param cost  neighbor interface cost, zero or greater.
	 * @param compress  if true, enable compression. For rvrd v. 7.2 and later: If ssl is true, both ssl and compression are enabled (compress is ignored).
	 * @param ssl  if true, enable ssl. 
	 * @param interfaceId  neighbor interface id, absent if null.
	 * 
	 * @return the new neighbor interface.
	 * 
	 * @throws ConfigurationException if configuration fails.
	 * @throws UnsupportedOperationException if local host address is specified but this feature is not available.
	 * 
	 * @see #getNeighborInterfaces
	 * @see NeighborInterface
	 */
	public NeighborInterface addActiveInterface(String localHost, int localPort, String remoteHost, int remotePort, String remoteRouterName, int cost, boolean compress, boolean ssl, String interfaceId) throws ConfigurationException {
		// Same version rule as the passive variant. Older versions reject a non-null local host.
		// On 7.2 and later, ssl forces compression on.
		if ("7.2".compareTo(parent.parent.getComponentInformation().getVersion()) > 0) {
			// root server version less than 7.2
			// local host always set to Any
			if (localHost != null) {
				throw new UnsupportedOperationException("This operation is not supported by this version of the component.");
			}
		} else if (ssl) {
			// if ssl on, then compression on as well
			compress = true;
		}
		return addNeighborInterface(2, localHost, localPort, remoteHost, remotePort, remoteRouterName, cost, new Boolean(compress), ssl, interfaceId);
	}

	/**
	 * Adds a new seek-any interface.
	 * 
	 * @param remoteHost  remote host, must be specified (and cannot be "Any")
	 * @param remotePort  remote port number, Any is not allowed.
	 * @param cost  neighbor interface cost, zero or greater.
	 * @param compress  if true, enable compression.
	 * 
	 * @return the new neighbor interface.
	 * 
	 * @throws ConfigurationException if configuration fails.
	 * 
	 * @see #getNeighborInterfaces
	 * @see NeighborInterface
	 */
	public NeighborInterface addSeekAnyInterface(String remoteHost, int remotePort, int cost, boolean compress) throws ConfigurationException {
		// Seek-any has no local port, so -1 is passed, and the placeholder local host is used.
		return addNeighborInterface(3, -1, remoteHost, remotePort, null, cost, new Boolean(compress), false, null);
	}
	
	/**
	 * Adds a new accept-any interface on the local host.
	 * 
	 * @param localPort  local port number.
	 * @param cost  neighbor interface cost, zero or greater.
	 * @param compress  if true, enable compression.
	 * 
	 * @return  the new neighbor interface.
	 * 
	 * @throws ConfigurationException if configuration fails.
	 */
	public NeighborInterface addAcceptAnyInterface(int localPort, int cost, boolean compress) throws ConfigurationException {
		return addNeighborInterface(0, localPort, null, -1, null, cost, new Boolean(compress), false, null);
	}
	
	/**
	 * Adds a new accept-any interface on the local host, without a compression setting.
	 * 
	 * @param localPort  local port number.
	 * @param cost  neighbor interface cost, zero or greater.
	 * 
	 * @return The new neighbor interface.
	 * 
	 * @throws ConfigurationException if configuration fails.
	 */
	public NeighborInterface addAcceptAnyInterface(int localPort, int cost) throws ConfigurationException {
		// A null compress flag means no compression setting is passed at all, unlike
		// Boolean.FALSE.
		return addNeighborInterface(0, localPort, null, -1, null, cost, null, false, null);
	}
	
	/**
	 * Adds a new passive interface on the local host.
	 * 
	 * @param localPort  local port number.
	 * @param remoteRouterName  remote router name, if specified.
	 * @param cost  neighbor interface cost, zero or greater.
	 * @param compress  if true, enable compression.
	 * @param ssl  if true, enable ssl.
	 * @param interfaceId  neighbor interface id.
	 * 
	 * @return  the new neighbor interface.
	 * 
	 * @throws ConfigurationException if configuration fails.
	 */
	public NeighborInterface addPassiveInterface(int localPort, String remoteRouterName, int cost, boolean compress, boolean ssl, String interfaceId) throws ConfigurationException {
		return addNeighborInterface(1, localPort, null, -1, remoteRouterName, cost, new Boolean(compress), ssl, interfaceId);
	}
	
	/**
	 * Adds a new passive interface on the local host, without a compression setting.
	 * 
	 * @param localPort  local port number.
	 * @param remoteRouterName  remote router name, if specified.
	 * @param cost  neighbor interface cost, zero or greater.
	 * @param ssl  if true, enable ssl.
	 * @param interfaceId  neighbor interface id.
	 * 
	 * @return  the new neighbor interface.
	 * 
	 * @throws ConfigurationException if configuration fails.
	 */
	public NeighborInterface addPassiveInterface(int localPort, String remoteRouterName, int cost, boolean ssl, String interfaceId) throws ConfigurationException {
		return addNeighborInterface(1, localPort, null, -1, remoteRouterName, cost, null, ssl, interfaceId);
	}

	/**
	 * Adds a new active interface on the local host.
	 * 
	 * @param localPort  local port number.
	 * @param remoteHost  remote host, Any is not allowed.
	 * @param remotePort  remote port number.
	 * @param remoteRouterName  remote router name, if specified.
	 * @param cost  neighbor interface cost, zero or greater.
	 * @param compress  if true, enable compression.
	 * @param ssl  if true, enable ssl.
	 * @param interfaceId  neighbor interface id.
	 * 
	 * @return  the new neighbor interface.
	 * 
	 * @throws ConfigurationException if configuration fails.
	 */
	public NeighborInterface addActiveInterface(int localPort, String remoteHost, int remotePort, String remoteRouterName, int cost, boolean compress, boolean ssl, String interfaceId) throws ConfigurationException {
		return addNeighborInterface(2, localPort, remoteHost, remotePort, remoteRouterName, cost, new Boolean(compress), ssl, interfaceId);
	}
	
	/**
	 * Adds a new active interface on the local host, without a compression setting.
	 * 
	 * @param localPort  local port number.
	 * @param remoteHost  remote host, Any is not allowed.
	 * @param remotePort  remote port number.
	 * @param remoteRouterName  remote router name, if specified.
	 * @param cost  neighbor interface cost, zero or greater.
	 * @param ssl  if true, enable ssl.
	 * @param interfaceId  neighbor interface id.
	 * 
	 * @return  the new neighbor interface.
	 * 
	 * @throws ConfigurationException if configuration fails.
	 */
	public NeighborInterface addActiveInterface(int localPort, String remoteHost, int remotePort, String remoteRouterName, int cost, boolean ssl, String interfaceId) throws ConfigurationException {
		return addNeighborInterface(2, localPort, remoteHost, remotePort, remoteRouterName, cost, null, ssl, interfaceId);
	}
	
	/**
	 * Adds a new seek-any interface, without a compression setting.
	 * 
	 * @param remoteHost  remote host, must be specified (and cannot be "Any")
	 * @param remotePort  remote port number, Any is not allowed.
	 * @param cost  neighbor interface cost, zero or greater.
	 * 
	 * @return  the new neighbor interface.
	 * 
	 * @throws ConfigurationException if configuration fails.
	 */
	public NeighborInterface addSeekAnyInterface(String remoteHost, int remotePort, int cost) throws ConfigurationException {
		return addNeighborInterface(3, -1, remoteHost, remotePort, null, cost, null, false, null);
	}

	/**
	 * Clears the maximum limit of the backlog size.
	 * 
	 * @return this instance (for method chaining).
	 * 
	 * @throws ConfigurationException if configuration fails.
	 */
	public Router clearMaxBacklog() throws ConfigurationException {
		// Clearing stores 0 through the same request as setMaxBacklog, not through a separate
		// disable request.
		maxBacklog = 0;
		storeMaxBacklog();
		return this;
	}
	
	/**
	 * Removes the specified local network interface.
	 * 
	 * @param localNetworkInterfaceName  the local network interface to remove.
	 * 
	 * @return this instance (for method chaining).
	 * 
	 * @throws ConfigurationException if call fails.
	 */
	public Router removeLocalNetworkInterface(String localNetworkInterfaceName) throws ConfigurationException {
		deleteLocalNetworkInterface(localNetworkInterfaceName);
		return this;
	}
	
	/**
	 * Removes the specified local network interfaces.
	 * 
	 * @param localNetworkInterfaceNames  the local network interfaces to remove.
	 * 
	 * @return this instance (for method chaining).
	 * 
	 * @throws ConfigurationException if call fails.
	 */
	public Router removeLocalNetworkInterfaces(String[] localNetworkInterfaceNames) throws ConfigurationException {
		deleteLocalNetworkInterfaces(localNetworkInterfaceNames);
		return this;
	}
	
	/**
	 * Removes the specified neighbor interface.
	 * 
	 * @param neighborInterfaceId  the neighbor interface id of the neighbor interface to remove.
	 * 
	 * @return this instance (for method chaining).
	 * 
	 * @throws ConfigurationException if call fails.
	 */
	public Router removeNeighborInterface(String neighborInterfaceId) throws ConfigurationException {
		deleteNeighborInterface(neighborInterfaceId);
		return this;
	}
	
	/**
	 * Removes the specified neighbor interfaces.
	 * 
	 * @param neighborInterfaceIds  the neighbor interface ids of the neighbor interfaces to remove.
	 * 
	 * @return this instance (for method chaining).
	 * 
	 * @throws ConfigurationException if call fails.
	 */
	public Router removeNeighborInterfaces(String[] neighborInterfaceIds) throws ConfigurationException {
		deleteNeighborInterfaces(neighborInterfaceIds);
		return this;
	}

	/**
	 * Returns the XML representation of this router.
	 * 
	 * @return the XML document representing this router.
	 * 
	 * @throws ConfigurationException if call fails.
	 */
	public String toXml() throws ConfigurationException {
		StringBuffer xml = new StringBuffer();
		xml.append("<router")
			.append(" name=\"").append(getName()).append("\"")
			.append(" maximum-backlog=\"").append(getMaxBacklog()).append("\"")
			.append(">");
		// Neighbor interfaces are written before local network interfaces. getMaxBacklog and the
		// two list getters each send a separate request, so one toXml call makes three round
		// trips.
		NeighborInterface[] interfaces = getNeighborInterfaces();
		int interfacesLength = interfaces != null ? interfaces.length : 0;
		for (int i = 0; i < interfacesLength; i++) {
			xml.append(interfaces[i].toXml());
		}
		LocalNetworkInterface[] localInterfaces = getLocalNetworkInterfaces();
		int localInterfacesLength = localInterfaces != null ? localInterfaces.length : 0;
		for (int i = 0; i < localInterfacesLength; i++) {
			xml.append(localInterfaces[i].toXml());
		}
		xml.append("</router>");
		return xml.toString();
	}
	
//--------------------------------------------------------------------------
// Package private constructors
//--------------------------------------------------------------------------	
	
	Router(RvrdFacade parent, String routerName) throws ConfigurationException {
		// This constructor creates the router on the daemon through "Add Router". A failure there
		// propagates out of the constructor.
		this.parent = parent;
		name = routerName;
		storeName();
	}
	
	/**
	 * This constructor wraps a router that already exists and sends no request. The counts are
	 * stored as given.
	 */
	Router(RvrdFacade parent, String name, int localNetworkInterfaceCount, int neighborInterfaceCount) {
		this.parent = parent;
		this.name = name;
		this.localNetworkInterfaceCount = localNetworkInterfaceCount;
		this.neighborInterfaceCount = neighborInterfaceCount;
	}	

//--------------------------------------------------------------------------
// Private methods
//--------------------------------------------------------------------------	
	
	/**
	 * Saves a new router name.
	 * 
	 * @throws ConfigurationException if configuration fails.
	 */
	private void storeName() throws ConfigurationException {
		// create configuration request parameters
		Map parameters = new HashMap();
		// add configuration parameters
		parameters.put("router_name", name);
		// Every request follows this pattern: the exception is logged through parent.debug and
		// then rethrown, so the caller still sees the failure.
		try {
			// submit request to rvrd client
			PageParser response = parent.parent.requestHandler.submitRequest("Add Router", parameters);
			// check for error messages
			DaemonFacade.checkForErrors(response);
		} catch (ConfigurationException exception) {
			parent.debug(exception);
			throw exception;
		}
	}
	
	/**
	 * Gets the maximum backlog size.
	 * 
	 * @throws ConfigurationException if status data cannot be retrieved.
	 */
	private void fetchMaxBacklog() throws ConfigurationException {
		// create configuration request parameters
		Map parameters = new HashMap();
		// add configuration parameters
		parameters.put("ROUTER_NAME", name);
		try {
			// submit request to rvrd client
			PageParser response = parent.parent.requestHandler.submitRequest("Router Parameters Configuration", parameters);
			// skip the first line
			response.nextPattern();
			Map tokens = null;
			// scan the remaining lines
			if ((tokens = response.retrieveNextTokens()) != null) {
				// If the value is missing or not an integer, maxBacklog keeps its previous value,
				// which is 0 before the first successful read.
				String backlogLimit = (String) tokens.get("backlogLimit");
				try {
					// parse the current line
					maxBacklog = Integer.parseInt(backlogLimit);
				} catch (NumberFormatException exception) {
					// ignore
				}
				// take the first line only
			} else {
				// handle error messages
				DaemonFacade.checkForErrors(response);
			}
		} catch (ConfigurationException exception) {
			parent.debug(exception);
			throw exception;
		}
	}

	/**
	 * Saves a new maximum backlog size.
	 * 
	 * @throws ConfigurationException if configuration fails.
	 */
	private void storeMaxBacklog() throws ConfigurationException {
		// create configuration request parameters
		Map parameters = new HashMap();
		// add configuration parameters
		parameters.put("ROUTER_NAME", name);
		// The limit is always submitted as enabled. clearMaxBacklog clears it by submitting a
		// value of 0.
		parameters.put("memory_limit", "checked");
		parameters.put("limit_value", String.valueOf(maxBacklog));
		try {
			// submit request to rvrd client
			PageParser response = parent.parent.requestHandler.submitRequest("Router Parameters Configuration (Submit)", parameters);
			// check for error messages
			DaemonFacade.checkForErrors(response);
		} catch (ConfigurationException exception) {
			parent.debug(exception);
			throw exception;
		}
	}
	

	/**
	 * Gets the local network interfaces list.
	 * 
	 * @throws ConfigurationException if status data cannot be retrieved.
	 */
	private void fetchLocalNetworkInterfaces() throws ConfigurationException {
		// create internal local network interface instances
		localNetworkInterfaces = new HashSet();
		// create configuration request parameters
		Map parameters = new HashMap();
		// add configuration parameters
		parameters.put("ROUTER_NAME", name);
		try {
			// submit request to rvrd client
			PageParser response = parent.parent.requestHandler.submitRequest("Local Network Interfaces", parameters);
			response.nextPattern();
			Map tokens = null;
			// scan the remaining lines
			while ((tokens = response.retrieveNextTokens()) != null) {
				try {
					// parse the current line
					String interfaceName = (String) tokens.get("localNetworkName");
					// "&nbsp;" marks an empty cell. An empty service becomes -1 and an empty
					// network specification becomes null. Cost has no such case, so an empty or
					// non-numeric cost drops the row.
					int routerService = "&nbsp;".equals(tokens.get("service")) ? -1 : Integer.parseInt((String) tokens.get("service"));
					String networkSpecification = "&nbsp;".equals(tokens.get("networkSpecification")) ? null : (String) tokens.get("networkSpecification");
					int cost = Integer.parseInt((String) tokens.get("cost"));
					// create and save local network interface
					localNetworkInterfaces.add(new LocalNetworkInterface(this, interfaceName, routerService, networkSpecification, cost, false));
				} catch (NumberFormatException exception) {
					// ignore
				}
			}
		} catch (ConfigurationException exception) {
			parent.debug(exception);
			throw exception;
		}
	}

	/**
	 * Gets the neighbor interface list.
	 * 
	 * @throws ConfigurationException if status data cannot be retrieved.
	 */
	private void fetchNeighborInterfaces() throws ConfigurationException {
		// create internal neighbor interface instances based on guessing the interface type
		neighborInterfaces = new HashSet();
		// create configuration request parameters
		Map parameters = new HashMap();
		// add configuration parameters
		parameters.put("ROUTER_NAME", name);
		// This uses the same INTERFACE_TYPE value as fetchInterfaceKey, so both listings cover the
		// same interfaces.
		parameters.put("INTERFACE_TYPE", "A");
		try {
			// submit request to rvrd client
			PageParser response = parent.parent.requestHandler.submitRequest("Neighbor Interfaces Configuration", parameters);
			response.nextPattern();
			Map tokens = null;
			// scan the remaining lines
			while ((tokens = response.retrieveNextTokens()) != null) {
				try {
					// parse the current line
					String interfaceId = (String) tokens.get("interfaceId");
					String localRouterName = (String) tokens.get("localRouterName");
					// Decoding the entities turns "&lt;local_host&gt;" back into "<local_host>",
					// the same form that addNeighborInterface sends as the placeholder.
					String localHost = ((String) tokens.get("localHost")).replaceAll("&lt;", "<").replaceAll("&gt;", ">");
					String localPort = (String) tokens.get("localPort");
					String remoteRouterName = (String) tokens.get("remoteRouterName");
					String remoteHost = (String) tokens.get("remoteHost");
					String remotePort = (String) tokens.get("remotePort");
					String temp = (String) tokens.get("compression");
					Boolean compress = null;
					// On versions older than 7.2, a missing compression column stays null, meaning
					// no setting. On 7.2 and later it becomes FALSE.
					if ("7.2".compareTo(parent.parent.getComponentInformation().getVersion()) > 0) {
						// root server version less than 7.2
						compress = (temp == null ? null : new Boolean("yes".equals(temp)));
					} else {
						compress =(temp == null ? Boolean.FALSE : new Boolean("yes".equals(temp)));
					}
					temp = (String) tokens.get("ssl");
					boolean ssl = (temp == null ? false : "yes".equals(temp));
					// This mirrors addPassiveInterface and addActiveInterface, so an ssl row read
					// back from 7.2 or later always reports compression on.
					if (ssl && "7.2".compareTo(parent.parent.getComponentInformation().getVersion()) <= 0) {
						// for rvrd versions 7.2 and later: if ssl on, then compression on as well
						compress = Boolean.TRUE;
					}
					// A non-numeric cost drops the whole row, with no error reported.
					int cost = Integer.parseInt((String) tokens.get("cost"));
					// guess the neighbor interface type
					int interfaceType = guessNeighborInterfaceType(interfaceId, localRouterName, localHost, localPort, remoteRouterName, remoteHost, remotePort);
					// create and save neighbor interface
					switch (interfaceType) {
					case 0:
						// accept-any
						neighborInterfaces.add(new NeighborInterface(this, interfaceType, interfaceId, localHost, Integer.parseInt(localPort), null, -1, null, cost, compress, false));
						break;
					case 1:
						// passive
						neighborInterfaces.add(new NeighborInterface(this, interfaceType, interfaceId, localHost, Integer.parseInt(localPort), null, -1, remoteRouterName, cost, compress, ssl));
						break;
					case 2:
						// active
						neighborInterfaces.add(new NeighborInterface(this, interfaceType, interfaceId, localHost, Integer.parseInt(localPort), remoteHost, Integer.parseInt(remotePort), remoteRouterName, cost, compress, ssl));
						break;
					case 3:
						// seek-any
						neighborInterfaces.add(new NeighborInterface(this, interfaceType, interfaceId, localHost, -1, remoteHost, Integer.parseInt(remotePort), null, cost, compress, false));
						break;
					}
				} catch (NumberFormatException exception) {
					// ignore
				}
			}
		} catch (ConfigurationException exception) {
			parent.debug(exception);
			throw exception;
		}
	}

	/**
	 * Guess a neighbor interface type based on selected status attributes.
	 * 
	 * @param interfaceId  the neighbor interface id.
	 * @param localRouterName  the neighbor interface local router name.
	 * @param localHost  the neighbor interface local host name.
	 * @param localPort  the neighbor interface local port number.
	 * @param remoteRouterName  the neighbor interface remote router name.
	 * @param remoteHost  the neighbor interface remote host name.
	 * @param remotePort  the neighbor interface remote port number.
	 * 
	 * @return the guessed interface type.
	 */
	private int guessNeighborInterfaceType(String interfaceId, String localRouterName, String localHost, String localPort, String remoteRouterName, String remoteHost, String remotePort) {
		// local host no necessarily set for rvrd managed neighbor interfaces
		if (interfaceId.endsWith("-0") || interfaceId.endsWith("[0]")) {
			// accept-any
			return 0;
		} else if (remotePort.equals("Any")) {
			// passive
			return 1;
		} else if (localPort.equals("Any")) {
			// seek-any
			return 3;
		} else {
			// active
			return 2;
		}
	}

	/**
	 * Adds a new neighbor interface.
	 * 
	 * @param interfaceType  neighbor interface type.
	 * @param localHost  neighbor interface local host name name.
	 * @param localPort  neighbor interface local port number.
	 * @param remoteHost  neighbor interface remote host name.
	 * @param remotePort  neighbor interface remote port number.
	 * @param remoteRouterName  neighbor interface remote router name.
	 * @param cost  neighbor interface cost.
	 * @param compress  neighbor interface compression flag.
	 * @param ssl  neighbor interface ssl flag.
	 * @param interfaceId  neighbor interface id.
	 * 
	 * @return new neighbor interface.
	 * 
	 * @throws ConfigurationException if configuration fails.
	 */
	private NeighborInterface addNeighborInterface(int interfaceType, String localHost, int localPort, String remoteHost, int remotePort, String remoteRouterName, int cost, Boolean compress, boolean ssl, String interfaceId) throws ConfigurationException {
		// A null local host is replaced by the "<local_host>" placeholder, so callers on older
		// versions, which must pass null, still send a host value.
		return new NeighborInterface(this, interfaceType, localHost != null ? localHost : "<local_host>", localPort, remoteHost, remotePort, remoteRouterName, cost, compress, ssl, interfaceId);
	}
	
	/**
	 * Adds a new neighbor interface using the local host placeholder as local host address.
	 * 
	 * @param interfaceType  neighbor interface type.
	 * @param localPort  neighbor interface local port number.
	 * @param remoteHost  neighbor interface remote host name.
	 * @param remotePort  neighbor interface remote port number.
	 * @param remoteRouterName  neighbor interface remote router name.
	 * @param cost  neighbor interface cost.
	 * @param compress  neighbor interface compression flag.
	 * @param ssl  neighbor interface ssl flag.
	 * @param interfaceId  neighbor interface id.
	 * 
	 * @return new neighbor interface.
	 * 
	 * @throws ConfigurationException if configuration fails.
	 */
	private NeighborInterface addNeighborInterface(int interfaceType, int localPort, String remoteHost, int remotePort, String remoteRouterName, int cost, Boolean compress, boolean ssl, String interfaceId) throws ConfigurationException {
		// These overloads always use the placeholder and skip the version check done by the public
		// overloads that take a local host.
		return new NeighborInterface(this, interfaceType, "<local_host>", localPort, remoteHost, remotePort, remoteRouterName, cost, compress, ssl, interfaceId);
	}
	
	/**
	 * Deletes the specified local network interface.
	 * 
	 * @param localNetworkInterfaceName  the local network interface to remove.
	 * 
	 * @throws ConfigurationException if call fails.
	 */
	private void deleteLocalNetworkInterface(String localNetworkInterfaceName) throws ConfigurationException {
		// A single removal goes through the batch method, so it is always exactly one request.
		deleteLocalNetworkInterfaces(new String[] {localNetworkInterfaceName});
	}
	
	/**
	 * Deletes the specified local network interfaces.
	 * 
	 * @param localNetworkInterfaceNames  the local network interfaces to remove.
	 * 
	 * @throws ConfigurationException if call fails.
	 */
	private void deleteLocalNetworkInterfaces(String[] localNetworkInterfaceNames) throws ConfigurationException {
		// create configuration request parameters
		Map parameters = new HashMap();
		// add configuration parameters
		parameters.put("ROUTER_NAME", name);
		LinkedList interfaceNames = new LinkedList();
		for (int i = 0; i < localNetworkInterfaceNames.length; i++) {
			interfaceNames.add(localNetworkInterfaceNames[i]);
		}
		// An empty name array still submits one request, with an empty list.
		parameters.put(name, interfaceNames);
		try {
			// submit request to rvrd client
			PageParser response = parent.parent.requestHandler.submitRequest("Remove Selected Local Network Interface(s)", parameters);
			// check for error messages
			DaemonFacade.checkForErrors(response);
		} catch (ConfigurationException exception) {
			parent.debug(exception);
			throw exception;
		}
	}

	/**
	 * Deletes the specified neighbor interface.
	 * 
	 * @param neighborInterfaceId  the neighbor interface id of the neighbor interface to remove.
	 * 
	 * @throws ConfigurationException if call fails.
	 */
	private void deleteNeighborInterface(String neighborInterfaceId) throws ConfigurationException {
		// A single removal goes through the batch path, which adds one key lookup before the
		// removal request.
		deleteNeighborInterfaces(new String[] {neighborInterfaceId});
	}
	
	/**
	 * Deletes the specified neighbor interfaces.
	 * 
	 * @param neighborInterfaceIds  the neighbor interface ids of the neighbor interfaces to remove.
	 * 
	 * @throws ConfigurationException if call fails.
	 */
	private void deleteNeighborInterfaces(String[] neighborInterfaceIds) throws ConfigurationException {
		// create configuration request parameters
		Map parameters = new HashMap();
		// add configuration parameters
		parameters.put("ROUTER_NAME", name);
		// Each id costs one extra "Neighbor Interface Key" request. Ids with no matching key are
		// skipped silently. If none match, the removal is still submitted with an empty list, and
		// duplicate ids add duplicate keys.
		LinkedList keys = new LinkedList();
		for (int i = 0; i < neighborInterfaceIds.length; i++) {
			String key;
			// get the key using the neighbor interface id
			if ((key = fetchInterfaceKey(neighborInterfaceIds[i])) != null) {
				// get the corresponding neighbor interface key
				keys.add(key);
			}
		}
		// The selection list is stored under the router's own name as the parameter key, not under
		// a fixed key. The same applies to local network interface removal.
		parameters.put(name, keys);
		try {
			// submit request to rvrd client
			PageParser response = parent.parent.requestHandler.submitRequest("Remove Selected Neighbor Interface(s)", parameters);
			// check for error messages
			DaemonFacade.checkForErrors(response);
		} catch (ConfigurationException exception) {
			parent.debug(exception);
			throw exception;
		}
	}

	/**
	 * Gets the corrsponding internal key based on the neighbor interface id.
	 * 
	 * @param interfaceId  the selected neighbor interface id.
	 * 
	 * @return the corresponding internally generated key for the selected neighbor interface, or null if not found.
	 * 
	 * @throws ConfigurationException if call fails.
	 */
	private String fetchInterfaceKey(String interfaceId) throws ConfigurationException {
		// create configuration request parameters
		Map parameters = new HashMap();
		// add configuration parameters
		parameters.put("ROUTER_NAME", name);
		parameters.put("INTERFACE_TYPE", "A");
		try {
			// submit request to rvrd client
			PageParser response = parent.parent.requestHandler.submitRequest("Neighbor Interface Key", parameters);
			// skip the first line
			response.nextPattern();
			// scan the remaining lines
			Map tokens = null;
			// Rows are scanned in order until an id matches. Reaching the end of the list means
			// the id is unknown.
			while ((tokens = response.retrieveNextTokens()) != null) {
				try {
					// parse the current line
					String key = (String) tokens.get("key");
					String id = (String) tokens.get("id");
					// The first row whose id matches wins. Any later row with the same id is never
					// seen.
					if (id.equals(interfaceId)) {
						return key;
					}
				} catch (NumberFormatException exception) {
					// ignore
				}
			}
		} catch (ConfigurationException exception) {
			parent.debug(exception);
			throw exception;
		}
		// Returning null tells deleteNeighborInterfaces to skip this id rather than fail.
		return null;
	}
}
