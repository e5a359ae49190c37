package com.tibco.tibrv;

/**
 * Wraps the native Event.
 */
public class TibrvEvent
{
  // id types
  private static final int ID_TYPE_EVENT = 1;

  // private members
  /**
   * Local identifier used to interface with parent (native) class.
   */
  int    id      = 0;

  /**
   * The queue which manages this event.
   */
  TibrvQueue queue   = null;

  /**
   * User specified object, passed back in callback.
   */
  Object closure = null;

  /**
   * Thread lock.
   */
  Object lock    = new Object();

  /**
   * Constructor used by subclasses.
   */
  TibrvEvent()
  {
  }

  /**
   * Destroys the underlying native event.
   * <p>
   * If this Event has an identifier and is managed by a TibrvQueue,
   * it is removed from that queue. Subclasses may override this for
   * additional processing.
   */
  public void destroy()
  {
    // This only unregisters the event from its queue. The native event is not destroyed here.
    // Nothing happens when id is 0 or there is no queue.
    if (id != 0 && queue != null) queue.removeEvent(id);
  }

  /**
   * Checks validity of the local identifier used to interface with the parent
   * native class.
   *
   * @return true if valid, false otherwise.
   */
  public boolean isValid()
  {
    // Type tag 1 identifies a plain event.
    return Tibrv.tibrv_IsValid(id, ID_TYPE_EVENT);
  }

  /**
   * Returns the queue with which this event is associated.
   * @return The queue managing this event.
   */
  public TibrvQueue getQueue()
  {
    return queue;
  }

  /**
   * Returns the event identifier.
   * @return The local identifier for this event.
   */
  public int getID()
  {
    // The lock is taken only while id is still 0. Subclass constructors assign id under the same
    // lock, so a read during creation waits. Once id is nonzero, no lock is taken.
    if (this.id == 0)
    {
      synchronized(lock)
      {
        return this.id;
      }
    }
    else
    {
      return this.id;
    }
  }

  /**
   * Returns the closure saved with the event.
   * @return The closure saved when construction was called.
   */
  public Object getClosure()
  {
    return closure;
  }

  /**
   * Fires the event, should be overridden by subclasses.
   */
  void fire()
  {
     // The base class cannot be dispatched; subclasses must override this method.
     throw new IllegalStateException();
  }

  /**
   * Return whether this event is a listener or not.
   * @return True if this event is a listener, false if not, or indeterminate.
   */
  public boolean isListener()
  {
    // The base answer is false; subclasses override it.
    return false;
  }

  /**
   * Return whether this event is a vector listener or not.
   * @return True if this event is a vector listener, false if not, or indeterminate.
   */
  public boolean isVectorListener()
  {
    return false;
  }

  /**
   * Return whether this event is a timer or not.
   * @return True if this event is a timer, false if not, or indeterminate.
   */
  public boolean isTimer()
  {
    return false;
  }

  // native function to destroy the event

  protected static native void tibrvEvent_Destroy(int eventID);
}
