package COM.TIBCO.hawk.console.nest.agent;

import COM.TIBCO.hawk.talon.MethodSubscription;
import COM.TIBCO.hawk.talon.MicroAgentID;
import COM.TIBCO.hawk.talon.Subscription;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The subscriptions of the remote access server, by id (the subject their
 * data is sent on). Consoles refresh their subscriptions; one not refreshed
 * for LEASE milliseconds is cancelled.
 */
class RasSubManager
{
    /**
     * In milliseconds. expire runs once a second, so a lapsed lease can last up to about a second
     * longer.
     */
    public static long LEASE = 60000;

    /**
     * Ids in use, by microagent, method and interval: the same subscription gets the same id.
     */
    private static Hashtable _ids = new Hashtable();
    private static long _lastId = 0;

    private Hashtable _subs = new Hashtable();

    private class Entry
    {
        Subscription sub;
        RasSubHandler handler;
        long refreshed = System.currentTimeMillis();
    }

    static synchronized String generateId(MicroAgentID mid, MethodSubscription ms, String prefix)
    {
        // Depends on the text of ms. The counter is shared by all prefixes: after p.1 exists, the
        // first key with prefix q gets q.2.
        String key = prefix + ":" + mid.getName() + ":" + mid.getInstance() + ":" + ms;
        String id = (String) _ids.get(key);
        if (id == null)
        {
            id = prefix + "." + (++_lastId);
            _ids.put(key, id);
        }
        return id;
    }

    static synchronized void releaseId(String id)
    {
        // Removes one mapping with this id, so its key gets a new number next time.
        _ids.values().remove(id);
    }

    boolean exists(String id)
    {
        return _subs.containsKey(id);
    }

    void register(Subscription sub, RasSubHandler handler, String id)
    {
        Entry e = new Entry();
        e.sub = sub;
        e.handler = handler;
        // Registering again under the same id replaces the earlier entry.
        _subs.put(id, e);
    }

    void refresh(String id)
    {
        Entry e = (Entry) _subs.get(id);
        // Unknown ids are ignored.
        if (e != null)
            e.refreshed = System.currentTimeMillis();
    }

    /**
     * Sends the subscription's last data again (a console has just committed to it).
     */
    void reIssueStatus(String id)
    {
        Entry e = (Entry) _subs.get(id);
        if (e != null)
            e.handler.reIssue();
    }

    private void expire()
    {
        long now = System.currentTimeMillis();
        // Removing entries during the walk is allowed, because Hashtable enumerations are not
        // fail-fast.
        for (Enumeration ids = _subs.keys(); ids.hasMoreElements(); )
        {
            String id = (String) ids.nextElement();
            Entry e = (Entry) _subs.get(id);
            // Example: an entry refreshed at time 0 with LEASE 60000 is cancelled at the first
            // check after 60000.
            if (e.refreshed + LEASE < now)
            {
                _subs.remove(id);
                e.sub.cancel();
                // Released only after cancel, so a new subscription with the same key gets a new
                // id.
                releaseId(id);
            }
        }
    }

    RasSubManager()
    {
        // A daemon timer, so it does not keep the JVM alive. It first runs after 1000 ms and then
        // every 1000 ms.
        new Timer("RasSubManager lease timer", true).schedule(new TimerTask()
        {
            public void run()
            {
                expire();
            }
        }, 1000, 1000);
    }
}
