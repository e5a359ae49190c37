package com.tibco.tibrv;

/**
 * <p>Interface to fault-tolerant group monitor logic.</p>
 */
public interface TibrvFtMonitorCallback
{
    /**
     * currentActiveMembers is the count read just before this call in TibrvFtMonitor.fire.
     */
    void onFtMonitor(
    		TibrvFtMonitor ftMonitor,
            String    groupName,
            int       currentActiveMembers);
}
