package com.tibco.tibrv;

/**
 * TibrvVectorCallback is an abstract class that declares the callback object used
 * for vector listeners.  Your application should subclass
 * this class, to provide implementation of the onMsgs() method.
 */
public abstract class TibrvVectorCallback
{
	
	/**
	 * Assigned once, in the constructor. TibrvVectorListener passes this id to the native create,
	 * so it identifies the callback there.
	 */
	private int callbackId;
    
    /**
     * This constructor assigns the unique callback id.  It is implicitly
     * called when subclassing the TibrvVectorCallback object.
     */
    protected TibrvVectorCallback()
    {
        // Every subclass instance gets its id here, because each subclass constructor runs this
        // one.
        this.callbackId = TibrvCallbackId.getID();
    }
    
    /**
     * This method is for internal use.  Retrieves the internal id of the
     * TibrvVectorCallback object.
     * @return the internal id of the callback object.
     */
    public int getId()
    {
        return this.callbackId;
    }
    
    /**
     * This is the abstract method that the
     * TibrvVectorCallback subclass must implement.
     * It is called by TibrvVectorListener when messages are dispatched.
     *
     * @param msgs the vector of messages to process.
     */
    public abstract void onMsgs(TibrvMsg[] msgs);
    
}
