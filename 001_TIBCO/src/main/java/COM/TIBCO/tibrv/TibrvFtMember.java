/*
 * Joins a fault-tolerant group through the native library and forwards the library's actions to a
 * TibrvFtMemberCallback. The constructor validates the arguments, the library state, the transport
 * (a valid TibrvRvdTransport backed by a native transport) and the queue, stores the settings,
 * calls natCreate with the native handles, registers with Tibrv._impl, and only then marks itself
 * valid. destroyImpl reverses this under _lock, and setWeight changes the weight both natively and
 * in the cached field.
 */
package com.tibco.tibrv;

/** Fault tolerant process group membership.
 */
public class TibrvFtMember extends TibrvEvent
{
    public static final String ADV_SOURCE = "RVFT";

    /**
     * Named action codes; invoke passes its int argument to onFtAction unchanged and does not
     * check it against these.
     */
    public static final int PREPARE_TO_ACTIVATE = 1;
    public static final int ACTIVATE = 2;
    public static final int DEACTIVATE = 3;

    /**
     * The fields below cache the constructor arguments; the three intervals are stored and passed
     * on without any range check.
     */
    private String _groupName;

    private int _weight;
    private int _activeGoal;
    private double _heartbeatInterval;
    private double _preparationInterval;
    private double _activationInterval;

    private TibrvTransport _tport;

    /* Private constructor
     */
    private TibrvFtMember()
        throws TibrvException
    {
    }

    // constructors
    public TibrvFtMember(TibrvQueue queue,
                         TibrvFtMemberCallback callback,
                         TibrvTransport tport,
                         String groupName,
                         int weight,
                         int activeGoal,
                         double heartbeatInterval,
                         double preparationInterval,
                         double activationInterval,
                         Object closure)
        throws TibrvException
    {
        // The native check comes before the argument checks, so a null argument under a non-native
        // implementation still yields TibrvException, not IllegalArgumentException.
        if (!Tibrv.isNativeImpl())
        {
            throw new TibrvException("Native implementation required", 27);
        }

        if (queue == null)
        {
            throw new IllegalArgumentException("queue is null");
        }
        if (callback == null)
        {
            throw new IllegalArgumentException("callback is null");
        }
        if (tport == null)
        {
            throw new IllegalArgumentException("transport is null");
        }
        if (groupName == null)
        {
            throw new IllegalArgumentException("groupName is null");
        }
        // Weight and active goal must fit in 16 unsigned bits: 0 and 65535 pass, while -1 and
        // 65536 throw.
        if (weight < 0 || weight > 0xFFFF)
        {
            throw new IllegalArgumentException("weight is out of range");
        }
        if (activeGoal < 0 || activeGoal > 0xFFFF)
        {
            throw new IllegalArgumentException("activeGoal is out of range");
        }

        TibrvImpl impl = Tibrv._impl;

        Tibrv.checkValid();

        if (impl == null)
        {
            throw new TibrvException(4);
        }
        if (!(tport instanceof TibrvRvdTransport))
        {
            throw new TibrvException("TibrvRvdTransport is required", 2);
        }

        // native transport implementation
        TibrvImplTPortC ttport = (TibrvImplTPortC) tport._impl;
        if (!tport.isValid() || ttport == null)
        {
            throw new TibrvException(2);
        }
        
        TibrvImplQueue tqueue = queue._impl;
        if (!queue.isValid() || tqueue == null)
        {
            throw new TibrvException(62);
        }

        // The fields are set before natCreate; if natCreate throws, they stay set but _valid
        // remains false and the object is never registered.
        _queue      = queue;
        _callback   = callback;
        _tport      = tport;
        _groupName  = groupName;
        _closure    = closure;
        _weight     = weight;
        _activeGoal = activeGoal;
        _heartbeatInterval = heartbeatInterval;
        _preparationInterval = preparationInterval;
        _activationInterval = activationInterval;
        
        // The group name is converted with TibrvMsg.defStringToBytes before it crosses into native
        // code, and the native transport and queue handles are passed in place of the Java
        // objects.
        natCreate(ttport._handle, 
                  ((TibrvImplQueueC)tqueue)._handle, 
                  TibrvMsg.defStringToBytes(_groupName), 
                  _weight, 
                  _activeGoal, 
                  _heartbeatInterval, 
                  _preparationInterval,
                  _activationInterval);
                  
        // Because _valid is set last, TibrvEvent.fire and invoke ignore this member until creation
        // and registration have both succeeded.
        impl.register(this);
        _valid = true;
    }

