package com.tibco.tibrv;

/**
 * The TibrvVcTransport class provides virtual circuit transports.
 * An accept virtual circuit transport waits for a connect request;
 * a connect virtual circuit transport makes a single outgoing
 * connection to an accept transport.
 */
public final class TibrvVcTransport extends TibrvTransport
{
    // Connect Subject used by the connect/accept transports.
    private String _connectSubject;

    /** Create transport that will wait for an incoming connect
     * request. Sets the connect subject ({@link #getConnectSubject()})
     * of the newly created transport.
     * @param transport Any TibrvNetTransport could be used for creating
     * the vc transports. The TibrvVcTransport will use the service, network,
     * and daemon parameters of the provided transport.
     * @throws IllegalArgumentException: Invalid transport.
     */
    public static TibrvVcTransport createAcceptVc(TibrvTransport transport)
        throws TibrvException {

        TibrvImplTPortC tport;

        // Only the transport's implementation type is checked. Its service, network and daemon
        // settings are used for the circuit.
        if (!(transport._impl instanceof TibrvImplTPortC))
            throw new IllegalArgumentException("Invalid transport.");
        // The constructor throws unless the native implementation is loaded.
        TibrvVcTransport vc = new TibrvVcTransport();
        synchronized (vc._lock) {
            vc.checkValid();
            tport = (TibrvImplTPortC) vc._impl;
        }
        // The accept side produces the connect subject. Pass it to createConnectVc on the
        // connecting side.
        vc._connectSubject =
            tport.createAcceptVc(transport);
        return vc;
    }

    /** Create transport that will make a single outgoing connection
     * (VC) to an accept VC transport.
     * @param subject The Connect Subject of the accept transport to which
     * this transport will connect.
     * @param transport Any TibrvNetTransport could be used for creating
     * the vc transports. The TibrvVcTransport will use the service, network,
     * and daemon parameters of the provided transport.
     * @throws IllegalArgumentException: Invalid subject or transport.
     */
    public static TibrvVcTransport createConnectVc(String subject, 
        TibrvTransport transport) throws TibrvException {

        // Both null and the empty string are rejected.
        if (subject == null || subject.length() == 0)
            throw new IllegalArgumentException("Invalid subject.");
        if (!(transport._impl instanceof TibrvImplTPortC))
            throw new IllegalArgumentException("Invalid transport.");

        TibrvVcTransport vc = new TibrvVcTransport();
        vc._connectSubject = subject;
        TibrvImplTPortC impl;
        synchronized (vc._lock) { 
            vc.checkValid();
            impl = (TibrvImplTPortC)vc._impl;
        }
        impl.createConnectVc(vc._connectSubject, transport);
        return vc;
    }

    /** Waits for the virtual circuit connection before returning.
     * @param timeout The maximum amount of time, in seconds, to
     * wait for the connection.
     * @throws TibrvException connection failure.
     */
    public void waitForVcConnection(double timeout) throws TibrvException {
        TibrvImplTPortC impl;
        synchronized(_lock) { 
            checkValid();
            impl = (TibrvImplTPortC)_impl;
        }
        // Waits outside _lock so other calls are not blocked for up to timeout seconds.
        impl.waitForVcConnection(timeout);
    }

    /** Get the Connect Subject used by TibrvVcTransport
     * to establish a connection. */
    public String getConnectSubject() { return _connectSubject; }

    /** Destroys the transport and frees its underlying data structures.
     */
    public final void destroy()
    {
        destroyImpl();
    }

    public String toString() { return "TibrvVcTransport"; }

    // private constructor

    private TibrvVcTransport() throws TibrvException {

        TibrvImpl tibrv = Tibrv._impl;
        Tibrv.checkValid();

        if (tibrv == null)
            throw new TibrvException(4);

        // Virtual circuits exist only in the native implementation.
        if (!Tibrv.isNativeImpl())
        {
            throw new TibrvException("Native implementation required", 27);
        }        

        _impl = (TibrvImplTPortC) Tibrv.createObjectImpl("TibrvImplTPort");
        // service, network and daemon are left unset for a virtual circuit
        _impl.create(this, new Object[] { null, null, null, "vc", null });
        // Set only after the native create succeeds.
        _valid = true;

        tibrv.register(this);
    } // TibrvVcTransport

} // class TibrvVcTransport
