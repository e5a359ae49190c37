package COM.TIBCO.hawk.console.nest.agent;

import COM.TIBCO.hawk.agent.macollection.MicroAgentEventListener;
import COM.TIBCO.hawk.agent.rbengine.RBAlert;
import COM.TIBCO.hawk.agent.rbengine.RBClear;
import COM.TIBCO.hawk.agent.rbengine.RBEngineListener;
import COM.TIBCO.hawk.agent.rbengine.RBStatus;
import COM.TIBCO.hawk.console.nest.shared.AgentInitialMsg;
import COM.TIBCO.hawk.console.nest.shared.AgentInstanceID;
import COM.TIBCO.hawk.console.nest.shared.AgentStaticInfo;
import COM.TIBCO.hawk.console.nest.shared.Alert;
import COM.TIBCO.hawk.console.nest.shared.Clear;
import COM.TIBCO.hawk.console.nest.shared.HawkSubjectNames;
import COM.TIBCO.hawk.console.nest.shared.MicroAgentEventMsg;
import COM.TIBCO.hawk.console.nest.shared.MicroAgentStatus;
import COM.TIBCO.hawk.console.nest.shared.RuleBaseEventMsg;
import COM.TIBCO.hawk.console.nest.shared.RuleBaseStatus;
import COM.TIBCO.hawk.talon.MicroAgentID;
import COM.TIBCO.hawk.util.log.Log;

import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgCallback;
import com.tibco.tibrv.TibrvMsgField;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvRvdTransport;
import com.tibco.tibrv.TibrvTransport;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * The AgentEventManager class monitors rulebase and microagent events and
 * sends the events over the Rendezvous transport.
 *
 */
