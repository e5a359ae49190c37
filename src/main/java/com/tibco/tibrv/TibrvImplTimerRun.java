package com.tibco.tibrv;

import java.util.Vector;

/**
 * Thread that fires due timers; `timers` is kept sorted by ascending `_target`, and every access
 * to it is under this object's lock.
 */
class TibrvImplTimerRun implements Runnable {
    private Vector timers = new Vector();
    private Thread thread = null;
    private TibrvTimer[] _fired = new TibrvTimer[128];

    //
    // convert seconds to milliseconds
    //
    static final long toMillis(double au) {
        // Zero is returned as is, so a zero interval never becomes 1 ms through the rounding
        // offset.
        if (au == 0.0) return 0L;
        // Adding half a millisecond rounds to the nearest millisecond, e.g. 1.2346 s gives 1235.1,
        // which becomes 1235.
        double d = (au + 0.0005) * 1000.0;
        // Note that trailing ".0005" is to implement correct rounding
        return (d >= Long.MAX_VALUE) ? Long.MAX_VALUE
                                     : (long)d;
    }

    protected synchronized void start() {
        thread = new Thread(this);
        // A daemon thread does not keep the JVM alive; if it cannot be set, the thread still
        // starts.
        try { thread.setDaemon(true); }
        catch (Throwable t) { }
        thread.start();
    }

    protected synchronized void stop() {
        timers.removeAllElements();
        if (thread != null) {
            // Interrupting makes `wait` throw `InterruptedException`, which ends `run`.
            thread.interrupt();
            thread = null;
        }
    }

    //
    // return the time at which the timer will fire (in "target units")
    //
    private double
    getTarget(TibrvTimer t, long now) {
        // The target is absolute wall-clock milliseconds, e.g. now=10000 with interval 2.5 s gives
        // 12500.
        return now + t._interval*1000;
    }

    //
    // add a timer to the "TO DO" list
    //
    protected final synchronized void
    addTimer(TibrvTimer t) {
        t._target = (double) getTarget(t, System.currentTimeMillis());
        //
        // target is computed in "real world" (not relative) time
        //
        _addTimer(t);
    }

    private final synchronized void _addTimer(TibrvTimer t) {
        //
        // do a binary search on the targets, find the insertion point
        //
        int i = 0;
        int j = timers.size() - 1;
        if (j >= 0) { // nonempty
            while (i < j) {
                int m = (i + j) / 2;
                if (((TibrvTimer)timers.elementAt(m))._target > t._target)
                    j = m - 1;
                else
                    i = m + 1;
            }
            // An element whose target is not later than `t`'s is stepped past, so `t` goes after
            // it.
            if (((TibrvTimer)timers.elementAt(i))._target <= t._target)
                ++i;
        }
        timers.insertElementAt(t, i);
        //
        // ensure to kick timer thread in case this timer just went at the head
        //
        notifyAll();
    }
        
    //
    // remove a timer from the "TO DO" list
    //
    protected final synchronized void
    removeTimer(TibrvTimer t) {
        timers.removeElement(t);
    }

    //
    // timers main loop
    //
    public final void run() {
        while (true) {
            try {
                doRun();
            }
            catch (InterruptedException e) { break; }
            catch (Exception e) { e.printStackTrace(); }
        }
    }

    private final void doRun() throws InterruptedException {
        int fired = 0;

        synchronized (this) {
            //
            // compute how much time we're goin to wait:
            //
            // - the time remaining to wait for the first timer to fire
            // - or forever if no timers are in progress
            //
            long to;
            if (timers.isEmpty()) {
                // With no timers, the thread sleeps until `notifyAll` or an interrupt.
                to = Long.MAX_VALUE;
            }
            else {
                double tmp =  ((TibrvTimer)timers.firstElement())._target;
                tmp -= System.currentTimeMillis();
                to = (tmp >= Long.MAX_VALUE) ? Long.MAX_VALUE
                                             : (long)tmp;
                // `wait(0)` would block forever, so an overdue head timer still gets a 1 ms wait.
                if (to < 1) to = 1;
            }

            //
            // wait until the timeout expired or new timer requests came in.
            //
            wait(to);

            //
            // anything to run? if so, make a queue of timers to run first.
            //
            if (_fired.length < timers.size()) {
                // The buffer grows with 64 spare slots so that every timer can be collected.
                _fired = new TibrvTimer[timers.size() + 64];
            }
            else if (_fired.length > 128 && (timers.size() * 2) >= 128) {
                if (_fired.length > timers.size() * 2) {
                    _fired = new TibrvTimer[timers.size() * 2];
                }
            }
            fired = 0;
            double now  = System.currentTimeMillis();

            TibrvTimer s;
            while ((!timers.isEmpty()) && (
                    ((TibrvTimer)(s = (TibrvTimer)timers.firstElement()))._target <= now
                    )
            ) {
                timers.removeElementAt(0);
                _fired[fired++] = s;
            }
        }

        //
        // fire the collected timers outside the synchronized block,
        // in the order they were due
        //
        for (int i = 0; i < fired; i++) {
            // The lock is not held here, so other threads can add or remove timers while callbacks
            // run.
            _fired[i].fire();
        }
    }

    //
    // change a timer's interval; a scheduled timer is rescheduled from now
    //
    final synchronized void
    resetInterval(TibrvTimer t, double periodSecs) throws TibrvException {
        int i = timers.indexOf(t);
        if (i >= 0) {
            timers.removeElementAt(i);
            t._interval = periodSecs;
            // `addTimer` recomputes the target from the current time.
            addTimer(t);
            return;
        }
        // A timer that is not scheduled only stores the new interval.
        t._interval = periodSecs;
    }
}
