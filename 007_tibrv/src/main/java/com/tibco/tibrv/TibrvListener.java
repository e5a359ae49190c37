package com.tibco.tibrv;

/**
 * An object of this class listens for a subject name on a certain transport and
 * posts the results to an event queue.
 * TibrvListener will dispatch event (in the form of a TibrvMsg message and a
 * reference to the TibrvListener) to the application by calling the
 * {@code onMsg(TibrvListener l,TibrvMsg msg)} method in the TibrvMsgCallback.
 * @see TibrvMsgCallback#onMsg(TibrvListener, TibrvMsg)
 */
public class TibrvListener extends TibrvEvent
{
  TibrvTransport  transport;
  String          subject;
  TibrvMsgCallback    callback;

  /**
   * Constuctor of TibrvListener.
   * @param s queue in which event posted
   * @param cb callback will be called when event is fired
   * @param t transport to be used
   * @param subject subject to be listened.
   * @param closure user data, user can retrieve it back through {@code getClosure()}
   * @throws TibrvException if not success.
   */
  public TibrvListener(TibrvQueue s, TibrvMsgCallback cb, TibrvTransport t, String subject,
                       Object closure)
    throws TibrvException
  {
    // All four required arguments are checked before any field is set or native call is made.
    if (s == null)
      throw new IllegalArgumentException("Queue is null");
    
    if (cb == null)
      throw new IllegalArgumentException("Callback is null");
    
    if (t == null)
      throw new IllegalArgumentException("Transport is null");
    
    if (subject == null)
      throw new IllegalArgumentException("Subject is null");
    
    queue = s;
    callback = cb;
    transport = t;
    this.subject = subject;
    this.closure = closure;

    // certified transports listen through their underlying transport
    int tid = 0;
    // The single cast to TibrvCmTransport serves both certified types. The native listener is
    // attached to the transport returned by getTransport(), while this.transport keeps the
    // certified one.
    if (transport instanceof TibrvCmQueueTransport ||
        transport instanceof TibrvCmTransport)
      tid = ((TibrvCmTransport) transport).getTransport().id;
    else
      tid = transport.id;

    // A null encoding reaches the native call with length -1.
    byte[] subject_bytes = Tibrv.encodeString(subject);
    
    synchronized (lock) {
      id = tibrvEvent_CreateListener(queue.id, tid,
                                     subject_bytes, (subject_bytes == null) ? -1 : subject_bytes.length);
    }

    // A zero id means creation produced nothing, so nothing is registered with the queue.
    if (id != 0)
      queue.addEvent(id, this);
  }

  /**
   * Creates a listener without a reference to a transport.
   */
  TibrvListener(TibrvMsgCallback cb, String subject, TibrvQueue s, Object closure)
  {
    // This constructor never assigns id, so the registration below runs only if the superclass
    // left a nonzero id.
    queue = s;
    callback = cb;
    this.subject = subject;
    this.closure = closure;
 
    if (id != 0)
      queue.addEvent(id, this);
  }

  /**
   * Destroy this listener.
   */
  public void
  destroy()
  {
    // The Java side is torn down before the native event.
    super.destroy();
    tibrvEvent_Destroy(id);
  }

  /**
   * Returns the transport associated with this listener.
   * @return TibrvTransport.
   */
  public TibrvTransport getTransport()
  {
    return transport;
  }

  /**
   * Returns the subject this listener is listening to.
   * @return subject
   */
  public String getSubject()
  {
    return subject;
  }
    
  /**
   * Return this listener info in a string.
   * @return info in a string
   */
  public String 
  toString()
  {
    return "TibrvListener[subject=" + subject + "]";
  }
  
  public boolean
  isListener()
  {
    return true;
  }

  // when an event is posted to the queue, dispatch to its location
  void fire()
  {
    // A zero handle, or a handle with no matching TibrvMsg, means the callback is skipped. The
    // message is tied to this listener before the callback sees it.
    long handle = getDispatchedMsgHandle();
    if (handle != 0) {
      TibrvMsg msg = TibrvMsg.getMsg(handle);
      if (null != msg) {
        msg.setEvent(this);
        callback.onMsg(this, msg);
      }
    }
  }

  private native int tibrvEvent_CreateListener(int qid, int tid,
                         byte [] subject, int subject_len)
                         throws TibrvException;

  native static long getDispatchedMsgHandle();
}
