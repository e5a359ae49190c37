/*
 * Holds a queue's pending events in a doubly linked list of TibrvImplEvtData, with _head
 * dispatched first and _count tracking the length. postEvent links an event at either end after
 * applying the limit policy. It then wakes threads waiting on the parent queue's _lock and the
 * dispatchers of every group listed in the parent's _groups. dispatch and timedDispatch unlink the
 * head under that lock and invoke its event after releasing it, while queue groups pull events
 * directly through removeEvent. Callers of postEvent must already hold the parent's _lock, because
 * it calls notifyAll on it.
 */
package com.tibco.tibrv;

import java.util.Vector;

//------------------------------------------------------------------------------
class TibrvImplQueueJ implements TibrvImplQueue {
    /**
     * Owning queue: its _lock guards this list and its _groups names the groups to wake and
     * reorder.
     */
    TibrvQueue         _parent    = null;
    TibrvImplEvtData   _head      = null;
    TibrvImplEvtData   _tail      = null;
    /**
     * Kept equal to the list length by postEvent, removeEvent and the discard methods; the limit
     * policy compares it with _maxEvents.
     */
    int                _count     = 0;
    /**
     * Set by create and cleared by destroy; postEvent refuses events while it is false.
     */
    boolean            _valid     = false;

    private int _priority = 1;
    /**
     * 0 means no limit; executePolicy acts on 1, 2 and 3 and does nothing for other values.
     */
    private int _limitPolicy = 0;
    private int _maxEvents = 500;
    private int _discardAmount = 1;


    public void create(TibrvQueue parent) {
        _parent = parent;
        _valid = true;
    }

    /**
     * Unschedules every queued event in list order, then empties the list and marks the queue
     * invalid so later posts are refused; no lock is taken here.
     */
    public void destroy() throws TibrvException {
        TibrvImplEvtData evtData = _head;
        TibrvImplEvtData next = null;
        while(evtData != null) {
            evtData.event.unschedule();
            next = evtData.next;
            evtData = next;
        }
        _head  = null;
        _tail  = null;
        _count = 0;
        _valid = false;
    }

    public void setName(String str) {
        return;
    }

    public int getCount() {
        return _count;
    }

    /**
     * The group Vector is copied under the queue's lock, and reorder runs after that lock is
     * released. getEvent takes a group's lock before a queue's, so reordering while still holding
     * this queue's lock would take the two locks in the opposite order. An unchanged priority
     * returns before any group is touched.
     */
    public void setPriority(int priority) throws TibrvException {
        Vector groups = null;

        synchronized (_parent._lock) {
            if (_priority == priority) {
                return;
            }
            _priority = priority;
            if (_parent._groups != null) {
                // iterate the groups this queue is a member of
                // and reorder them:
                groups = (Vector) _parent._groups.clone();
            }
        }
        if (groups != null) {
            for (int i = 0; i < groups.size(); i++) {
                TibrvQueueGroup group = (TibrvQueueGroup) groups.elementAt(i);
                TibrvImplQGroupJ impl = (TibrvImplQGroupJ) group._impl;
                // notify the group that it needs to reorder:
                if (impl != null) {
                    impl.reorder();
                }
            }
        }
    }

    public int getPriority() {
        return _priority;
    }

    /**
     * Running executePolicy(false) after storing the settings trims an already over-full queue at
     * once; with 600 queued and a new maximum of 500 under policy 1, the 100 newest events are
     * discarded.
     */
    public void setLimitPolicy(int policy, int maxEvents, int discardAmount) {
        if (_limitPolicy == policy &&
                _maxEvents == maxEvents &&
                _discardAmount == discardAmount) {
            return;
        }
        _limitPolicy = policy;
        _maxEvents = maxEvents;
        _discardAmount = discardAmount;
        executePolicy(false);
    }

    public int getLimitPolicy() {
        return _limitPolicy;
    }

    public int getMaxEvents() {
        return _maxEvents;
    }

    public int getDiscardAmount() {
        return _discardAmount;
    }

    /**
     * Waits on the parent's _lock until removeEvent yields an event, checking validity before and
     * after each wait so a destroyed queue is noticed on wake-up; the callback runs after the lock
     * is released, so other threads can post and dispatch while it runs.
     */
    public void dispatch() throws TibrvException, InterruptedException {
        Object obj = null;
        TibrvImplEvtData evtData = null;

        synchronized (_parent._lock) {
            do {
                _parent.checkValid();
                // Synchronous wait for Arrival of an Event to handle:
                if ((evtData = removeEvent()) == null) {
                    _parent._lock.wait();
                    _parent.checkValid();
                    evtData = removeEvent();
                }
            } while (evtData == null);
        } // synchronized

        if (evtData != null) {
            evtData.event.invoke(evtData.data);
        }
    }

    //--------------------------------------------------------------------------
    public boolean timedDispatch(double timeout)
        throws TibrvException, InterruptedException {

        Object obj = null;
        TibrvImplEvtData evtData = null;
        // The timeout is in seconds, so 2.5 becomes 2500 ms; values too large for a long are
        // clamped to Long.MAX_VALUE before the cast.
        double waitMillis = timeout * 1000.0;
        if (waitMillis >= (double) Long.MAX_VALUE) {
            waitMillis = (double) Long.MAX_VALUE;
        }
        long ms_wait = (long)waitMillis;

        synchronized (_parent._lock) {
            for (;;) {
                evtData = removeEvent();
                if (evtData != null) {
                    break;
                }
                // WAIT_FOREVER and NO_WAIT are tested before the millisecond budget, so those
                // values never reach the timed branch.
                if (timeout == TibrvQueue.WAIT_FOREVER) {
                    _parent._lock.wait();
                } else if (timeout == TibrvQueue.NO_WAIT) {
                    return false;
                } else if (ms_wait <= 1) {
                    return false;
                } else {
                    // Each wake-up, notified or timed out, costs the elapsed time plus 10 ms; with
                    // 500 ms left and a full 500 ms wait the budget falls to -10, and the next
                    // pass returns false unless an event arrived.
                    long t = System.currentTimeMillis();
                    _parent._lock.wait(ms_wait);
                    // adjust the remaining wait time; factor the 10ms
                    // accuracy timer and any timer granularity errors
                    ms_wait -= System.currentTimeMillis() - t + 10;
                }
            }
        } // synchronized

        if (evtData != null) {
            evtData.event.invoke(evtData.data);
            return true;
        } else {
            return false;
        }
    }

