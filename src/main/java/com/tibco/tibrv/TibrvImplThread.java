/*
 * Runs native code on its own Java threads and gives that code Java-side thread services:
 * sequential thread ids, checks for the current thread, waits and notifies on any monitor, a
 * one-shot flag, and per-thread values kept under numeric keys. Every method except run is
 * private, so only this class or native code reaches them. A thread takes its id in the
 * constructor, createEx starts it, and run passes the pointer and id to natRun. Ids, the once flag
 * and the key counter each sit behind their own static lock.
 */
package com.tibco.tibrv;

import java.util.Hashtable;

class TibrvImplThread extends Thread {
    private static Object   _threadIdLock = new Object();
    private static int      _next_threadId = 0;   // monotonically increasing
    private static Hashtable _threads =  new Hashtable();

    private static Object   _onceLock = new Object();
    private static int      _onceCount = 1;

    private int             _threadId = 0;
    protected byte[]        _jniptr = null;

    private
    TibrvImplThread(byte[] jniptr) {
        _jniptr = jniptr;
        synchronized (_threadIdLock) {
            // Pre-increment under the lock gives ids 1, 2, 3 and so on, and no two threads share
            // one; 0 is only the field's value before this line runs.
            _threadId=(++_next_threadId);
        }
    }

    private int
    createEx() {
        start();  // invoke run() in another thread
        // The id is fixed in the constructor, so it can be returned straight after start() even if
        // run() has not begun yet.
        return _threadId;
    }

    private void
    destroyEx() {
        _jniptr=null;
    }

    public void
    run() {
        try {
            // An InterruptedException from natRun just ends run(), and with it the thread.
            natRun(_jniptr,_threadId);
        }catch(InterruptedException ex){
          //Safe to ignore
        }
    }

    private int
    isCurrent() {
        return ((Thread.currentThread() == this) ? 1 : 0);
    }

    private static int
    getCurrent() {
        Thread t=Thread.currentThread();
        // -1 marks a caller that is not one of these threads, such as the main thread.
        if(!(t instanceof TibrvImplThread)) return -1;
        return ((TibrvImplThread)t)._threadId;
    }

     private static int
     waitEx(Object sync) throws InterruptedException {
         // wait() needs the monitor of sync and this method does not take it, so the caller must
         // already hold it or IllegalMonitorStateException is thrown; notifyEx and notifyAllEx
         // take the lock themselves.
         sync.wait();
         return 0;
     }

     private static int
     timedWaitEx(Object sync, double timeout) throws InterruptedException {
         // Seconds become milliseconds, rounded up: 0.0015 gives 1.5, then ceil gives 2. A timeout
         // of 0 becomes wait(0), which waits with no limit.
         long to=(long)Math.ceil(timeout*1000.0);
         sync.wait(to);
         return 0;
     }

     private static void
     notifyEx(Object sync) {
         synchronized(sync) {
             sync.notify();
         }
     }

     private static void
     notifyAllEx(Object sync) {
         synchronized(sync) {
             sync.notifyAll();
         }
     }

    private static int
    getOnce() {
        int rc=0;
        synchronized(_onceLock) {
            // Returns 1 to the first caller and 0 to every later one, because the flag is read and
            // cleared in one locked block.
            rc=_onceCount;
            _onceCount=0;
        }
        return rc;
    }

    /* static Java emulation of thread local pointers */
    private static int _next_tls_key=0;
    private static Object _tlsLock = new Object();
    /**
     * Maps each key to its own table from Thread to pointer, so one key holds a separate value for
     * each thread.
     */
    private static Hashtable _tls = new Hashtable();

    private static int
    createKey() {
        int key=0;
        synchronized(_tlsLock) {
            key=(++_next_tls_key);
        }
        _tls.put(new Integer(key),new Hashtable());
        return key;
    }

    private static int
    destroyKey(int key) {
        Integer k=new Integer(key);
        if(_tls.get(k)!=null) {
            _tls.remove(k);
            return 1;
        }
        return 0;
    }

    private static int
    setKey(int key,byte[] ptr) {
        Integer k=new Integer(key);
        Hashtable h=(Hashtable)_tls.get(k);
        // For an unknown or destroyed key, nothing is stored and 0 is returned.
        if(h==null) return 0;
        h.put(Thread.currentThread(),ptr);
        return 1;
    }

    private static byte[]
    getKey(int key) {
        Hashtable h=(Hashtable)_tls.get(new Integer(key));
        if(h==null) return null;
        // Null both for an unknown key and for a thread that never set a value.
        return (byte[])h.get(Thread.currentThread());
    }

    private native void natRun(byte[] jniptr, int threadId) throws InterruptedException;
}
