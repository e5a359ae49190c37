/*
 * Binds the Rendezvous runtime to its native library and forwards dispatcher and timer work to
 * native methods. open sets up the inherited object registry before loading the library and then
 * checks the version it reports, and close tears down every registered object before closing the
 * library. Dispatchers and timers pass the integer handle of their C-backed queue or queue group
 * to native code, so they rely on those queues being created through the C implementation.
 */
package com.tibco.tibrv;

/**
 * C implementation of <code>TibrvImpl</code>.
 */
class TibrvImplC extends TibrvImpl
{

    protected TibrvImplC()
    {
    }

    public String getCmVersion() throws TibrvException
    {
        return natGetCmVersion();
    }

    public String getFtVersion() throws TibrvException
    {
        return natGetFtVersion();
    }

    public void open(int version_major, int version_minor, int version_update) throws TibrvException
    {
        createRegistry();

        // The native call returns the library version packed into one int, with major in bits
        // 16–23, minor in bits 8–15 and update in bits 0–7.
        int ver = natOpenLib(version_major, version_minor, version_update);
        // For example, ver = 0x080401 gives major 8, minor 4 and update 1.
        int major = (ver >>> 16) & 0xff;
        int minor = (ver >>> 8) & 0xff;
        int update = (ver) & 0xff;
        // Only major and minor must match the requested version, so a library with a different
        // update number is still accepted.
        if (major != version_major || minor != version_minor) {
            throw new TibrvException("Version mismatch: version of the .jar file " + version_major + "." +
                    version_minor + "." + version_update +
                    " does not match the library version " +
                    major + "." + minor + "." + update,
                    22);
        }
    }

    public void close() throws TibrvException
    {
        // destroyAll runs while the native library is still open, because the objects it destroys
        // call native code, and it also drops the registry so later register calls fail.
        destroyAll();

        natCloseLib();
    }

    /**
     * Fills disp with the handle of the dispatcher's queue in slot 0 or of its queue group in slot
     * 1. The other slot stays 0, so native code can tell which kind was given.
     */
    public void getDispHandles(TibrvDispatcher dispatcher, int[] disp)
            throws TibrvException
    {
        TibrvDispatchable obj;

        disp[0] = 0;
        disp[1] = 0;

        obj = dispatcher.getDispatchable();

        // Anything that is not a TibrvQueue is cast as a queue group. A null dispatchable, another
        // type or a non-C implementation fails the cast or dereference and becomes error code 63.
        if (obj instanceof TibrvQueue) {
            try {
                disp[0] = ((TibrvImplQueueC) ((TibrvQueue) obj)._impl)._handle;
            }
            catch (Exception e) {
                throw new TibrvException(62);
            }
        } else {
            try {
                disp[1] = ((TibrvImplQGroupC) ((TibrvQueueGroup) obj)._impl)._handle;
            }
            catch (Exception e) {
                throw new TibrvException(63);
            }
        }
    }

    public void createDispatcher(TibrvDispatcher dispatcher)
            throws TibrvException
    {
        int[] disp = new int[2];
        getDispHandles(dispatcher, disp);
        natCreateDisp(dispatcher, disp[0], disp[1]);
    }

    public void signalDispatcher(TibrvDispatcher dispatcher)
            throws TibrvException
    {
        natSignalDisp(dispatcher);
    }

    public void destroyDispatcher(TibrvDispatcher dispatcher)
            throws TibrvException
    {
        natDestroyDisp(dispatcher);
    }

    public void createTimer(TibrvTimer tibrvTimer)
            throws TibrvException
    {
        // A null queue gives a NullPointerException and a queue whose implementation is not C
        // gives a ClassCastException. Both fall through to the same error code 62 as an invalid
        // queue.
        try {
            TibrvImplQueue queue = tibrvTimer.getQueue()._impl;
            if (tibrvTimer.getQueue().isValid()) {
                natCreateTimer(tibrvTimer, ((TibrvImplQueueC) queue)._handle, tibrvTimer._interval);
                return;
            }
        }
        catch (NullPointerException e) {
            // ignore
        }
        catch (ClassCastException e) {
            // ignore
        }
        // missing, invalid or non-C queue
        throw new TibrvException(62);
    }

    public synchronized void readdTimer(TibrvTimer timer)
    {
    }

    public void destroyTimer(TibrvTimer timer)
    {
        try {
            // Failures are swallowed, so destroying a timer never throws to the caller.
            natDestroyTimer(timer);
        }
        catch (TibrvException e) {
        }
    }

    public void resetInterval(TibrvTimer timer, double interval)
            throws TibrvException
    {
        natResetInterval(timer, interval);
    }

    private native int natOpenLib(int version_major, int version_minor, int version_update)
            throws TibrvException;

    private native void natCloseLib()
            throws TibrvException;

    private native void natCreateDisp(TibrvDispatcher dispatcher,
                                      int queue, int queueGroup)
            throws TibrvException;

    private native void natSignalDisp(TibrvDispatcher dispatcher)
            throws TibrvException;

    private native void natDestroyDisp(TibrvDispatcher dispatcher)
            throws TibrvException;

    private native void natCreateTimer(TibrvTimer tibrvTimer, int queue, double interval)
            throws TibrvException;

    private native void natDestroyTimer(TibrvTimer tibrvTimer)
            throws TibrvException;

    private native void natResetInterval(TibrvTimer tibrvTimer, double interval)
            throws TibrvException;

    private native String natGetCmVersion()
            throws TibrvException;

    private native String natGetFtVersion()
            throws TibrvException;
}
