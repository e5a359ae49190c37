package com.tibco.tibrv;

import java.util.Vector;

/**
 * Base implementation of the Rendezvous library bindings, keeping the
 * registry of open objects.
 */
abstract class TibrvImpl
{

    /**
     * currently valid <code>TibrvTransport</code> objects.
     */
    Vector _transports;
    /**
     * currently valid <code>TibrvEvent</code> objects.
     */
    Vector _events;
    /**
     * currently valid <code>TibrvQueue</code> objects.
     */
    Vector _queues;

    /**
     * currently valid <code>TibrvQueueGroup</code> objects.
     */
    Vector _queueGroups;

    /**
     * currently valid <code>TibrvDispatcher</code> objects.
     */
    Vector _dispatchers;


    public abstract String getCmVersion() throws TibrvException;

    public abstract String getFtVersion() throws TibrvException;

    public abstract void open(int version_major, int version_minor, int version_update) throws TibrvException;

    public abstract void close() throws TibrvException;

    /**
     * Create TibrvTimer
     */
    public abstract void createTimer(TibrvTimer tibrvTimer) throws TibrvException;

    public abstract void readdTimer(TibrvTimer timer);

    public abstract void destroyTimer(TibrvTimer timer);

    public abstract void resetInterval(TibrvTimer timer, double interval) throws TibrvException;

    /**
     * Create the wrapper for a dispatchable group or queue
     */
    public void createDispatcher(TibrvDispatcher dispatcher) throws TibrvException
    {
    }

    /**
     * Signal the <code>TibrvDispatcher</code>.
     */
    public void signalDispatcher(TibrvDispatcher dispatcher) throws TibrvException
    {
    }

    /**
     * Destroy the <code>TibrvDispatcher</code>.
     */
    public void destroyDispatcher(TibrvDispatcher dispatcher) throws TibrvException
    {
    }

    /**
     * Return true if the exception code represents one of the ways that the
     * library may already have an uninitialized component.
     */
    private boolean notInitError(int errCode)
    {
        if (errCode == 2 || // invalid transport
                errCode == 63 || // invalid queue group
                errCode == 62 || // invalid queue
                errCode == 60 ||
                errCode == 907 ||
                errCode == 4) { // not initialized
            return true;
        }
        return false;
    }

    /**
     * Destroy all the dependent objects need for proper garbage collection.
     */
    public synchronized void destroyAll() throws TibrvException
    {
        // must do this in the right order! - dispatchers, transports,
        // queues, groups, then events.
        destroyDispatchers();
        destroyTransports();
        destroyQueues();
        destroyQueueGroups();
        destroyEvents();
        // Dropped last: destroy calls made above may call unregister(), which becomes a no-op once
        // _transports is null.
        destroyRegistry();
    }

    /**
     * Destroy all the dependent <code>TibrvTransport</code> objects.
     */
    public synchronized void destroyTransports() throws TibrvException
    {
        TibrvTransport tport;

        if (_transports == null)
            return;

        // Each entry is removed before it is destroyed, so the vector shrinks on every pass even
        // if destroyImpl() unregisters the same object. An exception from a destroy stops the
        // loop, leaving the remaining entries registered.
        while (_transports.size() > 0) {
            tport = (TibrvTransport) _transports.firstElement();
            _transports.removeElementAt(0);
            if (tport.isValid())
                tport.destroyImpl();
        }
    }

    /**
     * Destroy all the dependent <code>TibrvQueue</code> objects.
     */
    public synchronized void destroyQueues() throws TibrvException
    {
        TibrvQueue queue;

        if (_queues == null)
            return;

        while (_queues.size() > 0) {
            queue = (TibrvQueue) _queues.firstElement();
            _queues.removeElementAt(0);
            if (queue.isValid())
                queue.destroyImpl();
        }
    }

    /**
     * Destroy all the dependent <code>TibrvQueueGroup</code> objects.
     */
    public synchronized void destroyQueueGroups() throws TibrvException
    {
        TibrvQueueGroup qGroup;

        if (_queueGroups == null)
            return;

        while (_queueGroups.size() > 0) {
            qGroup = (TibrvQueueGroup) _queueGroups.firstElement();
            _queueGroups.removeElementAt(0);
            if (qGroup.isValid())
                qGroup.destroy();
        }
    }

    /**
     * Destroy all the dependent <code>TibrvDispatcher</code> objects.
     */
    public synchronized void destroyDispatchers() throws TibrvException
    {
        TibrvDispatcher dispatcher;

        if (_dispatchers == null)
            return;

        while (_dispatchers.size() > 0) {
            dispatcher = (TibrvDispatcher) _dispatchers.firstElement();
            _dispatchers.removeElementAt(0);
            // Dispatchers are destroyed without an isValid() check.
            dispatcher.destroy();
        }
    }

    /**
     * Destroy all the dependent <code>TibrvEvent</code> objects.
     */
    public synchronized void destroyEvents() throws TibrvException
    {
        TibrvEvent event;

        if (_events == null)
            return;

        while (_events.size() > 0) {
            event = (TibrvEvent) _events.firstElement();
            _events.removeElementAt(0);
            destroyEvent(event);
        }
    }

