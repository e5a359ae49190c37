package com.tibco.tibrv;

/**
 * <p>This class implements the <code>TibrvFtMember</code> class of the TIB/Rendezvous
 * Java API. A <code>TibrvFtMember</code> object is a member participating
 * in a TIB/Rendezvous fault-tolerant group.</p>
 * 
 * <p>Note that <code>TibrvFtMember</code> is a subclass of <code>TibrvEvent</code>.
 * See {@link com.tibco.tibrv.TibrvEvent TibrvEvent} for detail.</p>
 * 
 * <p>When the member is dispatched, it invokes the <code>TibrvFtMemberCallback</code>
 * given to the constructor with the action to perform.</p>
 */
public class TibrvFtMember extends TibrvEvent
{

    /**
     * <p>Member is preparing to become active</p>
     */
    public static final int PREPARE_TO_ACTIVATE = 1;

    /**
     * <p>Member is becoming active, i.e. accepting publications</p>
     */
    public static final int ACTIVATE = 2;
    
    /**
     * <p>Member is now a standby</p>
     */
    public static final int DEACTIVATE = 3;
    
    /**
     * <p>Becoming active from preparing</p>
     */
    public static final int PREPARE_AND_ACTIVATE = 4;
    
    /**
     * <p>Event message source string.</p>
     */	
    public static final String ADV_SOURCE = "RVFT";
    
    /**
     * <p>FT event ID type.</p>
     */    
    private static final int ID_TYPE_FT_MBR = 200;

	/**
	 * Fields keep the constructor arguments for the getters. Only weight changes later, through
	 * setWeight, under this object's lock.
	 */
	private String groupName;
	private int weight;
	private int activeGoal;
	private double heartbeatInterval;
	private double preparationInterval;
	private double activationInterval;
	private TibrvTransport transport;
	private TibrvFtMemberCallback callback;

    /**
     * <p>Creates an instance of a TIB/Rendezvous member participating in a TIB/Rendezvous 
     * fault-tolerant group.</p>
     *
     *
     * @param queue is the <code>TibrvQueue</code> instance used to dispatch resulting events.
     * @param callback the <code>TibrvFtMemberCallback</code> instance invoked for resulting events.
     * @param transport is the <code>TibrvTransport</code> instance used by this <code>TibrvFtMember</code> instance.
     * @param groupName specifies the fault-tolerant group.
     * @param weight is the weight of this fault-tolerant group member. Must
     * be an integer between 1 and 65535, inclusive.
     * @param activeGoal is the active goal of the group. Must be an
     * integer between 1 and 65535, inclusive.
     * @param heartbeatInterval specifies the number of seconds between heartbeats. 
     * Must be a positive number.
     * @param preparationInterval specifies the preparation interval in seconds.
     * Must not be negative.
     * @param activationInterval specifies the activation interval in seconds.
     * Must be a positive number.
     * @param closure is a user-set object to be attached to the
     * <code>TibrvFtMember</code> instance.
     * 
     * @throws TibrvException
	 */
	public TibrvFtMember(
			    TibrvQueue queue, 
			    TibrvFtMemberCallback callback, 
			    TibrvTransport transport,
			    String groupName, 
			    int weight, 
			    int activeGoal, 
			    double heartbeatInterval, 
			    double preparationInterval, 
			    double activationInterval,
			    Object closure)
    	    throws TibrvException
	{
		// Weight and active goal must each fit 1 to 65535. Out-of-range values fail here, before
		// any native object is made.
		if ((weight < 1) || (weight > 65535))
		{
			throw new IllegalArgumentException("weight out of range");
		}
		
		if ((activeGoal < 1) || (activeGoal > 65535))
		{
			throw new IllegalArgumentException("activeGoal out of range");
		}
		
		// Heartbeat and activation intervals must be greater than zero, while a preparation
		// interval of zero is accepted.
		if (heartbeatInterval <= 0)
		{
			throw new IllegalArgumentException("heartbeatInterval out of range");
		}
		
		if (preparationInterval < 0)
		{
			throw new IllegalArgumentException("preparationInterval out of range");
		}
		
		if (activationInterval <= 0)
		{
			throw new IllegalArgumentException("activationInterval out of range");
		}

		// queue and closure are inherited from TibrvEvent. No null checks are made, so a null
		// queue or transport fails with NullPointerException when its id is read for the native
		// create.
		this.queue = queue;
		this.closure = closure;
		this.transport = transport;
		this.callback = callback;
		this.groupName = groupName;
		this.weight = weight;
		this.activeGoal = activeGoal;
		this.heartbeatInterval = heartbeatInterval;
		this.preparationInterval = preparationInterval;
		this.activationInterval = activationInterval;
		
	    // When the encoded name is null, -1 is passed as the length instead of buf.length.
	    byte[] buf = Tibrv.encodeString(this.groupName);
        // The id is assigned only if the native create returns. A TibrvException leaves no usable
        // member.
        this.id = tibrvftMember_Create(
                this.queue.id,
                this.transport.id, 
                buf, 
                ((buf != null)?buf.length:-1),
                this.weight,
                this.activeGoal,
                this.heartbeatInterval,
                this.preparationInterval,
                this.activationInterval);
	}

