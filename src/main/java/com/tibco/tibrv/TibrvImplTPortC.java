/*
 * Backs a transport with a native handle: each operation converts strings through defStringToBytes
 * and passes the handle to a native method. create obtains a handle only for the "rvd" and "proc"
 * types, and "vc" transports get theirs from createConnectVc or createAcceptVc instead; otherwise
 * the handle stays 0. destroy clears the handle before the native release, and finalize releases
 * only "rvd" handles that are still set.
 */
package com.tibco.tibrv;

class TibrvImplTPortC implements TibrvImplTPort
{
  /*---------------------------------------------------------------------
   * Public methods
   *--------------------------------------------------------------------*/

  protected TibrvImplTPortC ()
  {
    // A handle of 0 means no native transport has been created or it has been destroyed.
    _handle = 0;

    _parent = null;
    _type   = null;
  }

  /**
   * The properties array is read by index in the order session, network, service, type, daemon;
   * the type at index 3 must be a String.
   */
  public void create (TibrvTransport parent, Object properties[]) 
    throws TibrvException
  {
    _parent = parent;
    _type   = (String)properties[3];

    // a native transport is created only for "rvd" and "proc"

    if (_type == null || !(_type.equals("rvd") || _type.equals("proc"))) { 
      return; 
    }

    _handle = natCreate(TibrvMsg.defStringToBytes((String)properties[0]),
                        TibrvMsg.defStringToBytes((String)properties[1]),
                        TibrvMsg.defStringToBytes((String)properties[2]),
                        TibrvMsg.defStringToBytes((String)properties[3]),
                        TibrvMsg.defStringToBytes((String)properties[4]));
  }

  public boolean isRva () { 
    return false; 
  }

  /**
   * The field is cleared before the native call, so a second destroy passes 0 and finalize skips;
   * native errors are ignored.
   */
  public void destroy ()
  {
    int tmp = _handle;
    _handle = 0;

    try { natDestroy(tmp); } catch (TibrvException e) {}
  }

  public void setDescription (String description) throws TibrvException
  {
    natSetDescription(_handle, TibrvMsg.defStringToBytes(description));
  }

  public void requestReliability (double timeout) throws TibrvException
  {
    natRequestReliability(_handle, timeout);
  }

  /**
   * The serialized bytes and the send and reply subjects are passed to the native layer
   * separately.
   */
  public void send (TibrvMsg msg) throws TibrvException {
    byte[] out = msg.getAsBytes();
    natSend(_handle, out, out.length, 
        msg.getSendSubjectAsBytes(), 
        msg.getReplySubjectAsBytes());
  }

  /**
   * The native call waits up to timeout and builds the reply message itself.
   */
  public TibrvMsg sendRequest (TibrvMsg msg, double timeout) throws TibrvException {
    byte[] out = msg.getAsBytes();
    return natSendRequest(_handle, out, out.length, 
        msg.getSendSubjectAsBytes(), timeout);
  }

  /**
   * Reply messages are addressed to the request's reply subject, overwriting any send subject
   * already set.
   */
  public void sendReply (TibrvMsg reply, TibrvMsg request) throws TibrvException {
    reply.setSendSubject(request.getReplySubject());
    send(reply); 
  }

  public String createInbox () throws TibrvException
  {
    byte[] inboxBytes = natCreateInbox(_handle);
    // The native inbox name arrives as bytes and is decoded with the configured string encoding.
    return TibrvImplMsgBuffer.stringFromBytes(inboxBytes, 0, inboxBytes.length, TibrvMsg.getStringEncoding());
  }

  /**
   * The listener's queue must be valid and native; a missing queue (NullPointerException) or a
   * non-native one (ClassCastException) is reported as INVALID_QUEUE.
   */
  public void createListener (TibrvListener listener) throws TibrvException
  {
    try {
      TibrvImplQueue q = listener.getQueue()._impl;
      if (!listener.getQueue().isValid()) {
        throw new TibrvException(TibrvStatus.INVALID_QUEUE);
      }

      natCreateListener(_handle, listener, ((TibrvImplQueueC)q)._handle, 
          TibrvMsg.defStringToBytes(listener.getSubject()));
    }
    catch (NullPointerException ex) {
      throw new TibrvException(TibrvStatus.INVALID_QUEUE);
    }
    catch (ClassCastException ex) {
      throw new TibrvException(TibrvStatus.INVALID_QUEUE);
    }
  }

