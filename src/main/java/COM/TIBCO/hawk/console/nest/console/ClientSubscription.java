/*
 * Delivers the data an agent publishes for one subscription to its SubscriptionHandler. Each
 * incoming message passes through onMsg, which deserializes the "reply" field and routes it to
 * onData or onError. The handler owns all outcomes: a missing reply, a failed deserialization or
 * an unexpected object each become a MicroAgentException. cancel sets a flag that onMsg checks
 * first, then removes the subscription from the RacSubManager under the id given at construction.
 */
package COM.TIBCO.hawk.console.nest.console;

import COM.TIBCO.hawk.talon.MethodSubscription;
import COM.TIBCO.hawk.talon.MicroAgentData;
import COM.TIBCO.hawk.talon.MicroAgentException;
import COM.TIBCO.hawk.talon.MicroAgentID;
import COM.TIBCO.hawk.talon.Subscription;
import COM.TIBCO.hawk.talon.SubscriptionHandler;
import COM.TIBCO.hawk.util.serialize.Serialization;

import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgCallback;
import com.tibco.tibrv.TibrvMsgField;

/*
* A console's subscription: hands the data the agent sends on the
* subscription's subject to the SubscriptionHandler until cancelled.
*/
class ClientSubscription implements Subscription, TibrvMsgCallback
{
  /**
   * Shared by every instance and changed only inside the class lock in the constructor, so the
   * first subscription gets "session1", the next "session2".
   */
  private static int lastID = 0;

  private MicroAgentID ma;
  private MethodSubscription ms;
  private SubscriptionHandler sh;
  private Object closure;
  private RacSubManager subManager;
  private String id;
  /**
   * Volatile so that a cancel on another thread is seen by the next onMsg; a message already past
   * the check still reaches the handler.
   */
  private volatile boolean cancelled = false;

  public void onMsg(TibrvListener l, TibrvMsg msg)
  {
    if (cancelled)
      return;
    // Stays null when there is no "reply" field or it does not hold bytes, which ends in the
    // "Invalid subscription data: null" error below.
    Object o = null;
    try
    {
      TibrvMsgField fld = msg.getField("reply");
      if ((fld != null) && (fld.data instanceof byte[]))
        o = Serialization.deserialize((byte[])fld.data, true);
    }
    catch (Exception e)
    {
      // The failure goes to the handler as data instead of being thrown out of the message
      // callback.
      o = new MicroAgentException("Error deserializing subscription data: " + e);
    }
    if (o instanceof MicroAgentData)
      sh.onData(this, (MicroAgentData)o);
    else if (o instanceof MicroAgentException)
      sh.onError(this, (MicroAgentException)o);
    else
      sh.onError(this, new MicroAgentException("Invalid subscription data: " + o));
  }

  public void cancel()
  {
    // The flag is set before unregistering, so messages arriving while unregister runs are
    // dropped.
    cancelled = true;
    subManager.unregister(id);
  }

  String getID()
  {
    return id;
  }

  public String toString()
  {
    return "subscription " + id + " to " + ma.getName() + ":" + ma.getInstance() + " " + ms;
  }

  ClientSubscription(MicroAgentID ma, MethodSubscription ms, SubscriptionHandler sh, Object closure,
      RacSubManager subManager)
  {
    this.ma = ma;
    this.ms = ms;
    this.sh = sh;
    this.closure = closure;
    this.subManager = subManager;
    // The increment is not atomic, so without the class lock two subscriptions built at once could
    // share an id.
    synchronized (ClientSubscription.class)
    {
      id = "session" + (++lastID);
    }
  }
}
