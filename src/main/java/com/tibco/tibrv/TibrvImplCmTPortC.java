/*
 * Wraps an int handle to a native certified-messaging or distributed-queue transport and forwards
 * each operation to a private native method together with that handle. Either createCM or
 * createCMDist must run first. Each one records the kind in _type, keeps the owning transport in
 * _parent, and builds the native handle on top of the handle of the RVD transport passed as
 * args[0]. Send paths serialize the message and its optional envelope to bytes, pass subjects
 * encoded with TibrvMsg.defStringToBytes, and merge any field bytes the native call returns back
 * into the message's envelope. destroy, destroyEx and finalize release the handle, passing _type
 * along with it.
 */
package com.tibco.tibrv;

/** Natively implemented certified messaging (CM) transport port.
 * <p>
 * Wraps a native CM or distributed queue transport handle that is
 * layered on top of an RVD transport.
 */
class TibrvImplCmTPortC implements TibrvImplTPort {
    /**
     * Native handle; 0 means none was created or it was already released, and finalize checks for
     * 0 so it does not free the handle twice.
     */
    private int                 _handle = 0;
    /**
     * Owning transport; requestReliability, createInbox and reviewLedger reach through it.
     * createCMDist casts it to TibrvCmQueueTransport, so that path needs that subtype.
     */
    private TibrvCmTransport    _parent = null; 
    /**
     * Holds 0 until creation, then _TYPE_CM or _TYPE_CMDIST; every native destroy call receives
     * it.
     */
    protected int               _type = 0;

    private final static int _TYPE_CM      = 1;
    private final static int _TYPE_CMDIST  = 2;


    /**
     * The handle stays 0 here; the object is unusable until createCM or createCMDist succeeds.
     */
    protected TibrvImplCmTPortC()
    {
        //nothing to do here
    }


    /**
     * Expected args: [0] an RVD transport, [1] a String service name, [2]-[4] Integers passed as
     * minDaemons, maxDaemons and textFormat, [5]-[6] Doubles passed as waitTime and completeTime.
     * A wrong element type raises ClassCastException, and a null wrapper raises
     * NullPointerException.
     */
    void createCMDist(TibrvTransport transport, Object[] args) throws TibrvException {
        // _type and _parent are set before the native call, so if natCmdCreate throws they stay
        // set while _handle remains 0.
        _type = _TYPE_CMDIST;
        _parent = (TibrvCmQueueTransport)transport;

// Obtain the parent impl handle
        TibrvImplTPortC pImpl;
        pImpl = (TibrvImplTPortC)((TibrvRvdTransport)args[0])._impl;
        // A parent with no impl is rejected before any native work is done.
        if (pImpl == null) throw new TibrvException(TibrvStatus.INVALID_TRANSPORT);

// Create the native distributed queue handle on top of the parent transport
        _handle = natCmdCreate(
                  pImpl._handle, TibrvMsg.defStringToBytes((String)args[1]),
                  ((Integer) args[2]).intValue(),
                  ((Integer) args[3]).intValue(),
                  ((Integer) args[4]).intValue(),
                  ((Double)  args[5]).doubleValue(),
                  ((Double)  args[6]).doubleValue());
    }


    /**
     * Expected args: [0] an RVD transport, [1] a String for service, [2] a Boolean for
     * disableDiscovery, [3] a String for name, [4] a Boolean for explicitConfirm, [5] a String for
     * ledgerName, matching the order of the natCreate parameters.
     */
    void createCM(TibrvTransport transport, Object[] args) throws TibrvException {
        _type = _TYPE_CM;
        _parent = (TibrvCmTransport)transport;

// Obtain the parent impl handle
        TibrvImplTPortC pImpl;
        pImpl = (TibrvImplTPortC)((TibrvRvdTransport)args[0])._impl;
        if (pImpl == null) throw new TibrvException(TibrvStatus.INVALID_TRANSPORT);

// Create the native CM handle on top of the parent transport
        _handle = natCreate(
                  pImpl._handle, TibrvMsg.defStringToBytes((String)args[1]),
                  ((Boolean)args[2]).booleanValue(),
                  TibrvMsg.defStringToBytes((String)args[3]),
                  ((Boolean)args[4]).booleanValue(),
                  TibrvMsg.defStringToBytes((String)args[5]));
    }

    /**
     * The generic creation entry point is refused with NOT_PERMITTED; only createCM or
     * createCMDist can build a handle.
     */
    public void create(TibrvTransport transport, Object[] args) throws TibrvException {
        throw new TibrvException(TibrvStatus.NOT_PERMITTED);
    }


    /**
     * The description is accepted and ignored.
     */
    public void setDescription(String desc) throws TibrvException {
        // Nothing to do
    }


    public boolean isRva() { return false; }


