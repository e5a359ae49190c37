package com.tibco.tibrv;

/**
 * <P>TibrvCmTransport provides a TibrvTransport interface with the CM extensions.
 * It is layered on top of a TibrvRvdTransport, which is used to carry the
 * certified messages.
 * <P>
 * @see TibrvTransport
 * @see TibrvRvdTransport
 * 
 */
public class TibrvCmTransport extends TibrvTransport
{
    /**
     * The underlying transport is kept because createInbox takes its inbox names from it, not from
     * the CM handle.
     */
    TibrvRvdTransport transport;
    String            cmName;
    boolean           requestOld;
    String            ledgerName;
    boolean           syncLedger;
    String            relayAgent;
    /**
     * Java copy of the limit that getDefaultTimeLimit returns. It is read and written only under
     * this object's lock.
     */
    double            defaultTimeLimit;

    public static final double DEFAULT_TIME_LIMIT  = 0.0;
    /**
     * Type tag passed to tibrv_IsValid together with the handle. TibrvEvent passes its own tag for
     * its handles.
     */
    private static final int    ID_TYPE_CM_TPORT    = 100;
    
    /**
     * CmTransport constructor with only required parameter: TibrvRvdTransport.
     * No name, ledger or relay agent is used.
     * @param transport TibrvRvdTransport pointer transport
     * @throws TibrvException TIB/Rendezvous API error
     */
    public TibrvCmTransport(TibrvRvdTransport transport)
                   throws TibrvException {
        // The shorter constructors all delegate to the full one. They pass null for omitted names
        // and false for omitted flags.
        this(transport, null, false, null, false, null);
    }

    /** 
     * CmTransport constructor with CmName, requestOld
     * @param transport TibrvRvdTransport pointer
     * @param name name of the CmTransport
     * @param requestOld flag indicate whether the TibrvCmListener using this transport would use requestOld flag
     * @throws TibrvException TIB/Rendezvous API error
     */
    public TibrvCmTransport(TibrvRvdTransport transport,
                            String name, boolean requestOld)
                   throws TibrvException {
        this(transport, name, requestOld, null, false, null);
    }

    /** 
     * CmTransport constructor with 
     * ledgerName, no relayAgent
     * @param transport TibrvRvdTransport pointer
     * @param name name of the CmTransport
     * @param requestOld flag indicate whether the TibrvCmListener using this transport would use requestOld flag
     * @param ledgerName name of the ledger file
     * @param syncLedger flag indicate whether the ledger file is synchronized on every write
     * @throws TibrvException TIB/Rendezvous API error
     */
    public TibrvCmTransport(TibrvRvdTransport transport,
                            String name, boolean requestOld, 
                            String ledgerName, boolean syncLedger)
                   throws TibrvException {
        this(transport, name, requestOld, ledgerName, syncLedger, null);
    }

    /** 
     * CmTransport constructor with all parameters
     * @param transport TibrvRvdTransport pointer
     * @param name name of the CmTransport
     * @param requestOld flag indicate whether the TibrvCmListener using this transport would use requestOld flag
     * @param ledgerName name of the ledger file
     * @param syncLedger flag indicate whether the ledger file is synchronized on every write
     * @param relayAgent name of the relay agent
     * @throws TibrvException TIB/Rendezvous API error
     */
    public TibrvCmTransport(TibrvRvdTransport transport, 
                            String name, boolean requestOld, 
                            String ledgerName, boolean syncLedger,
                            String relayAgent)
                   throws TibrvException {
        // Fields are assigned before the native create, so the getters return the arguments as
        // given. If creation throws, no object is produced.
        this.transport      = transport;
        this.cmName         = name;
        this.requestOld     = requestOld;
        this.ledgerName     = ledgerName;
        this.syncLedger     = syncLedger;
        this.relayAgent     = relayAgent;
        // Only the Java copy starts at DEFAULT_TIME_LIMIT. The native side receives a limit only
        // through setDefaultTimeLimit.
        this.defaultTimeLimit = DEFAULT_TIME_LIMIT;
        
        byte[] name_bytes        = Tibrv.encodeString(this.cmName);
        byte[] ledgerName_bytes  = Tibrv.encodeString(this.ledgerName);
        byte[] relayAgent_bytes  = Tibrv.encodeString(this.relayAgent);
        // Each string goes over as a byte array plus a length. Where the encoding is null, the
        // length is -1 and the array is not read.
        this.id = tibrvcmTransport_Create(
                      transport.id, 
                      name_bytes, name_bytes != null ? name_bytes.length : -1, 
                      requestOld, 
                      ledgerName_bytes, ledgerName_bytes != null ? ledgerName_bytes.length : -1, 
                      syncLedger, 
                      relayAgent_bytes, relayAgent_bytes != null ? relayAgent_bytes.length : -1);
    }

