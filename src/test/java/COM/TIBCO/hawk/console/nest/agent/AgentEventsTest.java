/*
 * Tests the agent event path over the in-process transport. Each test opens Tibrv and starts an
 * AgentEventMonitor on a domain of its own. The monitor's listener puts every callback argument
 * into one queue. The test then starts an agent through HawkExample and reads events back in
 * order, each with a timeout. The tests cover initial and expired events around heartbeats, the
 * rule-base and micro-agent events raised through AgentEventManager callbacks, and the
 * retransmission of outstanding alerts on request.
 */
package COM.TIBCO.hawk.console.nest.agent;

import static org.junit.jupiter.api.Assertions.*;

import COM.TIBCO.hawk.agent.rbengine.RBAlert;
import COM.TIBCO.hawk.agent.rbengine.RBClear;
import COM.TIBCO.hawk.agent.rbengine.RBStatus;
import COM.TIBCO.hawk.console.nest.console.AgentEventMonitor;
import COM.TIBCO.hawk.console.nest.console.AgentEventMonitorListener;
import COM.TIBCO.hawk.console.nest.shared.AgentExpiredMsg;
import COM.TIBCO.hawk.console.nest.shared.AgentInitialMsg;
import COM.TIBCO.hawk.console.nest.shared.AgentInstanceID;
import COM.TIBCO.hawk.console.nest.shared.MicroAgentEventMsg;
import COM.TIBCO.hawk.console.nest.shared.RuleBaseEventMsg;
import COM.TIBCO.hawk.talon.MicroAgentID;

import com.tibco.tibrv.Tibrv;

import java.util.Hashtable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

/** Agent events: AgentEventManager (as HawkExample starts it) seen by AgentEventMonitor. */
class AgentEventsTest
{
    /**
     * All listener callbacks feed this queue in arrival order. Tests cast each element to the type
     * they expect, so an unexpected kind of event fails with a ClassCastException.
     */
    private final LinkedBlockingQueue events = new LinkedBlockingQueue();
    private AgentEventMonitor monitor;

    private AgentInstanceID start(String domain) throws Exception
    {
        Tibrv.open();
        monitor = new AgentEventMonitor(Tibrv.processTransport(), domain, new AgentEventMonitorListener() {
            public void onAgentInitialEvent(AgentInitialMsg msg) { events.add(msg); }
            public void onAgentExpiredEvent(AgentExpiredMsg msg) { events.add(msg); }
            public void onRuleBaseEvent(RuleBaseEventMsg msg) { events.add(msg); }
            public void onMicroAgentEvent(MicroAgentEventMsg msg) { events.add(msg); }
            public void onInternalConsoleWarning(String msg) { events.add(msg); }
            public void onInternalConsoleError(String msg) { events.add(msg); }
        });
        monitor.initialize();
        return new AgentInstanceID("agent", "localhost", domain, System.currentTimeMillis(), 1);
    }

    /**
     * poll returns null once the timeout passes, which fails the test with "no event" instead of
     * blocking forever.
     */
    private Object next(int seconds) throws InterruptedException
    {
        Object o = events.poll(seconds, TimeUnit.SECONDS);
        assertNotNull(o, "no event");
        return o;
    }

    private RuleBaseEventMsg nextRB() throws Exception
    {
        return (RuleBaseEventMsg) next(5);
    }

    @Test
    void agentAliveInitialThenExpired() throws Exception
    {
        AgentInstanceID aiid = start("alive");
        HawkExample.startAgent(Tibrv.processTransport(), aiid);
        AgentInitialMsg initial = (AgentInitialMsg) next(5);
        assertEquals(aiid, initial.getAgentInstanceID());
        // Three micro agents are present at start. The second test sees four after adding one and
        // three again after removing it.
        assertEquals(3, initial.getMicroAgentStatusTable().length);
        Thread.sleep(3500); // heartbeats keep it alive past 3 intervals
        // Nothing may arrive while heartbeats continue, warnings and errors included.
        assertTrue(events.isEmpty());
        HawkExample.stopAgent(aiid);
        // The longer timeout leaves room for the monitor to notice the missing heartbeats.
        AgentExpiredMsg expired = (AgentExpiredMsg) next(6);
        assertEquals(aiid, expired.getAgentInstanceID());
    }

