package COM.TIBCO.hawk.console.nest.agent;

import COM.TIBCO.hawk.console.nest.shared.AgentInstanceID;
import COM.TIBCO.hawk.console.nest.shared.HawkSubjectNames;

import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvTimer;
import com.tibco.tibrv.TibrvTimerCallback;
import com.tibco.tibrv.TibrvTransport;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Sends the agent's heartbeat (its AgentInstanceID) at once and then
 * every heartbeat interval, until the agent shuts down.
 */
class AgentAliveManager implements TibrvTimerCallback
{
    /**
     * The running managers, by agent instance.
     */
    private static Hashtable _managers = new Hashtable();

    private TibrvTransport _transport;
    private TibrvMsg _heartbeat;
    private TibrvTimer _timer;

    public void onTimer(TibrvTimer timer)
    {
        try
        {
            // Runs on the queue's dispatch thread. A failed send is only logged, and the next tick
            // tries again.
            _transport.send(_heartbeat);
        }
        catch (TibrvException e)
        {
            System.err.println("Unable to send heartbeat " + e);
        }
    }

    /**
     * Stops the heartbeats of an agent instance (the agent shuts down).
     */
    static void shutdown(AgentInstanceID aiid)
    {
        // Removing before destroying means a second shutdown of the same instance finds nothing
        // and does nothing.
        AgentAliveManager aam = (AgentAliveManager) _managers.remove(aiid);
        if (aam != null)
            aam._timer.destroy();
    }

    AgentAliveManager(TibrvTransport transport, TibrvQueue q, AgentInstanceID aiid) throws IOException, TibrvException
    {
        _transport = transport;
        _heartbeat = aiid.toTibrvMsg();
        _heartbeat.setSendSubject(HawkSubjectNames.getHeartbeatSubject(aiid.getAgentID()));
        // The first heartbeat goes out at once, because the timer only fires after one full
        // interval.
        _transport.send(_heartbeat);
        // The interval is in seconds, as TibrvTimer expects. Its callbacks run on whatever
        // dispatches q.
        _timer = new TibrvTimer(q, this, (double) aiid.getHBInterval(), null);
        _managers.put(aiid, this);
    }
}