    /**
     * Destroy all the <code>TibrvEvent</code> objects that depend on a
     * <code>TibrvQueue</code>.
     */
    public void destroyQueueEvents(TibrvQueue q)
            throws TibrvException
    {
        TibrvEvent event = null;
        Vector queueEvents = null;
        // Matches are copied under the lock and destroyed after it is released. Each destroy may
        // remove entries from _events, so the copy is iterated, not _events itself.
        synchronized (this) {
            if (_events == null)
                return;

            queueEvents = new Vector();
            int n = 0;
            while (n < _events.size()) {
                event = (TibrvEvent) _events.elementAt(n);
                // Identity comparison; an equal but distinct queue does not match.
                if (event.getQueue() == q)
                    queueEvents.addElement(event);
                n++;
            }
        }

        for (int k = 0; k < queueEvents.size(); k++) {
            event = (TibrvEvent) queueEvents.elementAt(k);
            destroyEvent(event);
        }
    }

    /**
     * Destroy all the <code>TibrvEvent</code> and
     * <code>TibrvTransport</code> objects that depend upon this
     * <code>TibrvTransport</code> object.
     */
    public void destroyTransportDependents(TibrvTransport tport)
    {
        TibrvEvent event = null;
        TibrvTransport transport = null;
        Vector transportEvents = null;
        Vector transportTports = null;
        synchronized (this) {
            TibrvTransport dependTport = null;

            // destroy local event registrations
            if (_events != null) {
                // create a working set of events
                transportEvents = new Vector();
                int n = 0;
                while (n < _events.size()) {
                    event = (TibrvEvent) _events.elementAt(n);
                    dependTport = event.getDependTport();
                    // The null check keeps a null tport from matching every event that has no
                    // dependent transport.
                    if (dependTport != null && dependTport == tport)
                        transportEvents.addElement(event);
                    n++;
                }
            }

            // destroy dependent transports
            if (_transports != null) {
                // create a working set of transports
                transportTports = new Vector();
                int n = 0;
                while (n < _transports.size()) {
                    dependTport = ((TibrvTransport) _transports.elementAt(n)).getDependTport();
                    if (dependTport != null && dependTport == tport)
                        transportTports.addElement(_transports.elementAt(n));
                    n++;
                }
            }
        }

        // destroy dependent transports
        if (transportTports != null) {
            int n = 0;
            while (n < transportTports.size()) {
                transport = (TibrvTransport) transportTports.elementAt(n);
                destroyTport(transport);
                n++;
            }
        }

        // destroy the local event registrations
        if (transportEvents != null) {
            int n = 0;
            while (n < transportEvents.size()) {
                event = (TibrvEvent) transportEvents.elementAt(n);
                destroyEvent(event);
                n++;
            }
        }
    }

    /**
     * Destroy TibrvEvent object.
     */
    private void destroyEvent(TibrvEvent event)
    {
        if (event.isValid()) {
            // Threads waiting on a TibrvImplRepl event's monitor are woken before the event is
            // destroyed.
            if (event instanceof TibrvImplRepl) {
                synchronized (event) {
                    event.notifyAll();
                }
            }
            event.destroy();
        }
    }

    /**
     * Destroy TibrvTransport object.
     */
    private void destroyTport(TibrvTransport tport)
    {
        if (tport.isValid()) {
            tport.destroy();
        }
    }

    /**
     * Register an object with this implementation.
     */
    public synchronized void register(Object o)
            throws TibrvException
    {
        // Registration fails with NOT_INITIALIZED before createRegistry() or after
        // destroyRegistry().
        if (_transports == null)
            throw new TibrvException("Tibrv is not open", TibrvStatus.NOT_INITIALIZED);

        // Transports go to the front, so destroyTransports() tears them down newest first. Objects
        // of any other type are silently ignored.
        if (o instanceof TibrvTransport)
            _transports.insertElementAt(o, 0); // put the newest at the
                // front
        else if (o instanceof TibrvEvent)
            _events.addElement(o);
        else if (o instanceof TibrvQueue)
            _queues.addElement(o);
        else if (o instanceof TibrvQueueGroup)
            _queueGroups.addElement(o);
        else if (o instanceof TibrvDispatcher)
            _dispatchers.addElement(o);
    }

    /**
     * Unregister an object from this implementation.
     */
    public synchronized void unregister(Object o)
    {
        // Once the registry is dropped, unregistering does nothing.
        if (_transports == null)
            return;

        if (o instanceof TibrvTransport)
            _transports.removeElement(o);
        else if (o instanceof TibrvEvent)
            _events.removeElement(o);
        else if (o instanceof TibrvQueue)
            _queues.removeElement(o);
        else if (o instanceof TibrvQueueGroup)
            _queueGroups.removeElement(o);
        else if (o instanceof TibrvDispatcher)
            _dispatchers.removeElement(o);
    }

    /**
     * Create the registry of transports, events, queues, queue groups and
     * dispatchers.
     */
    public synchronized void createRegistry()
    {
        // Replaces any existing vectors; objects in the old ones are no longer tracked or
        // destroyed by destroyAll().
        _transports = new Vector();
        _events = new Vector();
        _queues = new Vector();
        _queueGroups = new Vector();
        _dispatchers = new Vector();
    }

    /**
     * Drop the registry of transports, events, queues, queue groups and
     * dispatchers.
     */
    public synchronized void destroyRegistry()
    {
        _transports = null;
        _events = null;
        _queues = null;
        _queueGroups = null;
        _dispatchers = null;
    }
}
