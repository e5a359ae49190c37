package com.tibco.tibrv;

import java.util.Vector;

/**
 * <p><code>TibrvQueue</code> is a container for
 * {@link TibrvDispatchable events}.
 * Queues can be grouped by {@link TibrvQueueGroup queue groups}.</p>
 *
 * @see com.tibco.tibrv.TibrvQueueGroup
 * @see com.tibco.tibrv.TibrvDispatchable
 */
public class TibrvQueue implements TibrvDispatchable {
    /**
     * <p>Use No Discard policy for the queue.</p>
     *
     * @see #setLimitPolicy(int, int, int)
     */
    public static final int DISCARD_NONE  = 0;

    /**
     * <p>Use New Discard policy for the queue.</p>
     *
     * @see #setLimitPolicy(int, int, int)
     */
    public static final int DISCARD_NEW   = 1;

    /**
     * <p>Use First Discard policy for the queue.</p>
     *
     * @see #setLimitPolicy(int, int, int)
     */
    public static final int DISCARD_FIRST = 2;

    /**
     * <p>Use Last Discard policy for the queue.</p>
     *
     * @see #setLimitPolicy(int, int, int)
     */
    public static final int DISCARD_LAST  = 3;

    /**
     * Same value as DISCARD_NONE.
     */
    public static final int DEFAULT_POLICY   = 0;

    public static final int DEFAULT_PRIORITY = 1;

    /**
     * The only negative timeout that timedDispatch accepts.
     */
    public static final double WAIT_FOREVER = -1.0;

    public static final double NO_WAIT = 0.0;

    /*-----------------------------------------------------------------------
     instance members
    -----------------------------------------------------------------------*/

    protected TibrvImplQueue _impl = null;
    /**
     * Guards _valid, _impl and _groups. destroyImpl notifies it once teardown has finished.
     */
    protected Object         _lock = new Object();
    protected boolean        _default = false;
    protected boolean        _valid = false;
    protected String         _name = "tibrvQueue";
    protected Vector         _groups = null;
    protected int            _eventCount = 0;

   /*-----------------------------------------------------------------------
    static members
   -----------------------------------------------------------------------*/

    private static final String _implName = "TibrvImplQueue";
    public static final String DEFAULT_NAME = "Default Queue";

    /*-----------------------------------------------------------------------
     construction
    -----------------------------------------------------------------------*/

    /**
     * Creates a new queue object.
     * 
     * @throws TibrvException if not initialized or impl is invalid.
     */
    public TibrvQueue() throws TibrvException {
        init(false);
    }

    // construction of the default (process-wide) queue
    TibrvQueue(boolean isDefault) throws TibrvException {
        // Refuses a second default queue once Tibrv already reports one.
        if (isDefault && Tibrv.defaultQueue() != null) {
            throw new TibrvException("Can not create second default queue",
                                     TibrvStatus.NOT_PERMITTED);
        }
        init(true /* default queue */);
    }

    /**
     * The queue becomes valid only after the implementation is created and registered. If either
     * step throws, the queue stays invalid.
     */
    private final void init(boolean isDefault) throws TibrvException {
        // this statement checks validity
        TibrvImpl defaultImpl=Tibrv._impl;

        Tibrv.checkValid();

        _default = isDefault;

        if (isDefault) _name = DEFAULT_NAME;

        _impl = (TibrvImplQueue) Tibrv.createObjectImpl(_implName);

        // queue is registered to the implementation layer
        _impl.create(this);
        defaultImpl.register(this);
        _valid=true;
    }

    /*-----------------------------------------------------------------------
     lifetime management
    -----------------------------------------------------------------------*/

    /**
     * Return current validity of the queue.
     *
     * @return true if created and not yet destroyed.
     *
     * @see #destroy()
     */
    public final boolean
    isValid() {
        return _valid;
    }

    /**
     * @return true if default queue instance.
     */
    public final boolean
    isDefault() {
        return _default;
    }

    /**
     * Destroys the queue and removes it from any queue groups
     * that contain it.<p>
     *
     * @throws IllegalStateException if this is the default queue.
     */
    public void
    destroy() {
        // Only the public path refuses the default queue. destroyImpl has no such check, so
        // internal callers can tear it down.
        if (_default) {
            throw new IllegalStateException("Can not destroy default queue");
        }
        destroyImpl();
    }

    /**
     * Repeated calls return at the _valid check, so teardown runs at most once. The flag is
     * cleared and the implementation detached under the lock, so accessors fail at once.
     * Ungrouping, unregistering and destroying the implementation then run outside the lock. Any
     * TibrvException is swallowed.
     */
    protected final void
    destroyImpl() {
        TibrvImplQueue impl;
        TibrvImpl defaultTibrv;
        boolean ok = false;
        
        try {
            synchronized(_lock) {
                if (! _valid) return;
                _valid = false;
                defaultTibrv = Tibrv._impl;
                Tibrv.checkValid();
                ok = true;
                impl = _impl;
                _impl = null;
            }
            if (ok) {
                // Groups are detached before the implementation is destroyed.
                ungroup();  // if it belongs to some queue groups, remove them
                if (defaultTibrv != null) defaultTibrv.unregister(this);
                if (impl != null) impl.destroy();
                if (defaultTibrv != null) defaultTibrv.destroyQueueEvents(this);
                // Wakes any thread waiting on _lock so it can see the queue is gone.
                synchronized (_lock) { _lock.notifyAll(); }
            }
        } catch (TibrvException e) { }
    }

