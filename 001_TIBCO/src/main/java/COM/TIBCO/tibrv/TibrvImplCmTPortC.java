/*
 * Wraps one native certified-messaging transport, either the plain CM kind or the
 * distributed-queue kind, behind the generic transport interface. An instance is built by createCM
 * or createCMDist, which record the native handle and a type tag. destroy and finalize pass that
 * tag back so native code knows which kind to free. Other operations forward the handle, with
 * strings turned to bytes by TibrvMsg.defStringToBytes, to a native method. send and sendRequest
 * ship the message and its envelope as bytes, then merge the envelope fields that native code
 * returns into the caller's message. A handle of 0 marks a transport that is not created or is
 * already destroyed.
 */
package com.tibco.tibrv;

/**
 * C implementation of <code>TibrvImplTPort</code>.
 */
class TibrvImplCmTPortC
        implements TibrvImplTPort
{
    /**
     * Native transport handle. It is 0 until created and is reset to 0 by destroy, which finalize
     * checks.
     */
    private int _handle = 0;
    private TibrvCmTransport _parent;

    /**
     * Holds _TYPE_CM or _TYPE_CMDIST and is passed to natDestroy to select how the handle is
     * freed.
     */
    protected int _type;
    private static final int _TYPE_CM = 1;
    private static final int _TYPE_CMDIST = 2;

    protected TibrvImplCmTPortC()
    {
    }

    /**
     * Create the <code>TibrvCmQueueTransport</code>.
     */
    void createCMDist(TibrvTransport tport, Object[] p
    )
            throws TibrvException
    {
        // The type and parent are set before the checks below, so they change even if creation
        // then fails.
        _type = _TYPE_CMDIST;
        _parent = (TibrvCmQueueTransport) tport;

        // p[0] must be a TibrvRvdTransport. Its C implementation supplies the native parent
        // handle, and a null implementation gives error code 2.
        TibrvRvdTransport rvdParent = (TibrvRvdTransport) p[0];
        TibrvImplTPortC implParent = (TibrvImplTPortC) rvdParent._impl;
        if (implParent == null) {
            throw new TibrvException(2);
        }

        // p[1] is the name string, p[2]–p[4] are Integers for receiverTasks, timeoutSeconds and
        // receiverWeight, and p[5]–p[6] are Doubles for completeTime and describeWait. A null
        // entry fails when it is unboxed.
        _handle = natCmdCreate(implParent._handle,
                TibrvMsg.defStringToBytes((String) p[1]),
                (Integer) p[2],
                (Integer) p[3],
                (Integer) p[4],
                (Double) p[5],
                (Double) p[6]
        );
    }

    /**
     * Create the delivery-certified <code>TibrvCmTransport</code>.
     */
    void createCM(TibrvTransport tport, Object[] p)
            throws TibrvException
    {
        _type = _TYPE_CM;
        _parent = (TibrvCmTransport) tport;

        TibrvRvdTransport rvdParent = (TibrvRvdTransport) p[0];
        TibrvImplTPortC implParent = (TibrvImplTPortC) rvdParent._impl;
        if (implParent == null) {
            throw new TibrvException(2);
        }

        // p[1] is network, p[2] flushAllTxFlag, p[3] cmName, p[4] ledgerFlag and p[5] groupName.
        // The Boolean entries are unboxed, so they must not be null.
        _handle = natCreate(implParent._handle,
                TibrvMsg.defStringToBytes((String) p[1]),
                (Boolean) p[2],
                TibrvMsg.defStringToBytes((String) p[3]),
                (Boolean) p[4],
                TibrvMsg.defStringToBytes((String) p[5]));
    }

    /**
     * Throws TibrvException; use createCM or createCMDist
     */

    public void create(TibrvTransport tport, Object[] p)
            throws TibrvException
    {
        // Always fails with code 27, so callers must pick createCM or createCMDist to set the
        // type.
        throw new TibrvException(27);
    }


    public void setDescription(String description) throws TibrvException
    {
        // not implemented
    }

    public boolean isRva()
    {
        return false;
    }

    /**
     * Destroy the <code>TibrvCmTransport</code> or
     * <code>TibrvCmQueueTransport</code> in the C implementation.
     */
    public void destroy()
    {
        // The field is cleared before the native call, so finalize sees 0 and does not free the
        // same handle again. Native errors are swallowed.
        int handle = _handle;
        _handle = 0;
        try {
            natDestroy(handle, _type);
        }
        catch (TibrvException e) {
        }
    }

    /**
     * Send the <code>TibrvMsg</code>.
     */
    public void send(TibrvMsg msg)
            throws TibrvException
    {
        byte[] msgBytes = msg.getAsBytes();
        byte[] envBytes = null;
        // With no envelope, null and size 0 are passed so native code builds its own.
        int envSize = 0;
        TibrvMsg envMsg = msg.getEnvelope();
        if (envMsg != null) {
            envBytes = envMsg.getAsBytes();
            envSize = envBytes.length;
        }

        // Native code returns envelope bytes, which are merged back into msg so the caller can
        // read the certified-delivery fields set during the send.
        envBytes = natSend(_handle,
                msgBytes, msgBytes.length,
                envBytes, envSize,
                msg.getSendSubjectAsBytes(),
                msg.getReplySubjectAsBytes());

        _addEnvelopeFields(msg, envBytes);
    }

    /**
     * Extract in envelope from 'envBytes' and add the fields to 'user'.
     */
    void _addEnvelopeFields(TibrvMsg user, byte[] envBytes)
            throws TibrvException
    {

        // Null envelope bytes mean there is nothing to merge, and the user message is left
        // unchanged.
        if (envBytes == null)
            return;

        TibrvMsg env = new TibrvMsg(envBytes);
        TibrvMsg creatableEnv = user.getCreateEnvelope();

        int n = 0;
        while (n < env.getNumFields()) {
            TibrvMsgField field = env.getFieldByIndex(n);
            // Each field is removed by name and id before it is added, so it replaces an existing
            // one instead of duplicating it. If the user envelope already has field X and env has
            // X, one X with env's value remains.
            creatableEnv.removeField(field.name, field.id);
            creatableEnv._addField(field.name, field.id, field.data,
                    field.type, field.type
            );
            n++;
        }
    }

    /**
     * Send a <code>TibrvMsg</code> as a request and wait for a reply within
     * the given time limit.
     */
    public TibrvMsg sendRequest(TibrvMsg msg, double timeLimit)
            throws TibrvException
    {
        byte[] msgBytes = msg.getAsBytes();
        byte[] envBytes = null;
        int envSize = 0;
        TibrvMsg envMsg = msg.getEnvelope();
        if (envMsg != null) {
            envBytes = envMsg.getAsBytes();
            envSize = envBytes.length;
        }

        // Unlike send, no reply subject is passed. Native code returns either null or a pair of
        // the reply message in p[0] and envelope bytes in p[1].
        Object[] p = natSendRequest(_handle,
                msgBytes, msgBytes.length,
                envBytes, envSize,
                msg.getSendSubjectAsBytes(), timeLimit);

        // A null result from native code is returned to the caller as a null reply.
        if (p == null)
            return null;

        if (p[1] != null)
            _addEnvelopeFields(msg, (byte[]) p[1]);

        return (TibrvMsg) p[0];
    }

    /**
     * Build and send a reply message to an original request message.
     */
    public void sendReply(TibrvMsg replyMsg, TibrvMsg requestMsg)
            throws TibrvException
    {
        // This mutates replyMsg by overwriting its send subject with the request's reply subject
        // before sending.
        replyMsg.setSendSubject(requestMsg.getReplySubject());
        send(replyMsg);
    }

    /**
     * Create an inbox subject on the underlying transport.
     */
    public String createInbox() throws TibrvException
    {
        // Inboxes come from the transport that _parent reports. When it reports none, error code 2
        // is thrown.
        TibrvTransport tport = _parent.getTransport();
        if (tport != null)
            return tport.createInbox();

        throw new TibrvException(2);

    }

    /**
     * Create a listener on its queue.
     */
    public void createListener(TibrvListener listener)
            throws TibrvException
    {
        // A null queue or a non-C queue implementation throws inside the try and ends in the same
        // code 62 as an invalid queue.
        try {
            TibrvImplQueue queue = listener.getQueue()._impl;
            if (listener.getQueue().isValid()) {
                natCreateListener(_handle, listener,
                        ((TibrvImplQueueC) queue)._handle,
                        TibrvMsg.defStringToBytes(listener.getSubject()));
                return;
            }
        }
        catch (NullPointerException e) {
            // ignore
        }
        catch (ClassCastException e) {
            // ignore
        }
        // missing, invalid or non-C queue
        throw new TibrvException(62);
    }

    /**
     * Destroy a <code>TibrvCmListener</code>.
     */
    public void destroyListener(TibrvListener listener, int queue)
    {
        try {
            // The queue handle comes from the caller, and native failures are ignored so teardown
            // continues.
            natDestroyListener(_handle, listener, queue);
        }
        catch (TibrvException e) {
            // ignore
        }
    }

    /**
     * Start listening to a RVCM subject.
     */
    public void allowListener(String subject) throws TibrvException
    {
        natAllowListener(_handle, TibrvMsg.defStringToBytes(subject));
    }

    /**
     * Stop listening to a RVCM subject.
     */
    public void disallowListener(String subject) throws TibrvException
    {
        natDisallowListener(_handle, TibrvMsg.defStringToBytes(subject));
    }

    /**
     * Add a RVCM listener.
     */
    public void addListener(String subject, String listener)
            throws TibrvException
    {
        natAddListener(_handle,
                TibrvMsg.defStringToBytes(subject),
                TibrvMsg.defStringToBytes(listener));
    }

    /**
     * Remove a RVCM listener.
     */
    public void removeListener(String subject, String listener)
            throws TibrvException
    {
        natRemoveListener(_handle,
                TibrvMsg.defStringToBytes(subject),
                TibrvMsg.defStringToBytes(listener));
    }

    /**
     * Remove the send state kept for a publisher.
     */
    public void removeSendState(String publisher)
            throws TibrvException
    {
        natRemovePubState(_handle,
                TibrvMsg.defStringToBytes(publisher));
    }

    /**
     * Synchronize the RVCM ledger.
     */
    public void syncLedger() throws TibrvException
    {
        natSyncLedger(_handle);
    }

    /**
     * Connect to the RVCM relay agent.
     */
    public void connectToRelayAgent()
            throws TibrvException
    {
        natConnRelayAgent(_handle);
    }

    /**
     * Disconnect from the RVCM relay agent.
     */
    public void disconnectFromRelayAgent()
            throws TibrvException
    {
        natDisconnRelayAgent(_handle);
    }

    /**
     * Set the default time limit.
     */
    public void setDefaultTimeLimit(double timeLimit)
            throws TibrvException
    {
        natSetDefTimeLimit(_handle, timeLimit);
    }

    /**
     * Get the default time limit.
     */
    public double getDefaultTimeLimit()
            throws TibrvException
    {
        return natGetDefTimeLimit(_handle);
    }

    /**
     * Review the RVCM ledger for a subject.
     */
    public void reviewLedger(TibrvCmReviewCallback reviewCB, String subject, Object closure)
            throws TibrvException
    {
        natReviewLedger(_handle,
                _parent,
                reviewCB,
                TibrvMsg.defStringToBytes(subject),
                closure
        );
    }

    /**
     * Enable explicit confirmation for a listener.
     */
    public void setExplicitConfirm(TibrvCmListener listener)
            throws TibrvException
    {
        natSetExplConfirm(listener);
    }

    /**
     * Confirm receipt of RVCM messages.
     */
    public void confirmMsg(TibrvCmListener listener, TibrvMsg msg)
            throws TibrvException
    {
        TibrvMsg envMsg = msg.getEnvelope();

        // Confirmation needs the CM envelope taken from the received message. A message without
        // one is rejected with code 42.
        if (envMsg == null) {
            throw new TibrvException(
                    "Can not confirm non-CM message",
                    42);
        }

        byte[] envBytes = envMsg.getAsBytes();

        String subject;
        byte[] subject_b = null;
        byte[] reply_b = null;

        // Missing send or reply subjects are passed as null rather than as empty byte arrays.
        if ((subject = msg.getSendSubject()) != null)
            subject_b = TibrvMsg.defStringToBytes(subject);
        if ((subject = msg.getReplySubject()) != null)
            reply_b = TibrvMsg.defStringToBytes(subject);

        natConfirmMsg(listener, envBytes, envBytes.length, subject_b, reply_b);
    }


    protected void cmdSetCompleteTime(double completeTime)
            throws TibrvException
    {
        // These setters pass _handle as the native cmd argument, the same handle natCmdCreate
        // returned in createCMDist.
        natCmdSetCompleteTime(_handle, completeTime);
    }


    protected void cmdSetWorkerWeight(int workerWeight)
            throws TibrvException
    {
        natCmdSetWorkerWeight(_handle, workerWeight);
    }

    protected void cmdSetWorkerTasks(int workerTasks)
            throws TibrvException
    {
        natCmdSetWorkerTasks(_handle, workerTasks);
    }

    protected void finalize()
            throws java.lang.Throwable
    {
        // This only frees a handle that destroy has not already cleared, and any throwable is
        // swallowed.
        if (_handle != 0) {
            try {
                natDestroy(_handle, _type);
            }
            catch (Throwable e) {
            }
        }
    }

    private native int natCreate(int rvdParent,
                                 byte[] network, boolean flushAllTxFlag,
                                 byte[] cmName, boolean ledgerFlag,
                                 byte[] groupName)
            throws TibrvException;

    private native void natDestroy(int handle, int type)
            throws TibrvException;

    /**
     * Returns the envelope bytes that send merges back into the message.
     */
    private native byte[] natSend(int handle,
                                  byte[] user, int user_bytes,
                                  byte[] env, int env_bytes,
                                  byte[] subject, byte[] reply)
            throws TibrvException;

    /**
     * Returns null or a two-element array of reply message and envelope bytes, as read by
     * sendRequest.
     */
    private native Object[] natSendRequest(int handle,
                                           byte[] user, int user_bytes,
                                           byte[] env, int env_bytes,
                                           byte[] subject, double timeout)
            throws TibrvException;

    private native void natCreateListener(int transport,
                                          TibrvListener listener,
                                          int queue, byte[] subject)
            throws TibrvException;

    private native void natDestroyListener(int transport,
                                           TibrvListener listener,
                                           int queue)
            throws TibrvException;

    private native void natAllowListener(int handle, byte[] subject)
            throws TibrvException;

    private native void natDisallowListener(int handle, byte[] subject)
            throws TibrvException;

    private native void natAddListener(int handle, byte[] ledger, byte[] client)
            throws TibrvException;

    private native void natRemoveListener(int handle, byte[] ledger, byte[] client)
            throws TibrvException;

    private native void natRemovePubState(int handle, byte[] peer)
            throws TibrvException;

    private native void natSyncLedger(int handle)
            throws TibrvException;

    private native void natConnRelayAgent(int handle)
            throws TibrvException;

    private native void natDisconnRelayAgent(int handle)
            throws TibrvException;

    private native double natGetDefTimeLimit(int handle)
            throws TibrvException;

    private native void natSetDefTimeLimit(int handle, double timeout)
            throws TibrvException;

    private native void natReviewLedger(int handle, TibrvCmTransport parent,
                                        TibrvCmReviewCallback cb, byte[] subject, Object closure)
            throws TibrvException;

    private native void natSetExplConfirm(TibrvCmListener listener)
            throws TibrvException;

    private native void natConfirmMsg(TibrvCmListener listener,
                                      byte[] bytes, int count,
                                      byte[] subject, byte[] reply)
            throws TibrvException;

    private native int natCmdCreate(int rv, byte[] rvdName,
                                    int receiverTasks, int timeoutSeconds,
                                    int receiverWeight, double completeTime,
                                    double describeWait)
            throws TibrvException;

    private native void natCmdSetCompleteTime(int cmd, double completeTime)
            throws TibrvException;

    private native void natCmdSetWorkerWeight(int cmd, int workerWeight)
            throws TibrvException;

    private native void natCmdSetWorkerTasks(int cmd, int workerTasks)
            throws TibrvException;
}
