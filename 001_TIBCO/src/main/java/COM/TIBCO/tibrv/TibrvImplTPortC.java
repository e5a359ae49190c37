/*
 * Wraps a transport that lives in native code, reached through an int handle. create converts its
 * five string arguments to bytes and stores the handle that natCreate returns. Every later
 * description, send, request, inbox and listener call passes that handle back to native code.
 * destroy frees the handle once and clears the field. finalize frees it only when it is still
 * nonzero and the type argument was "rvd". Listeners are accepted only on a valid queue whose
 * implementation is TibrvImplQueueC, since its native queue handle is handed over.
 */
package com.tibco.tibrv;

class TibrvImplTPortC implements TibrvImplTPort {

    protected int _handle = 0;
    private TibrvTransport _parent;
    private String _type;
    
    protected TibrvImplTPortC() {
    }

    public void create(TibrvTransport parent, Object[] args)
        throws TibrvException
    {
        _parent = parent;
        // Keeps args[3], the same string passed to natCreate as the type, so that finalize can
        // test it against "rvd".
        _type = (String) args[3];
        _handle = natCreate(
            TibrvMsg.defStringToBytes((String) args[0]),
            TibrvMsg.defStringToBytes((String) args[1]),
            TibrvMsg.defStringToBytes((String) args[2]),
            TibrvMsg.defStringToBytes((String) args[3]),
            TibrvMsg.defStringToBytes((String) args[4]));
    }

    public boolean isRva()
    {
        return false;
    }

    public void destroy() {
        // The handle is copied and the field zeroed before the native call, so finalize sees 0 and
        // never frees it a second time. A native failure is swallowed, so destroy never throws.
        int handle = _handle;
        _handle = 0;
        try {
            natDestroy(handle);
        } catch (TibrvException e) {
        }
    }

    public void setDescription(String desc) throws TibrvException
    {
        natSetDescription(_handle, TibrvMsg.defStringToBytes(desc));
    }

    public void send(TibrvMsg msg) throws TibrvException {
        byte[] data = msg.getAsBytes();
        natSend(_handle,
            data, data.length,
            msg.getSendSubjectAsBytes(),
            msg.getReplySubjectAsBytes());
    }

    public TibrvMsg sendRequest(TibrvMsg msg, double time)
        throws TibrvException
    {
        byte[] data = msg.getAsBytes();
        // No reply subject is passed here. The native call waits up to time and returns the reply
        // message itself.
        return natSendRequest(_handle,
            data, data.length,
            msg.getSendSubjectAsBytes(), time);
    }

    public void sendReply(TibrvMsg msg, TibrvMsg request) throws TibrvException {
        // Overwrites the caller's msg send subject with the request's reply subject, then sends it
        // as a normal message.
        msg.setSendSubject(request.getReplySubject());
        send(msg);
    }

    public String createInbox() throws TibrvException {
        // The native side builds the inbox name. It is decoded with the current message string
        // encoding.
        byte[] buffer = natCreateInbox(_handle);
        return TibrvImplMsgBuffer.stringFromBytes(buffer, 0, buffer.length,
            TibrvMsg.getStringEncoding());
    }

    public void createListener(TibrvListener listener) throws TibrvException {
        try {
            // A non-native queue fails this cast with ClassCastException. A null queue or null
            // _impl raises NullPointerException, and an invalid queue is turned into one. Each of
            // these falls through to error 62 below.
            TibrvImplQueueC queue = (TibrvImplQueueC) listener.getQueue()._impl;
            if (!listener.getQueue().isValid()) throw new NullPointerException();
            natCreateListener(_handle, listener, queue._handle,
                TibrvMsg.defStringToBytes(listener.getSubject()));
            return;
        } catch (NullPointerException e) {
        } catch (ClassCastException e) {
        }
        // missing, invalid or non-native queue
        throw new TibrvException(62);
    }

    public void destroyListener(
        TibrvListener listener,
        int handle)
    {
        try {
            // Native errors are swallowed, so removing a listener never throws.
            natDestroyListener(_handle, listener, handle);
        } catch (TibrvException e) {
        }
    }

    protected void finalize() throws Throwable {
        if ((_handle != 0) && (_type != null) && _type.equals("rvd")) {
            try {
                natDestroy(_handle);
            } catch (Throwable e) {
            }
        }
    }

    private native int natCreate(
        byte[] service,
        byte[] network,
        byte[] daemon,
        byte[] type,
        byte[] stream)
            throws TibrvException;

    private native void natDestroy(
        int handle)
            throws TibrvException;

    private native void natSetDescription(
        int handle,
        byte[] description)
            throws TibrvException;

    private native void natSend(
        int handle,
        byte[] data,
        int dataLen,
        byte[] subject,
        byte[] replySubject)
            throws TibrvException;

    private native TibrvMsg natSendRequest(
        int handle,
        byte[] data,
        int dataLen,
        byte[] subject,
        double time)
            throws TibrvException;

    private native byte[] natCreateInbox(
        int handle)
            throws TibrvException;

    private native void natCreateListener(
        int handle,
        TibrvListener listener,
        int queue,
        byte[] subject)
            throws TibrvException;

    private native void natDestroyListener(
        int handle,
        TibrvListener listener,
        int queueID)
            throws TibrvException;
}
