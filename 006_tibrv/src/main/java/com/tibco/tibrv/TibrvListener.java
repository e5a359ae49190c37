package com.tibco.tibrv;

/**
 * This class creates an instance of a TIB/Rendezvous listener.
 * Note:
 * <code>TibrvListener</code> is a subclass of <code>TibrvEvent</code>. 
 * See {@link com.tibco.tibrv.TibrvEvent TibrvEvent} for detail.
 */
public class TibrvListener extends TibrvEvent
{
    
    //--------------------------------------------------------------------
    // public members

    /**
     * <p>Creates an instance of a TIB/Rendezvous message listener.</p>
     *
     * @param queue The queue being attached to this listener instance.
     * @param callback The callback being registered to this listener instance.
     * @param transport The transport being attached to this listener instance.
     * @param subject The subject being used to subscribe this listener instance.
     * @param closure The user-set object will be attached to this listener instance.
     * @throws TibrvException Thrown if the underlying API reports an error during the call.
     */
    public TibrvListener(
    		    TibrvQueue queue, 
				TibrvMsgCallback callback, 
				TibrvTransport transport, 
				String subject, 
				Object closure)
	        throws TibrvException
    {
        // Every argument except closure must be non-null. The checks run before any field is set.
        if (queue == null)
        {
            throw new IllegalArgumentException("Queue is null");
        }
 
        if (callback == null)
        {
            throw new IllegalArgumentException("Callback is null");
        }
            
        if (transport == null)
        {
            throw new IllegalArgumentException("Transport is null");
        }
        
        if (subject == null)
        {
            throw new IllegalArgumentException("Subject is null");
        }
        
        this.queue = queue;
        this.callback = callback;
        this.transport = transport;
        this.subject = subject;
        this.closure = closure;

        // certified-messaging transports listen on their underlying transport
        int transportId;
        // Both certified types are cast to TibrvCmTransport. The native listener is created on the
        // transport returned by getTransport, not on the certified transport itself.
        if (transport instanceof TibrvCmQueueTransport || 
        		transport instanceof TibrvCmTransport)
        {
        	transportId = ((TibrvCmTransport)transport).getTransport().id;
        }
        else
        {
        	transportId = transport.id;
        }
        // A null encoding is passed with a length of -1.
        byte[] subjectBuf = Tibrv.encodeString(subject);
    	this.id = tibrvEvent_CreateListener(this.queue.id, transportId, subjectBuf, (subjectBuf==null)?-1:subjectBuf.length);
    }
    
    
    /**
     * Sets fields only. It makes no native listener and leaves transport unset.
     */
    TibrvListener(
    		TibrvMsgCallback callback, 
    		String subject, 
    		TibrvQueue queue, 
    		Object closure)
    {
    	this.queue = queue;
    	this.callback = callback;
    	this.subject = subject;
    	this.closure = closure;
    }
    
    /**
     * Destroys the underlying TIB/Rendezvous listener object thereby making it invalid.
     */
    public void destroy()
    {
    	// Leaves the native teardown entirely to TibrvEvent.
    	super.destroy();
    }
    
    /**
     * Returns the TIB/Rendezvous transport associated with this listener instance.
     * @return The TIB/Rendezvous transport associated with this listener instance.
     */
    public TibrvTransport getTransport()
    {
    	return this.transport;
    }
    
    /**
     * 
     * Returns the TIB/Rendezvous subject name for this listener instance.
     * @return The TIB/Rendezvous subject name for this listener instance.
     */
    public String getSubject()
    {
    	return subject;
    }
    
    public String toString()
    {
    	return "TibrvListener[subject=" + subject + "]";
    }
    
    public boolean isListener()
    {
    	return true;
    }

    //--------------------------------------------------------------------
    // internal members
    TibrvTransport transport;
    String subject;
	TibrvMsgCallback callback;
    
    private native int tibrvEvent_CreateListener(
        int queue, int transport, byte[] subject, int subjectLength)
        throws TibrvException;
    
    /**
     * Fires the callback.
     */
    void fire()
    {
    	// When no message object is returned for the dispatched handle, the callback is not
    	// invoked.
    	TibrvMsg msg = TibrvMsg.getMsg(getDispatchedMsgHandle());
    	
    	if (null != msg)
    	{
    		// The listener is attached to the message before the callback sees it.
    		msg.setEvent(this);
    		callback.onMsg(this, msg);
    	}
    }
    
    static native long getDispatchedMsgHandle();
}
