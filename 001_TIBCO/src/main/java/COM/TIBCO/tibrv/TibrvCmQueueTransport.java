package com.tibco.tibrv;

/**
 * A Distributed Certified Message (Distributed CM) queue transport.
 *
 * <p> Requires the native implementation.  Sending, requests, replies,
 * inboxes and the ledger and relay agent operations of
 * <code>TibrvCmTransport</code> are not permitted on this transport.
 *
 * @see TibrvCmTransport
 *
 */
public class TibrvCmQueueTransport extends TibrvCmTransport
{
    /*---------------------------------------------------------------------
    * Static Members
    *--------------------------------------------------------------------*/
    public static final double DEFAULT_COMPLETE_TIME    = 0;
    public static final int    DEFAULT_WORKER_WEIGHT    = 1;
    public static final int    DEFAULT_WORKER_TASKS     = 1;
    public static final int    DEFAULT_SCHEDULER_WEIGHT = 1;
    public static final double DEFAULT_SCHEDULER_HEARTBEAT  = 1.0;
    public static final double DEFAULT_SCHEDULER_ACTIVATION = 3.5;

    /*---------------------------------------------------------------------
    * Private members
    *--------------------------------------------------------------------*/
    private double         _completeTime   = DEFAULT_COMPLETE_TIME;            
    /**
     * Cached copies of the values last accepted by the native layer; the getters return these and
     * never query native state.
     */
    private int            _workerWeight   = DEFAULT_WORKER_WEIGHT;
    private int            _workerTasks    = DEFAULT_WORKER_TASKS;

    /*---------------------------------------------------------------------
    * Public methods
    *--------------------------------------------------------------------*/
    /** 
     * Creates a Distributed CM queue transport object using the default
     * options, see above constants.
     * 
     * @param transport The transport through which CM messages are sent and received.
     * @param cmName The Distributed CM name.
     *
     * @throws TibrvException The transport is invalid or could not be created.
     *
     * @throws IllegalArgumentException One or more of the parameters is invalid.
     *
     */
    public TibrvCmQueueTransport(TibrvRvdTransport transport, String cmName)
        throws TibrvException
    {
        // DEFAULT_COMPLETE_TIME is not passed at creation; the complete time stays at the field
        // default until setCompleteTime is called.
        _create(transport, cmName, 
                DEFAULT_WORKER_WEIGHT, 
                DEFAULT_WORKER_TASKS, 
                DEFAULT_SCHEDULER_WEIGHT,
                DEFAULT_SCHEDULER_HEARTBEAT,
                DEFAULT_SCHEDULER_ACTIVATION);
    }

    /**
     * Creates a Distributed CM queue transport object with the given
     * worker and scheduler options.
     *
     * @param transport The transport through which CM messages are sent and received.
     * @param cmName The Distributed CM name.
     * @param workerWeight The worker weight; must not be negative.
     * @param workerTasks The worker tasks; must not be negative.
     * @param schedulerWeight The scheduler weight, in the range 0..65535.
     * @param schedulerHeartbeat The scheduler heartbeat interval.
     * @param schedulerActivation The scheduler activation interval.
     *
     * @throws TibrvException The transport is invalid or could not be created.
     *
     * @throws IllegalArgumentException One or more of the parameters is invalid.
     *
     * @see #DEFAULT_COMPLETE_TIME
     *
     */
    public TibrvCmQueueTransport(TibrvRvdTransport transport, String cmName,
                                  int workerWeight, int workerTasks,
                                  int schedulerWeight,
                                  double schedulerHeartbeat, 
                                  double schedulerActivation)
        throws TibrvException
    {
        _create(transport, cmName, workerWeight, workerTasks,
                schedulerWeight,  schedulerHeartbeat, schedulerActivation);
    }

