package com.tibco.tibrv;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Class {@code TibrvQueueGroup} represents a group of TibrvQueue.
 * <p>
 * User can add queues to the group and dispatch from the group instead of
 * dispatching from individual queues.
 */
public class TibrvQueueGroup implements TibrvDispatchable
{
  public final static int ID_TYPE_QGROUP = 3;

  int id;

  // Vector is used to ensure synchronized
  Vector queues;

  /**
   * Constructs TibrvQueueGroup.
   */
  public TibrvQueueGroup()
    throws TibrvException
  {
    // If native creation throws, no Java list is made and the object is not constructed.
    id = tibrvQueueGroup_Create();
    queues = new Vector();
  }

  /**
   * Method {@code isValid} returns the validity of the object.
   * An object is valid if it was successfully created and has not been
   * destroyed or otherwise invalidated.
   * @return {@code true} if the object is valid.
   */
  public boolean 
  isValid ()
  {
    return Tibrv.tibrv_IsValid(id, ID_TYPE_QGROUP);
  }
  
  /**
   * Destroys this queue group and empty its contents.
   */
  public void destroy()
  {
    // The native group is destroyed first, then the Java list is emptied.
    tibrvQueueGroup_Destroy(id);
    queues.removeAllElements();
  }

  /**
   * Adds a {@code TibrvQueue} to this {@code TibrvQueueGroup}.
   */
  public void add(TibrvQueue queue)
    throws TibrvException
  {
    if (queue == null) throw new IllegalArgumentException("Null parameter");
    // The native add runs first. If it throws, the Java list is left unchanged. Adding the same
    // queue twice appends it twice.
    tibrvQueueGroup_Add(id, queue.id);
    queues.addElement(queue);
  }

  /**
   * Remove a {@code TibrvQueue} from this {@code TibrvQueueGroup}.
   */
  public void remove(TibrvQueue queue)
    throws TibrvException
  {
    if (queue == null) throw new IllegalArgumentException("Null parameter");
    tibrvQueueGroup_Remove(id, queue.id);
    // removeElement drops only the first occurrence of the queue.
    queues.removeElement(queue);
  }

  /**
   * Determines if the {@code TibrvQueue} exists in the {@code TibrvQueueGroup}.
   * @return {@code true} if the queue exists in the group
   */
  public boolean contains(TibrvQueue queue)
  {
    // Answers from the Java list only, comparing with equals. TibrvQueue shown here does not
    // override equals, so this is identity.
    return queues.contains(queue);
  }
  
  /**
   * Returns an enumeration of the queues contained in this queue group.
   * @return an enumeration of the queues.
   */
  public Enumeration
  elements()
  {
    return queues.elements();
  }

  /**
   * Returns the number of queues in this TibrvQueueGroup.
   * @return number of queues in this TibrvQueueGroup
   */
  public int
  getCount()
  {
    return queues.size();
  }

  /**
   * Blocking dispatch from the queue group.
   */
  public void
  dispatch()
    throws TibrvException, InterruptedException
  {
    timedDispatch(-1.0);
  }

  /**
   * Wait for events from a member queue of this group blocking up to the timeout period.
   * @param timeout maximum time, in seconds, to wait for an event.
   *   zero is equivalent to invoking {@link #poll}
   *   if timeout is negative, it is equivalent to invoking {@link #dispatch}.
   * @return {@code false} if the returned event has a zero id, otherwise {@code true}
   * @throws TibrvException
   */
  public boolean
  timedDispatch(double timeout)
    throws TibrvException, InterruptedException
  {
    // The native call returns the event object itself, with no id lookup. Null means nothing
    // arrived and still yields true. Only an event with id 0 yields false, and that event is not
    // fired.
    TibrvEvent event = tibrvQueueGroup_TimedDispatch(id, timeout);
    
    // a returned event with a zero id means nothing was dispatched
    if (event != null) {
      if (event.getID() == 0)
        return false;
      
      event.fire();
    }

    return true;
  }

  /**
   * Dispatch an event from any of the queue group members without blocking.
   * @return {@code false} if the returned event has a zero id, otherwise {@code true}
   */
  public boolean
  poll()
    throws TibrvException, InterruptedException
  {
    return timedDispatch(0.0);
  }
  
  public String
  toString()
  {
    return "TibrvQueueGroup";
  }

  private static native int  tibrvQueueGroup_Create()
    throws TibrvException;
  private static native boolean tibrvQueueGroup_Destroy(int id);
  private static native void tibrvQueueGroup_Add(int id, int qid)
    throws TibrvException;
  private static native void tibrvQueueGroup_Remove(int id, int qid)
    throws TibrvException;
  private static native TibrvEvent tibrvQueueGroup_TimedDispatch(int id, double timeout)
    throws TibrvException;
}