/* package-private */ class AgentEventManager implements MicroAgentEventListener, RBEngineListener
{
    /**
     * The list of running microagents
     */
    private Vector _microAgents;

    /**
     * A mapping of currently outstanding alerts, indexed by id.
     */
    private Hashtable _currentAlerts;

    /**
     * Listener for alert retransmit requests
     */
    private TibrvListener _raListener;

    /**
     * Listener for agent initial requests
     */
    private TibrvListener _aiListener;

    /**
     * Status of all microagents. Replicated from status supplied in MicroAgentEventMsg
     */
    private MicroAgentStatus[] _maStatus;

    /**
     * Status of rulebase engine. Replicated from status supplied in RuleBaseEventMsg
     */
    private int _rbeState;

    /**
     * Status of all rulebases. Replicated from status supplied in RuleBaseEventMsg
     */
    private RuleBaseStatus[] _rbStatus;

    /**
     * Object used for the ma event lock.
     * <P>
     * The _maStatus attribute is always set while the _maLock is held.
     *
     * Methods that need both locks (see onAgentInitialRequest) grab
     * _rbLock first and then _maLock. All methods that need to obtain both
     * locks must do so in the same order to avoid the potential for deadlock
     * between threads.
     */
    private Object _maLock;

    /**
     * Object used for rulebase event lock.
     * <P>
     * The _rbLock is always obtained before the _maLock if both are
     * required. See description of _maLock for details.
     */
    private Object _rbLock = new Object();

    /**
     * AgentAliveManager
     */
    private AgentAliveManager _aam;

    /**
     * Subject used to send rulebase events
     */
    private String _rbSubject;

    /**
     * Subject used to send microagent events
     */
    private String _maSubject;

    /**
     * Agent static information
     */
    private AgentStaticInfo _asi;

    /**
     * TibRV queue
     */
    private TibrvQueue _q;

    /**
     * TibRV transport
     */
    private TibrvTransport _transport;

    /**
     * Turns on debug logging in onRBEvent.
     */
    public static boolean DEBUG = false;

    /**
     * Translate a COM.TIBCO.hawk.talon.MicroAgentID [] to COM.TIBCO.hawk.console.nest.shared.MicroAgentStatus []
     * @param ids array of MicroAgentIDs
     * @return the corresponding MicroAgentStatus array
     */
    private MicroAgentStatus[] convertMicroAgentStatusTable(MicroAgentID[] ids)
    {
        // ids must not be null. An empty array gives an empty table.
        MicroAgentStatus[] statuses = new MicroAgentStatus[ids.length];
        for (int i = 0; i < statuses.length; i++)
            statuses[i] = convertMicroAgentStatus(ids[i]);
        return statuses;
    }

    /**
     * Translate a COM.TIBCO.hawk.talon.MicroAgentID to COM.TIBCO.hawk.console.nest.shared.MicroAgentStatus
     * @param id the MicroAgentID
     * @return the corresponding MicroAgentStatus
     */
    private MicroAgentStatus convertMicroAgentStatus(MicroAgentID id)
    {
        // Only name, display name, instance, checksum and service flag are carried over.
        return new MicroAgentStatus
                        (
                            new COM.TIBCO.hawk.console.nest.shared.MicroAgentID
                            (
                                id.getName(),
                                id.getDisplayName(),
                                id.getInstance()
                            ),
                            id.getChecksum(),
                            id.isService()
                        );
    }

    /**
     * Convert the rulebase engine state (from RBStatus) to a value understood by
     * the nest console. Unknown states map to 0.
     * @param state the RBStatus state (0, 25, 50 or 75)
     */
    private int convertState(int state)
    {
        // Example: 50 becomes 3. A value such as 10, which is not a known state, stays 0.
        int result = 0;
        switch (state)
        {
        case 0: result = 1; break;
        case 25: result = 2; break;
        case 50: result = 3; break;
        case 75: result = 4; break;
        }
        return result;
    }

    /**
     * Translate from internal RBClear to external format.
     * @param clear
     * @return nest.shared.Clear
     */
    private Clear convertClear(RBClear clear, boolean isLast, boolean isOneTimeAlert)
    {
        return new Clear(clear.getAlertID(), 1, clear.getReason(), isLast, isOneTimeAlert);
    }

    /**
     * Translate from internal RBAlert to external format.
     * @param alert
     * @return nest.shared.Alert
     */
    private Alert convertAlert(RBAlert alert, RBStatus rbInfo, boolean isLast, boolean isOneTimeAlert)
    {

        // Copied so the console gets a String-to-String table. The descriptor must not be null,
        // and a non-String key or value throws ClassCastException.
        Properties descriptor = new Properties();

        Enumeration e = alert.getDescriptor().keys();
        while (e.hasMoreElements())
        {
            String key = (String) e.nextElement();
            descriptor.put(key, (String) alert.getDescriptor().get(key));
        }

        return new Alert
        (
            alert.getText(),
            convertState(alert.getState()),
            alert.getAlertID(),
            alert.getTime(),
            descriptor,
            convertRuleBaseStatus(rbInfo),
            isLast,
            isOneTimeAlert
        );
    }

    /**
     * Converts a table of RBStatus objects to RuleBaseStatus
     * @param status table of RBStatus objects
     * @return table of corresponding RuleBaseStatus objects
     */
    private RuleBaseStatus[] convertRuleBaseStatusTable(RBStatus[] status)
    {
        // status must not be null. An empty table converts to an empty table.
        RuleBaseStatus [] rbStatus = new RuleBaseStatus[status.length];
        for (int i = 0; i < rbStatus.length; i++)
            rbStatus[i] = convertRuleBaseStatus(status[i]);
        return rbStatus;
    }

    /**
     * Convert from COM.TIBCO.hawk.agent.rbengine.RBStatus to nest.shared.RuleBaseStatus
     * @param status
     * @return the nest.shared version of the rulebase status info
     */
    private RuleBaseStatus convertRuleBaseStatus(RBStatus status)
    {
        return new RuleBaseStatus
        (
            status.getName(),
            status.getChecksum(),
            convertState(status.getState()),
            status.getAlertIDs()
        );
    }

    /**
     * Handles a MicroAgent event.
     */
    private void onMAEvent(MicroAgentEventMsg e)
    {
        synchronized (_maLock)
        {
            // Replaced and sent while holding _maLock. onAgentInitialRequest therefore never
            // builds a reply between a status change and its event.
            _maStatus = e.getMicroAgentStatusTable();
            try
            {
                TibrvMsg msg = (TibrvMsg) e.toTibrvMsg();
                msg.setSendSubject(_maSubject);
                _transport.send(msg);
            }
            catch(TibrvException ex)
            {
                System.err.println("Unable to send ma event " + ex);
            }
            catch(IOException ioex)
            {
                System.err.println("Unable to send ma event " + ioex);
            }
        }
    }

    /**
     * Handles a RuleBase event.
     */
    private void onRBEvent(RuleBaseEventMsg e)
    {
        synchronized (_rbLock)
        {
            // Both values are set and the event is sent under _rbLock, so an initial reply always
            // matches the last event sent.
            _rbStatus = e.getRuleBaseStatusTable();
            _rbeState = e.getRuleBaseEngineState();

            try
            {
                if (DEBUG) Log.debug("onRBEvent() sending RuleBaseEventMsg.");

                TibrvMsg msg = (TibrvMsg) e.toTibrvMsg();
                msg.setSendSubject(_rbSubject);
                _transport.send(msg);
            }
            catch(TibrvException ex)
            {
                System.err.println("Unable to send rb event " + ex);
            }
            catch(IOException ioex)
            {
                System.err.println("Unable to send rb event " + ioex);
            }

            // Maintain list of current alerts (type 3 = alert, 4 = clear).
            if (e.getType() == 3)
            {
                // Called even when the send above failed.
                e.getAlert().alertSent();
                // The key must be a Long, because AlertRetransmit looks alerts up with new
                // Long(id). The whole event is stored so that it can be resent as it was.
                _currentAlerts.put(new Long(e.getAlert().getAlertID()), e);
            }
            else if (e.getType() == 4)
            {
                // Clearing an id that was never stored does nothing.
                _currentAlerts.remove(new Long(e.getClear().getAlertID()));
            }
        }
    }

    /**
     * Receive an CLEAR notification
     */
    public void onClear(RBStatus []rbStatus, int rbeStatus, RBStatus info, RBClear alert, boolean isLast, boolean isOneTimeAlert)
    {
        // Type 4 is a clear, and it carries no Alert.
        onRBEvent
        (
            new RuleBaseEventMsg
            (
                _asi.getAgentInstanceID(),
                4,
                convertRuleBaseStatusTable(rbStatus),
                convertRuleBaseStatus(info),
                convertState(rbeStatus),
                null,
                convertClear(alert, isLast, isOneTimeAlert)
            )
        );
    }

    /**
     * Receive an ALERT notification
     */
    public void onAlert(RBStatus []rbStatus, int rbeStatus, RBStatus info, RBAlert alert, boolean isLast, boolean isOneTimeAlert)
    {
        // Type 3 is an alert, and it carries no Clear.
        onRBEvent
        (
            new RuleBaseEventMsg
            (
                _asi.getAgentInstanceID(),
                3,
                convertRuleBaseStatusTable(rbStatus),
                convertRuleBaseStatus(info),
                convertState(rbeStatus),
                convertAlert(alert, info, isLast, isOneTimeAlert),
                null
            )
        );
    }

    /**
     * Receive a rulebase removed notification
     */
    public void onRBRemoved(RBStatus []rb, int rbeStatus, RBStatus info)
    {
        // Type 2 is a rulebase removed.
        onRBEvent
        (
            new RuleBaseEventMsg
            (
                _asi.getAgentInstanceID(),
                2,
                convertRuleBaseStatusTable(rb),
                convertRuleBaseStatus(info),
                convertState(rbeStatus),
                null,
                null
            )
        );
    }

    /**
     * Receive a rulebase added notification
     */
    public void onRBAdded(RBStatus []status, int rbeStatus, RBStatus info)
    {
        // Type 1 is a rulebase added.
        onRBEvent
        (
            new RuleBaseEventMsg
            (
                _asi.getAgentInstanceID(),
                1,
                convertRuleBaseStatusTable(status),
                convertRuleBaseStatus(info),
                convertState(rbeStatus),
                null,
                null
            )
        );
    }

    /**
     * Receive initial notification
     */
    public void onInitial(RBStatus []status, int rbeStatus)
    {
        // Converted outside the lock, so _rbLock is held only for the assignment. Nothing is sent
        // here: consoles get this state only through onAgentInitialRequest.
        RuleBaseStatus[] rbStatus = convertRuleBaseStatusTable(status);
        int rbStatusInt = convertState(rbeStatus);

        synchronized (_rbLock)
        {
            _rbStatus = rbStatus;
            _rbeState = rbStatusInt;
        }
    }

    /**
     * Receive microagent removed notification
     */
    public void onMicroAgentRemoved(MicroAgentID info)
    {
        // Removal relies on MicroAgentStatus equality. With no equal entry the list is unchanged,
        // but the event is still sent.
        MicroAgentStatus maInfo = convertMicroAgentStatus(info);
        _microAgents.removeElement(maInfo);

        // A snapshot array, so the message does not share the live Vector.
        MicroAgentStatus []maStatus = new MicroAgentStatus[_microAgents.size()];
        _microAgents.copyInto(maStatus);

        onMAEvent
        (
            new MicroAgentEventMsg
            (
                _asi.getAgentInstanceID(),
                2,
                maStatus,
                maInfo
            )
        );
    }

    /**
     * Receive microagent added notification
     */
    public void onMicroAgentAdded(MicroAgentID info)
    {
        MicroAgentStatus maInfo = convertMicroAgentStatus(info);
        // Duplicates are not checked, so adding the same micro-agent twice lists it twice.
        _microAgents.addElement(maInfo);

        MicroAgentStatus []maStatus = new MicroAgentStatus[_microAgents.size()];
        _microAgents.copyInto(maStatus);

        onMAEvent
        (
            new MicroAgentEventMsg
            (
                _asi.getAgentInstanceID(),
                1,
                maStatus,
                maInfo
            )
        );
    }

    /**
     * Receive initial microagent notification
     */
    public void onInitial(MicroAgentID[] info)
    {
        MicroAgentStatus[] maStatus = convertMicroAgentStatusTable(info);

        // Entries already in _microAgents are kept, while _maStatus is replaced by this table
        // alone.
        for (int i = 0; i < maStatus.length; i++)
            _microAgents.addElement(maStatus[i]);

        synchronized (_maLock)
        {
            _maStatus = maStatus;
        }
    }

    /**
     * A request for this agent's initial state was received. Send an initial
     * message with the microagent and rulebase status.
     * @param agentID ID of the agent the request is addressed to.
     * @param subject subject to send to
     */
    private void onAgentInitialRequest(AgentInstanceID agentID, String subject)
    {
        // Only answer requests addressed to this agent instance; a mismatch may
        // indicate a duplicate agent.

        if (!_asi.getAgentInstanceID().equals(agentID))
        {
            // The request is logged and ignored.
            System.err.println
            (
                "Possible duplicate agent. " +
                "Received intial request for:" + agentID + " " +
                "This agent is: " + _asi.getAgentInstanceID()
            );

            return;
        }

        // Grab the rb and ma locks in a specific order so
        // that the rb and ma callbacks can run concurrently
        // with this method.

        synchronized(_rbLock)
        {
            synchronized(_maLock)
            {
                try
                {
                    // Send the initial status.

                    AgentInitialMsg msg = new AgentInitialMsg
                    (
                        _maStatus,
                        _rbStatus,
                        _rbeState,
                        _asi
                    );

                    // Sent while both locks are held, so no ma or rb event can go out between
                    // reading the status and this reply.
                    TibrvMsg amsg = (TibrvMsg) msg.toTibrvMsg();
                    amsg.setSendSubject(subject);
                    _transport.send(amsg);
                }
                catch(TibrvException e)
                {
                    System.err.println("Unable to send initial reply " + e);
                }
                catch(IOException ie)
                {
                    System.err.println("Unable to send initial reply " + ie);
                }
            }
        }
    }

    /**
     * Called when one or more alerts needs to be retransmitted.
     * @param alertIDs table of ids, empty means all
     * @param subject subject to send to
     */
    private void onAlertRetransRequest(long alertIDs[], String subject)
    {
        // A new thread per request keeps the dispatch thread free while alerts are resent. The
        // alert table and lock are shared, not copied.
        new Thread(new AlertRetransmit(alertIDs, _transport, subject, _currentAlerts, _rbLock), "AlertRetransmit").start();
    }

    /**
     * Helper method to get the alert ids (if any) from the incoming message.
     */
    private long[] getAlertIDs(TibrvMsg msg)
    {
        Long alertID = null;

        try
        {
            // Any field named id marks a list of ids. Every Long-valued field in the message,
            // whatever its name, is then taken as an alert id. Example: Long fields id=7 and x=9
            // give {7, 9}.
            if (msg.getField("id") != null)
            {
                Vector v = new Vector();

                for (int i = 0; i < msg.getNumFields(); i++)
                {
                    TibrvMsgField fld = msg.getFieldByIndex(i);
                    if (fld.data instanceof Long)
                        v.addElement((Long)fld.data);
                }

                long[] ids = new long[v.size()];

                for (int i = 0; i < ids.length; i++)
                    ids[i] = ((Long)v.elementAt(i)).longValue();

                return ids;
            }
            else
                return new long[0];
        }
        catch(TibrvException e)
        {
            System.err.println("Unable to extract alert ids from request");
            e.printStackTrace();
        }

        // Reached only after a TibrvException. The empty result then asks for all alerts.
        return new long[0];
    }

    /**
     * Creates the dispatch queue and its thread, the listeners for agent
     * initial and alert retransmit requests, and the AgentAliveManager.
     */
    /* package-private */ void initialize() throws IOException, TibrvException
    {
        // Listen on well-known agent-initial subject.
        final String agentInitialSubject = HawkSubjectNames.getAgentInitialSubject(_asi.getAgentInstanceID().getAgentID());
        final String retransmitAlertsSubject = HawkSubjectNames.getRetransmitAlertsSubject(_asi.getAgentInstanceID().getAgentID());

        // Create new queue and start a thread to dispatch it

        _q = new TibrvQueue();

        // The loop never exits. Every exception is logged and dispatching resumes, so the
        // listeners and the heartbeat timer keep being served.
        new Thread(new Runnable()
        {
            public void run()
            {
                for(;;)
                {
                    try
                    {
                        _q.dispatch();
                    }
                    catch(InterruptedException e)
                    {
                        System.err.println("AgentEventManager dispatch thread was interrupted");
                        e.printStackTrace();
                    }
                    catch (TibrvException e)
                    {
                        System.err.println("AgentEventManager dispatch thread caught exception: " + e.toString());
                        e.printStackTrace();
                    }
                    catch (Throwable t)
                    {
                        System.err.println("AgentEventManager dispatch thread caught exception: " + t.toString());
                        t.printStackTrace();
                    }
                }
            }
        }, "AgentEventManager dispatch thread").start();

        // Both listeners and the heartbeat timer share _q, so their callbacks run one at a time on
        // the dispatch thread.
        _aiListener = new TibrvListener
        (
            _q,
            new TibrvMsgCallback()
            {
                public void onMsg(TibrvListener tl, TibrvMsg msg)
                {
                    try
                    {
                        // The reply goes to the request's reply subject. Any failure, including a
                        // message that cannot be read as an AgentInstanceID, is logged and
                        // dropped.
                        onAgentInitialRequest(AgentInstanceID.fromTibrvMsg(msg), msg.getReplySubject());
                    }
                    catch(Exception e)
                    {
                        System.err.println("Unable to process agent initial request: " + e);
                    }
                }
            },
            _transport,
            agentInitialSubject,
            null
        );

        _raListener = new TibrvListener
        (
            _q,
            new TibrvMsgCallback()
            {
                public void onMsg(TibrvListener tl, TibrvMsg msg)
                {
                    // Only builds the id list and starts the retransmit thread; the resending
                    // itself runs off the dispatch thread.
                    onAlertRetransRequest(getAlertIDs(msg), msg.getReplySubject());
                }
            },
            _transport,
            retransmitAlertsSubject,
            null
        );

        // Created last, so the first heartbeat goes out only after both listeners exist.
        _aam = new AgentAliveManager(_transport, _q, _asi.getAgentInstanceID());
    }

    /**
     * Create a new AgentEventManager object. The new object must be initialized
     * using the initialize() method for event generation to begin.
     */
    /* package-private */ AgentEventManager(TibrvTransport transport, AgentStaticInfo info)
    {
        // The status tables start empty, so an initial request that arrives before onInitial still
        // gets a reply.
        _maLock = new Object();
        _rbStatus = new RuleBaseStatus[0];
        _maStatus = new MicroAgentStatus[0];
        // Keys are Long alert ids; values are the RuleBaseEventMsg that raised each alert.
        _currentAlerts = new Hashtable(10);
        _microAgents = new Vector(10);

        _transport = transport;
        _asi = info;

        // Cache subjects.

        _maSubject = HawkSubjectNames.getMAEventSubject4(_asi.getAgentInstanceID().getAgentID());
        // Both subjects depend only on the agent id, so they are computed once.
        _rbSubject = HawkSubjectNames.getRBEventSubject4(_asi.getAgentInstanceID().getAgentID());
    }
}
