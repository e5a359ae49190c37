package com.tibco.tibrv.config;

/***************************************************************************
 *  Interface class for an RVCache.
 ***************************************************************************/
public interface RvcacheProxy
    extends DaemonProxy {
  /**
   * The two values documented for changeState(int).
   */
  public static final int IDLE_STATE = 0;
  public static final int RUNNING_STATE = 1;

  /**
   * Values 0 to 2 follow the argument positions of setNetworkParams: service, network, daemon.
   */
  public static final int SERVICE_PORT = 0;
  public static final int NETWORK_SPECIFICATION = 1;
  public static final int DAEMON_SPECIFICATION = 2;

  /**
   * GROUP to ACTIVATION carry on from 2 so that they follow the argument positions of
   * setFaultToleranceParams. GROUP therefore shares 2 with DAEMON_SPECIFICATION, and one switch
   * cannot list both as case labels.
   */
  public static final int GROUP = 2;
  public static final int WEIGHT = 3;
  public static final int HEARTBEAT = 4;
  public static final int ACTIVATION = 5;

  /**
   * -1 lies outside both position ranges, 0 to 5, and outside the two state values.
   */
  public static final int UNSPECIFIED = -1;

  /** Default weight value. */
  public static final int DEFAULT_WEIGHT = 10;
  /** Default heartbeat value. */
  public static final double DEFAULT_HEARTBEAT = 3.0;
  /** Default activation value. */
  public static final double DEFAULT_ACTIVATION = 10.0;

  public boolean isRunning() throws ConfigurationException;

  /** Change state. */
  public RvcacheProxy changeState() throws ConfigurationException;

  /** Change state.
   *  @param state can take values IDLE_STATE or RUNNING_STATE. If it matches
   *               the current state, nothing is done. */
  public RvcacheProxy changeState(int state) throws ConfigurationException;

  public RvcacheProxy setNetworkParams(int service, String network,
                                      String daemon) throws
      ConfigurationException;

  public RvcacheNetworkParams getNetworkParams() throws
      ConfigurationException;

  /**
   * The arguments line up with SERVICE_PORT through ACTIVATION, 0 to 5, except that position 2
   * holds the group here and not a daemon.
   */
  public RvcacheProxy setFaultToleranceParams(int service,
                                             String network, String group,
                                             int weight, double heartbeat,
                                             double activation) throws
      ConfigurationException;

  public FaultToleranceParams getFaultToleranceParams() throws
      ConfigurationException;

  /** Disables the fault tolerance support. */
  public RvcacheProxy disableFaultTolerance() throws ConfigurationException;

  public CachedSubject [] getCachedSubjects() throws ConfigurationException;

  /** Adds a single subject with mode "replace".
   *  @param subject to be added. */
  public RvcacheProxy addSubjectReplace(String subject) throws
      ConfigurationException;

  /** Adds several subjects with mode "replace".
   *  @param subjects to be added. */
  public RvcacheProxy addSubjectsReplace(String[] subjects) throws
      ConfigurationException;

  /** Adds a single subject with mode "merge".
   *  @param subject to be added. */
  public RvcacheProxy addSubjectMerge(String subject) throws
      ConfigurationException;

  /** Adds several subjects with mode "merge".
   *  @param subjects to be added. */
  public RvcacheProxy addSubjectsMerge(String [] subjects) throws
      ConfigurationException;

  /** Removes a single subject.
   *  @param subject to be removed. */
  public RvcacheProxy removeSubject(String subject) throws
      ConfigurationException;

  /** Removes several subjects.
   *  @param subjects to be removed. */
  public RvcacheProxy removeSubjects(String [] subjects) throws
      ConfigurationException;

}