    /**
     * This form creates no native transport and leaves every field at its default.
     */
    TibrvCmTransport() {};

    /**
     * isValid determines if the TibrvCmTransport is valid, the TibrvCmTransport is
     * valid if and only if it is not destroyed.
     * @return <b>true</b> if TibrvCmTransport is valid.
     */
    public boolean isValid() {
        return Tibrv.tibrv_IsValid(id, ID_TYPE_CM_TPORT);
    }
    
    /**
     * Stores the description locally; it is not passed to the native transport.
     * @param description description
     * @throws TibrvException TIB/Rendezvous API error
     */
    public void setDescription(String description) throws TibrvException { this.description = description; }
    
    /**
     * Destroy native handle.
     * This method calls tibrvcmTransport_Destroy() to destroy this transport,
     * this transport may never be used once this call is completed.
     */
    public void destroy() {
        tibrvcmTransport_Destroy(id);
    }
    
    /**
     * Destroy the TibrvCmTransport by calling tibrvcmTransport_DestroyEx().
     * This object may not be used after this method call is completed.
     */
    public void destroyEx() {
        tibrvcmTransport_DestroyEx(id);
    }
    
    /**
     * Send message, this method simply calls tibrvcmTransport_Send().
     * @param msg tibrv message
     * @throws TibrvException TIB/Rendezvous API error
     */
    public void send(TibrvMsg msg) throws TibrvException {
        tibrvcmTransport_Send(id,msg.getHandle(),msg);
    }
    
    /**
     * Send a request message and wait for the reply.
     * <P>This method simply calls tibrvcmTransport_SendRequest().</P>
     * @param msg tibrv message
     * @param timeout time to wait for the reply
     * @return reply message, or null if none was received
     * @throws TibrvException TIB/Rendezvous API error
     */
    public TibrvMsg sendRequest(TibrvMsg msg, double timeout)
                        throws TibrvException {
        // A zero handle means no reply was received. It is returned as null rather than wrapped.
        long handle = tibrvcmTransport_SendRequest(id, msg.getHandle(), timeout, msg);
        if (handle == 0) {
            return null;
        }
        return TibrvMsg.getMsg(handle);
    }
    
    /**
     * Send the reply message to the given request.
     * <P>This method simply calls tibrvcmTransport_SendReply().</P>
     * @param reply the reply message
     * @param msg the original request message
     * @throws TibrvException
     */
    public void sendReply(TibrvMsg reply, TibrvMsg msg)
                   throws TibrvException {
        tibrvcmTransport_SendReply(id, reply.getHandle(), msg.getHandle(), reply, msg);
    }
    
    /**
     * createInbox creates a unique inbox name using the underlying transport.
     * @return String of INBOX
     * @throws TibrvException TIB/Rendezvous API error
     */
    public String createInbox() throws TibrvException {
        // Fixed 255-byte buffer for the native call to fill. The call's return value is the number
        // of bytes to decode.
        byte[] bytes = new byte[255];
        int len = 0;
        // Uses the underlying transport's handle, not this CM transport's handle.
        len = tibrvTransport_CreateInbox(transport.id, bytes);
        // A zero length gives null, not an empty string.
        if (len == 0) return null;
        return Tibrv.decodeString(bytes, len);
    }
    
    /**
     * This method gets the parent <B>TibrvRvdTransport</B> of the reliable transport.
     * @return <B>TibrvRvdTransport</B> transport object.
     */
    public TibrvRvdTransport getTransport() { return this.transport; }
    /**
     * This method gets the cm name.
     * @return The name.
     */
    public String getName() { return this.cmName; }
    /**
     * This method gets the relay agent name.
     * @return The relay agent name.
     */
    public String getRelayAgent() { return this.relayAgent; }
    /**
     * This method gets the name of the ledger file.
     * @return The name.
     */
    public String getLedgerName() { return this.ledgerName; }
    /**
     * This method gets the syncLedger flag.
     * @return syncLedger.
     */
    public boolean getSyncLedger() { return this.syncLedger; }
    /**
     * This method gets the requestOld flag.
     * @return requestOld.
     */
    public boolean getRequestOld() { return this.requestOld; }
    
    /**
     * Allow a TIB/CM listener.
     * @param subject string subject name
     * @throws TibrvException TIB/Rendezvous API error
     */
    public void allowListener(String subject)
                   throws TibrvException {
        // A null subject is rejected with an unchecked IllegalArgumentException before any
        // encoding or native call. The listener, send-state and ledger methods below all follow
        // the same rule.
        if (subject == null) {
            throw new IllegalArgumentException("Null parameter");
        }
        byte[] subject_bytes = Tibrv.encodeString(subject);
        tibrvcmTransport_AllowListener(id,
                subject_bytes, subject_bytes != null ? subject_bytes.length : -1);
    }
    
