/*
 * Keeps the console's subscriptions alive. register builds a refresh message with TYPE "refresh"
 * and the subject its listener hears, sent to the given subject by a task on one shared daemon
 * timer. unregister stops the task and destroys the listener.
 */
package COM.TIBCO.hawk.console.nest.console;

import COM.TIBCO.hawk.talon.MicroAgentException;
import COM.TIBCO.hawk.talon.SubscriptionHandler;

import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvTransport;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/*
* The console's subscriptions, by session: each is kept alive at the agent by a
* "refresh" request every REFRESH_INTERVAL seconds until it is unregistered.
*/
public class RacSubManager
{
  public static double REFRESH_INTERVAL = 20;

  private Hashtable sessions = new Hashtable();
  private Timer timer = new Timer("RacSubManager refresh timer", true);

  private class Session extends TimerTask
  {
    TibrvTransport transport;
    TibrvListener listener;
    SubscriptionHandler sh;
    ClientSubscription cs;
    TibrvMsg refresh;

    public void run()
    {
      try
      {
        transport.send(refresh);
      }
      catch (TibrvException e)
      {
        // A failed refresh is reported to the subscription's handler, and the task keeps running.
        sh.onError(cs, new MicroAgentException("Unable to refresh subscription: " + e));
      }
    }
  }

  void register(TibrvTransport transport, String subject, TibrvListener listener,
      SubscriptionHandler sh, ClientSubscription cs, String session) throws TibrvException
  {
    Session s = new Session();
    s.transport = transport;
    s.listener = listener;
    s.sh = sh;
    s.cs = cs;
    s.refresh = new TibrvMsg();
    s.refresh.add("TYPE", "refresh");
    s.refresh.add("subject", listener.getSubject());
    s.refresh.setSendSubject(subject);
    sessions.put(session, s);
    // Example: 20 seconds gives a 20000 ms period, with the first refresh sent 20000 ms after
    // registering, not at once.
    long period = (long)(REFRESH_INTERVAL * 1000);
    timer.schedule(s, period, period);
  }

  void unregister(String session)
  {
    Session s = (Session)sessions.remove(session);
    // Unknown or already removed sessions are ignored, so a second cancel does nothing.
    if (s != null)
    {
      s.cancel();
      s.listener.destroy();
    }
  }
}
