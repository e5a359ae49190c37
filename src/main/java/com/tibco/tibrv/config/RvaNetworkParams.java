package com.tibco.tibrv.config;

/**
 * 	This class stores connection parameters for a Rendezvous Channel Agent.
 *
 */
public class RvaNetworkParams extends DataTube {

	public static final int UNSPECIFIED = -1;

	/** @exclude */
	RvaNetworkParams(String listenPort, String service, String network, String daemon) {
		try {
			if (listenPort != null && !"".equals(listenPort)) {
				tube.put("listenPort", toInteger(listenPort));
			} else {
				tube.put("listenPort", new Integer(UNSPECIFIED));
			}

			if (service != null && !"".equals(service)) {
				tube.put("service", toInteger(service));
			} else {
				tube.put("service", new Integer(UNSPECIFIED));
			}

			if (network != null) {
				tube.put("network", (String) network);
			} else {
				tube.put("network", "");
			}

			if (daemon != null) {
				tube.put("daemon", (String) daemon);
			} else {
				tube.put("daemon", "");
			}
		} catch (NumberFormatException e) {
		}
	}

	private static Integer toInteger(String value) {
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
		return ((Integer) tube.get("listenPort")).intValue();
	}

	/**
	 * Returns the port number to be used by the Rendezvous Channel Agent for Rendezvous connections
	 */
	public int getService() {
		return ((Integer) tube.get("service")).intValue();
	}

	/**	
	 * Returns the network specification parameter used by the Rendezvous Channel Agent when connecting to TIBCO Rendezvous
	 */
	public String getNetwork() {
		return (String) tube.get("network");
	}

	/**
	 * Returns the daemon specification parameter used by the Rendezvous Channel Agent when connecting to TIBCO Rendezvous
	 */
	public String getDaemon() {
		return (String) tube.get("daemon");
	}

}
