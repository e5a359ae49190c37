package com.tibco.tibrv;

/**
 * Event dispatcher thread.
 */
public class TibrvDispatcher extends Thread
{
    /**
     * The only negative timeout the constructors accept; any other negative value throws.
     */
    private static final double NO_TIMEOUT    = -1.0;
    public  static final String DEFAULT_NAME  = "Tibrv Dispatcher" ;
    
    double               timeout;
    TibrvDispatchable    dispatchable;
    /**
     * Volatile so that a destroy() from another thread is seen by the dispatch loop.
     */
    volatile boolean     isStopped;
    long                 threadKeyhandle;

    /**
     * Constructs a new TibrvDispatcher thread to dispatch from given event group.
     * @param dispatchable dispatchable group - default queue, timer queue or queue group
     * @exception IllegalArgumentException invalid argument in timeout
     */
    public TibrvDispatcher(TibrvDispatchable dispatchable
    )   throws IllegalArgumentException  {
        this(DEFAULT_NAME, dispatchable, NO_TIMEOUT);
    }

    /**
     * Allocates a new Dispatcher thread to dispatch from given event group.
     * @param name name of the thread
     * @param dispatchable dispatchable group - default queue, timer queue or queue group
     * @exception IllegalArgumentException invalid argument in timeout
     */
    public TibrvDispatcher(String name, TibrvDispatchable dispatchable)
        throws IllegalArgumentException {
        this(name, dispatchable, NO_TIMEOUT);
    }
    
    /**
     * Allocates a new Dispatcher thread to dispatch from given event group.
     * @param dispatchable dispatchable group - default queue, timer queue or queue group
     * @param timeout timeout in seconds for each call of dispatch/poll
     * @exception IllegalArgumentException invalid argument in timeout
     */
    public TibrvDispatcher(TibrvDispatchable dispatchable, double timeout) 
        throws IllegalArgumentException {
        this(DEFAULT_NAME, dispatchable, timeout);
    }

    /**
     * Allocates a new Dispatcher thread to dispatch from given event group.
     * @param name name of the thread
     * @param dispatchable dispatchable group - default queue, timer queue or queue group
     * @param timeout timeout in seconds for each call of dispatch/poll
     * @exception IllegalArgumentException invalid argument in timeout
     */
    public TibrvDispatcher(String name, TibrvDispatchable dispatchable, double timeout) 
           throws IllegalArgumentException {
        super(name);
        if (timeout != NO_TIMEOUT && timeout < 0) {
            throw new IllegalArgumentException("Invalid timeout value");
        }
        this.timeout      = timeout;
        this.dispatchable = dispatchable;
        this.threadKeyhandle = 0;
        // The thread starts inside the constructor, so run() may begin before a subclass
        // constructor has finished.
        this.start();
    }
    
    /**
     * Allocates a new Dispatcher thread to dispatch from given event group.
     * @param group thread group
     * @param name name of the thread
     * @param dispatchable dispatchable group - default queue, timer queue or queue group
     * @exception IllegalArgumentException invalid argument in timeout
     */
    public TibrvDispatcher(ThreadGroup group, String name, TibrvDispatchable dispatchable) 
            throws IllegalArgumentException {
        this(group, name, dispatchable, NO_TIMEOUT);
    }

    /**
     * Allocates a new Dispatcher thread to dispatch from given event group.
     * @param group thread group
     * @param name name of the thread
     * @param dispatchable dispatchable group - default queue, timer queue or queue group
     * @param timeout timeout in seconds for each call of dispatch/poll
     * @exception IllegalArgumentException invalid argument in timeout
     */
    public TibrvDispatcher(ThreadGroup group, String name, TibrvDispatchable dispatchable, double timeout) 
            throws IllegalArgumentException {
        super(group, name);
        if (timeout != NO_TIMEOUT && timeout < 0) {
            throw new IllegalArgumentException("Invalid timeout value");
        }
        this.timeout      = timeout;
        this.dispatchable = dispatchable;
        this.threadKeyhandle = 0;
        this.start();
    }
    
    /**
     * Check if thread is still dispatching
     */
    public final boolean isValid() {
        return this.isAlive();
    }
    
    /**
     * Return current dispatchable object
     */
    public TibrvDispatchable getDispatchable() {
        return dispatchable;
    }
    
    /**
     * Implement dispatching action
     */
    public void run() {
        // destroy() may already have run before this thread started. In that case no thread key is
        // taken.
        if (this.isStopped) {
            return;
        }
        threadKeyhandle = tibrvDispatchable_SetThreadKey();
        try {
            boolean flag;
            do {
                // The loop also ends when timedDispatch returns false. With a set timeout, the
                // first wait with no event ends the thread.
                flag = dispatchable.timedDispatch(timeout);
            } while (!isStopped && flag);
            // After a normal loop end, the exit advisory is sent only when running without a
            // timeout.
            if (timeout < 0) {
                sendAdvisory(50);
            }
            this.isStopped = true;
        } catch (TibrvException ex) {
            // Each exception path sends an advisory carrying a status and then marks the thread
            // stopped.
            sendAdvisory(ex.error);
            this.isStopped = true;
        } catch (InterruptedException exs) {
            sendAdvisory(53);
            this.isStopped = true;
        }
    }
    
    /**
     * Advisory failures are caught here, so run() still goes on to set isStopped.
     */
    private void sendAdvisory(int error) {
        try {
            TibrvProcessTransport ptport = Tibrv.processTransport();
            if (ptport != null) {
                TibrvMsg msg = TibrvTransport.buildAdvisory(
                        "INFO",
                        "SYSTEM", 
                        "DISPATCHER.THREAD_EXITED." + this.getName(),
                        null);
                if(msg!=null){
                	msg.add("description", TibrvStatus.getText(error));
                	msg.add("status", error);
                	ptport.send(msg);
                }
            } 
        } catch (TibrvException exs)  {
            // Ignore
        }
    }
    
    /**
     * Destroy dispatcher thread, cause the thread end after current
     * dispatch event is processed.
     */
    public void destroy() {
        // prev makes signalling, joining and key clearing happen on the first stop only. Later
        // calls only set the flag and interrupt.
        boolean prev = isStopped;
        isStopped = true;
        // Interrupt and join are skipped on the dispatcher's own thread, since a thread joining
        // itself would never return.
        if (this != Thread.currentThread()) {
            // wake the dispatching thread if it is blocked
            interrupt();
        }
        if (!prev) {
            // Only queues and queue groups holding a key set by run() are signalled. Other
            // dispatchables rely on the interrupt.
            if (dispatchable instanceof TibrvQueue && threadKeyhandle != 0) {
                tibrvDispatchable_Signal(((TibrvQueue)dispatchable).id, threadKeyhandle);
            }
            else if (dispatchable instanceof TibrvQueueGroup && threadKeyhandle != 0) {
                tibrvDispatchable_Signal(((TibrvQueueGroup)dispatchable).id, threadKeyhandle);
            }
            if (this != Thread.currentThread()) {
                try { join(); } catch (InterruptedException ex) { }
            }
            // The key is cleared after the join, so the dispatching thread is done with it before
            // it is released.
            if (threadKeyhandle != 0) {
                tibrvDispatchable_ClearThreadKey(threadKeyhandle);
                threadKeyhandle = 0;
            }
        }
    }

    //
    //------------------------ private JNI methods ------------------------------
    //
    private static native void tibrvDispatchable_Signal(int id, long threadKeyhandle);
    private static native long tibrvDispatchable_SetThreadKey();
    private static native void tibrvDispatchable_ClearThreadKey(long threadKeyhandle);
}
