package com.tibco.tibrv.config;

/**
 * Application specific information about the instance, version, connection info and so on.
 */
public class ComponentInformation extends DataMap {

	private static final String COMPONENT_NAME = "name";
	private static final String VERSION = "version";
	private static final String LICENSE_TICKET = "licenseTicket";
	private static final String HOSTNAME = "hostname";
	private static final String IP_ADDRESS = "ipAddress";
	private static final String PROCESS_ID = "processID";

	/**
	 * Every value except the process ID is stored even when null, so those getters may return
	 * null.
	 */
	ComponentInformation(
		String componentName,
		String version,
		String license,
		String hostname,
		String ipAddress,
		String processID)
	{
		map.put(COMPONENT_NAME, componentName);
		map.put(VERSION, version);
		map.put(LICENSE_TICKET, license);
		map.put(HOSTNAME, hostname);
		map.put(IP_ADDRESS, ipAddress);
		// The key is left out for a null process ID so getProcessID can tell a missing value from
		// a supplied one.
		if (processID != null) {
			map.put(PROCESS_ID, processID);
		}
	}

	/**
	 * Returns the application name.
	 * 
	 * @return The application name.
	 */
	public String getName()          { return (String)map.get(COMPONENT_NAME); }

	/**
	 * Returns the application version.
	 * 
	 * @return The application version.
	 */
	public String getVersion()       { return (String)map.get(VERSION); }

	/**
	 * Returns the application license ticket.
	 * 
	 * @return The application license.
	 */
	public String getLicenseTicket() { return (String)map.get(LICENSE_TICKET); }

	/**
	 * Returns the application host.
	 * 
	 * @return The application host.
	 */
	public String getHostname()      { return (String)map.get(HOSTNAME); }

	/**
	 * Returns the application IP address.
	 * 
	 * @return The application IP address.
	 */
	public String getIpAddress()     { return (String)map.get(IP_ADDRESS); }

	/**
	 * Returns the process identifier.
	 *
	 * @return The process identifier string.
	 * @throws UnsupportedOperationException If the component did not supply it.
	 */
	public String getProcessID()
	{
		// Checks for the key rather than a null value, because the constructor adds the key only
		// for a non-null ID.
		if (!map.containsKey(PROCESS_ID)) {
			throw new UnsupportedOperationException(
				"This information is not available with this version of the component.");
		}
		return (String)map.get(PROCESS_ID);
	}
}