    /** Destroys the member.
    */
    public void destroy()
    {
        destroyImpl();
    }

    /**
     * If Tibrv.checkValid throws, the outer catch swallows it and the member is left untouched and
     * still marked valid.
     */
    protected final void destroyImpl()
    {
        TibrvImpl impl;
        boolean doit = false;

        try
        {
	        synchronized(_lock)
	        {
	            impl = Tibrv._impl;
	            Tibrv.checkValid();
	
	            if (impl == null)     // can't get impl: don't destroy
		            return;

	            if (!_valid)    // already destroyed
		            return;
	
	            // Clearing the flag and the references inside _lock makes a second or concurrent
	            // destroy return early, and makes getQueue, getTransport and invoke see null
	            // afterwards.
	            _valid = false; // must be set before natDestroy
	            _queue = null;
	            _tport = null;
	            _callback = null;
	            doit = true;
	        }
	
	        if (!doit)          // already destroyed
	            return;

            // Unregistering and natDestroy run outside _lock and their failures are ignored, so
            // destroy never reports an error.
            try
            {
                if (impl != null)
                    impl.unregister(this);
                
                natDestroy();
            }
            catch (TibrvException e) { }

            super.destroy();
        }
        catch (TibrvException e)
        { }
    }

    /** Return the queue associated with this member.
     *
     *  @return the queue that is associated with this member.
     *
     */
    public TibrvQueue getQueue()
    {
        return super.getQueue();
    }

    /** Return the transport associated with this member.
     *
     *  @return the transport that is associated with this member.
     *
     */
    public TibrvTransport getTransport()
    {
        return _tport;
    }

    /** Return the group name.
     *
     *  @return the group name.
     *
     */
    public String getGroupName()
    {
        return _groupName;
    }

    /** Return the active goal.
     *
     *  @return the active goal.
     *
     */
    public int getActiveGoal()
    {
        return _activeGoal;
    }
    
    /** Return the heart beat interval.
     *
     *  @return the heart beat interval.
     *
     */
    public double getHeartbeatInterval()
    {
        return _heartbeatInterval;
    }
    
    /** Return the prepare interval.
     *
     *  @return the prepare interval.
     *
     */
    public double getPreparationInterval()
    {
        return _preparationInterval;
    }
    
    /** Return the activation interval.
     *
     *  @return the activation interval.
     *
     */
    public double getActivationInterval()
    {
        return _activationInterval;
    }
    
    /** Return the weight.
     *
     *  @return the weight.
     *
     */
    public int getWeight()
    {
        return _weight;
    }

    /** Set the weight.
     *
     *  @param weight the weight.
     *
     */
    public void setWeight(int weight)
        throws TibrvException
    {
        // The range is checked before _lock is taken, and natSetWeight runs before the field is
        // updated, so if it throws, _weight keeps its old value.
        if (weight < 0 || weight > 0xFFFF)
        {
            throw new IllegalArgumentException("weight is out of range");
        }
        
        synchronized(_lock)
        {
            natSetWeight(weight);
            _weight = weight;
        }
    }

    /**
     * Reads _callback once into a local, so a concurrent destroy that nulls the field cannot break
     * the check-then-call; once destroy has run, no callback is made.
     */
    private void invoke(int action)
    {
        Object callback = _callback;

        if (callback != null && callback instanceof TibrvFtMemberCallback)
            ((TibrvFtMemberCallback)callback).onFtAction(this, _groupName, action);
    }

    // ------------------------- JNI native methods -------------------------

    private native void natCreate(int tportHandle, int queueHandle, byte[] group, 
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