    /**
     * Iterates over a copy so that callbacks from group.remove cannot disturb the loop. The
     * callback to unregister returns early because _valid is already false, so the list is cleared
     * explicitly at the end. A failing group is ignored so the rest are still processed.
     */
    private void
    ungroup() {
        Vector groups = _groups;
        if (groups == null) return;

        Vector temp = (Vector)groups.clone();
        for (int i = 0; i < temp.size(); i++) {
            TibrvQueueGroup group = (TibrvQueueGroup)temp.elementAt(i);
            try {
                group.remove(this);
            } catch (TibrvException e) { }
        }
        groups.removeAllElements();
    }

    /*-----------------------------------------------------------------------
     general control
    -----------------------------------------------------------------------*/

    /**
     * Set the name of the queue. The name must not be null.
     *
     * @param name not null.
     * @throws IllegalArgumentException if parameter is null.
     */
    public void
    setName(String name) throws TibrvException {
        if (name == null) throw new IllegalArgumentException("Null parameter");

        // The local name is updated even after destroy. The implementation is updated only while
        // one is attached.
        _name = name;
        synchronized (_lock) {
            if (_impl != null) {
                _impl.setName(name);
            }
        }
    }

    /**
     * Returns the name of the queue.
     *
     * @return queue name.
     */
    public String
    getName() {
        return _name;
    }

    /**
     * Return the number of pending events for a queue.
     *
     * @return the number of pending events.
     * @throws TibrvException if queue destroyed.
     */
    public int
    getCount() throws TibrvException {
        // Check and call share one lock hold, so destroy cannot detach _impl between them.
        synchronized (_lock) {
            checkValid();
            return _impl.getCount();
        }
    }

    /**
     * Sets the priority of a queue.
     *
     * @param priority non-negative priority
     * @throws IllegalArgumentException if priority is negative.
     * @throws TibrvException if queue is destroyed.
     *                        
     * @see #DEFAULT_PRIORITY
     */
    public void
    setPriority(int priority) throws TibrvException {
        TibrvImplQueue pimpl;

        // Zero is accepted; only negative values are rejected.
        if (priority < 0) {
            throw new IllegalArgumentException("Negative priority");
        }

        // The implementation is captured under the lock, but the call runs outside it.
        synchronized (_lock) {
            pimpl=_impl;
            checkValid();
        }
        pimpl.setPriority(priority);
    }

    /**
     * Returns the priority of the queue.
     *
     * @return queue priority
     * @throws TibrvException if the queue has been destroyed.
     *
     * @see #DEFAULT_PRIORITY
     */
    public int
    getPriority() throws TibrvException {
        int rval;

        synchronized (_lock) {
            checkValid();
            rval = _impl.getPriority();
        }

        return rval;
    }

    /*-----------------------------------------------------------------------
     event management
    -----------------------------------------------------------------------*/

    /**
     * Sets the limit policy that a queue will use.
     * The default queue cannot have its policy modified.
     * 
     * @param policy one of DISCARD_NONE, DISCARD_NEW, DISCARD_FIRST, DISCARD_LAST
     * @param maxEvents maximum number of events in the queue; 0 with DISCARD_NONE.
     * @param discardAmount number of events to discard; 0 with DISCARD_NONE.
     *
     * @throws TibrvException if this is the default queue or the queue is destroyed.
     * @throws IllegalArgumentException if the arguments are invalid.
     *
     * @see #getLimitPolicy()
     * @see #getMaxEvents()
     * @see #getDiscardAmount()
     */
    public void
    setLimitPolicy(int policy, int maxEvents, int discardAmount) throws TibrvException {
        // Checked before the arguments, so the default queue always gets NOT_PERMITTED, even with
        // invalid arguments.
        if (isDefault()) {
            throw new TibrvException(TibrvStatus.NOT_PERMITTED);
        }

        if (! (policy == DISCARD_NONE || 
               policy == DISCARD_NEW  ||
               policy == DISCARD_FIRST ||
               policy == DISCARD_LAST))
            throw new IllegalArgumentException("Invalid limit policy");
        // DISCARD_NONE requires both counts to be 0; every other policy requires both to be at
        // least 1. For example, (DISCARD_FIRST, 100, 10) is accepted and (DISCARD_NONE, 100, 0) is
        // rejected.
        if (policy == DISCARD_NONE) {
            if (discardAmount != 0 || maxEvents !=0)
                throw new IllegalArgumentException("Must specify 0 for discardAmount and maxEvents with DISCARD_NONE policy");
        } else {
            if (discardAmount < 1) throw new IllegalArgumentException("Invalid discard amount");
            if (maxEvents < 1) throw new IllegalArgumentException("Invalid maximum number of events");
        }

        synchronized (_lock) {
            checkValid();
            _impl.setLimitPolicy(policy, maxEvents, discardAmount);
        }
    }

