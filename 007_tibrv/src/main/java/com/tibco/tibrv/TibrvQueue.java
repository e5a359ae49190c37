package com.tibco.tibrv;

import java.util.HashMap;

/**
 * Class {@code TibrvQueue} represent a Rendezvous event queue.
 * Messages are dispatched to the user by placing them in an event queue.
 * A dispatcher can retrieve events from a queue and forward them to the user callback.
 * 
 * @see TibrvMsgCallback#onMsg(TibrvListener, TibrvMsg)
 */
public class TibrvQueue implements TibrvDispatchable
{
  // Constants
  /**
   * Internal use only
   */
  public final static int ID_TYPE_QUEUE = 2;
  
  /**
   * Unlimited queuing policy, no events are discarded.
   */
  public final static int DISCARD_NONE = 0;
  
  /**
   * Discard newly arriving events when queue limit is reached.
   */
  public final static int DISCARD_NEW = 1;
  
  /**
   * Discard events at the front of the queue when queue limit is reached.
   */
  public final static int DISCARD_FIRST = 2;
  
  /**
   * Discard events at the back of the queue when queue limit is reached.
  */
  public final static int DISCARD_LAST = 3;

  /**
   * Use default limit policy
   * @see #setLimitPolicy(int, int, int)
   */
  public final static int DEFAULT_POLICY = 0;
  /**
   * Default queue priority
   * @see TibrvQueue#setPriority
   */

  public final static int DEFAULT_PRIORITY = 1;

  // Members
  int id;
  /**
   * A non-null default makes getName return this cached value. Only after setName(null) does
   * getName read the name from native code.
   */
  String name = "tibrvQueue";

  /**
   * The default queue wraps native id 1 and makes no native create call. This initializer runs
   * before the static block below, which then renames it.
   */
  private static TibrvQueue defaultQueue = new TibrvQueue(1);
  public final static String DEFAULT_NAME = "Default Queue";
  private final static int DEFAULT_QUEUE_ID = 1;
  
  // queue -> (id, event)
  private HashMap<Integer, TibrvEvent> events;

  // static block to setup default queue
  static {
    defaultQueue.name = DEFAULT_NAME;
  }
  
  /**
   * Returns the shared default {@code TibrvQueue} object.
   * @return global shared default queue
   */
  public static TibrvQueue
  getDefaultQueue()
  {
    return defaultQueue;
  }

  /**
   * Default counstructor of TibrvQueue
   * @throws TibrvException
   */
  public TibrvQueue()
    throws TibrvException
  {
    // test if rv has been opened; 4 is the not-initialized status
    if (!Tibrv.isValid())
      throw new TibrvException(4);

    // If native creation throws, the object is never constructed, so a queue without an events map
    // cannot escape.
    id = tibrvQueue_Create();

    events = new HashMap<>();
  }
  
  /**
   * Constructs a queue with a id given by the native code.
   * For private internal use only.
   */
  TibrvQueue(int id)
  {
    this.id = id;
    events = new HashMap<>();
  }

  /**
   * Method {@code isValid} returns the validity of the object.
   * An object is valid if it was successfully created and has not been
   * destroyed or otherwise invalidated.
   * 
   * @return {@code true} if the object is valid.
   */
  public boolean 
  isValid ()
  {
    return Tibrv.tibrv_IsValid(id, ID_TYPE_QUEUE);
  }
  
  /**
   * Method {@code isDefault} True if this is the default queue, which has
     the well-known id 1. 
   * 
   * @return {@code true} if it is the default queue.
   */
  public final boolean
  isDefault()
  {
    // Same id as DEFAULT_QUEUE_ID.
    return id == 1;
  }

  /**
   * Method {@code destroy} destroys all resources associated with this queue.
   */
  public void destroy()
  {
    // Destroy is a no-op for the default queue. Registered events stay in the map either way.
    if (id != 1) // cannot destroy default queue
      tibrvQueue_Destroy(id);
  }

  /**
   * Method {@code setName} sets the text name associated with the queue.
   * The default queue keeps its name.
   * @param name - the name to be given to the queue
   * @throws TibrvException
   *
   */
  public void setName(String name)
    throws TibrvException
  {
    // The default queue keeps its name. For other queues, the cached name changes only after the
    // native call returns without throwing.
    if (id != 1) {
      byte [] name_bytes = Tibrv.encodeString(name);
      tibrvQueue_SetName(id, name_bytes, (name_bytes == null) ? -1 : name_bytes.length);
      this.name = name;
    }
  }

  /**
   * Method {@code getName} returns the text name associated with the queue.
   * @return the cached name, or the name held by the native queue if none is cached.
   */
  public String getName()
  {
    return (name == null) ?
        Tibrv.decodeString(tibrvQueue_GetName(id))
      : name;
  }

  /**
   * Method {@code getCount} returns the number of events in the queue.
   * @return an integer representing the number of events in the queue.
   * @throws TibrvException
   */
  public int getCount()
    throws TibrvException
  {
    return tibrvQueue_GetCount(id);
  }

  /**
   * Method {@code setPriority} sets the scheduling priority of a queue.
   *
   * @param priority the new priority.
   * @throws TibrvException
   *
   * @see #DEFAULT_PRIORITY
   */
  public void setPriority(int priority)
    throws TibrvException
  {
    tibrvQueue_SetPriority(id, priority);
  }

