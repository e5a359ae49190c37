package com.tibco.tibrv;

import java.util.Vector;

/**
 * The TibrvQueue class is used for holding incoming callback events
 * in a queue, to be dispatched asynchronously.
 * <BR/><BR/>TibrvDispatchable implementation
 * See {@link TibrvDispatchable#dispatch() dispatch} for more information.
 * <br>See {@link TibrvQueueGroup TibrvQueueGroup class} for managing
 * multiple queue objects.
 */
public class TibrvQueue implements TibrvDispatchable
{
    /** See {@link #setLimitPolicy setLimitPolicy} method. */
    public static final int DISCARD_NONE = 0;
    /** See {@link #setLimitPolicy setLimitPolicy} method. */
    public static final int DISCARD_NEW = 1;
    /** See {@link #setLimitPolicy setLimitPolicy} method. */
    public static final int DISCARD_FIRST = 2;
    /** See {@link #setLimitPolicy setLimitPolicy} method. */
    public static final int DISCARD_LAST = 3;
    /** See {@link #setLimitPolicy setLimitPolicy} method. */
    public static final int DEFAULT_POLICY = 0;

    /** See {@link #setPriority setPriority} method. */
    public static final int DEFAULT_PRIORITY = 1;

    /**
     * Cleared to null under _lock when the queue is destroyed. Readers either hold _lock or copy
     * it to a local before checking validity.
     */
    protected TibrvImplQueue  _impl       = null;
    /**
     * Guards _impl, _valid and _groups. destroyImpl also calls notifyAll on it once teardown is
     * finished.
     */
    protected Object          _lock       = new Object();
    protected boolean         _default    = false;
    protected boolean         _valid      = false;
    protected String          _name       = "tibrvQueue";
    /**
     * Created lazily by register, and holds each group at most once.
     */
    protected Vector          _groups     = null;
    protected int             _eventCount = 0;

    private static final String _implName = "TibrvImplQueue";

    /** Used by {@link #getName getName} method
     * to describe the default queue object. */
    public static final String DEFAULT_NAME = "Default Queue";

    /** Constructs a new queue.*/
    public TibrvQueue() throws TibrvException
    {
        this.init(false);
    }

    /** Package-private constructor */
    TibrvQueue(boolean is_default) throws TibrvException
    {
        // Only one default queue may exist. A second attempt throws before any implementation
        // object is created.
        if (is_default && Tibrv.defaultQueue() != null)
        {
            throw new TibrvException(
                "Can not create second default queue", 27);
        }
        this.init(true);
    }

    private final void init(boolean is_default) throws TibrvException
    {
        TibrvImpl tibrv = Tibrv._impl;
        Tibrv.checkValid();

        _default = is_default;
        if (_default) _name = TibrvQueue.DEFAULT_NAME;

        // _valid is set last, so if creating or registering the implementation throws, the queue
        // stays invalid and every checked method refuses it.
        _impl = (TibrvImplQueue) Tibrv.createObjectImpl(_implName);
        _impl.create(this);

        tibrv.register(this);
        _valid = true;
    }

    /** Does this queue exist and can be used?*/
    public final boolean isValid()
    {
        return _valid;
    }

    /** Is this the default queue?*/
    public final boolean isDefault()
    {
        return _default;
    }

    /** Destroys a queue and its underlying data structures.
     * <br> This operation can not be performed on a default queue.
     * <br> Any callbacks that may be pending on this queue,
     * or which may come in afterwards,
     * won't be received. */
    public void destroy()
    {
        // A default queue can only be torn down through destroyImpl.
        if (_default)
        {
            throw new IllegalStateException("Can not destroy default queue");
        }
        this.destroyImpl();
    }

    /** Destroy method that does not check the _default flag. */
    protected final void destroyImpl()
    {
        try
        {
            TibrvImpl tibrv = null;
            boolean do_ungroup = false;
            TibrvImplQueue impl = null;

            // State is switched under _lock, but the teardown calls below run outside it. That way
            // _lock is not held while group.remove takes a group's lock, which add takes in the
            // opposite order.
            synchronized (_lock)
            {
                // Repeated calls return here, so destroying twice does nothing.
                if (!_valid) return;

                // Cleared first so postEvent, register and checkValid refuse new work at once.
                _valid = false;

                tibrv = Tibrv._impl;
                Tibrv.checkValid();

                do_ungroup = true;

                impl = _impl;
                _impl = null;

            } // synchronized (_lock)

            // Order matters. Leave the groups first, then unregister from the library, then
            // destroy the implementation, then drop events still queued for this queue.
            if (do_ungroup) this.ungroup();
            if (tibrv != null) tibrv.unregister(this);
            if (impl != null) impl.destroy();
            if (tibrv != null) tibrv.destroyQueueEvents(this);

            synchronized (_lock)
            {
                // Wakes any thread waiting on _lock so it can observe that the queue is gone.
                _lock.notifyAll();
            }
        }
        catch (TibrvException ex) {} // ignore if Tibrv is not valid
    }