    /**
     * Get the queue's current limit policy.
     * 
     * @return one of DISCARD_NONE, DISCARD_NEW, DISCARD_FIRST, DISCARD_LAST.
     *
     * @throws TibrvException if the queue is destroyed.
     *
     * @see #DISCARD_NONE
     * @see #DISCARD_NEW
     * @see #DISCARD_FIRST
     * @see #DISCARD_LAST
     */
    public int
    getLimitPolicy() throws TibrvException {
        synchronized (_lock) {
            checkValid();
            return _impl.getLimitPolicy();
        }
    }

    /**
     * Return the maximum number of events of the queue.
     *
     * @return number of events.
     *
     * @throws TibrvException if the queue is destroyed.
     *
     * @see #setLimitPolicy(int, int, int)
     */
    public int
    getMaxEvents() throws TibrvException {
        synchronized (_lock) {
            checkValid();
            return _impl.getMaxEvents();
        }
    }

    /**
     * Return the number of events to discard.
     *
     * @return number of events.
     *
     * @throws TibrvException if the queue is destroyed.
     *
     * @see #setLimitPolicy(int, int, int)
     */
    public int
    getDiscardAmount() throws TibrvException {
        synchronized (_lock) {
            checkValid();
            return _impl.getDiscardAmount();
        }
    }

    /*-----------------------------------------------------------------------
     dispatch operations
    -----------------------------------------------------------------------*/

    /**
     * Dispatch a single event, or wait if none pending.
     *
     * @throws TibrvException if queue is destroyed.
     */
    public void
    dispatch() throws TibrvException, InterruptedException {
        // Read without the lock so a blocking dispatch does not hold _lock. The local copy keeps a
        // concurrent destroy from nulling _impl between the check and the call.
        TibrvImplQueue pimpl=_impl;
        checkValid();
        if(pimpl!=null) pimpl.dispatch();
        else throw new TibrvException(TibrvStatus.INVALID_QUEUE);
    }

    /**
     * Dispatches the next pending event or waits until
     * the <code>timeout</code> value (in seconds) expires. Use
     * <code>timeout</code> of -1.0 to indicate an infinite wait,
     * and <code>0.0</code> for no wait.
     *
     * @param timeout number of seconds via a floating-point number.
     *
     * @return true if an event is dispatched.
     *
     * @throws TibrvException if the queue has been destroyed.
     *
     * @throws IllegalArgumentException if timeout is negative and not equal to -1.0.
     */
    public boolean
    timedDispatch(double timeout) throws TibrvException, InterruptedException {
        // -1.0 is the only negative value allowed, so -0.5 is rejected.
        if (timeout != -1.0 && timeout < 0.0) {
            throw new IllegalArgumentException("Invalid timeout");
        }
        TibrvImplQueue pimpl=_impl;
        checkValid();
        if(pimpl!=null) return pimpl.timedDispatch(timeout);
        else throw new TibrvException(TibrvStatus.INVALID_QUEUE);
    }

    /**
     * Dispatch a single event, if it is available, without waiting.
     * 
     * @return true if an event was dispatched.
     *
     * @throws TibrvException if queue is destroyed.
     */
    public boolean
    poll() throws TibrvException, InterruptedException {
        // Same as timedDispatch with a zero timeout.
        return timedDispatch(0.0);
    }

    //
    // register/unregister a group to the queue:
    // this is used internally to notify the group when a event has
    // been added to the queue
    //
    protected void
    register(TibrvQueueGroup g) {
        // Ignored after destroy, and a group already registered is not added twice. If a Java
        // queue already holds events, its groups are notified at once, so a group that joins late
        // still learns of pending events.
        synchronized (_lock) {
            if (!_valid) return;
            if (_groups == null) _groups = new Vector();
            if (!_groups.contains(g)) {
                _groups.addElement(g);
                // check to see if queue already nonempty:
                if(_impl instanceof TibrvImplQueueJ) {
                    TibrvImplQueueJ jimpl=(TibrvImplQueueJ)_impl;
                    if(jimpl._head!=null) jimpl.notifyGroups();
                }
            }
        }
    }

    /**
     * Ignored after destroy.
     */
    protected void
    unregister(TibrvQueueGroup g) {
        synchronized (_lock) {
            if (!_valid) return;
            if (_groups != null) {
                _groups.removeElement(g);
            }
        }
    }

    //
    // enqueue an event
    //
    protected final boolean
    postEvent(TibrvImplEvtData evtData, boolean discard) {
        // After destroy this returns false instead of throwing, so posters can just drop the
        // event.
        synchronized (_lock) {
            if(_valid && _impl!=null)
                return _impl.postEvent(evtData,discard);
            else return false;
        }
    }

    //
    // check validity and throws an exception if invalid
    //
    protected final void
    checkValid() throws TibrvException {
        if (!_valid || _impl==null)
            throw new TibrvException(TibrvStatus.INVALID_QUEUE);
    }

    public String
    toString() {
        return "TibrvQueue[name=" + _name + "]";
    }
}
