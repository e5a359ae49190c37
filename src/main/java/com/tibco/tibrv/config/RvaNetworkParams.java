package com.tibco.tibrv.config;

/**
 * 	This class stores connection parameters for a Rendezvous Channel Agent.
 *
 */
public class RvaNetworkParams extends DataMap {

	public static final int UNSPECIFIED = -1;

	/** @exclude */
	RvaNetworkParams(String listenPort, String service, String network, String daemon) {
		map.put("listenPort", toInteger(listenPort));

		map.put("service", toInteger(service));

		if (network != null) {
			map.put("network", network);
		} else {
			map.put("network", "");
		}

		if (daemon != null) {
			map.put("daemon", daemon);
		} else {
			map.put("daemon", "");
		}
	}

	// UNSPECIFIED when the value is missing, empty or not a number
	static Integer toInteger(String value) {
		try {
			return new Integer(value);
		} catch (NumberFormatException e) {
			return new Integer(UNSPECIFIED);
		}
	}

	/**
	 * Returns the port number from which the Rendezvous Channel Agent will allow connections from TIBCO Rendezvous daemons
	 */
	public int getListenPort() {
		return ((Integer) map.get("listenPort")).intValue();
	}

	/**
	 * Returns the port number to be used by the Rendezvous Channel Agent for Rendezvous connections
	 */
	public int getService() {
		return ((Integer) map.get("service")).intValue();
	}

	/**	
	 * Returns the network specification parameter used by the Rendezvous Channel Agent when connecting to TIBCO Rendezvous
	 */
	public String getNetwork() {
		return (String) map.get("network");
	}

	/**
	 * Returns the daemon specification parameter used by the Rendezvous Channel Agent when connecting to TIBCO Rendezvous
	 */
	public String getDaemon() {
		return (String) map.get("daemon");
	}

}
