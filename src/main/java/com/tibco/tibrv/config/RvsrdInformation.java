/*
 * Routing daemon information for a component with a store file. It adds nothing of its own and
 * hands every constructor value, the store file path included, to RvrdInformation.
 */
package com.tibco.tibrv.config;

public
class RvsrdInformation extends RvrdInformation {

    RvsrdInformation(String component, String version, String licenseTicket,
	    String hostName, String ipAddress, String processID, String userName,
	    String clientPort, String networkServices, String routingNamesCount,
	    String storeFilePath) {
	super(component, version, licenseTicket, hostName, ipAddress, processID,
		userName, clientPort, networkServices, routingNamesCount, storeFilePath);
    }
}
