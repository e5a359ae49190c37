package com.tibco.tibrv;

import java.util.Stack;

/**
 * The TibrvVectorListener provides a vector message callback interface, instead of a single message,
 * to allow batch handling of messages.
 * This object will receive data messages from a particular subject.  The destroy()
 * method may be used to destroy a listener and free the internal storage.
 *
 * @see TibrvVectorCallback
 * @see TibrvQueue
 * @see TibrvMsg
 */
public class TibrvVectorListener extends TibrvEvent
{

    /**
     * This function is a constructor for the object.  It instantiates a
     * TibrvVectorListener object, used to manage the reception of data from a
     * particular subject.
     * The TibrvVectorListener can be used only with TibrvRvdTransport or TibrvProcessTransport.
     *
     * @param queue the queue in which to place this listener; can be any queue in the process
     * @param callback the callback object associated with the listener
     * @param transport the transport on which the listener resides
     * @param subject the subject of data messages from which the listener will be accepting data
     * @param closure this object is returned in the callback
     */
    public TibrvVectorListener(TibrvQueue queue, TibrvVectorCallback callback, TibrvTransport transport, String subject, Object closure)
        throws TibrvException
    {
        // All arguments are checked before any field is set or the native create runs.
        if (queue == null) throw new IllegalArgumentException("Queue is null");
        if (callback == null) throw new IllegalArgumentException("Callback is null");
        if (transport == null) throw new IllegalArgumentException("Transport is null");
        if (subject == null) throw new IllegalArgumentException("Subject is null");
        // Only these two transport kinds are accepted. Any other subclass is rejected with
        // IllegalArgumentException.
        if ((transport instanceof TibrvRvdTransport) == false
            && (transport instanceof TibrvProcessTransport) == false){
        	throw new IllegalArgumentException("Tansport must be instance of TibrvRvdTransport or TibrvProcessTranspor");
        }
        
        this.queue = queue;
        this.callback = callback;
        this.transport = transport;
        this.subject = subject;
        this.closure = closure;

        byte[] subjectBytes= Tibrv.encodeString(subject);
        id = tibrvEvent_CreateVectorListener(queue.id,
                                             transport.id,
                                             subjectBytes,
                                             (subjectBytes == null) ? -1 : subjectBytes.length,
                                             callback.getId());
    }
    
    /**
     * Package constructor with no checks and no native create. It leaves transport unset, and id
     * is not assigned here.
     */
    TibrvVectorListener(TibrvVectorCallback callback, String subject, TibrvQueue queue, Object closure)
    {
        this.queue = queue;
        this.callback = callback;
        this.subject = subject;
        this.closure = closure;
    }
    
    /**
     * This is the destructor for the object.  It is used to deallocate the
     * listener.
     */
    public void destroy() 
    {
    	super.destroy();
    }
    
    /**
     * This method returns the transport of the listener.
     *
     * @return the transport
     */
    public TibrvTransport getTransport()
    {
        return this.transport;
    }

    /**
     * This method returns the subject name of the listener.
     *
     * @return the subject name
     */
    public String getSubject()
    {
        return this.subject;
    }
    
    /**
     * Returns a string representation of the object.  The result is never null.
     */
    public String toString()
    {
        return "TibrvVectorListener[subject=" + this.subject + "]";
    }

    public boolean isVectorListener() { return true; }

    /**
     * Runs on dispatch. A holder is taken from this listener's pool and given back after the
     * callback, so repeated fires reuse its arrays.
     */
    void fire()
    {

    	VectorHolder vectorHolder = getVectorHolder();
    	// Fills vectorHolder.handle and returns how many entries are valid. Only that many are
    	// read.
    	int numberOfMsgs = getDispatchedMsgsHandle(vectorHolder.handle);
    	
    	for (int i=0; i<numberOfMsgs; i++)
    	{
    		TibrvMsg msg = TibrvMsg.getMsg(vectorHolder.handle[i]);
    		vectorHolder.msgs.add(msg);
    	}
    	// subList limits the array to this dispatch's messages. toArray gives the callback a new
    	// array each time.
    	callback.onMsgs(vectorHolder.msgs.subList(0, numberOfMsgs).toArray(new TibrvMsg[]{}));
    	
    	// Cleared before the holder is returned, so the next fire starts with an empty list.
    	vectorHolder.msgs.clear();
    	// If onMsgs throws, this line and the clear above are skipped. The holder is then not
    	// pooled, and a later fire makes a new one.
    	returnVectorHolder(vectorHolder);
    }

    private native int tibrvEvent_CreateVectorListener(int queue, int transport, byte[] subject, int size, int callbackId) throws TibrvException;
    static native int getDispatchedMsgsHandle(long[] vector);

    TibrvTransport transport;
    String subject;
    TibrvVectorCallback callback;
    /**
     * Pool of holders reused across fires. It is never trimmed.
     */
    private Stack<VectorHolder> vectorHolders = new Stack<VectorHolder>();
    
    
    /**
     * Pops a pooled holder, or makes a new one when the pool is empty.
     */
    private VectorHolder getVectorHolder() {
    	VectorHolder result = null;
    	if (!vectorHolders.empty()) {
    		result = vectorHolders.pop();
    	} else {
    		result = new VectorHolder();
    	}
    	return result;
    }
    
    private boolean returnVectorHolder(VectorHolder vh) {
    	return vectorHolders.add(vh);
    }
    
}
