package com.tibco.tibrv;

/**
 * <p><code>TibrvProcessTransport</code> is a special transport of which
 * only one instance can be created.</p>
 */
public final class TibrvProcessTransport extends TibrvTransport {   
    protected
    TibrvProcessTransport() throws TibrvException {
        // this statement checks validity
        TibrvImpl defaultImpl=Tibrv._impl;

        // Only one process transport may exist. A second construction fails with NOT_PERMITTED
        // before any implementation object is created.
        if (Tibrv.processTransport() != null) {
            throw new TibrvException(TibrvStatus.NOT_PERMITTED);
        }

        Tibrv.checkValid();

        // The native layer uses the general transport implementation with "proc" as its fifth
        // creation parameter; otherwise a dedicated process implementation is created with no
        // parameters.
        if(Tibrv.isNativeImpl()) {
            _impl = (TibrvImplTPort) Tibrv.createObjectImpl("TibrvImplTPort");
            _impl.create(this,new Object[]{null,null,null,"proc",null});
        } else {
            _impl = (TibrvImplTPort) Tibrv.createObjectImpl("TibrvImplTPortProc");
            _impl.create(this,null);
        }
        _valid=true;
        defaultImpl.register(this);
    }

    /**
     * The process transport cannot be destroyed.
     *
     * @throws IllegalStateException always.
     */
    public final void
    destroy() {
        throw new IllegalStateException("Cannot destroy process transport");
    }

    public String
    toString() {
        return "TibrvProcessTransport";
    }
}
