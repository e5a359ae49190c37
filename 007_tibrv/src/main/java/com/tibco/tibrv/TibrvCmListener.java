package com.tibco.tibrv;

/**
* <p>
* A class to wrap TIB/Rendezvous API tibrvcmEvent.
* <p>
* The constructor takes a callback for notification 
* on "tibrvMsg", a certified message callback method, pre-configured with a 
* valid "TibrvCmTransport", listening on a "subject", and creates a 
* "tibrvcmEvent".
*/
public class TibrvCmListener extends TibrvListener
{

  /**
  * An identifier for this class of object, upper bound for library defined
  * types.
  */
  private final static int ID_TYPE_CM_SUB = 101;

  /**
   * Set only by setExplicitConfirm and never cleared. While it is true, fire() leaves confirmation
   * to confirmMsg.
   */
  boolean explicitConfirmation = false;

  public TibrvCmListener(TibrvQueue       queue,
                         TibrvMsgCallback callback,
                         TibrvCmTransport transport,
                         String           subject,
                         Object           closure)
                         throws TibrvException
  {
    super(callback, subject, queue, closure);

    this.transport = transport;

    // A null encoding is passed with length -1; otherwise the real byte length is passed.
    byte[] subjectBytes = Tibrv.encodeString(subject);

    synchronized(lock)
    {
      // The id is assigned under lock. A getID call that sees id still 0 takes the same lock, so
      // it waits until creation finishes.
      id = tibrvcmEvent_CreateListener(queue.id,
                                       transport.id,
                                       subjectBytes,
                                       subjectBytes == null ? -1 : subjectBytes.length);
    }

    // Only a nonzero id is registered, so a failed create leaves nothing on the queue to dispatch.
    if (id != 0) queue.addEvent(id, this);
  }

  /**
  * Checks validity of the local identifier used to interface with the parent
  * native class.
  *
  * @return true if valid, false otherwise.
  */
  public boolean isValid()
  {
    return Tibrv.tibrv_IsValid(id, ID_TYPE_CM_SUB);
  }

  public void destroy(boolean explicit)
  {
    tibrvcmEvent_Destroy(id, explicit);
  }

  /**
  * Destroys this certified event, but does not destroy the callback or subject.
  */
  public void destroy()
  {
    // The parent destroy runs first, while id is still set, and the native destroy follows with
    // explicit false.
    super.destroy();
    tibrvcmEvent_Destroy(id, false);
  }

  /**
  * Turn on explicit confirmation for the certified listener.
  */
  public void setExplicitConfirm() throws TibrvException
  {
    synchronized(this)
    {
      this.explicitConfirmation = true;
    }
    tibrvcmEvent_SetExplicitConfirm(id);
  }

  /**
  * Returns true if the certified listener is in explicit confirmation mode.
  * @return boolean
  */
  public boolean isExplicitConfirm()
  {
    synchronized(this)
    {
      return this.explicitConfirmation;
    }
  }

  /**
  * Confirms receipt of a certified Message.
  * @param msg Message receipt to be confirmed.
  * @exception TibrvException thrown on failure
  */

  public void confirmMsg(TibrvMsg msg) throws TibrvException
  {
    // Both the native handle and the Java message are passed to the native side.
    tibrvcmEvent_ConfirmMsg(id, msg.handle, msg);
  }

  private void completeNonCertifiedMsg(long envelope)
  {
    tibrvcmEvent_CompleteNonCertifiedMsg(transport.id, envelope);
  }

  /**
   * Confirmation and completion happen only after the user callback returns.
   */
  void fire()
  {
    // get the dispatched (uncracked) message from the callback
    TibrvMsg msg         = TibrvMsg.getMsg(getDispatchedMsgHandle());
    long     sequence    = 0;
    long     envelope    = 0;

    // get the sequence
    try {
      // If either read throws, sequence stays 0 and the message takes the non-certified path
      // below.
      sequence = TibrvCmMsg.getSequence(msg);
      envelope = msg.getEnvelope();
    }
    catch (TibrvException e) {}

    callback.onMsg(this, msg);

    try {

      // A positive sequence marks a certified message. Zero means non-certified or unreadable.
      if (sequence > 0)
      {
        if (!explicitConfirmation)
        {
          // Automatic confirmation uses the envelope handle and no Java message.
          tibrvcmEvent_ConfirmMsg(id, envelope, null);
        }
      }
      else
      {
        completeNonCertifiedMsg(envelope);
      }
    }
    catch (TibrvException e) {}

    // The envelope is destroyed on every path, after confirm or complete have used its handle.
    TibrvMsg.destroy(envelope);
  }

// jni functions

  private native int tibrvcmEvent_CreateListener(int               queueID,
                                                 int               cmTransportID,
                                                 byte[]            subject,
                                                 int               subjectLength)
                                                 throws TibrvException;

  private static native void tibrvcmEvent_Destroy(int  id, boolean  explicit);

  private static native void tibrvcmEvent_SetExplicitConfirm(int cmListenerID)
                                                      throws TibrvException;

  private static native void tibrvcmEvent_ConfirmMsg(int     cmListenerID,
                                                     long    msgHandle,
                                                     TibrvMsg   msg)
                                                     throws TibrvException;

  private static native void tibrvcmEvent_CompleteNonCertifiedMsg(int transportID,
                                                                  long msgHandle);

}
