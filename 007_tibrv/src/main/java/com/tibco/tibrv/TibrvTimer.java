package com.tibco.tibrv;

/**
 * Class {@code TibrvTimer} is an interval or timeout creator.
 * An application can collect samples or attempt state changes on a regular basis
 * by creating a TibrvTimer with a time-based firing interval
 */
public class TibrvTimer extends TibrvEvent
{
  TibrvTimerCallback  callback;

  /**
   * Constructor of TibrvTimer.
   * @param q queue in which event will be posted
   * @param cb callback interface
   * @param interval interval in seconds.
   * @param closure user data
   * @throws TibrvException
   */
  public TibrvTimer(TibrvQueue q, TibrvTimerCallback cb, double interval, Object closure)
    throws TibrvException
  {
    // q must be non-null because its id is read for native creation. The interval is passed
    // unchecked.
    super();
    callback = cb;
    this.closure = closure;
    queue = q;

    synchronized (lock) {
      id = tibrvEvent_CreateTimer(q.id, interval);
    }

    // A zero id means no timer was created, so it is not registered for dispatch.
    if (id != 0)
      queue.addEvent(id, this);
  }

  //--------------------------------------------------------------------------
  // TibrvEvent
  //--------------------------------------------------------------------------

  public boolean isTimer()
  {
    return true;
  }

  /**
   * Cancels the timer.
   */
  public void
  destroy()
  {
    // The Java side is torn down before the native timer.
    super.destroy();
    tibrvEvent_Destroy(id);
  }

  /**
   * Method {@code resetInterval} changes the interval associated with the timer
   * @param interval the new interval
   * @throws TibrvException
   */
  public void
  resetInterval(double interval)
      throws TibrvException
  {
    tibrvEvent_ResetTimerInterval(id, interval);
  }

  /**
   * Method {@code getInterval} returns the interval in seconds.
   * @return the interval in seconds.
   */
  public double
  getInterval()
  {
    // Read from native code on every call, so it reflects resetInterval. toString makes this
    // native call as well.
    return tibrvEvent_GetInterval(id);
  }

  /** Method {@code toString} returns the representation of this timer
   * @return the representation of this timer
   */
  public String
  toString()
  {
    return "TibrvTimer[interval=" + getInterval() + " seconds]";
  }
  
  void fire()
  {
    // Runs on the thread that dispatched the queue.
    callback.onTimer(this);
  }

  private final native int tibrvEvent_CreateTimer(int qid, double interval)
    throws TibrvException;
  private static native double tibrvEvent_GetInterval(int id);
  private static native void tibrvEvent_ResetTimerInterval(int id, double interval)
    throws TibrvException;
}
