// Example standing in for the Hawk agent and console programs (not here), both in one JVM over
// Tibrv.processTransport(). The agent part creates AgentEventManager (told of its micro-agents by the
// MicroAgentContainer stand-in, and of rulebase events by this program in place of the rulebase engine)
// and RemoteAccessServer; the console part runs AgentEventMonitor with a printing listener and calls
// RemoteAccessClient.
package COM.TIBCO.hawk.console.nest.agent;

import COM.TIBCO.hawk.agent.rbengine.RBAlert;
import COM.TIBCO.hawk.agent.rbengine.RBClear;
import COM.TIBCO.hawk.agent.rbengine.RBStatus;
import COM.TIBCO.hawk.console.nest.console.AgentEventMonitor;
import COM.TIBCO.hawk.console.nest.console.AgentEventMonitorListener;
import COM.TIBCO.hawk.console.nest.console.RemoteAccessClient;
import COM.TIBCO.hawk.console.nest.shared.AgentExpiredMsg;
import COM.TIBCO.hawk.console.nest.shared.AgentInitialMsg;
import COM.TIBCO.hawk.console.nest.shared.AgentInstanceID;
import COM.TIBCO.hawk.console.nest.shared.AgentStaticInfo;
import COM.TIBCO.hawk.console.nest.shared.MicroAgentEventMsg;
import COM.TIBCO.hawk.console.nest.shared.RuleBaseEventMsg;
import COM.TIBCO.hawk.talon.Agent;
import COM.TIBCO.hawk.talon.DataElement;
import COM.TIBCO.hawk.talon.MethodInvocation;
import COM.TIBCO.hawk.talon.MethodSubscription;
import COM.TIBCO.hawk.talon.MicroAgentData;
import COM.TIBCO.hawk.talon.MicroAgentException;
import COM.TIBCO.hawk.talon.MicroAgentID;
import COM.TIBCO.hawk.talon.Subscription;
import COM.TIBCO.hawk.talon.SubscriptionHandler;

import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvTransport;

import java.util.Arrays;
import java.util.Hashtable;

/**
 * Everything runs in this one process: the console-side monitor and client and the agent-side
 * manager and server all share the process transport from main. The monitor is created and
 * initialized before startAgent runs.
 */
public class HawkExample
{
    /**
     * The agent's AgentInstanceID, the AgentEventMonitor and the RemoteAccessClient are all given
     * this same domain.
     */
    public static final String DOMAIN = "default";

    /**
     * Builds a talon Agent from the instance ID's name, DNS name, Hawk domain and start time. It
     * is called three times (container, remote access server, extra micro-agent ID), and each
     * resulting Agent describes the same agent.
     */
    static Agent agentOf(AgentInstanceID aiid)
    {
        return new Agent(aiid.getName(), aiid.getDns(), aiid.getHawkDomain(), aiid.getStartTime());
    }

    /**
     * The agent's part: its event manager, told of its micro-agents and of no
     * rulebase yet, and its remote access server over the container.
     */
    static AgentEventManager startAgent(TibrvTransport tport, AgentInstanceID aiid) throws Exception
    {
        MicroAgentContainer container = new MicroAgentContainer(agentOf(aiid));
        // The address bytes are the loopback address 127.0.0.1. The OS name, version and
        // architecture are read from the running JVM's system properties.
        AgentStaticInfo asi = new AgentStaticInfo(aiid, "cluster", "inbox", new byte[] { 127, 0, 0, 1 },
            new byte[] { 1 }, 1, 0, 0, System.getProperty("os.name"), System.getProperty("os.version"),
            System.getProperty("os.arch"));
        AgentEventManager aem = new AgentEventManager(tport, asi);
        aem.onInitial(container.getMicroAgentIDs(""));
        aem.onInitial(new RBStatus[0], 0);
        aem.initialize();
        // Only the constructor is called and nothing keeps the server. In main, the console
        // reaches the agent's micro-agents through a RemoteAccessClient on the same transport.
        new RemoteAccessServer(tport, container, agentOf(aiid), null);
        return aem;
    }

    /**
     * Stops the agent's heartbeats, as when the agent process ends.
     */
    static void stopAgent(AgentInstanceID aiid)
    {
        // The shutdown is keyed by the instance ID alone. main calls this while holding the
        // expired lock.
        AgentAliveManager.shutdown(aiid);
    }

    private static void pause(long ms) throws InterruptedException
    {
        Thread.sleep(ms);
    }