  /**
   * Method {@code getPriority} returns the scheduling priority of a queue.
   * @return the scheduling priority of a queue.
   * @throws TibrvException
   */
  public int getPriority()
    throws TibrvException
  {
    return tibrvQueue_GetPriority(id);
  }

  /**
   * Method {@code setLimitPolicy} sets the limit policy for a queue.
   *
   * @param policy one of the following
   * <ul>
   * <li>{@link #DEFAULT_POLICY}
   * <li>{@link #DISCARD_NONE}
   * <li>{@link #DISCARD_NEW}
   * <li>{@link #DISCARD_FIRST}
   * <li>{@link #DISCARD_LAST}
   * </ul>
   * @param max an integer representing the maximum number of events.
   *
   * @param discard an integer representing the number of events to discard
   *                if the limit is reached.
   * @throws TibrvException
   *
   * @see #getLimitPolicy
   * @see #getMaxEvents
   * @see #getDiscardAmount
   */
  public void setLimitPolicy( int policy, int max, int discard)
    throws TibrvException
  {
    // Policy, max and discard go to native code unchecked.
    tibrvQueue_SetLimitPolicy(id, policy, max, discard);
  }

  /**
   * Method {@code getLimitPolicy} returns the limit policy for a queue.
   * @return the limit policy for a queue.
   * @throws TibrvException
   *
   * @see #setLimitPolicy
   */
  public int getLimitPolicy()
    throws TibrvException
  {
    return tibrvQueue_GetLimitPolicy(id);
  }

  /**
   * Method {@code getMaxEvents} returns the limit imposed on the number of
    events a queue is allowed to manage.
   * @return the max queue limit.
   * @throws TibrvException
   *
   * @see #setLimitPolicy
   */
  public int getMaxEvents()
    throws TibrvException
  {
    return tibrvQueue_GetMaxEvents(id);
  }

  /**
   * Method {@code getDiscardAmount} returns the number of events that will
    be discarded when the queue limit is reached.
   * @return number of events discarded
   * @throws TibrvException
   *
   * @see #setLimitPolicy
   */
  public int getDiscardAmount()
    throws TibrvException
  {
    return tibrvQueue_GetDiscardAmount(id);
  }

  /**
   * Method {@code dispatch} removes the earliest event of the front of the queue and
   * dispatches it to the user application.
   * This method suspends execution of the current thread until an
   * event becomes available.
   */
  public void dispatch()
    throws TibrvException, InterruptedException
  {
    // A negative timeout waits until an event arrives.
    timedDispatch(-1.0);
  }

  /**
   * Add an event to this event queue.
   */
  protected void
  addEvent(int eid, TibrvEvent event)
  {
    // Events register from constructors on any thread while dispatch threads read the map, hence
    // the lock.
    synchronized (events) {
      events.put(eid, event);
    }
  }

  /**
   * Remove an event from this queue.
   */
  protected void
  removeEvent(int eid)
  {
    synchronized (events) {
      events.remove(eid);
    }
  }

  /**
   * Method {@code timedDispatch} dispatches an event if it exists in the queue.
   * This method suspends execution of the current thread
   * up to the timeout period until an event becomes available.
   * @param timeout maximum time, in seconds, to wait for an event.
   *   zero is equivalent to invoking poll(); if timeout is negative,
   *   it is equivalent to invoking dispatch().
   * @return always {@code true}.
   * @throws TibrvException
   */
  public boolean
  timedDispatch(double timeout)
    throws TibrvException, InterruptedException
  {
    // A nonpositive id means no event was dispatched before the timeout. The lookup holds the
    // lock, but fire() runs outside it, so a long callback does not block threads registering or
    // removing events.
    int eid = tibrvQueue_TimedDispatch(id, timeout);
     if (eid > 0) {
      TibrvEvent e;
      synchronized (events) {
        e = events.get(eid);
      }
      // An id with no registered event, for example one already removed, is skipped silently.
      if (e != null) {
        e.fire();
      }
     }
     // Returns true whether or not an event was fired.
     return true;
  }

  /**
   * Method {@code poll} dispatches an event from the front of the queue
   * without waiting.
   * @throws TibrvException
   * @return always {@code true}.
   */
  public boolean poll()
    throws TibrvException, InterruptedException
  {
    // A zero timeout returns at once if nothing is queued.
    return timedDispatch(0.0);
  }

  public String
  toString()
  {
    return "TibrvQueue[name=" + name + "]";
  }

  private static native int tibrvQueue_Create()
    throws TibrvException;
  private static native void tibrvQueue_Destroy(int id);
  private static native void tibrvQueue_SetName(int id, byte [] name, int name_len)
    throws TibrvException;
  private static native byte [] tibrvQueue_GetName(int id);
  static native int tibrvQueue_GetCount(int id)
    throws TibrvException;
  private static native int tibrvQueue_TimedDispatch(int id, double timeout)
    throws TibrvException;
  private static native void tibrvQueue_SetPriority(int id, int priority);
  private static native int tibrvQueue_GetPriority(int id);
  private static native void tibrvQueue_SetLimitPolicy(int id, int policy, int max, int discard);
  private static native int tibrvQueue_GetLimitPolicy(int id);
  private static native int tibrvQueue_GetMaxEvents(int id);
  private static native int tibrvQueue_GetDiscardAmount(int id);
}