    /**
     * Disallow a TIB/CM listener.
     * @param subject string subject name
     * @throws TibrvException TIB/Rendezvous API error
     */
    public void disallowListener(String subject)
                   throws TibrvException {
        if (subject == null) {
            throw new IllegalArgumentException("Null parameter");
        }
        byte[] subject_bytes = Tibrv.encodeString(subject);
        tibrvcmTransport_DisallowListener(id, 
                subject_bytes, subject_bytes != null ? subject_bytes.length : -1);
    }
    
    /**
     * Add a TIB/CM listener.
     * @param subject string subject name
     * @param inbox string inbox name
     * @throws TibrvException TIB/Rendezvous API error
     */
    public void addListener(String subject, String inbox)
                   throws TibrvException {
        // Both strings are required. If either is null, the call stops before the native side sees
        // it.
        if (subject == null ||
            inbox   == null) {
            throw new IllegalArgumentException("Null parameter");
        }
        byte[] subject_bytes = Tibrv.encodeString(subject);
        byte[] inbox_bytes   = Tibrv.encodeString(inbox);
        tibrvcmTransport_AddListener(id, 
                subject_bytes, subject_bytes != null ? subject_bytes.length : -1, 
                inbox_bytes, inbox_bytes != null ? inbox_bytes.length : -1);
    }
    
    /**
     * Remove a TIB/CM listener.
     * @param subject string subject name
     * @param oldSubject the old string subject name
     * @throws TibrvException TIB/Rendezvous API error
     */
    public void removeListener(String subject, String oldSubject)
                   throws TibrvException {
        if (subject == null ||
            oldSubject   == null) {
            throw new IllegalArgumentException("Null parameter");
        }
        byte[] subject_bytes = Tibrv.encodeString(subject);
        byte[] oldSubject_bytes   = Tibrv.encodeString(oldSubject);
        tibrvcmTransport_RemoveListener(id, 
               subject_bytes, subject_bytes != null ? subject_bytes.length : -1, 
               oldSubject_bytes, oldSubject_bytes != null ? oldSubject_bytes.length : -1);
    }
    
    /**
     * Remove the TIB/CM send state for the given name.
     * @param name name
     * @throws TibrvException TIB/Rendezvous API error
     */
    public void removeSendState(String name)
                   throws TibrvException {
        if (name == null) {
            throw new IllegalArgumentException("Null parameter");
        }
        byte[] subject_bytes = Tibrv.encodeString(name);
        tibrvcmTransport_RemoveSendState(id, subject_bytes,
                                         subject_bytes != null ? subject_bytes.length : -1);
    }
    
    /**
     * Expire TIB/CM messages for a subject up to the given sequence number.
     * @param subject string subject name
     * @param seqno Sequence no
     * @throws TibrvException TIB/Rendezvous API error
     */
    public void expireMessages(String subject, long seqno)
                   throws TibrvException {
        // seqno is passed through as is. No range check happens on the Java side.
        if (subject == null) {
            throw new IllegalArgumentException("Null parameter");
        }
        byte[] subject_bytes = Tibrv.encodeString(subject);
        tibrvcmTransport_ExpireMessages(id, 
                subject_bytes,
                subject_bytes != null ? subject_bytes.length : -1,
                seqno);
    }
    
    /**
     * Synchronizes the ledger.
     * @throws TibrvException TIB/Rendezvous API error.
     */
    public void syncLedger()
                   throws TibrvException {
        tibrvcmTransport_SyncLedger(id);
    }
    
    /**
     * Connect to the relay agent.
     * @throws TibrvException TIB/Rendezvous API error
     */
    public void connectToRelayAgent()
                   throws TibrvException {
        tibrvcmTransport_ConnectToRelayAgent(id);
    }
    
    /**
     * Disconnect from the relay agent.
     * @throws TibrvException TIB/Rendezvous API error
     */
    public void disconnectFromRelayAgent()
                   throws TibrvException {
        tibrvcmTransport_DisconnectFromRelayAgent(id);
    }
    
    /**
     * Get the Default Time limit for sending requests on cm transport
     * @return time limit
     */
    public double getDefaultTimeLimit()
    {
        // Reads under the same lock that setDefaultTimeLimit writes under, so a double value is
        // never seen half-written.
        synchronized(this) {
            return this.defaultTimeLimit;
        }
    }
    
