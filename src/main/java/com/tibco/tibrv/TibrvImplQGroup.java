/*
 * Declares what a queue group implementation must provide: create and destroy, adding and removing
 * queues, and blocking or timed dispatch, either of which may be interrupted.
 */
package com.tibco.tibrv;

/**
 * The implementation of a queue group (native or Java).
 */
interface TibrvImplQGroup
{
    public void create(TibrvQueueGroup parent) throws TibrvException;

    public void destroy() throws TibrvException;

    public void addQueue(TibrvQueue queue) throws TibrvException;

    public void removeQueue(TibrvQueue queue) throws TibrvException;

    public void dispatch() throws TibrvException, InterruptedException;

    public boolean timedDispatch(double timeout)
        throws TibrvException, InterruptedException;
}
