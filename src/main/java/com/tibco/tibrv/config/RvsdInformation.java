/*
 * Daemon information for a component with a store file. The path is kept in the map inherited from
 * RvdInformation under the storeFile key, and getStoreFilePath reads it back from there.
 */
package com.tibco.tibrv.config;

public
class RvsdInformation extends RvdInformation {

    private static final String STORE_FILE = "storeFile";

    RvsdInformation(String component, String version, String licenseTicket,
	    String hostName, String ipAddress, String processID, String userName,
	    String clientPort, String networkServices, String storeFilePath) {
	super(component, version, licenseTicket, hostName, ipAddress, processID,
		userName, clientPort, networkServices);
	map.put(STORE_FILE, storeFilePath);
    }

    public String getStoreFilePath() {
	return (String) map.get(STORE_FILE);
    }
}