    /**
     * Goes to the parent's underlying _tport rather than to the native CM handle.
     */
    public void requestReliability(double timeInterval) throws TibrvException {
        _parent._tport.requestReliability(timeInterval);
    }


    public void destroy() {
        // The field is zeroed before the native call, so finalize will not free the handle again
        // even when natDestroy throws; that exception is discarded.
        int handle = _handle;
        _handle = 0;
        try { natDestroy(handle, _type); } catch (TibrvException e) { }
    }


    /**
     * Same ordering as destroy, but it calls natDestroyEx.
     */
    public void destroyEx() {
        int handle = _handle;
        _handle = 0;
        try { natDestroyEx(handle, _type); } catch (TibrvException e) { }
    }

    /**
     * The envelope is optional; without one, null and a length of 0 are passed. natSend returns
     * the bytes of fields to merge into the envelope, or null.
     */
    public void send(TibrvMsg msg) throws TibrvException {
        byte[] msgBytes = msg.getAsBytes();
        byte[] envBytes = null;
        int envLength = 0;
        TibrvMsg env = msg.getEnvelope();
        if (env != null) {
            envBytes = env.getAsBytes();
            envLength = envBytes.length;
        }

        byte[] subBytes = natSend(_handle, msgBytes, msgBytes.length,
                                  envBytes, envLength,
                                  msg.getSendSubjectAsBytes(),
                                  msg.getReplySubjectAsBytes());
        _addEnvelopeFields(msg, subBytes);
    }

    /** Copies the fields returned by the native layer into the message envelope. */
    void _addEnvelopeFields(TibrvMsg msg, byte[] xField) throws TibrvException
    {
        // Null means there is nothing to merge, and in that case no envelope is created.
        if (xField == null)
            return;

        // The returned bytes are parsed into a message. Each of its fields replaces any envelope
        // field with the same name and id. For example, if the envelope already has a field named
        // A and the returned message also has A, the loop ends with a single A that carries the
        // returned data.
        TibrvMsg envCopy = new TibrvMsg(xField);
        TibrvMsg env = msg.getCreateEnvelope();

        for (int i=0; i<envCopy.getNumFields(); i++) {
            TibrvMsgField msgField = envCopy.getFieldByIndex(i);
            // Removing before adding keeps the envelope from holding duplicates of the same name
            // and id.
            env.removeField(msgField.name, msgField.id);
            // The same type value is passed for both type arguments.
            env._addField(msgField.name, msgField.id, msgField.data, msgField.type, msgField.type);
        }
    }


    /**
     * Unlike send, no reply subject is passed down. The native result is read as [0] the reply
     * message and [1] the envelope field bytes, or null.
     */
    public TibrvMsg sendRequest(TibrvMsg msg, double timeout)
        throws TibrvException {
        byte[]  msgBytes = msg.getAsBytes();
        byte[]  envBytes = null;
        int     envLength = 0;

        TibrvMsg env = msg.getEnvelope();
        if (env != null) {
            envBytes = env.getAsBytes();
            envLength = envBytes.length;
        }

        Object[] results = natSendRequest(
                                _handle, msgBytes, msgBytes.length,
                                envBytes, envLength,
                                msg.getSendSubjectAsBytes(), timeout);
        // A null result returns null to the caller, and the envelope is left untouched.
        if (results == null)
            return null;

        // Envelope fields are merged into the request before the reply is returned.
        if (results[1] != null)
            _addEnvelopeFields(msg, (byte [])results[1]);

        return (TibrvMsg) results[0];
    }

    public void sendReply(TibrvMsg msg, TibrvMsg request) throws TibrvException {
        // This overwrites the outgoing message's send subject with the request's reply subject,
        // then sends it through the CM send path, so envelope merging applies as well.
        msg.setSendSubject(request.getReplySubject());
        send(msg);
    }


    public String createInbox() throws TibrvException {
        // The inbox comes from the parent's transport; when there is none, INVALID_TRANSPORT is
        // thrown.
        TibrvTransport transport = _parent.getTransport();
        if (transport != null) return transport.createInbox();
        else throw new TibrvException(TibrvStatus.INVALID_TRANSPORT);
    }


    /**
     * A null queue, a queue that is not valid, or a queue impl that is not a TibrvImplQueueC all
     * map to INVALID_QUEUE. A NullPointerException or ClassCastException raised inside
     * natCreateListener maps to INVALID_QUEUE too.
     */
    public void createListener(TibrvListener listener) throws TibrvException {
        TibrvImplQueue qImpl = null;
        try {
            qImpl = listener.getQueue()._impl;
            if (!listener.getQueue().isValid()) {
                // Throwing NullPointerException sends the invalid-queue case into the same catch
                // as a null queue.
                throw new NullPointerException();       // convenient here
            }
            natCreateListener(_handle, listener, ((TibrvImplQueueC)qImpl)._handle,
                              TibrvMsg.defStringToBytes(listener.getSubject()));
        } catch (NullPointerException e) {
            throw new TibrvException(TibrvStatus.INVALID_QUEUE);
        } catch (ClassCastException e) {
            throw new TibrvException(TibrvStatus.INVALID_QUEUE);
        }
    }


