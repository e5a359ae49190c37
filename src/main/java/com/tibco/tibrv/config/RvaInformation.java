package com.tibco.tibrv.config;

/**
 * This class stores state information for Rendezvous Channel Agent.
 *
 */
public class RvaInformation extends ComponentInformation {

	private static final String CLIENT_PORT =	"clientPort",
						HTTP_TUNNEL =	"httpTunnel",
						STATE =			"state",
						TOTAL_CLIENTS =	"totalClients",
						DIRECT_CLIENTS =	"directClients",
						TUNNEL_CLIENTS =	"tunnelClients";

	/** @exclude */
	RvaInformation(String name, String iD, String version,
				String releaseDate, String copyright, 
				String license, String clientPort, 
				String httpTunneling, String state,
				String totalClients, String directClients,
				String tunnelClients) {
		super(name, iD, version, releaseDate, copyright, license);
		map.put(CLIENT_PORT, RvaNetworkParams.toInteger(clientPort));
		map.put(HTTP_TUNNEL, new Boolean("enabled".equals(httpTunneling)));
		map.put(STATE, new Integer(("running".equals(state)) ? 1 : 0));
		map.put(TOTAL_CLIENTS, RvaNetworkParams.toInteger(totalClients));
		map.put(DIRECT_CLIENTS, RvaNetworkParams.toInteger(directClients));
		map.put(TUNNEL_CLIENTS, RvaNetworkParams.toInteger(tunnelClients));
	}

	/**
	 * Returns the port number from which this component will allow connections from TIBCO Rendezvous daemons.
	 */
	public int getClientPort() {
		return ((Integer) map.get(CLIENT_PORT)).intValue();
	}

	/**
	 * Returns <I>true</I> if the Rendezvous Channel Agent contained by this component has HTTP tunneling enabled, or <I>false</I> otherwise
	 */
	public boolean httpTunnelIsEnabled() {
		return ((Boolean) map.get(HTTP_TUNNEL)).booleanValue();
	}

	/**
	 * Returns the state of the Rendezvous Channel Agent contained by this component.
	 */
	public int getState() {
		return ((Integer) map.get(STATE)).intValue();
	}

	/**
	 * Returns the total number of clients currently connected to the Rendezvous Channel Agent contained by this component
	 */
	public int getTotalClients() {
		return ((Integer) map.get(TOTAL_CLIENTS)).intValue();
	}

	/**
	 * Returns the number of tunneled clients currently connected to the Rendezvous Channel Agent contained by this component
	 */
	public int getTunnelClients() {
		return ((Integer) map.get(TUNNEL_CLIENTS)).intValue();
	}

}
