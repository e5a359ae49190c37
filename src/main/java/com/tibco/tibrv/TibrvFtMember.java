package com.tibco.tibrv;

/**
* <p>TibrvFtMember is a member of a fault tolerance group. It participates in
* the fault tolerance protocol as a possible active member, and reports the
* actions for its group (PREPARE_TO_ACTIVATE, ACTIVATE, DEACTIVATE) through the
* onFtAction() callback.</p>
*
* <p>The weight of a member can be changed with setWeight().</p>
*/
public class TibrvFtMember extends TibrvEvent {
    /**
     * Advisory source of fault tolerance advisories.
     */
    public static final String  ADV_SOURCE = "RVFT"; //$NON-NLS-1$

    /**
     * Action telling the application to prepare to become active.
     */
    public static final int PREPARE_TO_ACTIVATE = 1;

    /**
     * Action telling the application that it is now active.
     */
    public static final int ACTIVATE            = 2;

    /**
     * Action telling the application that it is no longer active.
     */
    public static final int DEACTIVATE          = 3;

    private String          _groupName          = null;
    private int             _weight             = 0;
    private int             _activeGoal         = 0;
    private double          _heartbeatInterval  = 0;
    private double          _preparationInterval= 0;
    private double          _activationInterval = 0;
    private TibrvTransport  _tport              = null;

    TibrvFtMemberCallback   _callback           = null;

    /**
     * Constructor
     *
     * @param queue       queue on which dispatching is performed
     * @param callback    reference to callback object.
     * @param transport   transport object to use
     * @param groupName   name of the fault tolerance group
     * @param weight      weight for this member in the group (1 to 65535)
     * @param activeGoal  number of members which should be active (1 to 65535)
     * @param heartbeatInterval   heartbeat interval, in seconds
     * @param preparationInterval preparation interval, in seconds
     * @param activationInterval  activation interval, in seconds
     * @param closure     any application-defined data
     * @throws TibrvException  can not create object
     */
    public TibrvFtMember(
        TibrvQueue        queue,
        TibrvFtMemberCallback callback,
        TibrvTransport    transport,
        String            groupName,
        int               weight,
        int               activeGoal,
        double            heartbeatInterval,
        double            preparationInterval,
        double            activationInterval,
        Object            closure) throws TibrvException
    {
        // check native implementation required
        if (!Tibrv.isNativeImpl()) {
            // Fault tolerance exists only in the native library, so construction fails with the
            // library load error attached.
            throw new TibrvException(
                "Native implementation required",  //$NON-NLS-1$
                 27, Tibrv.getLoadLibException());
        }

        // check parameters
        if (queue == null)
            throw new IllegalArgumentException("queue is null"); //$NON-NLS-1$
        if (callback == null)
            throw new IllegalArgumentException("callback is null"); //$NON-NLS-1$
        if (transport == null)
            throw new IllegalArgumentException("transport is null"); //$NON-NLS-1$
        if (groupName == null)
            throw new IllegalArgumentException("groupName is null"); //$NON-NLS-1$
        // The constructor requires at least 1, but setWeight also accepts 0.
        if (weight < 1 || weight > 65535)
            throw new IllegalArgumentException("weight is out of range"); //$NON-NLS-1$
        if (activeGoal < 1 || activeGoal > 65535)
            throw new IllegalArgumentException("activeGoal is out of range"); //$NON-NLS-1$
        if (heartbeatInterval <= 0)
            throw new IllegalArgumentException("heartbeatInterval out of range"); //$NON-NLS-1$
        // The preparation interval may be 0, while the heartbeat and activation intervals must be
        // positive.
        if (preparationInterval < 0)
            throw new IllegalArgumentException("preparationInterval out of range"); //$NON-NLS-1$
        if (activationInterval <= 0)
            throw new IllegalArgumentException("activationInterval out of range"); //$NON-NLS-1$

        // check current state
        TibrvImpl impl = Tibrv._impl;
        // Argument checks come first, so bad arguments throw IllegalArgumentException even when
        // Tibrv is closed.
        Tibrv.checkValid();
        if (impl == null) {
            throw new TibrvException(TibrvStatus.NOT_INITIALIZED);
        }

        // check transport
        if (!(transport instanceof TibrvRvdTransport))
            throw new TibrvException("TibrvRvdTransport is required", //$NON-NLS-1$
                                       2);
        // natCreate needs the native handles of the transport and the queue, so both must be live
        // here. The cast relies on the rvd check above.
        TibrvImplTPortC tportImpl = (TibrvImplTPortC)transport._impl;
        if (!transport.isValid() || tportImpl == null) {
            throw new TibrvException(TibrvStatus.INVALID_TRANSPORT);
        }

        // check queue
        TibrvImplQueue queueImpl = queue._impl;
        if (!queue.isValid() || queueImpl == null) {
            // can not create object using a destroyed queue
            throw new TibrvException(TibrvStatus.INVALID_QUEUE);
        }

        // initialize
        _queue              = queue;
        // Fields are filled before the native create. If natCreate throws, _valid stays false and
        // the member is never registered.
        _callback           = callback;
        _tport              = transport;
        _groupName          = groupName;
        _closure            = closure;
        _weight             = weight;
        _activeGoal         = activeGoal;
        _heartbeatInterval  = heartbeatInterval;
        _preparationInterval= preparationInterval;
        _activationInterval = activationInterval;

        // create native object
        natCreate(
            tportImpl._handle,
            ((TibrvImplQueueC)queueImpl)._handle,
            TibrvMsg.defStringToBytes(_groupName),
            _weight, _activeGoal,
            _heartbeatInterval, _preparationInterval, _activationInterval);

        // success
        impl.register(this);
        _valid = true;
    }