    public void destroyListener(TibrvListener listener, int handle) {
        // Errors from the native call are discarded, so a failed listener teardown is silent.
        try { natDestroyListener(_handle, listener, handle); }
        catch (TibrvException e) { }
    }

    public void allowListener(String sub) throws TibrvException {
        // The subject is encoded with the same default string conversion that every other subject
        // argument in this class uses.
        natAllowListener(_handle, TibrvMsg.defStringToBytes(sub));
    }

    public void disallowListener(String sub) throws TibrvException {
        natDisallowListener(_handle, TibrvMsg.defStringToBytes(sub));
    }


    public void addListener(String sub, String name) throws TibrvException {
        // The listener is identified by both subject and name; removeListener passes the same
        // pair.
        natAddListener(
                      _handle,
                      TibrvMsg.defStringToBytes(sub),
                      TibrvMsg.defStringToBytes(name));
    }

    public void removeListener(String sub, String name) throws TibrvException {
        natRemoveListener(
                         _handle,
                         TibrvMsg.defStringToBytes(sub),
                         TibrvMsg.defStringToBytes(name));
    }

    public void removeSendState(String sub) throws TibrvException {
        // The send state for a subject is removed through natRemovePubState.
        natRemovePubState(_handle, TibrvMsg.defStringToBytes(sub));
    }


    public void expireMessages(String subject, long seq) throws TibrvException {
        // The sequence number is passed through as a long without any checks.
        natExpireMessages(_handle, TibrvMsg.defStringToBytes(subject), seq);
    }


    public void syncLedger() throws TibrvException {
        natSyncLedger(_handle);
    }


    public void connectToRelayAgent() throws TibrvException {
        natConnRelayAgent(_handle);
    }


    public void disconnectFromRelayAgent() throws TibrvException {
        natDisconnRelayAgent(_handle);
    }


    public void setDefaultTimeLimit(double timeLimit) throws TibrvException {
        // The time limit is forwarded unchecked; getDefaultTimeLimit reads it back from the same
        // handle.
        natSetDefTimeLimit(_handle,timeLimit);
    }


    public double getDefaultTimeLimit() throws TibrvException {
        return natGetDefTimeLimit(_handle);
    }


    public void reviewLedger(TibrvCmReviewCallback res, String subject,
                             Object closure)
        throws TibrvException {
        // Passes the owning transport object as well as the handle, along with the caller's
        // callback and closure.
        natReviewLedger(_handle, _parent, res,
                        TibrvMsg.defStringToBytes(subject),
                        closure);
    }


    public void setExplicitConfirm(TibrvCmListener listener) throws TibrvException  {
        // Uses only the listener; the transport handle is not passed.
        natSetExplConfirm(listener);
    }


    public void confirmMsg(TibrvCmListener listener, TibrvMsg msg) throws TibrvException {
        TibrvMsg env = msg.getEnvelope();
        // A message without an envelope cannot be confirmed and fails with INVALID_MSG.
        if (env == null) {
            throw new TibrvException("Can not confirm non-CM message", TibrvStatus.INVALID_MSG);
        }


        byte[] envBytes = env.getAsBytes();
        String sndStr;
        String rpyStr;
        byte[] sndBytes = null;
        byte[] rpyBytes = null;
        // Missing send or reply subjects are passed down as null rather than encoded.
        if ((sndStr = msg.getSendSubject()) != null) {
            sndBytes = TibrvMsg.defStringToBytes(sndStr);
        }

        if ((rpyStr = msg.getReplySubject()) != null) {
            rpyBytes = TibrvMsg.defStringToBytes(rpyStr);
        }

        natConfirmMsg(listener, envBytes, envBytes.length, sndBytes, rpyBytes);
    }

    public void setPublisherInactivityDiscardInterval(int interval) throws TibrvException {
        // The interval is forwarded unchecked to the native handle.
        natSetPublisherInactivityDiscardInterval(_handle, interval);
    }

    /**
     * This method and the cmd setters and getter below forward to natCmd* methods, the family that
     * natCmdCreate belongs to. They use _handle whatever _type holds.
     */
    protected void cmdSetCompleteTime(double compTime) throws TibrvException {
            natCmdSetCompleteTime(_handle,compTime);
    }
    
    protected void cmdSetWorkerWeight(int w) throws TibrvException {
            natCmdSetWorkerWeight(_handle,w);
    }

