package com.tibco.tibrv.config;

/**
 * <code>FaultToleranceParams</code> defines the class for fault tolerance parameters such
 * as they may be available inside the Configuration block for a TIBCO Rendezvous Daemon.
 *
 */
public class FaultToleranceParams extends DataMap {

	/** value when attribute is not set in XML */
	public static final int UNSPECIFIED = -1;

	private static final String ENABLED = "enabled";
	private static final String SERVICE = "service";
	private static final String NETWORK = "network";
	private static final String GROUP = "group";
	private static final String WEIGHT = "weight";
	private static final String HEARTBEAT = "heartbeat";
	private static final String ACTIVATION = "activation";

	/**
	 * A malformed number is rethrown only when fault tolerance is enabled. Otherwise parsing stops
	 * at the bad field, and the keys after it stay out of the map.
	 */
	FaultToleranceParams(boolean enabled, String service, String network, String group, String weight, String heartbeat, String activation) {
		super();
		try {
			// Stored first, before any number is parsed, so isEnabled still works when a later
			// value fails.
			map.put(ENABLED, enabled?Boolean.TRUE:Boolean.FALSE);
			// Only the service treats an empty string as not given. Weight, heartbeat and
			// activation fall back to their defaults only on null.
			map.put(SERVICE, service==null || service.length()==0?new Integer(UNSPECIFIED):new Integer(service));
			map.put(NETWORK, network);
			map.put(GROUP, group);
			map.put(WEIGHT, weight==null?new Integer(10):new Integer(weight));
			map.put(HEARTBEAT, heartbeat==null?new Double(3):new Double(heartbeat));
			map.put(ACTIVATION, activation==null?new Double(10):new Double(activation));
		} catch (NumberFormatException nfe) { if (enabled) throw nfe; }
	}

	/**
	 * Returns true if fault tolerance is enabled.
	 */
	public boolean isEnabled() { return ((Boolean)map.get(ENABLED)).booleanValue();	}

	/**
	 * Returns the number that identifies the process group.
	 * @return the service number, or {@link #UNSPECIFIED} when none was given
	 */
	public int getService() { return ((Integer)map.get(SERVICE)).intValue(); }

	/**
	 * Returns the network address.
	 * @return the network address, may be null
	 */
	public String getNetwork() { return (String)map.get(NETWORK); }

	/**
	 * Returns the name of the fault-tolerant process group.
	 * @return the name of the fault-tolerant process group, may be null
	 */
	public String getGroup() { return (String)map.get(GROUP); }

	/**
	 * Returns the weight of this member.
	 * @return the weight of this member; 10 when none was given
	 */
	public int getWeight() {return ((Integer)map.get(WEIGHT)).intValue();	}

	/**
	 * Returns the heartbeat interval.
	 * @return the heartbeat interval; 3 when none was given
	 */
	public double getHeartbeat() {return ((Double)map.get(HEARTBEAT)).doubleValue(); }

	/**
	 * Returns the activation interval.
	 * @return the activation interval; 10 when none was given
	 */
	public double getActivation() {return ((Double)map.get(ACTIVATION)).doubleValue();	}
}
