package com.tibco.tibrv;

/**
  * A fault-tolerant group member.
  *
  * <p> The member's callback is invoked with one of the actions
  * <code>PREPARE_TO_ACTIVATE</code>, <code>ACTIVATE</code> or
  * <code>DEACTIVATE</code>. Requires the native implementation.</p>
  */
public class TibrvFtMember extends TibrvEvent
{
    /**
      * Callback action: prepare to activate.
     */
    public static final int PREPARE_TO_ACTIVATE = 1;

    /**
      * Callback action: activate.
     */
    public static final int ACTIVATE            = 2;

    /**
      * Callback action: deactivate.
     */
    public static final int DEACTIVATE          = 3;

    /**
      * Advisory source name for fault tolerance.
     */
    public static final String ADV_SOURCE = "RVFT";

    private String _groupName            = null;
    private int    _weight               = 0;
    private int    _activeGoal           = 0;
    private double _heartbeatInterval    = 0.0;
    private double _preparationInterval  = 0.0;
    private double _activationInterval   = 0.0;
    /**
     * Cleared by destroy, so getTransport returns null afterwards.
     */
    private TibrvTransport _tport        = null;

    /**
      * Creates a new fault-tolerant group member.
      *
      * @param queue the queue to use for events.
     * @param callback a callback object.
     * @param tport the transport; must be a TibrvRvdTransport.
     * @param groupName the name of the FT group.
     * @param weight the weight of the group member (1-65535).
     * @param activeGoal the active goal of the group (1-65535).
     * @param heartbeatInterval the heartbeat interval; must be positive.
      * @param preparationInterval the preparation interval; must not be negative.
      * @param activationInterval the activation interval; must be positive.
      * @param closure closure data for the member.
     * @throws TibrvException The native implementation is not used, or the transport or queue is invalid.
     * @throws IllegalArgumentException A parameter is null or out of range.
    */
    public TibrvFtMember(TibrvQueue queue, TibrvFtMemberCallback callback, 
                    TibrvTransport tport, String groupName, int weight, 
                    int activeGoal, double heartbeatInterval, 
                    double preparationInterval, double activationInterval, 
                    Object closure)
    throws TibrvException
    {
        TibrvImpl        impl       = Tibrv._impl;

        // Checked before any argument, so a non-native library reports this even when the
        // arguments are bad.
        if (!Tibrv.isNativeImpl())
            throw new TibrvException("Native implementation required", 27);

        if (queue == null)
            throw new IllegalArgumentException("queue is null");

        if (callback == null)
            throw new IllegalArgumentException("callback is null");

        if (tport == null)
            throw new IllegalArgumentException("transport is null");

        if (groupName == null)
            throw new IllegalArgumentException("groupName is null");

        // The constructor needs a weight of at least 1, while setWeight also accepts 0.
        if ((weight < 1) || (weight > 65535))
            throw new IllegalArgumentException("weight is out of range");

        if ((activeGoal < 1) || (activeGoal > 65535))
            throw new IllegalArgumentException("activeGoal is out of range");
       
        // Heartbeat and activation intervals must be strictly positive. A preparation interval of
        // 0.0 is allowed.
        if (heartbeatInterval <= 0.0)
            throw new IllegalArgumentException("heartbeatInterval out of range");
           
        if (preparationInterval < 0.0)
            throw new IllegalArgumentException("preparationInterval out of range");
           
        if (activationInterval <= 0.0)
            throw new IllegalArgumentException("activationInterval out of range");

        // Library and handle checks come after argument checks, so bad arguments are reported even
        // on a closed library.
        Tibrv.checkValid();
        if (impl == null)
            throw new TibrvException(4);

        // Rejected before the cast below, which relies on the transport having a native transport
        // implementation.
        if (!(tport instanceof TibrvRvdTransport))
            throw new TibrvException("TibrvRvdTransport is required", 2);

        TibrvImplTPortC ptport = (TibrvImplTPortC)tport._impl;

        if ((tport.isValid() == false) || (ptport == null))
            throw new TibrvException(2);

        TibrvImplQueue pQueue = queue._impl;
        if ((queue.isValid() == false) || (pQueue == null))
            throw new TibrvException(62);

        // Fields are stored before natCreate. If it throws, they are filled in but the member is
        // never registered or marked valid.
        _queue              = queue;
        _callback           = callback;
        _tport              = tport;
        _groupName          = groupName;
        _closure            = closure;
        _weight             = weight;
        _activeGoal         = activeGoal;
        _heartbeatInterval  = heartbeatInterval;
        _preparationInterval = preparationInterval;
        _activationInterval = activationInterval;

        // The group name is converted with the default string encoding before it crosses to native
        // code.
        natCreate(ptport._handle, ((TibrvImplQueueC)pQueue)._handle,
                  TibrvMsg.defStringToBytes(_groupName), 
                  _weight, _activeGoal, _heartbeatInterval, 
                  _preparationInterval, _activationInterval);

        impl.register(this);
        // Marked valid only after native creation and registration both succeed.
        _valid = true;
    }