    protected void cmdSetWorkerTasks(int t) throws TibrvException {
            natCmdSetWorkerTasks(_handle,t);
    }
    
    
    protected void cmdSetTaskBacklogLimitInBytes(int v) throws TibrvException {
            natCmdSetTaskBacklogLimitInBytes(_handle,v);
    }
    

    protected void cmdSetTaskBacklogLimitInMessages(int v) throws TibrvException {
            natCmdSetTaskBacklogLimitInMessages(_handle,v);
    }

    /**
     * Returns the count as reported by the native handle.
     */
    protected int cmdGetUnassignedMessageCount() throws TibrvException {
            return natCmdGetUnassignedMessageCount(_handle);
    }

    
    protected void finalize() throws Throwable {
        // Frees the handle only when it is non-zero, that is, when it was created and not released
        // by destroy or destroyEx. Every Throwable is swallowed.
        if (_handle != 0) {
            try { natDestroy(_handle, _type); }
            catch (Throwable e) { } // don't let anything stop cleaning up
        }
    }


/* Implemented natively; make sure not to change names/prototypes. */
    private native int      natCreate(int parentHandle, byte[] service, boolean disableDiscovery,
                                      byte[] name, boolean explicitConfirm, byte[] ledgerName)
                            throws TibrvException;
    private native void     natDestroy(int handle, int type) throws TibrvException;
    private native void     natDestroyEx(int handle, int type) throws TibrvException;
    private native byte[]   natSend(int handle, byte[] msgBytes, int msgLength,
                                    byte[] envBytes, int envLen, byte[] sndSub, byte[] rpySub)
                            throws TibrvException;
    /**
     * Its Object[] result is read by sendRequest as the reply message followed by envelope field
     * bytes.
     */
    private native Object[] natSendRequest(int handle, byte[] msgBytes, int msgLength,
                                           byte[] envBytes, int envLen, byte[] sndSub,
                                           double timeout)
        throws TibrvException;

    private native void     natCreateListener(int transHandle, TibrvListener listener,
                                              int queueHandle, byte[] subject)
                            throws TibrvException;
    private native void     natDestroyListener(int transHandle, TibrvListener listener,
                                               int listenerHandle)
                            throws TibrvException;
    private native void     natAllowListener(int transHandle, byte[] subject)
                            throws TibrvException;
    private native void     natDisallowListener(int transHandle, byte[] subject)
                            throws TibrvException;
    private native void     natAddListener(int transHandle, byte[] subject,
                                           byte[] listenerName)
                            throws TibrvException;
    private native void     natRemoveListener(int transHandle, byte[] subject,
                                               byte[] listenerName)
                            throws TibrvException;
    private native void     natRemovePubState(int transHandle, byte[] subject)
                            throws TibrvException;
    private native void     natExpireMessages(int transHandle, byte[] subject, long seq)
                            throws TibrvException;
    private native void     natSyncLedger(int transHandle)
                            throws TibrvException;
    private native void     natConnRelayAgent(int transHandle)
                            throws TibrvException;
    private native void     natDisconnRelayAgent(int transHandle)
                            throws TibrvException;
    private native double   natGetDefTimeLimit(int transHandle)
                            throws TibrvException;
    private native void     natSetDefTimeLimit(int transHandle, double timeLimit)
                            throws TibrvException;
    private native void     natReviewLedger(int transHandle, TibrvCmTransport cmHandle,
                                            TibrvCmReviewCallback res,
                                            byte[] subject, Object closure)
                            throws TibrvException;
    private native void     natSetExplConfirm(TibrvCmListener listener)
                            throws TibrvException;
    private native void     natConfirmMsg(TibrvCmListener listener,
                                          byte[] envBytes, int envLength,
                                          byte[] sndSub, byte[] rpySub)
                            throws TibrvException;
    private native void     natSetPublisherInactivityDiscardInterval(int transHandle,int interval)
                                          throws TibrvException;
    /**
     * The returned int becomes _handle for the distributed-queue kind.
     */
    private native int natCmdCreate(int transHandle, byte[] serviceName,
                         int minDaemons,int maxDaemons,int textFormat,
                         double waitTime, double completeTime)
                          throws TibrvException;
    
    private native void natCmdSetCompleteTime(int transHandle, double compTime )
                          throws TibrvException;
    private native void natCmdSetWorkerWeight(int transHandle, int weight )
                          throws TibrvException;

    private native void natCmdSetWorkerTasks(int transHandle, int tasks )
                          throws TibrvException;

    private native void natCmdSetTaskBacklogLimitInBytes(int transHandle, int value )
                          throws TibrvException;

    private native void natCmdSetTaskBacklogLimitInMessages(int transHandle, int value )
                          throws TibrvException;

    private native int natCmdGetUnassignedMessageCount(int transHandle)
                          throws TibrvException;
    
}