  public void destroyListener (TibrvListener listener, int id)
  {
    // Native failures are ignored, so destroying a listener never throws.
    try { natDestroyListener(_handle, listener, id); } 
    catch (TibrvException ex) {}
  }


  /**
   * Only non-zero "rvd" handles are released here, and any error is swallowed.
   */
  protected void finalize () throws Throwable
  {
    if (_handle == 0) { return; }

    if (_type == null || !_type.equals("rvd")) { return; }

    try { natDestroy(_handle); } catch (Throwable e) {}
  }

  /**
   * Does nothing unless the type is "rvd".
   */
  public void setBatchMode (int mode) throws TibrvException {
    if (_type != null && _type.equals("rvd")) {
      natSetBatchMode(_handle, mode);
    }
  }

  // creates the connecting end of a virtual circuit
  public void createConnectVc (String subject, TibrvTransport tportSrc) throws TibrvException {
    // Needs a source transport that also has a native implementation; the new handle replaces this
    // one's.
    if (_type != null && _type.equals("vc")) {
      TibrvImplTPortC src = (TibrvImplTPortC)tportSrc._impl;
      _handle = natCreateConnectVc(TibrvMsg.defStringToBytes(subject), src._handle);
    }
  }

  // creates the accepting end of a virtual circuit; the first 4 bytes
  // returned are the handle, the rest is the returned string
  public String createAcceptVc (TibrvTransport tportSrc) throws TibrvException {
    if (_type != null && _type.equals("vc")) {
      TibrvImplTPortC src = (TibrvImplTPortC)tportSrc._impl;
      byte[] ipAddr = natCreateAcceptVc(src._handle);
      // The first four bytes are read as a big-endian int, with masks stopping sign extension;
      // bytes 00 00 01 02 give handle 258.
      _handle = (int)(ipAddr[0] << 24) & 0xFF000000 | (int)(ipAddr[1] << 16) & 0xFF0000 | (ipAddr[2] << 8) & 0xFF00 | ipAddr[3] & 0xFF;
      // The remaining bytes are decoded with the configured string encoding; any type other than
      // "vc" returns null.
      return TibrvImplMsgBuffer.stringFromBytes(ipAddr, 4, ipAddr.length - 4, TibrvMsg.getStringEncoding());
    }
    return null;
  }

  public void waitForVcConnection (double secondDelay) throws TibrvException {
    if (_type != null && _type.equals("vc")) {
      // Only "vc" transports wait; the delay is in seconds.
      natWaitForVcConnection(_handle, secondDelay);
    }
  }

  /*---------------------------------------------------------------------
   * Native methods
   *--------------------------------------------------------------------*/

  private native int    natCreate             (byte[] session, 
                                               byte[] network, 
                                               byte[] service, 
                                               byte[] type, 
                                               byte[] daemon) 
    throws TibrvException;
  /**
   * Each native method below takes the handle obtained from natCreate or from a virtual circuit
   * call.
   */
  private native void   natDestroy            (int handle)            throws TibrvException;

  private native void   natSetDescription     (int handle, byte[] description) throws TibrvException;
  private native void   natRequestReliability (int handle, double timeInterval) throws TibrvException;

  private native void   natSend               (int handle, byte[] buf, int len, 
                                               byte[] subject, byte[] reply) 
    throws TibrvException;
  private native TibrvMsg natSendRequest      (int handle, byte[] buf, int len, 
                                               byte[] subject, double timeout) 
    throws TibrvException;

  private native byte[] natCreateInbox        (int handle)            throws TibrvException;

  private native void   natCreateListener     (int handle, TibrvListener listener, int queue, 
                                               byte[] subject)
    throws TibrvException;

  private native void   natDestroyListener    (int handle, TibrvListener listener, int idx) 
    throws TibrvException;

  private native void   natSetBatchMode       (int handle, int onoff) throws TibrvException;

  private native int    natCreateConnectVc    (byte[] subjectVc, int srcHandle)   throws TibrvException;
  private native byte[] natCreateAcceptVc     (int connectVcHandle)  throws TibrvException;
  private native void   natWaitForVcConnection(int handle, double secondDelay) throws TibrvException;
  
  /*---------------------------------------------------------------------
   * Private data
   *--------------------------------------------------------------------*/

  protected int _handle;

  /**
   * Set by create and not read elsewhere in this class.
   */
  private TibrvTransport _parent;
  /**
   * Decides which operations reach the native layer and whether finalize releases the handle.
   */
  private String         _type;
}
