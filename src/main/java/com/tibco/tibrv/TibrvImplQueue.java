/*
 * Contract for a queue's implementation: lifecycle, priority and limit-policy settings, blocking
 * and timed dispatch, and posting of events.
 */
package com.tibco.tibrv;

interface TibrvImplQueue {
    public void create(TibrvQueue parent) throws TibrvException;
    public void destroy() throws TibrvException;
    public void setName(String name) throws TibrvException;
    public int getCount() throws TibrvException;
    public void setPriority(int priority) throws TibrvException;
    public int getPriority() throws TibrvException;
    public void dispatch() throws TibrvException, InterruptedException;
    public boolean timedDispatch(double timeout)
        throws TibrvException, InterruptedException;
    /**
     * With prepend true the event goes ahead of those already queued; in the linked-list
     * implementation, false comes back only once the queue is destroyed.
     */
    public boolean postEvent(TibrvImplEvtData evtData, boolean prepend);
    public void setLimitPolicy(int policy, int maxEvents, int discardAmount)
        throws TibrvException;
    public int getLimitPolicy() throws TibrvException;
    public int getMaxEvents() throws TibrvException;
    public int getDiscardAmount() throws TibrvException;
}
