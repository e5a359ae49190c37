package com.tibco.tibrv;

/**
 * An object of this class monitors the members of a fault tolerant group
 * and reports the number of active members in the group.
 */
public class TibrvFtMonitor extends TibrvEvent
{
  /**
   * Constructs TibrvFtMonitor.
   * @param q event queue
   * @param cb call back interface
   * @param t transport to be monitored
   * @param groupName name of the group to be monitored
   * @param lostInterval lost interval in seconds
   * @param closure user defined closure object
   * @throws TibrvException
   */
  public TibrvFtMonitor(TibrvQueue q, TibrvFtMonitorCallback cb, TibrvTransport t,
      String groupName, double lostInterval, Object closure)
    throws TibrvException
  {
    // Nulls are rejected before any field is set or native call is made. lostInterval is passed
    // through without a range check.
    super();

    // test for null constructor arguments
    if (q == null) throw new IllegalArgumentException("queue is null");
    if (cb == null) throw new IllegalArgumentException("callback is null");
    if (t == null)  throw new IllegalArgumentException("transport is null");
    if (groupName == null) throw new IllegalArgumentException("groupName is null");

    queue = q;
    callback = cb;
    transport = t;
    this.groupName = groupName;
    this.lostInterval = lostInterval;
    this.closure = closure;

    // A null encoding reaches the native call with length -1.
    byte [] name_bytes = Tibrv.encodeString(groupName);

    synchronized (lock) {
      id = tibrvftMonitor_Create(queue.id,
                                 transport.id,
                                 name_bytes, (name_bytes != null) ? name_bytes.length : -1, lostInterval);
    }

    // Only a nonzero id is registered, so the queue can route dispatches back to this monitor.
    if (id != 0)
      queue.addEvent(id, this);
  }

  /**
   * Destroys this monitor. All associated resources will be released.
   */
  public void destroy()
  {
    // Unlike TibrvFtMember, there is no validity check before destroying. The Java side goes
    // first, then the native monitor.
    super.destroy();
    tibrvftMonitor_Destroy(id);
  }

  /**
   * The transport used by the monitor.
   * @return transport
   */
  public TibrvTransport getTransport() { return transport; }

  /**
   * Returns the group name.
   * @return group name
   */
  public String getGroupName() { return groupName; }

  // when an event is posted to the queue, dispatches to its location
  void fire()
  {
    // The count is read from native state at dispatch time, not stored on this object.
    int count = getActiveMembersCount();
    callback.onFtMonitor(this, groupName, count);
  }

  private native int tibrvftMonitor_Create(int qid, int tid,
                    byte [] name, int name_len, double lostIntervalSeconds)
    throws TibrvException;
  private static native void tibrvftMonitor_Destroy(int id);
  private static native int getActiveMembersCount();

  private TibrvFtMonitorCallback callback;
  private double         lostInterval;
  private TibrvTransport transport;
  private String         groupName;
}
