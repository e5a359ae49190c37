/*
 * Gives the core runtime a backend that relies on the native library. open loads the library and
 * checks its version against the jar's. Dispatcher and timer requests are passed to native calls
 * using the integer handles held by queue and queue-group implementations. close tears down
 * registered objects before unloading the library.
 */
package com.tibco.tibrv;

class TibrvImplC extends TibrvImpl {
    protected TibrvImplC() {}

    public String getCmVersion() throws TibrvException {
        return natGetCmVersion();
    }
    public String getFtVersion() throws TibrvException {
        return natGetFtVersion();
    }

    /**
     * createRegistry runs before the library is loaded, so the registry exists even when the
     * version check below throws.
     */
    public void open(int major, int minor, int update)
        throws TibrvException
    {
        // create the fault tolerance registry for use later
        createRegistry();

        // load library
        int version = natOpenLib(major, minor, update);
        // The native version is packed one byte per field, for example 0x00080403 gives 8.4.3;
        // only major and minor must match, so a differing update number is accepted.
        int verMajor = (version >>> 16) & 0xff;
        int verMinor = (version >>>  8) & 0xff;
        int verUpdate= (version >>>  0) & 0xff;

        // check results
        if (verMajor != major || verMinor != minor) {
            throw new TibrvException(
                "Version mismatch: "  //$NON-NLS-1$
                + "version of the .jar file "  //$NON-NLS-1$
                + major + "." + minor + "." + update //$NON-NLS-1$ //$NON-NLS-2$
                + " does not match the library version "  //$NON-NLS-1$
                + verMajor + "." + verMinor + "." + verUpdate, //$NON-NLS-1$ //$NON-NLS-2$
                22);
        }
    }

    /**
     * destroyAll runs first so that registered objects tear down their native parts while the
     * library is still open.
     */
    public void close() throws TibrvException {
        destroyAll();
        natCloseLib();
    }

    /**
     * handle needs at least two slots. Exactly one is filled: slot 0 for a queue and slot 1 for a
     * queue group, and the other stays 0. Any dispatchable that is not a TibrvQueue is cast to
     * TibrvQueueGroup, so a null impl or an unexpected type surfaces as a cast or null failure and
     * is reported as an invalid queue or group.
     */
    public void getDispHandles(TibrvDispatcher disp, int[] handle)
        throws TibrvException
    {
        handle[0] = 0;
        handle[1] = 0;

        TibrvDispatchable dispat = disp.getDispatchable();
        if (dispat instanceof TibrvQueue) {
            try {
                TibrvImplQueue implQ = ((TibrvQueue)dispat)._impl;
                handle[0] = ((TibrvImplQueueC)implQ)._handle;
            } catch (Exception e) {
                throw new TibrvException(TibrvStatus.INVALID_QUEUE);
            }
        } else {
            try {
                handle[1] = ((TibrvImplQGroupC)((TibrvQueueGroup)dispat)._impl)._handle;
            } catch (Exception e) {
                throw new TibrvException(TibrvStatus.INVALID_QUEUE_GROUP);
            }
        }
    }

    public void createDispatcher(TibrvDispatcher disp)
        throws TibrvException
    {
        int[] handle = new int[2];
        getDispHandles(disp, handle);
        // The native side tells a queue from a group by which of the two handles is nonzero.
        natCreateDisp(disp, handle[0], handle[1]);
    }

    public void signalDispatcher(TibrvDispatcher disp)
        throws TibrvException
    {
        natSignalDisp(disp);
    }

    public void destroyDispatcher(TibrvDispatcher disp)
        throws TibrvException
    {
        natDestroyDisp(disp);
    }

    public void createTimer(TibrvTimer timer)
        throws TibrvException
    {
        try {
            TibrvImplQueue implQ = timer.getQueue()._impl;
            // The deliberate NullPointerException on an invalid queue shares the catch below with
            // a null queue or impl, and a ClassCastException covers a non-native queue impl; each
            // case becomes INVALID_QUEUE.
            if (timer.getQueue().isValid()) {
                natCreateTimer(timer, ((TibrvImplQueueC)implQ)._handle, timer._interval);
            } else
                throw new NullPointerException();
        } catch (NullPointerException e) {
            throw new TibrvException(TibrvStatus.INVALID_QUEUE);
        } catch (ClassCastException ee) {
            throw new TibrvException(TibrvStatus.INVALID_QUEUE);
        }
    }

    public synchronized void readdTimer(TibrvTimer timer){
        ;
    }

    /**
     * Native failures are swallowed here, so destroying a timer never throws to the caller.
     */
    public void destroyTimer(TibrvTimer timer) {
        try {
            natDestroyTimer(timer);
        } catch (TibrvException e) {
            // ignored
        }
    }

    public void resetInterval(TibrvTimer timer, double interval)
        throws TibrvException
    {
        natResetInterval(timer, interval);
    }

    // /////////////////////////////////////////////////////////////////
    // native methods

    private native int natOpenLib(int major, int minor, int update) throws TibrvException;
    private native void natCloseLib() throws TibrvException;
    private native void natCreateDisp(TibrvDispatcher disp, int queue, int group)
        throws TibrvException;
    private native void natSignalDisp(TibrvDispatcher disp)
        throws TibrvException;
    private native void natDestroyDisp(TibrvDispatcher disp)
        throws TibrvException;
    private native void natCreateTimer(TibrvTimer timer, int queue, double interval)
        throws TibrvException;
    private native void natDestroyTimer(TibrvTimer timer)
        throws TibrvException;
    private native void natResetInterval(TibrvTimer timer, double interval)
        throws TibrvException;
    private native String natGetCmVersion() throws TibrvException;
    private native String natGetFtVersion() throws TibrvException;
}
