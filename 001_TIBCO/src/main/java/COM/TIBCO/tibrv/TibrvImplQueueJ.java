/*
 * Keeps a per-queue, in-memory, doubly linked list of pending events and hands them to dispatching
 * threads. postEvent adds events at the head or tail, dispatch and timedDispatch take them from
 * the head, and the event is invoked only after the lock is released. All list state is guarded by
 * the parent queue's _lock, and waiting dispatchers are woken through that lock. Queue groups
 * watching the parent are woken through their own _waiter monitors. An optional limit policy caps
 * the length by dropping queued events or rejecting new ones, and sends a QUEUE.LIMIT.EXCEEDED
 * advisory when it acts.
 */
package com.tibco.tibrv;

import java.util.Vector;

class TibrvImplQueueJ implements TibrvImplQueue
{
    TibrvQueue _parent;

    /**
     * _head is the next event to dispatch and _tail the last posted; _count must equal the list
     * length, because the limit policy compares it with _maxEvents.
     */
    TibrvImplEvtData _head;
    TibrvImplEvtData _tail;
    int _count;

    /**
     * Stays false until create and becomes false again in destroy; postEvent refuses events while
     * it is false.
     */
    boolean _valid = false;

    private int _priority = 1;

    /**
     * Policy 0 disables all limit checks, so _maxEvents and _discardAmount have no effect until
     * another policy is set.
     */
    private int _limitPolicy = 0;
    private int _maxEvents = 500;
    private int _discardAmount = 1;

    public void create(TibrvQueue queue)
    {
        _parent = queue;
        _valid = true;
    }

    /**
     * Unschedules each event still queued, then drops the whole list.
     */
    public void destroy()
            throws TibrvException
    {
        TibrvImplEvtData data = _head;
        while (data != null)
        {
            data.event.unschedule();
            data = data.next;
        }
        _head = _tail = null;
        _count = 0;
        _valid = false;
    }

    public void setName(String name)
    {
        /* no native level name */
    }

    public int getCount()
    {
        return _count;
    }

    public void setPriority(int priority)
        throws TibrvException
    {
        // The group list is cloned under the lock and reordered outside it, so group reordering
        // never runs while this queue's lock is held.
        Vector groups = null;
        synchronized (_parent._lock)
        {
            if (_priority == priority)
                return;
            _priority = priority;
            if (_parent._groups != null)
                groups = (Vector) _parent._groups.clone();
        }
        if (groups != null)
        {
            for (int i = 0; i < groups.size(); i++)
            {
                TibrvQueueGroup queuegroup = (TibrvQueueGroup)groups.elementAt(i);
                TibrvImplQGroupJ implQG = (TibrvImplQGroupJ)queuegroup._impl;
                if (implQG != null)
                    implQG.reorder();
            }
        }
    }

    public int getPriority()
    {
        return _priority;
    }

    public void setLimitPolicy(
            int limitPolicy,
            int maxEvents,
            int discardAmount)
    {
        if ((_limitPolicy != limitPolicy) ||
            (_maxEvents != maxEvents) ||
            (_discardAmount != discardAmount))
        {
            _limitPolicy = limitPolicy;
            _maxEvents = maxEvents;
            _discardAmount = discardAmount;
            // Passing false trims events already queued: with 150 queued and a new maximum of 100,
            // the excess of 50 is dropped at once.
            executePolicy(false);
        }
    }

    public int getLimitPolicy()
    {
        return _limitPolicy;
    }

    public int getMaxEvents()
    {
        return _maxEvents;
    }

    public int getDiscardAmount()
    {
        return _discardAmount;
    }

    public void dispatch()
        throws TibrvException, InterruptedException
    {
        TibrvImplEvtData data = null;
        synchronized (_parent._lock)
        {
            for (;;)
            {
                _parent.checkValid();
                if ((data = removeEvent()) == null)
                {
                    // wait releases _parent._lock until postEvent calls notifyAll, and validity is
                    // checked again before the list is touched.
                    _parent._lock.wait();
                    _parent.checkValid();
                }
                else
                {
                    break;
                }
            }
        }
        if (data != null)
        {
            // The callback runs outside the lock, so it can post events or dispatch without
            // blocking other threads.
            data.event.invoke(data.data);
        }
    }

    public boolean timedDispatch(double timeout)
        throws TibrvException, InterruptedException
    {
        TibrvImplEvtData data = null;

        // The timeout is in seconds and becomes milliseconds: 0.5 gives 500, and huge values are
        // capped at Long.MAX_VALUE before the cast.
        double dbltimeout = timeout * 1000;
        if (dbltimeout >= Long.MAX_VALUE)
            dbltimeout = Long.MAX_VALUE;
        long ltimeout = (long)dbltimeout;

        synchronized (_parent._lock)
        {
            for (;;)
            {
                if ((data = removeEvent()) == null)
                {
                    // The special values -1.0 and 0.0 are compared exactly, so -1.0 waits with no
                    // limit and 0.0 only polls.
                    if (timeout == -1.0) // wait forever
                    {
                        _parent._lock.wait();
                    }
                    else if (timeout == 0.0) // no wait
                    {
                        return false;
                    }
                    else if (ltimeout <= 1)
                    {
                        return false;
                    }
                    else
                    {
                        long starttime = System.currentTimeMillis();
                        _parent._lock.wait(ltimeout);
                        ltimeout -= System.currentTimeMillis() - starttime;
                        // Tracks the remaining budget across spurious wakeups: 500 ms left, then a
                        // full 500 ms wait, leaves -10, so the next empty check returns false.
                        ltimeout -= 10; // approximate error
                    }
                }
                else
                {
                    break;
                }
            }
        }
        if (data != null)
        {
            data.event.invoke(data.data);
            return true;
        }
        return false;
    }

