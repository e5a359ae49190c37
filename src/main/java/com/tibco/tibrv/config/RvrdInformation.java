/*
 * Adds a routing-name count and a store file path to the inherited map of daemon details,
 * converting the count to an Integer once at construction so the getters only read back stored
 * values.
 */
package com.tibco.tibrv.config;

public
class RvrdInformation extends RvdInformation {

    private static final int UNKNOWN = -1;
    private static final String
	ROUTING_NAMES = "routingNames",
	STORE_FILE = "storeFile";

    RvrdInformation(
	    String name,
	    String description,
	    String version,
	    String startTime,
	    String upTime,
	    String userName,
	    String workingDirectory,
	    String logFileName,
	    String pidFileName,
	    String routingNamesCount,
	    String storeFilePath
	) {
	super(
		name,
		description,
		version,
		startTime,
		upTime,
		userName,
		workingDirectory,
		logFileName,
		pidFileName
	);
	// A count string that isn't a valid integer, null included, is stored as UNKNOWN (-1), so
	// getRoutingNamesCount gets -1 instead of an exception.
	try {
	    map.put(ROUTING_NAMES, new Integer(routingNamesCount));
	} catch (NumberFormatException e) {
	    map.put(ROUTING_NAMES, new Integer(UNKNOWN));
	}
	map.put(STORE_FILE, storeFilePath);
    }

    public int getRoutingNamesCount() {
	return ((Integer) map.get(ROUTING_NAMES)).intValue();
    }
    /**
     * The store file path is kept exactly as passed, possibly null.
     */
    public String getStoreFilePath() {
	return (String) map.get(STORE_FILE);
    }
}
