/*
 * Holds a cache component's general information plus its run state and fault-tolerance state. The
 * constructor converts the received text into int constants in the inherited map, and the two
 * getters unbox them.
 */
package com.tibco.tibrv.config;

public class RvcacheInformation extends ComponentInformation {
  public static final int FAULT_TOLERANCE_DISABLED = 0;
  public static final int FAULT_TOLERANCE_ENABLED = 1;

  private static final String STATE = "state";
  private static final String FAULT_TOLERANCE_STATE = "faultToleranceState";

  RvcacheInformation(String providersFileName,
                     String providersPath,
                     String version,
                     String physicStructureVersion,
                     String logicalStructureVersion,
                     String startTime,
                     String state,
                     String faultToleranceState) {
    super(providersFileName,
          providersPath,
          version,
          physicStructureVersion,
          logicalStructureVersion,
          startTime);
    // Only the exact strings "running" and "enabled" map to RUNNING_STATE and
    // FAULT_TOLERANCE_ENABLED. Any other text, including null, gives IDLE_STATE and
    // FAULT_TOLERANCE_DISABLED.
    try {
      map.put(STATE,
                    new Integer("running".equals(state) ?
                                RvcacheProxy.RUNNING_STATE :
                                RvcacheProxy.IDLE_STATE));

      map.put(FAULT_TOLERANCE_STATE,
                    new Integer("enabled".equals(faultToleranceState) ?
                                FAULT_TOLERANCE_ENABLED :
                                FAULT_TOLERANCE_DISABLED));
    }
    catch (NumberFormatException he) {}
  }

  public int getState() {
    return ( (Integer)map.get(STATE)).intValue();
  }

  public int getFaultToleranceState() {
    return ( (Integer)map.get(FAULT_TOLERANCE_STATE)).intValue();
  }

}
