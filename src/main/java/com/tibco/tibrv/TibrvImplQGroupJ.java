/*
 * Dispatches a queue group's events by pulling them straight from member queues' linked lists.
 * insertQueue keeps the parent's _queues Vector in descending priority order. getEvent takes the
 * head event of the first valid non-empty queue, then swaps that queue toward the end of its
 * equal-priority run so equal queues take turns. Idle dispatchers wait on _waiter, which member
 * queues notify after each post and destroy notifies to wake them. Locks are taken group first,
 * then queue.
 */
package com.tibco.tibrv;

import java.util.Vector;

class TibrvImplQGroupJ implements TibrvImplQGroup {

    TibrvQueueGroup _parent = null;
    Object _waiter = new Object();
    boolean _valid = false;

    public void create(TibrvQueueGroup parent) {
        _parent = parent;
        _valid = true;
    }

    /**
     * Waking every waiter lets blocked dispatchers reach their checkValid calls after the group is
     * marked invalid.
     */
    public void destroy() {
        _valid = false;
        synchronized (_waiter) {
            _waiter.notifyAll();
        }
    }

    private TibrvImplEvtData getEvent() throws TibrvException {
        Object obj = null;
        TibrvImplEvtData poppedEvent = null;
        TibrvQueue poppedQueue = null;
        int highestActivePriority = 0;
        int i;

        // The group's lock covers both the scan and the swap in _queues, and each queue's lock is
        // taken inside it only while popping; setPriority avoids taking these two locks in the
        // reverse order.
        synchronized (_parent._lock) {
            for (i = 0; i < _parent._queues.size(); i++) {
                TibrvQueue current = (TibrvQueue) _parent._queues.elementAt(i);
                synchronized (current._lock) {
                    TibrvImplQueue impl = current._impl;
                    if (!current.isValid() || !(impl instanceof TibrvImplQueueJ)) {
                        continue;
                    }

                    poppedEvent = ((TibrvImplQueueJ) impl).removeEvent();
                    if (poppedEvent == null) {
                        continue;
                    }
                    try {
                        highestActivePriority = current.getPriority();
                    } catch (TibrvException e) {
                        highestActivePriority = -1;
                    }
                }
                // an event whose queue priority cannot be read is dropped
                if (highestActivePriority == -1) {
                    poppedEvent = null;
                    continue;
                }
                poppedQueue = current;
                break;
            }

            if (poppedEvent == null) {
                return null;
            }

            // move the serviced queue behind the other queues of equal priority
            int maxPromotion = -1;
            int j;
            TibrvQueue queue;
            for (j = i + 1; j < _parent._queues.size(); j++) {
                int priority;
                try {
                    queue = (TibrvQueue) _parent._queues.elementAt(j);
                    priority = queue.getPriority();
                } catch (TibrvException e) {
                    continue;
                }

                if (priority == highestActivePriority) {
                    continue;
                }

                maxPromotion = j - 1;
                break;
            }
            if (maxPromotion == -1) {
                maxPromotion = _parent._queues.size() - 1;
            }
            if (maxPromotion > i) {
                queue = (TibrvQueue) _parent._queues.elementAt(maxPromotion);
                _parent._queues.setElementAt(queue, i);
                _parent._queues.setElementAt(poppedQueue, maxPromotion);
            }

        } // synchronized

        return poppedEvent;
    }

    public void addQueue(TibrvQueue queue) throws TibrvException {

        synchronized (_parent._lock) {
            TibrvException e = insertQueue(queue);
            if (e != null) {
                throw e;
            }
        }
    }

    /**
     * Places the queue before the first one of lower priority, so higher priorities come first and
     * a new queue goes after others of its own priority. Queues whose priority cannot be read are
     * skipped when comparing, and errors are returned rather than thrown.
     */
    private TibrvException insertQueue(TibrvQueue queue) {

        synchronized (_parent._lock) {
            int queuePriority;
            try {
                queuePriority = queue.getPriority();
            } catch (TibrvException e) {
                return e;
            }

            int insertIdx = -1;
            int i;
            for (i = 0; i < _parent._queues.size(); i++) {
                int sz;
                TibrvQueue q;
                try {
                    sz = (q = (TibrvQueue) _parent._queues.elementAt(i)).getPriority();
                } catch (TibrvException e) {
                    continue;
                }
                if (sz < queuePriority) {
                    insertIdx = i;
                    break;
                }
            }

            if (insertIdx < 0 || insertIdx >= _parent._queues.size()) {
                _parent._queues.addElement(queue);
            } else {
                _parent._queues.insertElementAt(queue, insertIdx);
            }
            return null;
        } // synchronized
    }

