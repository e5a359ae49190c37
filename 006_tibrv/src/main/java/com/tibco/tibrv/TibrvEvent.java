package com.tibco.tibrv;

/**
 * Base class for all Rendezvous async events.
 */
public class TibrvEvent
{
    int            id;
    TibrvQueue     queue;
    Object         closure;
    
    /**
     * Type tag handed to tibrv_IsValid together with the handle.
     */
    private static final int ID_TYPE_EVENT    = (1);

    TibrvEvent() {
        // The handle starts at 0; this constructor creates no native event.
        id      = 0;
        queue   = null;
        closure = null;
    }
    
    /** 
     * Destroy the event.
     */
    public void destroy() {
        tibrvEvent_Destroy(id);
    }
    
    /** 
     * Determine if event is valid, an event is valid unless destroyed.
     * @return true if the event is valid
     */
    public boolean isValid() { return Tibrv.tibrv_IsValid(id, ID_TYPE_EVENT); }
    
    /**
     * Get queue where this event is dispatched.
     * @return queue 
     */
    public TibrvQueue getQueue() { return queue; }
    
    /**
     * Get the closure associated with this event.
     * @return closure 
     */
    public Object getClosure() { return closure; }
    
    /**
     * Firing event; not supported by the base class.
     */
    void fire() { 
        // The base class has nothing to fire, so calling fire on it always throws.
        throw new IllegalStateException(); 
    }
    
    /**
     * Whether the event is a listener.
     */
    public boolean isListener()       { return false; }
    /**
     * Whether the event is a vector listener.
     */
    public boolean isVectorListener() { return false; }
    /**
     * Whether the event is a timer.
     */
    public boolean isTimer()          { return false; }

    //
    //----------------------------- private JNI methods --------------------------
    //
    private static native void tibrvEvent_Destroy(int id);
}
