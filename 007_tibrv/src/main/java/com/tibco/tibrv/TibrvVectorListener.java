package com.tibco.tibrv;

import java.util.Stack;

/**
 * An object of this class listens for a subject name on a certain transport and posts
 * the results to an event queue. TibrvVectorListener will dispatch events (in the form
 * of an array of TibrvMsg) to the application by calling the
 * {@code onMsgs(TibrvMsg[] msgs)} method in the TibrvVectorCallback.
 */
public class TibrvVectorListener extends TibrvEvent
{
  TibrvTransport  transport;
  String          subject;
  TibrvVectorCallback callback;
  /**
   * Holders are pooled and reused across dispatches. Stack is synchronized, so concurrent fires
   * each get their own holder.
   */
  private Stack<VectorHolder> vectorHolders = new Stack<VectorHolder>();

  /**
   * Constuctor of TibrvVectorListener.
   * The transport must be a {@code TibrvRvdTransport} or a {@code TibrvProcessTransport}.
   * @param s queue in which event posted
   * @param cb callback will be called when event is fired
   * @param t transport to be used
   * @param subject subject to be listened.
   * @param closure user data, user can retrieve it back through {@code getClosure()}
   * @throws TibrvException if not success.
   */
  public TibrvVectorListener(TibrvQueue s, TibrvVectorCallback cb, TibrvTransport t, String subject,
                       Object closure)
    throws TibrvException
  {
    super();
    
    if (s == null)
      throw new IllegalArgumentException("Queue is null");
    
    if (cb == null)
      throw new IllegalArgumentException("Callback is null");
    
    if (t == null)
      throw new IllegalArgumentException("Transport is null");
    
    if (subject == null)
      throw new IllegalArgumentException("Subject is null");
    
    // Only these two transport types are accepted. Unlike TibrvListener, there is no unwrapping of
    // certified transports.
    if ((t instanceof TibrvRvdTransport) == false &&
        (t instanceof TibrvProcessTransport) == false)
      throw new IllegalArgumentException("Tansport must be instance of TibrvRvdTransport or TibrvProcessTranspor");
                               
    queue = s;
    callback = cb;
    transport = t;
    this.subject = subject;
    this.closure = closure;

    int tid = transport.id;

    byte[] subject_bytes = Tibrv.encodeString(subject);
    
    synchronized (lock) {
      // The callback's id is handed to native code along with the queue and transport.
      id = tibrvEvent_CreateVectorListener(queue.id, tid,
                                     subject_bytes, (subject_bytes == null) ? -1 : subject_bytes.length,
                                     callback.getId());
    }

    if (id != 0)
      queue.addEvent(id, this);
  }

  /**
   * Creates a vector listener without a reference to a transport.
   */
  TibrvVectorListener(TibrvVectorCallback cb, String subject, TibrvQueue s, Object closure)
  {
    // id is not assigned here, so registration happens only if the superclass left a nonzero id.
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
    return "TibrvVectorListener[subject=" + subject + "]";
  }
  
  public boolean
  isVectorListener()
  {
    return true;
  }

  // when an event is posted to the queue, dispatch to its location
  void fire()
  {
    // Native code fills holder.handle with message handles and returns how many, for example 3
    // handles in slots 0 to 2.
    VectorHolder vectorHolder = getVectorHolder();
    int messages = getDispatchedMsgsHandle(vectorHolder.handle);
    TibrvMsg msg = null;
    for (int i = 0; i < messages; i++) {
      msg = TibrvMsg.getMsg(vectorHolder.handle[i]);
      vectorHolder.msgs.add(msg);
    }
    
    // toArray builds a fresh array, so the callback may keep it after msgs is cleared below.
    callback.onMsgs(vectorHolder.msgs.subList(0, messages).toArray(new TibrvMsg[0]));
    vectorHolder.msgs.clear();
    
    // If onMsgs throws, the holder is neither cleared nor returned, and a later dispatch allocates
    // a new one.
    returnVectorHolder(vectorHolder);
  }

  private native int tibrvEvent_CreateVectorListener(int qid, int tid,
                                 byte [] subject, int subject_len, int callback_id)
                                 throws TibrvException;

  native static int getDispatchedMsgsHandle(long[] handlePtr);
  
  // reuses a pooled holder when one is available
  private VectorHolder getVectorHolder() {
    VectorHolder vectorHoler = null;
    // Pops a pooled holder when one is available, otherwise allocates.
    if (!vectorHolders.empty()) {
      vectorHoler = vectorHolders.pop();
    } else {
      vectorHoler = new VectorHolder();
    }
    return vectorHoler;
  }
  
  private boolean returnVectorHolder(VectorHolder vectorHolder) {
    // Pushes onto the top, so the most recently returned holder is reused first. add always
    // returns true.
    return vectorHolders.add(vectorHolder);
  }
}