    //--------------------------------------------------------------------
    // internal members

    private native int tibrvftMember_Create(
        int queue, 
        int transport, 
        byte[] groupName, 
        int length, 
        int weight,
        int activeGoal,
        double heartbeatInterval, 
        double preparationInterval, 
        double activationInterval)
        throws TibrvException;

    /**
     * <p>Deletes a TIB/Rendezvous fault-tolerant group member.</p>
     */
    private static native void tibrvftMember_Destroy(int id);

    /**
     * <p>Checks if the member is valid.</p>
     * @return <code>true</code> if the member is valid; otherwise
     *         <code>false</code> .
     */
    public boolean isValid()
    {
        // Asks the native layer whether this id still names a live object of the member type.
        return Tibrv.tibrv_IsValid(id, ID_TYPE_FT_MBR);
    }
	
    /**
     * <p>Deletes the underlying member object, thereby making the
     * member invalid.</p>
     */
    public void destroy() 
    {
        // The native destroy is skipped once the id no longer reports valid, so a second destroy
        // call does not reach it.
        if (isValid())
        {
            tibrvftMember_Destroy(this.id);
        }
    }
    
    /**
     * <p>Gets the transport of the member.</p>
     *
     * @return the transport of the member.
     */
    public TibrvTransport getTransport() 
    {
        return transport;
    }

    /**
     * <p>Gets the group name of the fault-tolerant group.</p>
     *
     * @return the group name of the fault-tolerant group.
     */
    public String getGroupName() 
    {
        return groupName;
    }

    /**
     * <p>Gets the active goal of the fault-tolerant group.</p>
     *
     * @return the active goal of the fault-tolerant group.
     */
    public int getActiveGoal() 
    {
        return activeGoal;
    }

    /**
     * <p>Gets the heartbeat interval of the fault-tolerant group.</p>
     *
     * @return the heartbeat interval of the fault-tolerant group.
     */
    public double getHeartbeatInterval() 
    {
        return heartbeatInterval;
    }

    /**
     * <p>Gets the preparation interval of the fault-tolerant group.</p>
     *
     * @return the preparation interval of the fault-tolerant group.
     */
    public double getPreparationInterval() 
    {
        return preparationInterval;
    }

    /**
     * <p>Gets the activation interval of the fault-tolerant group.</p>
     *
     * @return the activation interval of the fault-tolerant group.
     */
    public double getActivationInterval() 
    {
        return activationInterval;
    }

    /**
     * <p>Gets the weight of the fault-tolerant group member.</p>
     *
     * @return the weight of the fault-tolerant group member.
     */
    public int getWeight() 
    {
    	// Paired with the lock in setWeight so a reader sees the latest weight.
    	synchronized(this)
    	{
	        return weight;
    	}
    }

    /**<p>Sets the weight of the fault-tolerant group member.</p>
     * @param weight the new weight of the fault-tolerant group member.
     */
    public void setWeight(    // set the weight of this member
        int weight)     // new weight
    throws TibrvException 
    {
        // Accepts 0 to 65535 inclusive. The range check runs outside the lock.
        if ((weight < 0) || (weight > 65535))
        {
            throw new IllegalArgumentException("weight is out of range");
        }
        // The field and the native weight are updated under one lock, so concurrent setters cannot
        // leave them holding different values.
        synchronized(this)
        {
    	    this.weight = weight;
    	    tibrvftMember_SetWeight(id, this.weight);
        }
    }
    
    private static native void tibrvftMember_SetWeight(int id, int w)
        throws TibrvException;
    
    /**
     * <p>Fires the callback.</p>
     */
    void fire()
    {
    	// Takes no member id. It is read first, before any callback runs.
    	int action = getDispatchedAction();
    	
    	// The combined action is split into two callbacks, prepare first and then activate, so
    	// callbacks never receive PREPARE_AND_ACTIVATE from here.
    	if (action == PREPARE_AND_ACTIVATE)
    	{
    	    callback.onFtAction(this, groupName, PREPARE_TO_ACTIVATE);
    	    callback.onFtAction(this, groupName, ACTIVATE);
    	}
    	else
    	{
    	    callback.onFtAction(this, groupName, action);
    	}
    }
    
    private static native int getDispatchedAction();
}