    public static void main(String[] args) throws Exception
    {
        Tibrv.open();
        TibrvTransport tport = Tibrv.processTransport();
        // This is the lock and signal between the monitor's callback and main, which waits on it
        // at the end.
        final Object expired = new Object();

        // Console: print every agent event.
        AgentEventMonitor monitor = new AgentEventMonitor(tport, DOMAIN, new AgentEventMonitorListener()
        {
            public void onAgentInitialEvent(AgentInitialMsg msg)
            {
                System.out.println("console: agent initial " + msg.getAgentInstanceID() + " microagents "
                    + Arrays.asList(msg.getMicroAgentStatusTable()));
            }
            public void onAgentExpiredEvent(AgentExpiredMsg msg)
            {
                System.out.println("console: agent expired " + msg.getAgentInstanceID());
                // notify only wakes a thread already in wait(). main takes this lock before
                // stopAgent, so the expiry cannot be signalled before main waits.
                synchronized (expired) { expired.notify(); }
            }
            public void onRuleBaseEvent(RuleBaseEventMsg msg)
            {
                System.out.println("console: " + msg);
            }
            public void onMicroAgentEvent(MicroAgentEventMsg msg)
            {
                System.out.println("console: microagent " + msg);
            }
            public void onInternalConsoleWarning(String msg)
            {
                System.out.println("console warning: " + msg);
            }
            public void onInternalConsoleError(String msg)
            {
                System.out.println("console error: " + msg);
            }
        });
        monitor.initialize();

        // Agent: heartbeat every second.
        AgentInstanceID aiid = new AgentInstanceID("agent1", "localhost", DOMAIN, System.currentTimeMillis(), 1);
        AgentEventManager aem = startAgent(tport, aiid);
        // The 1.5 s pause is longer than the one-second heartbeat noted above.
        pause(1500);

        // Rulebase engine's events, then the console asks for the outstanding alerts again.
        Hashtable descriptor = new Hashtable();
        descriptor.put("source", "example");
        RBStatus rb = new RBStatus("CpuRules", 42, 0, new long[0]);
        // The numbers line up across the later calls. 50 is this status's third value and is also
        // passed to RBAlert and onAlert. 7 is this status's only array entry, the RBAlert's third
        // argument and the RBClear's first, so the clear refers to the same alert.
        RBStatus rbAlerting = new RBStatus("CpuRules", 42, 50, new long[] { 7 });
        // Each rulebase event passes the whole current status array, the second argument, and the
        // status that changed.
        aem.onRBAdded(new RBStatus[] { rb }, 0, rb);
        aem.onAlert(new RBStatus[] { rbAlerting }, 50, rbAlerting,
            new RBAlert("CPU over 90%", 50, 7, System.currentTimeMillis(), descriptor), true, false);
        pause(500);
        monitor.requestAlerts(aiid, null);
        pause(500);
        // After the clear, rb with its empty array is reported again. onRBRemoved then passes an
        // empty status array.
        aem.onClear(new RBStatus[] { rb }, 0, rb, new RBClear(7, "CPU back to 20%"), true, false);
        aem.onRBRemoved(new RBStatus[0], 0, rb);
        // This micro-agent is reported only to the event manager; it is never added to the
        // container.
        MicroAgentID extra = new MicroAgentID("COM.TIBCO.hawk.example.Extra", "Extra", "0", 1, false, agentOf(aiid));
        aem.onMicroAgentAdded(extra);
        aem.onMicroAgentRemoved(extra);
        pause(500);

        // Console: remote access to the agent's micro-agents.
        RemoteAccessClient rac = new RemoteAccessClient(tport, DOMAIN);
        // maths[0] and maths[1] are used below, so at least two Math micro-agents must be found.
        // With fewer, main throws ArrayIndexOutOfBoundsException.
        MicroAgentID[] maths = rac.getMicroAgentIDs("Math", 1);
        System.out.println("console: found " + maths.length + " Math microagents");
        System.out.println("console: describe " + rac.describe(maths[0]));
        // These arguments, a=6 and b=3, are reused for add, for the divide subscription and for
        // groupOp.
        DataElement[] sixAndThree = { new DataElement("a", new Integer(6)), new DataElement("b", new Integer(3)) };
        System.out.println("console: add 6 3 -> " + rac.invoke(maths[0], new MethodInvocation("add", sixAndThree)));
        try
        {
            // Dividing 6 by 0 is expected to fail with a MicroAgentException. Any other exception
            // leaves main.
            rac.invoke(maths[0], new MethodInvocation("divide", new DataElement[] {
                new DataElement("a", new Integer(6)), new DataElement("b", new Integer(0)) }));
        }
        catch (MicroAgentException e)
        {
            System.out.println("console: divide 6 0 -> " + e);
        }
        Subscription sub = rac.subscribe(maths[1], new MethodSubscription("divide", sixAndThree, 1000),
            new SubscriptionHandler()
            {
                public void onData(Subscription s, MicroAgentData data)
                {
                    System.out.println("console: subscription data " + data);
                }
                public void onError(Subscription s, MicroAgentException e)
                {
                    System.out.println("console: subscription error " + e);
                }
            }, null);
        // The 2.5 s pause lets subscription data or errors print before cancel. The subscription
        // is cancelled before groupOp runs.
        pause(2500);
        sub.cancel();
        // Invokes add on every Math micro-agent found and prints one result per agent.
        MicroAgentData[] all = rac.groupOp(maths, new MethodInvocation("add", sixAndThree));
        System.out.println("console: groupOp add 6 3 -> " + Arrays.asList(all));

        // The agent stops; its heartbeats stop and the console sees it expire.
        System.out.println("agent: stopping");
        synchronized (expired)
        {
            stopAgent(aiid);
            // The wait ends on the expiry notify or after 10 s, whichever comes first. In both
            // cases the process then exits.
            expired.wait(10000);
        }
        // Exits the process whether or not the expiry was seen within the wait.
        System.exit(0);
    }
}
