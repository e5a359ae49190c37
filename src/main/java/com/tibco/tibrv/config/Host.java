package com.tibco.tibrv.config;

/**
 * <code>Host</code> defines an host with caracteristics such
 * as they may be available inside the XML report for a TIBCO Rendezvous Daemon.
 *
 */
public class Host {
	private String hostname;
	private String ipAddress;
	private String version;
	private String serial;
	private String uptime;
	
	/**
	 * This constructor is package-private, so Host objects are only built inside this package.
	 * Values are stored exactly as passed and are not checked, so any getter may return null.
	 * Uptime stays text and is never parsed as a number.
	 */
	Host(String hostName, String ipAddress, String version, String serial, String uptime) {
		super();
		this.hostname = hostName;
		this.ipAddress = ipAddress;
		this.version = version;
		this.serial = serial;
		this.uptime = uptime;
	}

	/**
	 * Returns the hostname of the host.
	 * @return the hostname of the host.
	 */
	public String getHostname() { return hostname;}

	/**
	 * Returns a String formed with ip address of the host in dot separated notation
	 * like "1.1.1.1". Value can be null if no IP number is available at creation time.
	 * @return a String formed with ip address of the host in dot separated notation
	 * like "1.1.1.1". Value can be null.
	 */
	public String getIpAddress() {return ipAddress;}

	/**
	 * Returns a String formed with the version of the component.
	 * @return a String formed with the version of the component.
	 */
	public String getVersion() { return version;}

	/**
	 * Returns a String representing the serial number of the host.
	 * @return a String representing the serial number of the host.
	 */
	public String getSerial() { return serial;}

	/**
	 * Returns a String representing the time since when the host is
	 * operational once OS and any third party software needed has started. like "594".
	 * @return a String representing the time since when the host is
	 * operational once OS and any third party software needed has started.
	 */
	public String getUptime() {return uptime;}

	/**
	 * Returns a String representing the xml content of the element.
	 * The returned content is currently empty.
	 *
	 * @return a String representing the xml.
	 */
	public String toXml() {
		StringBuffer retval = new StringBuffer();
        return retval.toString();
	}
}