    //--------------------------------------------------------------------------
    final public boolean postEvent(TibrvImplEvtData evtData, boolean prepend) {
        // Returns false only for an invalid queue; a post refused by the limit policy still
        // returns true, and that event is dropped without being linked.
        if (!_valid) {
            return false; // we're dead
        }

        if (executePolicy(true)) {
            return true; // policy blocked it
        }

        if (_head == null) {
            // this queue is empty
            evtData.prev = null;
            evtData.next = null;
            _tail = evtData;
            _head = evtData;
        } else if (prepend) {
            // new event goes first:
            evtData.next = _head;
            evtData.prev = null;
            _head.prev = evtData;
            _head = evtData;
        } else {
            // new event goes last:
            evtData.prev = _tail;
            evtData.next = null;
            _tail.next = evtData;
            _tail = evtData;
        }

        _count++;

        // Both wake-ups are needed: dispatch waits on the parent's _lock, while group dispatchers
        // wait on each group's _waiter.
        _parent._lock.notifyAll();
        notifyGroups();
        return true;
    }

    /**
     * Returns true only when the post must be refused. With advisory true the incoming event
     * counts as one more, and keepCount is the number to discard. With _maxEvents 500 and 500
     * queued, a post gives 501 > 500 and keepCount 0. Policy 2 then drops the oldest event, policy
     * 3 drops the newest queued event, and policy 1 discards nothing but refuses the new event. An
     * advisory is sent when something was discarded or policy 1 refused a post.
     */
    private boolean executePolicy(boolean advisory) {
        if (_limitPolicy == 0) {
            return false;
        }

        boolean sendAdvisory = false;
        boolean block = false;
        int adjust = (advisory == true) ? 1 : 0;
        if (_count + adjust <= _maxEvents) {
            return false;
        }
        
        int keepCount = _count - _maxEvents;
        switch (_limitPolicy) {
            case 1:
                sendAdvisory = discardLast(keepCount);
                if (advisory) {
                    block = true;
                    sendAdvisory = true;
                }
                break;
            case 2:
                keepCount += adjust;
                sendAdvisory = discardFirst(keepCount);
                break;
            case 3:
                keepCount += adjust;
                sendAdvisory = discardLast(keepCount);
                break;
            default:
                break;
        }

        // A send failure is swallowed, so a failed warning does not change the result; nothing is
        // sent when either the process transport or the built message is null.
        if (sendAdvisory) {
            try {
                TibrvTransport tpt = Tibrv.processTransport();
                TibrvMsg adv = TibrvTransport.buildAdvisory(
                        "WARN",
                        "SYSTEM",
                        "QUEUE.LIMIT.EXCEEDED",
                        _parent.getName());
                if (adv != null && tpt != null) tpt.send(adv);
            } catch (TibrvException e) {
            }
        }
        return block;
    }

    /**
     * Unlinks up to keepCount events from the head, stopping early when the list empties; it
     * returns false and leaves the list unchanged when there is nothing to drop.
     */
    private boolean discardFirst(int keepCount) {
        if (_head == null || keepCount <= 0 || _count <= 0) {
            return false;
        }

        for (int i = 0; i < keepCount; i++) {
            _count--;
            if ((_head = _head.next) == null) {
                _tail = null;
                break;
            }
            _head.prev = null;
        }
        return true;
    }

    /**
     * Mirror of discardFirst working from _tail, so the newest events go first, and emptying the
     * list also clears _head.
     */
    private boolean discardLast(int keepCount) {
        if (_tail == null || keepCount <= 0 || _count <= 0) {
            return false;
        }

        for (int i = 0; i < keepCount; i++) {
            _count--;
            if ((_tail = _tail.prev) == null) {
                _head = null;
                break;
            }
            _tail.next = null;
        }
        return true;
    }

    //--------------------------------------------------------------------------
    protected TibrvImplEvtData removeEvent() {
        // Returns null on an empty list; the caller must hold the parent's _lock, as dispatch,
        // timedDispatch and the group's getEvent do.
        TibrvImplEvtData event = null;
        if (_head != null) {
            // return first event:
            event = _head;
            _count--;
            if ((_head = _head.next) == null) {
                _tail = null;
            } else {
                _head.prev = null;
            }
        }
        return event;
    }

    //--------------------------------------------------------------------------
    // local utility (not in interface)
    //--------------------------------------------------------------------------
    //
    // notify the groups that this queue has at least one new event
    //
    void notifyGroups() {
        // Each group's _waiter is held only for the notifyAll, so a group dispatcher blocked in
        // wait wakes and runs getEvent again.
        Vector groups = _parent._groups;
        if (groups == null) {
            return;
        }

        for (int i = 0; i < groups.size(); i++) {
            TibrvQueueGroup group = (TibrvQueueGroup) groups.elementAt(i);
            TibrvImplQGroupJ impl = (TibrvImplQGroupJ) group._impl;
            if (impl != null) {
                synchronized (impl._waiter) {
                    impl._waiter.notifyAll();
                }
            }
        }
    }
}
