/*
 * Tracks pending requests: each waiter takes the next id from a static counter and puts itself in
 * a shared table, so get(id) can later find it to deliver a reply. One thread blocks in getReply
 * on the sync object while another calls setReply, which stores the reply, drops the id and wakes
 * every thread waiting on that object. destroy and finalize only drop the id.
 */
package com.tibco.tibrv;

import java.util.Hashtable;

//
// An object which can be waited on until a reply TibrvMessage is received,
// regardless of implementation.
//
final class TibrvImplWaiter {
    protected TibrvMsg _reply = null;

    private Long _requestId = null;
    private static long _nextRequest = 0;
    private static Hashtable _requests = new Hashtable();

    private Object _sync_ = null;

    static final TibrvImplWaiter get(Long id) {
        return (TibrvImplWaiter)_requests.get(id);
    }

    static final TibrvImplWaiter get(long id) {
        return (TibrvImplWaiter)_requests.get(new Long(id));
    }

    TibrvImplWaiter() {
        _reply = null;
        _sync_ = this;
        synchronized (_requests) {
            // The id is taken and registered under one lock, so ids are unique: the first waiter
            // gets 0 and the next gets 1.
            _requestId = new Long(_nextRequest++);
            _requests.put(_requestId, this);
        }
    }

    //
    // Use the caller's _sync_ object.
    //
    TibrvImplWaiter(Object _sync_) {
        _reply = null;
        // Several waiters can share one monitor, and notifyAll then wakes them all; each one
        // re-checks its own reply.
        this._sync_ = _sync_;
        synchronized (_requests) {
            _requestId = new Long(_nextRequest++);
            _requests.put(_requestId, this);
        }
    }

    final Long getId() { return _requestId; }

    final TibrvMsg getReply(long timeout) {
        synchronized (_sync_) {
            // The timeout is in milliseconds. With 5000 starting at time T, the loop stops at
            // T+5000 even across spurious wakeups, because remaining is recomputed on each pass; a
            // timeout of 0 or less waits with no limit.
            long deadline = System.currentTimeMillis() + timeout;
            // setReply(null) ends the wait too: the connection was lost
            while (_reply == null && _requestId != null) {
                try {
                    if (timeout <= 0) {
                        _sync_.wait();
                    }
                    else {
                        long remaining = deadline - System.currentTimeMillis();
                        if (remaining <= 0) break;
                        _sync_.wait(remaining);
                    }
                }
                catch (InterruptedException e) { break; }
            }
        }
        // Null means timeout, interruption or a null reply.
        return _reply;
    }

    void setReply(TibrvMsg reply) {
        synchronized (_sync_) {
            _reply = reply;
            _requests.remove(_requestId);
            // Clearing the id is what lets the loop in getReply end even when the reply is null.
            _requestId = null;
            _sync_.notifyAll();
        }
    }

    void destroy() {
        _reply = null;
        // Unlike setReply, this sends no notify, so a thread already in getReply stays blocked
        // until something else wakes it or its timeout runs out.
        if (_requestId != null) {
            _requests.remove(_requestId);
        }
        _requestId = null;
    }

    protected void
    finalize() throws Throwable {
        if (_requestId != null) {
            _requests.remove(_requestId);
        }
    }
}