    @Test
    void ruleBaseAndMicroAgentEventsReachTheMonitor() throws Exception
    {
        AgentInstanceID aiid = start("events");
        AgentEventManager aem = HawkExample.startAgent(Tibrv.processTransport(), aiid);
        next(5); // initial
        RBStatus rb = new RBStatus("rb", 5, 25, new long[] { 9 });
        Hashtable desc = new Hashtable();
        desc.put("k", "v");
        // The four callbacks are made in this order, and the queue must return them in the same
        // order. The assertions below read them as types 1 added, 3 alert, 4 clear and 2 removed.
        aem.onRBAdded(new RBStatus[] { rb }, 0, rb);
        aem.onAlert(new RBStatus[] { rb }, 75, rb, new RBAlert("hot", 75, 9, 123, desc), true, false);
        aem.onClear(new RBStatus[] { rb }, 0, rb, new RBClear(9, "cool"), true, false);
        aem.onRBRemoved(new RBStatus[0], 0, rb);
        RuleBaseEventMsg added = nextRB();
        assertEquals(1, added.getType());
        assertEquals("rb", added.getRuleBaseStatus().getName());
        assertEquals(2, added.getRuleBaseStatus().getState()); // 25 -> 2
        RuleBaseEventMsg alert = nextRB();
        assertEquals(3, alert.getType());
        assertEquals(4, alert.getRuleBaseEngineState());
        assertEquals("hot", alert.getAlert().getText());
        assertEquals(9, alert.getAlert().getAlertID());
        assertEquals("v", alert.getAlert().getDescriptor().getProperty("k"));
        // A first delivery is not marked as a retransmission, unlike the requested one in the last
        // test.
        assertFalse(alert.getAlert().isRetransmission());
        RuleBaseEventMsg clear = nextRB();
        assertEquals(4, clear.getType());
        assertEquals("cool", clear.getClear().getReason());
        RuleBaseEventMsg removed = nextRB();
        assertEquals(2, removed.getType());
        // The removal callback passed an empty table, and the message carries it through as empty.
        assertEquals(0, removed.getRuleBaseStatusTable().length);

        MicroAgentID ma = new MicroAgentID("X", "x", "1", 3, false, HawkExample.agentOf(aiid));
        aem.onMicroAgentAdded(ma);
        MicroAgentEventMsg maAdded = (MicroAgentEventMsg) next(5);
        assertEquals(1, maAdded.getType());
        assertEquals("X", maAdded.getMicroAgentStatus().getMicroAgentID().getName());
        assertEquals(4, maAdded.getMicroAgentStatusTable().length);
        aem.onMicroAgentRemoved(ma);
        MicroAgentEventMsg maRemoved = (MicroAgentEventMsg) next(5);
        assertEquals(2, maRemoved.getType());
        assertEquals(3, maRemoved.getMicroAgentStatusTable().length);
    }

    @Test
    void requestAlertsRetransmitsTheOutstandingOnes() throws Exception
    {
        AgentInstanceID aiid = start("retransmit");
        AgentEventManager aem = HawkExample.startAgent(Tibrv.processTransport(), aiid);
        next(5); // initial
        // Alerts 1 to 3 are raised and alert 3 is cleared, leaving 1 and 2 outstanding. The four
        // events drained below are the three alerts and the clear.
        RBStatus rb = new RBStatus("rb", 5, 50, new long[] { 1, 2 });
        for (int id = 1; id <= 3; id++)
            aem.onAlert(new RBStatus[] { rb }, 50, rb, new RBAlert("a" + id, 50, id, 0, new Hashtable()), true, false);
        aem.onClear(new RBStatus[] { rb }, 50, rb, new RBClear(3, "gone"), true, false);
        for (int i = 0; i < 4; i++)
            nextRB();
        monitor.requestAlerts(aiid, null); // all outstanding: 1 and 2
        // Retransmitted alerts may arrive in either order, so only their sum is checked: 1 + 2 =
        // 3.
        long a = nextRB().getAlert().getAlertID(), b = nextRB().getAlert().getAlertID();
        assertEquals(3, a + b);
        monitor.requestAlerts(aiid, new long[] { 2, 3 }); // 3 is cleared
        RuleBaseEventMsg again = nextRB();
        assertEquals(2, again.getAlert().getAlertID());
        assertTrue(again.getAlert().isRetransmission());
        // Nothing more arrives within a second, so the cleared alert 3 was not resent.
        assertNull(events.poll(1, TimeUnit.SECONDS));
    }
}