    /**
      * Destroys this FT group member.
      */
    public void destroy()
    {
        destroyImpl();
    }
    
    protected final void destroyImpl()
    {
        TibrvImpl impl;

        try
        {
            boolean doEvent = false;

            synchronized (_lock)
            {
                impl = Tibrv._impl;

                // When the library is already closed this throws, the outer catch swallows it, and
                // destroy does nothing.
                Tibrv.checkValid();

                if (impl == null)
                    return;

                // Second and later calls stop here.
                if (!_valid)
                    return;

                // References are cleared under the lock, so invoke sees a null callback after
                // destroy and skips it.
                _valid   = false;
                _queue   = null;
                _tport   = null;
                _callback = null;
                
                doEvent  = true;
            }

            if (doEvent)
            {
                try
                {
                    // Unregistered before the native destroy. A failing natDestroy is ignored, and
                    // super.destroy still runs.
                    if (impl != null)
                        impl.unregister(this);

                    natDestroy();
                }
                catch (TibrvException ex)
                {
                }

                super.destroy();
            }
        }
        catch (TibrvException ex)
        {
            // do nothing
        }
    }

    /**
      * Accesses the queue.
     * @return The queue associated with this member.
     */
    public TibrvQueue getQueue()
    {
        return super.getQueue();
    }
    
    /**
      * Accesses the transport.
     * @return The transport associated with this member.
     */
    public TibrvTransport getTransport()
    {
        return _tport;
    }

    /**
      * Accesses the FT group name.
     * @return the FT group name passed to the constructor.
     */
    public String getGroupName()
    {
        return _groupName;
    }
    
    /**
      * Accesses the active goal.
     * @return the active goal passed to the constructor.
     */
    public int getActiveGoal()
    {
        return _activeGoal;
    }
    
    /**
      * Accesses the heartbeat interval.
     * @return the heartbeat interval passed to the constructor.
     */
    public double getHeartbeatInterval()
    {
        return _heartbeatInterval;
    }
    
    /**
      * Accesses the preparation interval.
     * @return the preparation interval passed to the constructor.
     */
    public double getPreparationInterval()
    {
        return _preparationInterval;
    }

    /**
      * Accesses the activation interval.
     * @return the activation interval passed to the constructor.
     */
    public double getActivationInterval()
    {
        return _activationInterval;
    }

    /**
      * Accesses the FT weight value.
      * 
      * @note This method is reentrant.
     * @return the group weight value.
     */
    public int getWeight()
    {
        return _weight;
    }

    /**
      * Sets the fault-tolerant weight (0-65535).
     */    
    public void setWeight(int weight)
    throws TibrvException
    {
        // Range 0-65535 here, one wider at the bottom than the constructor allows.
        if ((weight < 0) || (weight > 65535))
            throw new IllegalArgumentException("weight is out of range");

        // No validity check here. _weight changes only after natSetWeight succeeds, so a failed
        // call keeps the old value.
        synchronized (_lock)
        {
            natSetWeight(weight);
            _weight = weight;
        }
    }
    
    private TibrvFtMember() throws TibrvException {}

    private void invoke(int action)
    {
        // The callback is read once. Null, as after destroy, means the action is dropped.
        Object            closure  = _callback;
        
        if ((closure == null) || !(closure instanceof TibrvFtMemberCallback))
            return;

        ((TibrvFtMemberCallback)closure).onFtAction(this, _groupName, action);
    }

    /**
     * phandle and qhandle are the native handles of the transport and queue checked in the
     * constructor.
     */
    private native void natCreate(int phandle, int qhandle, byte[] groupName, 
                                  int weight, int activeGoal, 
                                  double heartbeatInterval, 
                                  double preparationInterval, 
                                  double activationInterval)
    throws TibrvException;

    private native void natDestroy()
    throws TibrvException;

    private native void natSetWeight(int weight)
    throws TibrvException;
}