    // Whether a queue holds an event, asked under _waiter before waiting on it:
    // postEvent sets a queue's head before it notifies under _waiter, so an
    // event posted since getEvent() found none is seen here. The heads are read
    // without the queue locks, as postEvent holds one while it takes _waiter.
    private boolean hasEvents() {
        Object[] queues = _parent._queues.toArray();
        for (int i = 0; i < queues.length; i++) {
            TibrvImplQueue impl = ((TibrvQueue) queues[i])._impl;
            if (impl instanceof TibrvImplQueueJ && ((TibrvImplQueueJ) impl)._head != null) {
                return true;
            }
        }
        return false;
    }

    public void removeQueue(TibrvQueue queue) {
        synchronized (_parent._lock) {
            _parent._queues.removeElement(queue);
        }
    }

    /**
     * Rebuilding through insertQueue moves a queue whose priority changed and keeps queues of
     * equal priority in their existing relative order.
     */
    void reorder() throws TibrvException {
        synchronized (_parent._lock) {
            if (_parent._queues.size() == 0) {
                return;
            }

            Vector orig = _parent._queues;
            _parent._queues = new Vector();
            for (int i = 0; i < orig.size(); i++) {
                insertQueue((TibrvQueue) orig.elementAt(i));
            }
        }
    }

    public void dispatch() throws TibrvException, InterruptedException {
        Object obj = null;
        TibrvImplEvtData event = null;
        do {
            _parent.checkValid();
            
            // Attempt to get an event.  If nothing is posted on the
            // group we will wait for something posted to the group.
            // This will happen in the following circumstances:
            //  a). There is nothing posted on any queues.
            //  b). Notification failed between poll and wait.

            if ((event = getEvent()) == null) {
                synchronized (_waiter) {
                    _parent.checkValid();
                    if (hasEvents()) continue;
                    _waiter.wait();
                }
                _parent.checkValid();
                // A wake-up is only a hint: if this second getEvent finds nothing, the loop goes
                // round and waits again.
                event = getEvent();
            }
        } while (event == null);

        if (event != null) {
            event.event.invoke(event.data);
        }
    }

    /**
     * Timing matches the single-queue timedDispatch, with seconds converted to milliseconds and
     * each wake-up charged its elapsed time plus 10 ms; a continue inside the synchronized block
     * releases _waiter and retries getEvent.
     */
    public boolean timedDispatch(double timeout)
        throws TibrvException, InterruptedException {

        Object obj = null;
        TibrvImplEvtData event = null;
        double waitMillis = timeout * 1000.0;
        if (waitMillis >= (double) Long.MAX_VALUE) {
            waitMillis = (double) Long.MAX_VALUE;
        }
        long ms_wait = (long) waitMillis;

        for (;;) {
            _parent.checkValid();
            // wait for an event signal
            if ((event = getEvent()) != null) {
                break;
            }
            synchronized (_waiter) {
                _parent.checkValid();
                if (hasEvents()) continue;
                if (timeout == TibrvQueue.WAIT_FOREVER) {
                    _waiter.wait();
                } else if (timeout == TibrvQueue.NO_WAIT) {
                    return false;
                } else if (ms_wait <= 1) {
                    return false;
                } else {
                    long t = System.currentTimeMillis();
                    _waiter.wait(ms_wait);

                    // adjust the remaining wait time; factor the 10ms
                    // accuracy timer and any timer granularity errors
                    ms_wait -= System.currentTimeMillis() - t + 10;
                }
            }
            _parent.checkValid();
        }

        if (event != null) {
            event.event.invoke(event.data);
            return true;
        } else {
            return false;
        }
    }
}
