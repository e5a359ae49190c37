/*
 * Keeps the process-wide state of the Rendezvous library behind the static synchronized open and
 * close. open loads the native library at most once, picks the native or Java implementation,
 * opens it, then creates the default queue and the intra-process transport; close hands teardown
 * to the implementation and resets the fields. checkValid and checkValidOrClosing let package code
 * test that state. createObjectImpl builds the class matching the chosen implementation, and
 * encodeString converts strings with charsetName.
 */
package com.tibco.tibrv;

import java.io.UnsupportedEncodingException;

/**
 * The entry to the Rendezvous library: opens and closes it, chooses the
 * native (JNI) or the Java implementation, and holds the default queue
 * and the intra-process transport.
 */
public final class Tibrv
{
    static TibrvImpl _impl = null;

    private static boolean _native = false;
    private static boolean _valid = false;
    private static boolean _closing = false;
    private static boolean _libTried = false;
    private static boolean _libLoaded = false;
    private static Throwable _loadLibException = null;

    private static TibrvQueue _defaultQueue = null;
    private static TibrvProcessTransport _processTransport = null;
    private static TibrvErrorCallback _errorCallback = null;

    /**
     * Package-visible charset for encodeString; changing it changes the bytes of every string
     * encoded later.
     */
    static String charsetName = "UTF-8";

    private Tibrv() {}

    /**
     * Opens the library: the native implementation when libtibrvj can be
     * loaded, the Java implementation otherwise.
     */
    public static synchronized void open() throws TibrvException
    {
        // A second open while already open does nothing, so the implementation chosen first stays
        // in use.
        if (_valid)
            return;
        _native = loadLibIfNeeded();
        TibrvImpl impl = _native ? (TibrvImpl) new TibrvImplC() : new TibrvImplJ();
        impl.open(getMajorVersion(), getMinorVersion(), getUpdateVersion());
        _impl = impl;
        // _valid is set before the queue and transport are built so that, if either fails, close()
        // below gets past its !_valid check and closes the opened implementation before the
        // exception is rethrown.
        _valid = true;
        try {
            _defaultQueue = new TibrvQueue(true);
            _processTransport = new TibrvProcessTransport();
        }
        catch (TibrvException e) {
            close();
            throw e;
        }
    }

    /**
     * Closes the library and destroys all its objects.
     */
    public static synchronized void close() throws TibrvException
    {
        if (!_valid)
            return;
        _closing = true;
        try {
            _impl.close();
        }
        finally {
            // The finally block resets the state even when the implementation's close throws, so
            // the library counts as closed and can be opened again.
            _valid = false;
            _closing = false;
            _impl = null;
            _defaultQueue = null;
            _processTransport = null;
        }
    }

    public static boolean isValid()
    {
        return _valid;
    }

    public static boolean isNativeImpl()
    {
        return _native;
    }

    static void checkValid() throws TibrvException
    {
        if (!_valid)
            throw new TibrvException("Tibrv is not open", TibrvStatus.NOT_INITIALIZED);
    }

    static void checkValidOrClosing() throws TibrvException
    {
        if (!_valid && !_closing)
            throw new TibrvException("Tibrv is not open", TibrvStatus.NOT_INITIALIZED);
    }

    /**
     * Loads libtibrvj once; true when the native library is there.
     */
    static synchronized boolean loadLibIfNeeded()
    {
        // Tried once per process: after a failure the Throwable is kept for getLoadLibException
        // and later calls return false without retrying. Throwable is caught because a missing
        // library raises UnsatisfiedLinkError, an Error.
        if (!_libTried) {
            _libTried = true;
            try {
                System.loadLibrary("tibrvj");
                _libLoaded = true;
            }
            catch (Throwable t) {
                _loadLibException = t;
            }
        }
        return _libLoaded;
    }

    static Throwable getLoadLibException()
    {
        return _loadLibException;
    }

    /**
     * Creates com.tibco.tibrv.name + "C" or "J" for the implementation in use.
     */
    static Object createObjectImpl(String name) throws TibrvException
    {
        // e.g. name "Queue" gives com.tibco.tibrv.QueueJ with the Java implementation, which is
        // also the choice before any open. The class needs an accessible no-argument constructor,
        // and any reflection failure becomes a TibrvException with code 900.
        String className = "com.tibco.tibrv." + name + (_native ? "C" : "J");
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        }
        catch (Exception e) {
            throw new TibrvException("Can not create " + className, 900, e);
        }
    }

    public static TibrvQueue defaultQueue()
    {
        // Null before open and after close, as is processTransport.
        return _defaultQueue;
    }

    public static TibrvProcessTransport processTransport()
    {
        return _processTransport;
    }

    public static TibrvErrorCallback getErrorCallback()
    {
        return _errorCallback;
    }

    public static void setErrorCallback(TibrvErrorCallback callback)
    {
        _errorCallback = callback;
    }

    public static String getVersion()
    {
        return tibrvj_id.version;
    }

    public static int getMajorVersion()
    {
        return tibrvj_id.version_major;
    }

    public static int getMinorVersion()
    {
        return tibrvj_id.version_minor;
    }

    public static int getUpdateVersion()
    {
        return tibrvj_id.version_update;
    }

    static byte[] encodeString(String s) throws TibrvException
    {
        // Null passes through as null instead of failing; an unsupported charsetName gives a
        // TibrvException with code 910.
        if (s == null)
            return null;
        try {
            return s.getBytes(charsetName);
        }
        catch (UnsupportedEncodingException e) {
            throw new TibrvException("Encoding " + charsetName + " not supported", 910, e);
        }
    }
}