    /** Remove this queue from all groups. */
    private void ungroup()
    {
        Vector groups = _groups;

        if (groups != null)
        {
            // Loops over a snapshot so the loop is unaffected by any change to the live vector
            // made during group.remove.
            Vector copy_groups = (Vector) groups.clone();

            for (int i=0; i < copy_groups.size(); i++)
            {
                TibrvQueueGroup group = (TibrvQueueGroup)
                                        copy_groups.elementAt(i);
                // remove throws when the group is destroyed or no longer lists this queue; either
                // way there is nothing left to undo.
                try { group.remove(this); }
                catch (TibrvException ex) {} // ignore, group invalid
            }
            // unregister ignores calls once _valid is false, so the membership list is emptied
            // here directly.
            groups.removeAllElements();
        }
    }

    /** Set the queue's name. This method is optional, and only provides
     * a simple mechanism for assigning your own names to queues. */
    public void setName(String name) throws TibrvException
    {
        if (name == null) throw new IllegalArgumentException("Null parameter");

        // Stored even on a destroyed queue. Only a live implementation is told about the new name.
        _name = name;

        synchronized (_lock)
        {
            if (_impl != null) _impl.setName(name);
        }
    }

    /** Get the queue's name. */
    public String getName()
    {
        return _name;
    }

    /** Get the number of events currently on the queue. */
    public int getCount() throws TibrvException
    {
        synchronized (_lock)
        {
            checkValid();

            return _impl.getCount();
        }
    }

    /** Set the relative priority of this queue when it is included in a group.
     * @param priority The relative priority of this queue.
     * A larger number means a higher priority.
     * The default priority is {@link TibrvQueue#DEFAULT_PRIORITY}.
     * @throws IllegalArgumentException Negative priority.
     */
    public void setPriority(int priority) throws TibrvException
    {
        if (priority < 0) throw new IllegalArgumentException("Negative priority");

        // _impl is read under the lock, but the call is made outside it. checkValid guarantees
        // impl was not null at the time of the read.
        TibrvImplQueue impl;
        synchronized (_lock)
        {
            impl = _impl;
            this.checkValid();
        }
        impl.setPriority(priority); // NB -- not locked
    }

    /** Get the relative priority of this queue when it is included in a group.
     * See {@link #setPriority setPriority}.*/
    public int getPriority() throws TibrvException
    {
        synchronized (_lock)
        {
            this.checkValid();

            return _impl.getPriority();
        }
    }

    /** Set the limit policy on a queue to limit the number of events
     * in a queue.
     * The policy cannot be set for default queues.
     * @param policy The action to be taken if the queue limit
     * is exceeded. See {@link #DISCARD_NONE DISCARD_NONE},
     * {@link #DISCARD_NEW DISCARD_NEW},
     * {@link #DISCARD_FIRST DISCARD_FIRST},
     * {@link #DISCARD_LAST DISCARD_LAST},
     * {@link #DEFAULT_POLICY DEFAULT_POLICY}.
     * @param maxEvents The maximum number of events this queue will allow.
     * When this limit is reached, and new events arrive,
     * the policy will be invoked.
     * @param discardAmount The batch amount by which events are
     * discarded when the policy is invoked.
     * @throws IllegalArgumentException Invalid parameter values.
     */
    public void setLimitPolicy(int policy, int maxEvents, int discardAmount) throws TibrvException
    {
        if (this.isDefault())
        {
            throw new TibrvException(27);
        }

        // Only the four DISCARD_* values are accepted. DEFAULT_POLICY equals DISCARD_NONE.
        if (policy != 0 && policy != 1 && policy != 2 && policy != 3)
        {
            throw new IllegalArgumentException("Invalid limit policy");
        }
        else if (policy == 0) // DISCARD_NONE
        {
            // DISCARD_NONE takes no limit, so only (0, 0, 0) passes.
            if (discardAmount != 0 || maxEvents != 0)
            {
                throw new IllegalArgumentException(
                    "Must specify 0 for discardAmount and maxEvents with DISCARD_NONE policy");
            }
        }
        else // DISCARD_NEW, _FIRST, _LAST
        {
            // The other policies need both values at least 1. For example, (DISCARD_FIRST, 100,
            // 10) passes and (DISCARD_FIRST, 0, 10) throws.
            if (discardAmount < 1) throw new IllegalArgumentException("Invalid discard amount");
            if (maxEvents < 1) throw new IllegalArgumentException("Invalid maximum number of events");
        }

        synchronized (_lock)
        {
            checkValid();

            _impl.setLimitPolicy(policy, maxEvents, discardAmount);
        }
    }

