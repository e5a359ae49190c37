package com.tibco.tibrv;

/**
 * The TibrvTransport class is the superclass of all TIB/Rendezvous transport methods.
 */
public abstract class TibrvTransport
{
    // Internal TibrvId types:
    private static final int ID_TYPE_TPORT      = 4;

    static final String RV_TOKEN = "_RV";    
    static final String ADV_CLASS = "ADV_CLASS";
    static final String ADV_SOURCE = "ADV_SOURCE";
    static final String ADV_SOURCE_SYS = "SYSTEM";
    static final String ADV_NAME = "ADV_NAME";
    static final String ADV_DESC = "ADV_DESC";
    static final String ADV_CLASS_INFO = "INFO";
    static final String ADV_CLASS_WARN = "WARN";
    static final String ADV_CLASS_ERR  = "ERROR";

    /**
     * Internal ID variable.
     */
    int id = 0;
    /**
     * Holds the last value given to setDescription, with null replaced by the empty string. It
     * stays null until then.
     */
    String description;

    TibrvTransport()
    {
    }
    
    /**
     * This method is used to check if the object is still valid in TIB/Rendezvous.
     * @return true if the object is still valid in TIB/Rendezvous.
     */
    public boolean isValid()
    {
    	// The type tag goes with the id so the native check is made for a transport.
    	return Tibrv.tibrv_IsValid(this.id, ID_TYPE_TPORT);
    }

    /**
     * This method is the destructor for the object.
     */
    public abstract void destroy();
    
    /**
     * Retrieves the description string from the transport.
     * @return the description string, or <code>null</code> if none has been set.
     */
    public String getDescription()
    {
        return this.description;
    }

    /**
     * Specifies a description string for this transport.
     * @param description the description string; <code>null</code> is treated as empty.
     */
    public void setDescription(String description)
        throws TibrvException
    {
        if (description == null) description = "";
        // The field is updated before the native call. If that call throws, getDescription still
        // returns the new value.
        this.description = description;
        byte[] descriptionBytes = Tibrv.encodeString(description);
        tibrvTransport_SetDescription(this.id, descriptionBytes, (descriptionBytes==null) ? -1 : descriptionBytes.length);
    }
    
    /**
     * Sets the reliability interval for a TIB/Rendezvous transport.
     * @param reliability reliability interval
     */
    public void requestReliability(double reliability)
        throws TibrvException
    {
        tibrvTransport_RequestReliability(this.id, reliability);
    }
    
    /**
     * Sends a single message.
     * @param msg the self-describing message to send
     */
    public void send(TibrvMsg msg)
        throws TibrvException
    {
    	tibrvTransport_Send(this.id, msg.getHandle(), msg);
    }
    
    /**
     * This overloading version takes a vector of TibrvMsg objects and
     * transport them in batch.
     * @param msgs the self-describing messages to send
     */
    public void send(TibrvMsg[] msgs)
        throws TibrvException
    {
        // Null and empty arrays are rejected before any handle is read. A null element still fails
        // with a NullPointerException in the loop.
        if (msgs == null || msgs.length == 0) throw new TibrvException(TibrvStatus.INVALID_ARG);
        // Handles are collected in array order, so handles[i] belongs to msgs[i].
        long[] handles = new long[msgs.length];
        for (int i=0; i<handles.length; i++)
        {
            handles[i] = msgs[i].getHandle();
        }
        tibrvTransport_Sendv(this.id, handles, handles.length, msgs);
    }
    
    /**
     * This method is used to send a request-reply message.
     * The method returns a new message, which is the reply message.
     * @param request the self-describing request message
     * @param timeout timeout value (in seconds a part of a second)
     *
     * @return reply message, or null if timeout.
     */
    public TibrvMsg sendRequest(TibrvMsg request, double timeout)
        throws TibrvException
    {
        long response = tibrvTransport_SendRequest(this.id, request.getHandle(), timeout, request);
        // A zero handle becomes null instead of a message. Under the contract above, that is the
        // timeout case.
        if (response ==0) return null;
        return TibrvMsg.getMsg(response);
    }
    
    /**
     * This method is used to send a reply.
     * @param request the request that the reply corresponds to
     * @param reply the reply message
     */
    public void sendReply(TibrvMsg request, TibrvMsg reply)
        throws TibrvException
    {
    	tibrvTransport_SendReply(this.id, request.getHandle(), reply.getHandle(), request, reply);
    }
    
    /**
     * This method is used to create an inbox subject for this transport.
     *
     * @return inbox subject name (<code>null</code> if no inbox was created)
     */
    public String createInbox()
    throws TibrvException
    {
		// Fixed 255-byte buffer for the native call to fill. Only the first inboxBytesSize bytes
		// are decoded.
		byte[] inboxBytes = new byte[255];
    	
    	int inboxBytesSize = tibrvTransport_CreateInbox(this.id, inboxBytes);
    	
    	// A zero length yields null rather than an empty subject.
    	if (inboxBytesSize == 0)
    	{
    		return null;
    	}
    	return Tibrv.decodeString(inboxBytes, inboxBytesSize);
    }
    
    /**
     * Builds an advisory with subject _RV.<class>.<source>.<name>, for example "INFO", "SYSTEM",
     * "N" giving _RV.INFO.SYSTEM.N. The ADV_DESC field is added only when advDesc is non-null.
     * Returns null if any step throws TibrvException.
     */
    static TibrvMsg buildAdvisory(String advClass, String advSource, String advName, String advDesc)
    {
    	TibrvMsg msg = new TibrvMsg();
    	try
    	{
    		msg.setSendSubject(RV_TOKEN + "." +  advClass + "." + advSource + "." + advName);
    		msg.add(ADV_CLASS, advClass);
    		msg.add(ADV_SOURCE, advSource);
    		msg.add(ADV_NAME, advName);
    		if (advDesc != null)
    		{
    			msg.add(ADV_DESC, advDesc);
    		}
    		return msg;
    	}
    	catch(TibrvException exception)
    	{
    		return null;
    	}
    }
    
    /**
     * Set the transport batch size.
     * @param batchSize the batch size for sending data using this transport; must be non-negative.
     * @exception TibrvException
     */  
    public void setBatchSize(int batchSize) throws TibrvException
    {
    	// Checked here so a negative size never reaches the native call. Zero is allowed.
    	if (batchSize < 0)
    	{
    		throw new TibrvException("The batch size must be non-negative integer.");
    	}

    	tibrvTransport_SetBatchSize(this.id, batchSize);

    }

    private static native void tibrvTransport_SetDescription(int transport, byte[] description, int size)
    throws TibrvException;

    private static native void tibrvTransport_RequestReliability(int transport, double reliability)
    throws TibrvException;

    static native int tibrvTransport_CreateInbox(int transport, byte[] inbox)
    throws TibrvException;

    private static native void tibrvTransport_Send(int transport, long message, TibrvMsg msg)
 	throws TibrvException;

    private static native void tibrvTransport_Sendv(int transport, long[] messages, int length, TibrvMsg[] msgs)
 	throws TibrvException;

    private static native long tibrvTransport_SendRequest(int transport, long request, double timeout, TibrvMsg callingObject)
 	throws TibrvException;

    private static native void tibrvTransport_SendReply(int transport, long request, long reply, TibrvMsg requestObj, TibrvMsg replyObj)
 	throws TibrvException;

	/**
	 * Package-visible so the subclasses' destroy methods can release through it.
	 */
	static native void tibrvTransport_Destroy(int transport);
	
	private static native void tibrvTransport_SetBatchSize(int transport, int size) 
	throws TibrvException;
}