    //----------------------------------------------------------
    // queue tport event package support functions
    //

    /* reqs _lock held */
    public final boolean postEvent(
            TibrvImplEvtData implData,
            boolean          firstInLine)
    {
        if (!_valid) 
            return false;

        // A true result means the policy rejected this event; the method still returns true, and
        // the event is not linked into the list.
        if (executePolicy(true))
            return true;

        if (_head == null)
        {
            implData.prev = null;
            implData.next = null;
            _tail = implData;
            _head = implData;
        }
        else
        {
            // firstInLine puts the event at the head, so it is the next one removeEvent returns.
            if (firstInLine)
            {
                implData.next = _head;
                implData.prev = null;
                _head.prev = implData;
                _head = implData;
            }
            else
            {
                implData.prev = _tail;
                implData.next = null;
                _tail.next = implData;
                _tail = implData;
            }
        }
        _count++;

        /* notify walking thread or single thread */
        _parent._lock.notifyAll();
        this.notifyGroups();
        return true;
    }

    /**
     * Returns true only when the incoming event must be rejected. receivedevent counts the event
     * about to be added: at max 500 with 500 queued, addcount 1 makes 501, so excess is 0. Policy
     * 2 then drops one from the head, and policy 3 drops one from the tail.
     */
    private boolean executePolicy(boolean receivedevent)
    {
        boolean rejectevent = false;
        boolean sysadvisory = false;

        if (_limitPolicy == 0)
            return false;
        int addcount = 0;
        if (receivedevent)
            addcount++;
        if ((_count + addcount) <= _maxEvents)
            return false;

        int excess = (_count-_maxEvents);

        switch (_limitPolicy)
        {
        case 2:
            sysadvisory = discardFirst(excess+addcount);
            break;
        case 3:
            sysadvisory = discardLast(excess+addcount);
            break;
        // Policy 1 trims only the excess already queued and rejects every new event over the
        // limit, always sending the advisory.
        case 1:
            sysadvisory = discardLast(excess);
            if (receivedevent)
            {
                sysadvisory = true;
                rejectevent = true;
            }
            break;
        }
        if (sysadvisory)
        {
            // Advisory send failures are swallowed, so hitting the limit never makes postEvent
            // fail.
            try
            {
                TibrvTransport tport = Tibrv.processTransport();
                TibrvMsg msg = TibrvTransport.buildAdvisory(
                    "WARN", "SYSTEM", "QUEUE.LIMIT.EXCEEDED", _parent.getName());
                if ((msg != null) && (tport != null))
                    tport.send(msg);
            }
            catch (TibrvException e)
            {
                ; /* discard exception */
            }
        }
        return rejectevent;
    }
    
    /**
     * Unlinks up to number events from the head, stopping early if the list empties. It returns
     * true when it removed at least one event.
     */
    private boolean discardFirst(int number)
    {
        if (_head == null)
            return false;
        if (number <= 0)
            return false;
        if (_count <= 0)
            return false;
        for (int i = 0; i < number; i++)
        {
            _count--;
            _head = _head.next;
            if (_head == null)
            {
                _tail = null;
                break;
            }
            _head.prev = null;
        }
        return true;
    }

    /**
     * Mirror of discardFirst working backward from _tail, so the most recently posted events are
     * dropped.
     */
    private boolean discardLast(int number)
    {
        if (_tail == null)
            return false;
        if (number <= 0)
            return false;
        if (_count <= 0)
            return false;
        for (int i = 0; i < number; i++)
        {
            _count--;
            _tail = _tail.prev;
            if (_tail == null)
            {
                _head = null;
                break;
            }
            _tail.next = null;
        }
        return true;
    }

    /* should be only called with _lock locked */
    protected TibrvImplEvtData removeEvent()
    {
        TibrvImplEvtData data = null;
        if (_head != null)
        {
            data = _head;
            _count--;
            if ((_head = _head.next) == null)
            {
                _tail = null;
            }
            else
            {
                _head.prev = null;
            }
        }
        return data;
    }

    /* call notifyall on all monitoring queue groups */
    /* call only when _lock lock is held */
    void notifyGroups()
    {
        // Reads the live group list without cloning it, because the caller already holds
        // _parent._lock.
        Vector groups = _parent._groups;
        if (groups == null)
            return;
        for (int i = 0; i < groups.size(); i++)
        {
            TibrvImplQGroupJ implQG = (TibrvImplQGroupJ)((TibrvQueueGroup)groups.elementAt(i))._impl;
            if (implQG != null)
            {
                synchronized (implQG._waiter)
                {
                    implQG._waiter.notifyAll();
                }
            }
        }
    }
}