    /**
     * All parameter checks run before any native object exists, so an IllegalArgumentException
     * leaves nothing to clean up. Zero is accepted for both worker values and for schedulerWeight,
     * whose upper bound is 65535.
     */
    private void _create(TibrvRvdTransport transport, String cmName,
                        int workerWeight, int workerTasks,
                        int schedulerWeight,
                        double schedulerHeartbeat, 
                        double schedulerActivation)
        throws TibrvException
    {
        if (cmName == null) {
            throw new IllegalArgumentException("cmName is null");
        }
        if (transport == null) {
            throw new IllegalArgumentException("transport is null");
        }
        if (workerWeight < 0) {
            throw new IllegalArgumentException("negative workerWeight");
        }
        if (workerTasks < 0) {
            throw new IllegalArgumentException("negative workerTasks");
        }
        if (schedulerWeight < 0 || schedulerWeight > 65535) {
            throw new IllegalArgumentException("schedulerWeight out of range");
        }

        // Tibrv._impl is read before the validity checks, but a null instance is reported only
        // after Tibrv and the transport have both passed their checks.
        TibrvImpl instance = Tibrv._impl;
        Tibrv.checkValid();
        transport.checkValid();
                
        if (instance == null) 
            throw new TibrvException(4);

        // This transport has no non-native form; the check fails before _impl is assigned.
        if (!Tibrv.isNativeImpl()) {
            String excMsg = "Must use native implementation";
            throw new TibrvException(excMsg, 27);
        }
        _impl = new TibrvImplCmTPortC();
        // The order is positional and must match what createCMDist reads: transport, name, three
        // Integers (worker weight, worker tasks, scheduler weight), then two Doubles (heartbeat,
        // activation).
        Object[] args = new Object[7];
        args[0] = transport;
        args[1] = cmName;
        args[2] = new Integer(workerWeight);
        args[3] = new Integer(workerTasks);
        args[4] = new Integer(schedulerWeight);
        args[5] = new Double(schedulerHeartbeat);
        args[6] = new Double(schedulerActivation);
        ((TibrvImplCmTPortC)_impl).createCMDist(this, args);

        // Fields are set and _valid turned on only after createCMDist returns. If it throws, the
        // object stays invalid and is never registered with the instance.
        _tport                = transport;
        _cmName               = cmName;
        _workerWeight         = workerWeight;
        _workerTasks          = workerTasks;
        _valid                = true;
        instance.register(this);
    }

    /** 
     * Return the validity of this transport.
     */ 
    public boolean isValid()
    {
        return super.isValid();
    }

    /** 
     * Destroy this transport.
     */ 
    public void destroy()
    {
        super.destroy();
    }

    /** 
     * Get the underlying TibrvRvdTransport transport object associated with
     * this transport.
     *
     * @return The underlying TibrvRvdTransport object that this
     * transport is bound to.
     *
     */ 
    public TibrvRvdTransport getTransport()
    {
        // getTransport and getName are inherited without the queue-transport check, so they stay
        // usable here. Most other TibrvCmTransport getters throw IllegalStateException.
        return super.getTransport();
    }

    /**
     * Get the Distributed CM name.
     *
     * @return String - This transport's Distributed CM name.
     *
     */
    public String getName()
    {
        return super.getName();
    }

    /**
     * Set the worker complete time.
     */
    public void setCompleteTime(double completeTime)
        throws TibrvException
    {
        // The native value is set first; the cached field changes only if that call returns, so
        // after a failure the getter still reports the previous value.
        synchronized (_lock) {
            checkValid();
            TibrvImplCmTPortC implObj = (TibrvImplCmTPortC)_impl;
            implObj.cmdSetCompleteTime(completeTime);
            _completeTime = completeTime;
        }
    }

    /**
     * Returns the worker complete time.
     */
    public double getCompleteTime()
    {
        return _completeTime;
    }

    /**
     * Set the worker weight.
     */
    public void setWorkerWeight(int workerWeight)
        throws TibrvException
    {
        synchronized (_lock) {
            checkValid();
            TibrvImplCmTPortC implObj = (TibrvImplCmTPortC)_impl;
            implObj.cmdSetWorkerWeight(workerWeight);
            _workerWeight = workerWeight;
        }
    }

    /**
     * Returns the worker weight.
     */
    public int getWorkerWeight()
    {
        return _workerWeight;
    }

    /**
     * Set the worker tasks.
     */
    public void setWorkerTasks(int workerTasks)
        throws TibrvException
    {
        synchronized (_lock) {
            checkValid();
            TibrvImplCmTPortC implObj = (TibrvImplCmTPortC)_impl;
            implObj.cmdSetWorkerTasks(workerTasks);
            _workerTasks = workerTasks;
        }
    }

    /**
     * Returns the worker tasks.
     */
    public int getWorkerTasks()
    {
        return _workerTasks;
    }

    /*---------------------------------------------------------------------
    * Internal methods
    *--------------------------------------------------------------------*/
    private TibrvCmQueueTransport()
        throws TibrvException
    {
	// Leaves _impl, _tport and _valid unset, so this object cannot be used as a transport.
	Tibrv.checkValid();
    }

}