    /**
     * Destroy member.
     *
     */
    public void destroy() {
        destroyImpl();
    }

    /** do not use; used internally by destroy(). */
    final protected void destroyImpl(){
        try {
            TibrvImpl impl;

            // enter sync
            synchronized (_lock) {
                // check current state
                impl = Tibrv._impl;
                Tibrv.checkValid();
                if (impl == null)
                    return;
                if (!_valid)
                    return;

                _valid = false;
                // After destroy, getQueue and getTransport return null, and invoke() skips actions
                // because _callback is null.
                _queue = null;
                _tport = null;
                _callback = null;
            }

            try {
                if (impl != null)
                    impl.unregister(this);
                natDestroy();
            } catch (TibrvException e) {
                // ignored; the member is already marked invalid
            }

            // The native pointer is dropped last, after natDestroy.
            super.destroy();
        } catch (TibrvException e) {
            // Tibrv is not valid; nothing to destroy
        }
    }

    /**
     * Retrieve the queue that this object is attached to.
     *
     * @return queue the queue this object is attached to.
     */
    public TibrvQueue getQueue() {
        return super.getQueue();
    }

    /**
     * Retrieve the transport
     *
     * @return TibrvTransport the transport object associated with this member
     */
    public TibrvTransport getTransport() {
        return _tport;
    }

    /**
     * Retrieve the process group name
     *
     * @return group the name of the process group which this member belongs to
     */
    public String getGroupName() {
        return _groupName;
    }

    /**
     * Retrieve the active goal, which is an attribute of the member.
     *
     * @return int   the active goal of this member
     */
    public int getActiveGoal() {
        return _activeGoal;
    }

    /**
     * Retrieve the heartbeat interval, which is an attribute of the member.
     *
     * @return double   the heartbeat interval of this member
     */
    public double getHeartbeatInterval() {
        return _heartbeatInterval;
    }

    /**
     * Retrieve the preparation interval, which is an attribute of the member.
     *
     * @return double   the preparation interval of this member
     */
    public double getPreparationInterval() {
        return _preparationInterval;
    }

    /**
     * Retrieve the activation interval, which is an attribute of the member.
     *
     * @return double   the activation interval of this member
     */
    public double getActivationInterval() {
        return _activationInterval;
    }

    /**
     * Retrieve the latest weight set for this member in the process group.
     *
     * @return int    the weight for this member
     */
    public int getWeight() {
        return _weight;
    }

    /**
     * Change the weight of this member in the process group dynamically.
     *
     * @param  weight the new weight set.
     * @throws TibrvException  can not set weight.
     */
    public void setWeight(int weight) throws TibrvException {
        // Accepts 0, unlike the constructor's range of 1 to 65535.
        if (weight < 0 || weight > 65535)
            throw new IllegalArgumentException("weight is out of range"); //$NON-NLS-1$

        // enter sync
        synchronized (_lock) {
            natSetWeight(weight);
            // The cached weight changes only after the native call succeeds.
            _weight = weight;
        }
    }

    // private no-arg constructor, not used by callers
    private TibrvFtMember() throws TibrvException {}

    // callback (do not use)
    private void invoke(int action) {
        // route
        if (_callback != null) {
            _callback.onFtAction(this, _groupName, action);
        }
    }

    // /////////////////////////////////////////////////////////////////
    // native methods

    private native void natCreate(
        int transport, int queue, byte[] groupBytes, int weight, int actGoal, double heartbeatInt,
        double prepInt, double actInt) throws TibrvException;

    private native void natDestroy() throws TibrvException;

    private native void natSetWeight(int weight) throws TibrvException;
}
