package com.tibco.tibrv;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A group of queues. If events are available, the queue group
 * will dispatch the queues in the group for you.
 * <BR/><BR/>TibrvDispatchable implementation
 * See {@link TibrvDispatchable#dispatch() dispatch} for more information.
 */
public class TibrvQueueGroup implements TibrvDispatchable
{
    protected Object        _lock      = new Object();

    private   boolean       _valid     = false;

    protected TibrvImplQGroup _impl    = null;
    protected Vector        _queues    = new Vector();

    private static final String _implName = "TibrvImplQGroup";

    /** Create a queue group. The queues can be added later.*/
    public TibrvQueueGroup() throws TibrvException
    {
        this.init();
    }

    /** Is this queue group valid?*/
    public boolean isValid()
    {
        return _valid;
    }

    /** Destroy the queue group. */
    public void destroy()
    {
        this.destroyImpl();
    }

    /**
     * All of the teardown runs under the group's _lock, and each queue's lock is taken inside it.
     */
    protected void destroyImpl()
    {
        try
        {
            synchronized (_lock)
            {
                // Repeated calls return here.
                if (!_valid) return;

                // Waiters wake only after this block releases the lock, so they see _valid already
                // false.
                _lock.notifyAll();

                TibrvImpl tibrv = Tibrv._impl;
                Tibrv.checkValid();

                TibrvImplQGroup impl = _impl;
                _impl = null;
                _valid = false;

                // Queues get unregister, not remove, so removeQueue is never called; the
                // implementation is destroyed as a whole below.
                for (int i=0; i < _queues.size(); i++)
                {
                    TibrvQueue queue = (TibrvQueue) _queues.elementAt(i);
                    queue.unregister(this);
                }
                _queues.removeAllElements();

                tibrv.unregister(this);

                if (impl != null) impl.destroy();
            }
        }
        catch (TibrvException ex) {} // ignore if tibrv destroyed
    }

    /** Add a queue to this group. */
    public void add(TibrvQueue queue) throws TibrvException
    {
        if (queue == null) throw new IllegalArgumentException("Null parameter");

        // The queue is checked before the group's lock is taken.
        queue.checkValid(); // will throw exception if queue invalid

        synchronized (_lock)
        {
            checkValid();

            // Adding a queue twice does nothing, whereas removing an absent queue throws.
            if (_queues.contains(queue)) return;

            _impl.addQueue(queue);
            queue.register(this);
        }
    }

    /** Remove a queue from this group. */
    public void remove(TibrvQueue queue) throws TibrvException
    {
        if (queue == null) throw new IllegalArgumentException("Null parameter");

        synchronized (_lock)
        {
            checkValid();

            if (!_queues.contains(queue))
            {
                throw new TibrvException(62);
            }

            _impl.removeQueue(queue);
            queue.unregister(this);
        }
    }

    /** Is the specified queue contained in this group? */
    public boolean contains(TibrvQueue event)
    {
        synchronized (_lock)
        {
            if (_impl == null || _queues == null) return false;

            return _queues.contains(event);
        }
    }

    /** Get an enumeration of all the queues in the group.*/
    public Enumeration elements()
    {
        synchronized (_lock)
        {
            // Returns null, not an empty enumeration, after destroy. The enumeration reads the
            // live vector after the lock is released.
            if (_impl == null || _queues == null) return null;

            return _queues.elements();
        }
    }

    /** Get the number of queues in the group.*/
    public int getCount()
    {
        synchronized (_lock)
        {
            if (_impl == null || _queues == null) return 0;

            return _queues.size();
        }
    }

    public void dispatch()
    throws TibrvException, InterruptedException
    {
        // Copied before checkValid so a concurrent destroy cannot null it mid-call. Not locked
        // because dispatch may block.
        TibrvImplQGroup impl = _impl;
        checkValid();

        if (impl != null)
        {
            impl.dispatch();
        }
        else throw new TibrvException(63);
    }

    public boolean timedDispatch(double timeout)
    throws TibrvException, InterruptedException
    {
        // Same rule as TibrvQueue: only -1.0 or values of zero and above are accepted.
        if (timeout != -1.0 && timeout < 0.0)
        {
            throw new IllegalArgumentException("Invalid timeout");
        }

        TibrvImplQGroup impl = _impl;
        checkValid();

        if (impl != null)
        {
            return impl.timedDispatch(timeout);
        }
        else throw new TibrvException(63);
    }

    public boolean poll() throws TibrvException, InterruptedException
    {
        return timedDispatch(0.0);
    }

    public String toString()
    {
        return ("TibrvQueueGroup");
    }

    // private methods

    private void init() throws TibrvException
    {
        TibrvImpl tibrv = Tibrv._impl;
        Tibrv.checkValid();

        _impl = (TibrvImplQGroup) Tibrv.createObjectImpl(_implName);
        _impl.create(this);

        _valid = true;

        tibrv.register(this);
    }

    protected void checkValid() throws TibrvException
    {
        if (!_valid || _impl == null)
        {
            throw new TibrvException(63);
        }
    }

} // TibrvQueueGroup class
