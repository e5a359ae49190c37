/*
 * Resends outstanding alert messages to a requester's reply subject, on its own thread rather than
 * the Rendezvous dispatch thread. AgentEventManager creates one per retransmit request and hands
 * it the live map from alert id to the RuleBaseEventMsg it last sent, plus the lock that guards
 * that map. run then sends either every stored message, when the id list is empty, or only those
 * requested ids still in the map. Because sending happens while the lock is held, alert and clear
 * events wait until the retransmit finishes.
 */
package COM.TIBCO.hawk.console.nest.agent;

import COM.TIBCO.hawk.console.nest.shared.RuleBaseEventMsg;
import COM.TIBCO.hawk.util.log.Log;

import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvRvdTransport;
import com.tibco.tibrv.TibrvTransport;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Retransmits all outstanding alerts or the requested ones.
 *
 */
class AlertRetransmit implements Runnable
{
    private Hashtable _alerts;
    private Object _rbLock;
    private String _subject;
    private TibrvTransport _transport;
    private long _ids[];

    public static boolean DEBUG = false;

    public void run()
    {
        // A failed send ends the whole run, so any alerts after the failing one are not sent for
        // this request.
        try
        {
            // Send all of the current alerts.

            if (_ids.length == 0)
            {
                Thread.yield();

                // The rulebase lock keeps onRBEvent from adding or removing entries while the
                // Hashtable is enumerated.
                synchronized (_rbLock)
                {
                    int count = 0;
                    for (Enumeration e = _alerts.elements(); e.hasMoreElements(); )
                    {
                        count += 1;

                        if (DEBUG) Log.debug("AlertRetransmit sending RuleBaseEventMsg to " + _subject);

                        TibrvMsg msg = ((RuleBaseEventMsg)e.nextElement()).toTibrvMsg();
                        msg.setSendSubject(_subject);
                        _transport.send(msg);

                        Thread.yield();
                    }
                }
            }
            else
            {
                // Resend the alerts requested by the client.

                Thread.yield();

                synchronized (_rbLock)
                {
                    for (int i = 0; i < _ids.length; i++)
                    {
                        // Keys are Long alert ids, as stored by onRBEvent; a cleared alert has
                        // been removed, so its id yields null and is skipped.
                        RuleBaseEventMsg rbe = (RuleBaseEventMsg)_alerts.get(new Long(_ids[i]));
                        if (rbe != null) // is still outstanding.
                        {
                            if (DEBUG) Log.debug("AlertRetransmit sending RuleBaseEventMsg to " + _subject);

                            TibrvMsg msg = rbe.toTibrvMsg();
                            msg.setSendSubject(_subject);
                            _transport.send(msg);
                            Thread.yield();
                        }
                    }
                }
            }
        }
        catch(IOException e)
        {
            System.err.println("Unable to retransmit alert " + e);
        }
        catch(TibrvException e)
        {
            System.err.println("Unable to retransmit alert " + e);
        }
    }

    /**
     *
     * @param alertIDs table of alert ids to retransmit, empty means all
     * @param transport
     * @param subject
     * @param alerts
     * @param rbLock
     */
    /* package-private */ AlertRetransmit(long[] alertIDs,
                                      TibrvTransport transport,
                                      String subject,
                                      Hashtable alerts,
                                      Object rbLock)
    {
        // The id array must be non-null, since run reads its length; the map is used as given, so
        // run sees the agent's current alerts.
        _ids = alertIDs;
        _transport = transport;
        _subject = subject;
        _alerts = alerts;
        _rbLock = rbLock;
    }
}