    /**
     * Sets the Default Time limit for sending requests on cm transport
	 * @param timeLimit timeLimit to be set
	 * @throws TibrvException TIB/Rendezvous API error
     */
    public void setDefaultTimeLimit(double timeLimit)
                   throws TibrvException {
        // The stored value changes before the native call runs. If that call throws,
        // getDefaultTimeLimit already reports the new limit.
        synchronized(this) {
            this.defaultTimeLimit = timeLimit;
        }
        tibrvcmTransport_SetDefaultCMTimeLimit(id, timeLimit);
    }
    
    /**
     * This method reviews a ledger and notifies enclosed messages via callback. The callback object 
     * should implement TibrvCmReviewCallback interface. 
     * @param callback this invoked once per review entry.  
	 * @param ledgerName name of the ledger
	 * @param closure this opaque closure is passed through to callback.
     * @throws TibrvException TIB/Rendezvous API error 
     */
    public void reviewLedger(TibrvCmReviewCallback callback, 
                             String ledgerName, Object closure) 
                   throws TibrvException {
        // Only ledgerName is checked here; callback and closure go through as given.
        if (ledgerName == null) {
            throw new IllegalArgumentException("Null parameter");
        }
        byte[] ledger_bytes = Tibrv.encodeString(ledgerName);
        // Callback, this transport, the ledger name and the closure are bundled into one object
        // and handed to the native review.
        TibrvCmReviewLedgerInfo info =
          new TibrvCmReviewLedgerInfo(callback, this, ledgerName, closure);
        tibrvcmTransport_ReviewLedger(id, 
               ledger_bytes, ledger_bytes != null ? ledger_bytes.length : -1, info);
    }
    
    /**
     * Sets the publisher inactivity discard interval.
	 * @param interval inactivity discard interval
	 * @throws TibrvException TIB/Rendezvous API error 
     */
    public void setPublisherInactivityDiscardInterval(int interval) 
                  throws TibrvException {
        // interval is passed as is. No range check happens on the Java side.
        tibrvcmTransport_SetPublisherInactivityDiscardInterval(id, interval);
    }

    //
    //----------------------------- private JNI methods --------------------------
    //
    private static native int  tibrvcmTransport_Create
        (int tport, byte[] cmName, int cmName_len, boolean requestOld, 
         byte[] ledgerName, int ledgerName_len, boolean syncLedger,
         byte[] relayAgent, int relayAgent_len)
        throws TibrvException;
    private static native void tibrvcmTransport_Destroy    (int transport);
    private static native void tibrvcmTransport_DestroyEx  (int transport);
    private static native void tibrvcmTransport_Send       
        (int transport, long msg, TibrvMsg msgRef);
    private static native long tibrvcmTransport_SendRequest
        (int transport, long msg, double timeout, TibrvMsg msgRef)
        throws TibrvException;
    private static native void tibrvcmTransport_SendReply   
        (int transport, long reply, long request, TibrvMsg replyRef, TibrvMsg requestRef) 
        throws TibrvException;
    private static native void tibrvcmTransport_AllowListener
        (int transport, byte[] subject, int subject_len)
        throws TibrvException;
    private static native void tibrvcmTransport_DisallowListener
        (int transport, byte[] topic, int topic_len)
        throws TibrvException;
    private static native void tibrvcmTransport_AddListener 
        (int transport, byte[] subject, int subject_len, byte[] inbox, int inbox_len)
        throws TibrvException;
    private static native void tibrvcmTransport_RemoveListener
        (int transport, byte[] subject, int subject_len, byte[] inbox, int inbox_len)
        throws TibrvException;
    private static native void tibrvcmTransport_RemoveSendState
        (int transport, byte[] name, int name_len)
        throws TibrvException;
    private static native void tibrvcmTransport_ExpireMessages 
        (int transport, byte[] subject, int subject_len, long seqno)
        throws TibrvException;
    private static native void tibrvcmTransport_SyncLedger     
        (int transport)
        throws TibrvException;
    private static native void tibrvcmTransport_ConnectToRelayAgent    
        (int transport)
        throws TibrvException;
    private static native void tibrvcmTransport_DisconnectFromRelayAgent 
        (int transport)
        throws TibrvException;
    private static native void tibrvcmTransport_SetDefaultCMTimeLimit 
        (int transport, double timeLimit)
        throws TibrvException;
    private static native void tibrvcmTransport_ReviewLedger         
        (int transport, byte[] ledgerName, int ledgerName_len, TibrvCmReviewLedgerInfo info)
        throws TibrvException;
    private static native void tibrvcmTransport_SetPublisherInactivityDiscardInterval 
            (int transport, int interval)
        throws TibrvException;
}
