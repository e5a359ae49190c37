/*
 * Tests remote access to micro agents over the in-process transport. One agent is started once for
 * the whole class through HawkExample. A RemoteAccessClient on the same domain finds its two Math
 * micro agents, then describes, invokes, subscribes to and group-invokes their add and divide
 * methods. The state set up in start is static and shared by every test. The subscription test
 * lowers static refresh and lease timings, and they stay lowered for the rest of the run.
 */
package COM.TIBCO.hawk.console.nest.agent;

import static org.junit.jupiter.api.Assertions.*;

import COM.TIBCO.hawk.console.nest.console.RacSubManager;
import COM.TIBCO.hawk.console.nest.console.RemoteAccessClient;
import COM.TIBCO.hawk.console.nest.shared.AgentInstanceID;
import COM.TIBCO.hawk.console.nest.shared.HawkSubjectNames;
import COM.TIBCO.hawk.talon.Agent;
import COM.TIBCO.hawk.talon.CompositeData;
import COM.TIBCO.hawk.talon.DataElement;
import COM.TIBCO.hawk.talon.MethodDescriptor;
import COM.TIBCO.hawk.talon.MethodInvocation;
import COM.TIBCO.hawk.talon.MethodSubscription;
import COM.TIBCO.hawk.talon.MicroAgentData;
import COM.TIBCO.hawk.talon.MicroAgentException;
import COM.TIBCO.hawk.talon.MicroAgentID;
import COM.TIBCO.hawk.talon.Subscription;
import COM.TIBCO.hawk.talon.SubscriptionHandler;

import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgCallback;

import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** RemoteAccessClient against RemoteAccessServer (as HawkExample starts it) over the process transport. */
class RemoteAccessTest
{
    static AgentInstanceID aiid;
    static RemoteAccessClient rac;
    static MicroAgentID[] maths;

    /**
     * Builds the two named integer arguments, a and b, that add and divide take.
     */
    static DataElement[] args(int a, int b)
    {
        return new DataElement[] { new DataElement("a", new Integer(a)), new DataElement("b", new Integer(b)) };
    }

    /**
     * Assumes the reply data is a CompositeData, as add returns, and reads one field such as sum.
     */
    static Object value(MicroAgentData data, String name)
    {
        return ((CompositeData) data.getData()).getValue(name);
    }

    @BeforeAll
    static void start() throws Exception
    {
        Tibrv.open();
        aiid = new AgentInstanceID("ra", "localhost", "radomain", System.currentTimeMillis(), 1);
        HawkExample.startAgent(Tibrv.processTransport(), aiid);
        rac = new RemoteAccessClient(Tibrv.processTransport(), "radomain");
        maths = rac.getMicroAgentIDs("Math", 1);
    }

    @Test
    void pingFindsMicroAgentsAndDescribeGivesTheirMethods() throws Exception
    {
        assertEquals(2, maths.length);
        assertEquals(MicroAgentContainer.MATH, maths[0].getName());
        assertEquals(aiid.getStartTime(), maths[0].getAgent().getStartTime());
        // Descriptors are checked by position, so their order, add before divide, is part of what
        // is tested.
        MethodDescriptor[] mds = rac.describe(maths[0]).getMethodDescriptors();
        assertEquals("add", mds[0].getName());
        assertEquals("divide", mds[1].getName());
        assertEquals(2, mds[0].getArgumentDescriptors().length);
    }

    @Test
    void invokeComputesFailsAndTimesOut() throws Exception
    {
        // 4 + 7 gives sum 11 from the second micro agent, while divide is sent to the first, so
        // both found instances answer.
        assertEquals(new Integer(11), value(rac.invoke(maths[1], new MethodInvocation("add", args(4, 7))), "sum"));
        MicroAgentException e = assertThrows(MicroAgentException.class,
            () -> rac.invoke(maths[0], new MethodInvocation("divide", args(1, 0))));
        assertTrue(e.getMessage().contains("division by zero"));
        // No agent named gone is ever started, so nobody replies and the client gives up with its
        // timeout message.
        MicroAgentID nowhere = new MicroAgentID(maths[0].getName(), "Math", "0", 0, false,
            new Agent("gone", "localhost", "radomain", 1));
        e = assertThrows(MicroAgentException.class, () -> rac.invoke(nowhere, new MethodInvocation("add", args(1, 1))));
        assertEquals("Request timed out", e.getMessage());
    }

    @Test
    void subscriptionDeliversIsKeptAliveByRefreshesAndStopsOnCancel() throws Exception
    {
        // The static timings are shortened so that refreshes, lease expiry and their effects show
        // within a few seconds. They are not restored afterwards.
        RacSubManager.REFRESH_INTERVAL = 0.3;
        RasSubManager.LEASE = 1500;
        final AtomicInteger received = new AtomicInteger(), published = new AtomicInteger();
        // Counts every message published under the agent's subscription subject prefix,
        // independently of the client. This shows later that the agent itself stops publishing.
        new TibrvListener(Tibrv.defaultQueue(), new TibrvMsgCallback() {
            public void onMsg(TibrvListener l, TibrvMsg m) { published.incrementAndGet(); }
        }, Tibrv.processTransport(), HawkSubjectNames.getSubPrefix("radomain", HawkExample.agentOf(aiid)) + ".>", null);
        // Dispatches the default queue for the counting listener. As a daemon thread it does not
        // keep the JVM alive, and any exception ends it silently.
        Thread pump = new Thread(() -> { try { while (true) Tibrv.defaultQueue().dispatch(); } catch (Exception x) { } });
        pump.setDaemon(true);
        pump.start();
        Subscription sub = rac.subscribe(maths[0], new MethodSubscription("add", args(2, 3), 200), new SubscriptionHandler() {
            public void onData(Subscription s, MicroAgentData data) { if (value(data, "sum").equals(new Integer(5))) received.incrementAndGet(); }
            public void onError(Subscription s, MicroAgentException e) { }
        }, null);
        Thread.sleep(3500); // past twice the lease
        int before = received.get();
        assertTrue(before >= 12, "received " + before);
        Thread.sleep(1000);
        // One more second must bring at least three more values. This shows the lease was renewed,
        // not merely not yet expired.
        assertTrue(received.get() >= before + 3, "refreshed subscription still delivers");
        sub.cancel();
        // Gives messages already in flight at cancel time a moment to be counted.
        Thread.sleep(300);
        int atCancel = received.get();
        Thread.sleep(2500); // the agent drops it once the lease runs out
        assertEquals(atCancel, received.get());
        // The agent's own publishing count must also stand still, not just the handler's count.
        int stopped = published.get();
        Thread.sleep(1000);
        assertEquals(stopped, published.get());
    }

    @Test
    void groupOpReturnsEachMicroAgentsData() throws Exception
    {
        MicroAgentData[] all = rac.groupOp(maths, new MethodInvocation("add", args(20, 22)));
        assertEquals(2, all.length);
        // Replies come from two distinct instances, and each gives 20 + 22 = 42.
        assertNotEquals(all[0].getSource().getInstance(), all[1].getSource().getInstance());
        for (int i = 0; i < all.length; i++)
            assertEquals(new Integer(42), value(all[i], "sum"));
        all = rac.groupOp(maths, new MethodInvocation("divide", args(1, 0)));
        assertEquals(2, all.length);
        // A failing invocation comes back as a MicroAgentException inside the data instead of
        // being thrown; only the first result is checked.
        assertTrue(all[0].getData() instanceof MicroAgentException);
    }
}