    /**
     * Get the limit policy on a queue. See
     * {@link #setLimitPolicy setLimitPolicy} method.*/
    public int getLimitPolicy() throws TibrvException
    {
        synchronized (_lock)
        {
            checkValid();

            return _impl.getLimitPolicy();
        }
    }

    /**
     * Get the queue limit for maximum number of pending events.
     * See {@link #setLimitPolicy setLimitPolicy} method.*/
    public int getMaxEvents() throws TibrvException
    {
        synchronized (_lock)
        {
            checkValid();

            return _impl.getMaxEvents();
        }
    }

    /**
     * Get the how many events will be discarded when
     * this queue's pending limit is reached.
     * See the {@link #setLimitPolicy setLimitPolicy} method.*/
    public int getDiscardAmount() throws TibrvException
    {
        synchronized (_lock)
        {
            checkValid();

            return _impl.getDiscardAmount();
        }
    }

    /**
     * Not locked because dispatch may block. _impl is copied first so a concurrent destroy cannot
     * null it between the check and the call.
     */
    public void dispatch()
    throws TibrvException, InterruptedException
    {
        TibrvImplQueue impl = _impl;
        this.checkValid();

        if (impl != null)
        {
            impl.dispatch();
        }
        else throw new TibrvException(62);
    }

    public boolean timedDispatch(double timeout)
    throws TibrvException, InterruptedException
    {
        // -1.0 is the only negative value accepted; -0.5, for example, throws.
        if (timeout != -1.0 && timeout < 0.0)
        {
            throw new IllegalArgumentException("Invalid timeout");
        }

        TibrvImplQueue impl = _impl;
        this.checkValid();

        if (impl != null)
        {
            return impl.timedDispatch(timeout);
        }
        else throw new TibrvException(62);
    }

    public boolean poll() throws TibrvException, InterruptedException
    {
        // A zero timeout returns without waiting for an event.
        return timedDispatch(0.0);
    }

    /** Internal implementation. */
    protected void register(TibrvQueueGroup group)
    {
        synchronized (_lock)
        {
            if (!_valid) return;

            if (_groups == null)
            {
                _groups = new Vector();
            }

            if (_groups.contains(group) == false)
            {
                _groups.addElement(group);

                // If the queue already holds events when it joins, the groups are notified so
                // those earlier events still get dispatched.
                if (_impl instanceof TibrvImplQueueJ)
                {
                    TibrvImplQueueJ impl = (TibrvImplQueueJ) _impl;
                    if (impl._head != null)
                    {
                        impl.notifyGroups();
                    }
                }
            }
        }
    }

    /** Internal implementation. */
    protected void unregister(TibrvQueueGroup group)
    {
        synchronized (_lock)
        {
            // After destroy, membership changes are ignored here; ungroup clears the list itself.
            if (!_valid) return;

            if (_groups != null)
            {
                _groups.removeElement(group);
            }
        }
    }

    /** Internal implementation. */
    protected final boolean postEvent(TibrvImplEvtData event, boolean closing)
    {
        // Returns false rather than throwing once the queue is destroyed, so the caller can tell
        // the event was not queued.
        synchronized (_lock)
        {
            if (!_valid || _impl == null) return false;

            return _impl.postEvent(event, closing);
        }
    }

    /** Internal implementation. */
    protected final void checkValid() throws TibrvException
    {
        if (!_valid || _impl == null)
        {
            throw new TibrvException(62);
        }
    }

    public String toString()
    {
        return ("TibrvQueue[name=" + _name + "]");
    }

} // TibrvQueue class
