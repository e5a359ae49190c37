package com.tibco.tibrv;

/**
 * Class {@code TibrvFtMember} represents a local member in a fault tolerant group.
*/
public class TibrvFtMember extends TibrvEvent
{
  /**
   * Prepare to activate action.
   */
  public static final int PREPARE_TO_ACTIVATE = 1;

  /**
  * Activate action.
  */
  public static final int ACTIVATE = 2;

  /**
  * Deactivate action.
  */
  public static final int DEACTIVATE = 3;

  /**
  * Prepare and activate action.
  */
  public static final int PREPARE_AND_ACTIVATE = 4;

  /**
   * Validates every range before storing fields or creating the native member, so a rejected
   * argument leaves no native object and nothing registered with the queue. Weight and activeGoal
   * must be 1 to 65535. The heartbeat and activation intervals must be above zero.
   */
  public TibrvFtMember(TibrvQueue s, TibrvFtMemberCallback cb, TibrvTransport t, String name, int weight, int activeGoal,
                  double heartbeatInterval, double prepareInterval, double activateInterval, Object closure)
    throws TibrvException
  {
    super();
    
    // Range checks on the arguments.
    
    if (weight < 1 || weight > 65535) {
      throw new IllegalArgumentException("weight out of range");
    }
    if (activeGoal < 1 || activeGoal > 65535) {
      throw new IllegalArgumentException("activeGoal out of range");
    }
    if (heartbeatInterval <= 0) {
      throw new IllegalArgumentException("heartbeatInterval out of range");
    }
    // Unlike the other two intervals, a preparation interval of zero is accepted.
    if (prepareInterval < 0) {
      throw new IllegalArgumentException("preparationInterval out of range");
    }
    if (activateInterval <= 0) {
      throw new IllegalArgumentException("activationInterval out of range");
    }
    
    queue = s;
    this.closure = closure;
    transport = t;
    callback = cb;
    groupName = name;
    this.weight = weight;
    this.activeGoal = activeGoal;
    this.heartbeatInterval = heartbeatInterval;
    preparationInterval = prepareInterval;
    activationInterval = activateInterval;

    // A null encoding is passed to the native call with length -1 rather than 0.
    byte [] name_bytes = Tibrv.encodeString(groupName);

    synchronized (lock) {
      id = tibrvftMember_Create(queue.id,
                                transport.id,
                                name_bytes, (name_bytes != null) ? name_bytes.length : -1,
                                weight, activeGoal,
                                heartbeatInterval,
                                preparationInterval, activationInterval);
    }

    // A zero id means no native member exists. Only nonzero ids are registered, so the queue can
    // map a dispatched id back to this object.
    if (id != 0)
      queue.addEvent(id, this);
  }

  /**
   * Method {@code isValid} returns the validity of the object.
   * An object is valid if it was successfully created and has not been
   * destroyed or otherwise invalidated.
   * 
   * @return {@code true} if the object is valid.
   */
  public boolean
  isValid ()
  {
    return Tibrv.tibrv_IsValid(id, ID_TYPE_FT_MBR);
  }

  /**
   * Method {@code destroy} destroys all resources
   * associated with this object, if it is still valid.
   */
  public void 
  destroy()
  {
    // The validity check means a second destroy does nothing. The Java side is torn down before
    // the native member.
    if (isValid()) {
      super.destroy();
      tibrvftMember_Destroy(id);
    }
  }

  /**
   * Method {@code getTransport} returns the transport associated with this object
   * 
   * @return the transport
   */
  public TibrvTransport getTransport() { return transport; }
  
  /**
   * Method {@code getGroupName} returns the group name 
   * 
   * @return the group name
   */
  public String getGroupName() { return groupName; }
  
  /**
   * Method {@code getActiveGoal} returns the number of active goal for the FT group
   * 
   * @return the number of active goal for the FT group
   */
  public int    getActiveGoal() { return activeGoal; }
  
  /**
   * Method {@code getHeartbeatInterval} returns the heart beat interval in seconds
   * 
   * @return the heart beat interval
   */
  public double getHeartbeatInterval() { return heartbeatInterval; }
  
  /**
   * Method {@code getPreparationInterval} returns the preparation interval in seconds  
   * 
   * @return the preparation interval
   */
  public double getPreparationInterval() { return preparationInterval; }
  
  /**
   * Method {@code getActivationInterval} returns the activaton interval in seconds
   * 
   * @return the activation interval
   */
  public double getActivationInterval() { return activationInterval; }

  /**
   * Method {@code getWeight} returns the member weight 
   * 
   * @return the member weight 
   */
  public int getWeight()
  {
    // Weight is read and written under this object's monitor, separate from the creation lock.
    synchronized (this) {
      return weight;
    }
  }

  /**
   * Method {@code setWeight} sets the member weight
   * 
   * @param  w the new member weight, 
   *           must stay in [0, 65535] 
   * @throws TibrvException if this object is invalid
   */
  public void setWeight(int w)
    throws TibrvException
  {
    // setWeight accepts 0 to 65535, while the constructor requires at least 1.
    if (w < 0 || w > 65535) {
      throw new IllegalArgumentException("weight is out of range");
    }

    // The field and the native weight are changed under the same monitor, so getWeight never runs
    // between the two steps.
    synchronized (this) {
      weight = w;
      tibrvftMember_SetWeight(id, weight);
    }
  }
  
  public static final String ADV_SOURCE = "RVFT";
  
  // on dispatch, ftMember needs to fire twice
  // if the action is PREPARE_AND_ACTIVATE
  void fire()
  {
    // The callback never receives PREPARE_AND_ACTIVATE. It receives PREPARE_TO_ACTIVATE and then
    // ACTIVATE, in that order, on the same dispatch.
    int action = getDispatchedAction();
    if (action == PREPARE_AND_ACTIVATE) {
      callback.onFtAction(this, groupName, PREPARE_TO_ACTIVATE);
      callback.onFtAction(this, groupName, ACTIVATE);
    } else {
      callback.onFtAction(this, groupName, action);
    }
  }

  private native int  tibrvftMember_Create(int qid, int tid,
                         byte [] name, int name_len, int weight, int activeGoal,
                         double heartbeatIntervalSeconds,
                         double prepareInterval,
                         double activateInterval)
      throws TibrvException;
  private static native void tibrvftMember_Destroy(int id);
  private static native void tibrvftMember_SetWeight(int id, int weight) throws TibrvException;
  private static native int  getDispatchedAction();

  /**
   * Type tag passed with id to tibrv_IsValid.
   */
  private static final int ID_TYPE_FT_MBR = 200;
  private int     weight;
  private String  groupName;
  private int     activeGoal;
  private double  heartbeatInterval;
  private double  preparationInterval;
  private double  activationInterval;
  private TibrvTransport         transport;
  private TibrvFtMemberCallback  callback;
}
