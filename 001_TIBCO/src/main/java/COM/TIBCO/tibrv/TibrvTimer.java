package com.tibco.tibrv;

/**
 * A timer generates timeout events which trigger a user-defined callback.
 *
 * <p>
 * The user defines a timeout interval, a callback, and a queue for processing
 * the timeout event.
 * <p>
 * When a timer is destroyed, it is unregistered and its queue and callback
 * references are released.
 */
public class TibrvTimer extends TibrvEvent {

    /**
     * Interval in seconds as last accepted; resetInterval updates it only after the native reset
     * succeeds.
     */
    double _interval;
    double _target;

    /**
     * Create a timer instance.
     *
     * @param queue the queue for processing timer events
     * @param callback the callback for processing timer events
     * @param interval the timer interval in seconds
     * @param closure the closure or null
     * @exception TibrvException Tibrv not initialized, or an error
     * occurred
     * @exception IllegalArgumentException
     * if queue or callback is null, or interval is negative
     * @see TibrvEvent#getClosure
     */
    public TibrvTimer(TibrvQueue queue, TibrvTimerCallback callback,
                      double interval, Object closure) throws TibrvException {
        init(queue, callback, interval, closure);
    }

    /**
     * All arguments are checked before any field is set, so a rejected call leaves the object
     * untouched. Zero interval is accepted; only negative values fail.
     */
    private void init(TibrvQueue queue, Object callback,
                      double interval, Object closure) throws TibrvException {

        if (queue == null) {
            throw new IllegalArgumentException("queue is null");
        }

        if (callback == null) {
            throw new IllegalArgumentException("callback is null");
        }

        if (interval < 0.0) {
            throw new IllegalArgumentException("negative interval");
        }

        TibrvImpl tibrvImpl = Tibrv._impl;
        if (tibrvImpl == null) {
            throw new TibrvException(4);
        }

        // Fields must be set before createTimer, which receives this object and can read them.
        _queue = queue;
        _callback = callback;
        _interval = interval;
        _closure = closure;

        // Create, then register, then mark valid: if createTimer throws, the timer is never
        // registered and stays invalid.
        tibrvImpl.createTimer(this);
        tibrvImpl.register(this);
        _valid = true;
    }

    /**
     * Destroy the timer.
     * <p>
     * Only the first call on a valid timer has an effect; destroying a timer
     * that is already destroyed, or while Tibrv is not valid, does nothing
     * and does not result in an exception.
     */
    public void destroy() {

        TibrvImpl tibrvImpl = null;
        boolean destroy = false;

        // The state decision is made under _lock; the native unregister and destroy run outside
        // it.
        synchronized (_lock) {
            tibrvImpl = Tibrv._impl;
            // If Tibrv is not valid, this returns without clearing _valid or the references.
            if (!Tibrv.isValid()) {
                return;
            }
            if (!_valid) {
                return;
            }
            // Clearing _valid inside the lock lets only the first of several concurrent callers
            // reach the teardown below.
            _valid = false;
            _queue = null;
            _callback = null;
            destroy = true;
        }

        if (destroy) {

            if (tibrvImpl != null) {
                tibrvImpl.unregister(this);
                tibrvImpl.destroyTimer(this);
            }

            super.destroy();
        }
    }

    /*
     * Reset the interval of the timer.
     *
     * @param interval the timer interval in seconds
     * @exception TibrvException an error occurred
     * @exception IllegalArgumentException
     * if interval is negative
     */
    public void resetInterval(double interval) throws TibrvException {

        // Checked before taking the lock, so a negative value fails even on a destroyed timer.
        if (interval < 0.0) {
            throw new IllegalArgumentException("negative interval");
        }

        TibrvImpl tibrvImpl = null;

        synchronized (_lock) {
            tibrvImpl = Tibrv._impl;
            Tibrv.checkValid();
            if (!_valid) {
                throw new TibrvException(60);
            }
            // Native reset happens first, so _interval keeps its old value if this throws.
            tibrvImpl.resetInterval(this, interval);
            _interval = interval;
        }
    }

    /*
     * Get the interval of the timer.
     *
     * @return the timer interval in seconds
     */
    public double getInterval() {
        return _interval;
    }

    /**
     * Return a string representation of this instance.
     * @return a string representation
     */
    public String toString() {
        return new StringBuffer()
               .append("TibrvTimer[interval=")
               .append(_interval)
               .append(" seconds]").toString();
    }
}
