/*
 * Tests timers, queue limit policies and queue groups, all dispatched on the test thread. Timer
 * and listener callbacks add to fired. queueOf fills a queue through the process transport before
 * anything is dispatched, so a limit policy acts on events that are already queued. The library is
 * opened and closed around each test.
 */
package com.tibco.tibrv;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class TibrvTimerQueueTest
{
    private List<Object> fired = new Vector<Object>();

    @BeforeEach
    public void open() throws Exception
    {
        Tibrv.open();
    }

    @AfterEach
    public void close() throws Exception
    {
        Tibrv.close();
    }

    /**
     * Dispatches with 50 ms waits until millis have passed, so timer callbacks can run in between
     * without the test sleeping.
     */
    private static void dispatchFor(TibrvDispatchable d, long millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end)
            d.timedDispatch(0.05);
    }

    @Test
    public void timersFireAtTheirIntervalUntilDestroyed() throws Exception
    {
        TibrvQueue queue = new TibrvQueue();
        TibrvTimer timer = new TibrvTimer(queue, t -> fired.add(t.getClosure()), 0.1, "tick");
        dispatchFor(queue, 500);
        int slow = fired.size();
        assertTrue(slow >= 1, "fired " + slow);
        assertEquals("tick", fired.get(0));
        timer.resetInterval(0.02);
        fired.clear();
        dispatchFor(queue, 500);
        // Cutting the interval from 0.1 to 0.02 seconds should give about five times as many
        // firings; the test asks for only twice as many to allow for scheduling delay.
        assertTrue(fired.size() >= 2 * slow, "fired " + slow + " then " + fired.size());
        timer.destroy();
        fired.clear();
        dispatchFor(queue, 200);
        assertEquals(0, fired.size());
        // A destroyed timer refuses resetInterval with a TibrvException.
        assertThrows(TibrvException.class, () -> timer.resetInterval(1));
    }

    private TibrvQueue queueOf(int count, int policy, int max, int discard) throws Exception
    {
        TibrvQueue queue = new TibrvQueue();
        if (policy != TibrvQueue.DISCARD_NONE)
            queue.setLimitPolicy(policy, max, discard);
        // Records each message's number by stripping the q. prefix, so q.3 becomes 3.
        new TibrvListener(queue, (l, m) -> fired.add(Integer.valueOf(m.getSendSubject().substring(2))),
                          Tibrv.processTransport(), "q.*", null);
        for (int i = 0; i < count; i++) {
            TibrvMsg msg = new TibrvMsg();
            msg.setSendSubject("q." + i);
            Tibrv.processTransport().send(msg);
        }
        return queue;
    }

    @Test
    public void limitPoliciesDiscardEvents() throws Exception
    {
        // Five messages go into a queue limited to 3 that discards 1 at a time. DISCARD_NEW drops
        // 3 and 4 as they arrive. DISCARD_FIRST drops the oldest, 0 and then 1. DISCARD_LAST drops
        // the newest queued event before each add: 2, then 3.
        Object[][] cases = {
            {TibrvQueue.DISCARD_NEW, List.of(0, 1, 2)},
            {TibrvQueue.DISCARD_FIRST, List.of(2, 3, 4)},
            {TibrvQueue.DISCARD_LAST, List.of(0, 1, 4)},
        };
        for (Object[] c : cases) {
            fired.clear();
            TibrvQueue queue = queueOf(5, (Integer) c[0], 3, 1);
            assertTrue(queue.getCount() <= 3);
            while (queue.poll())
                ;
            assertEquals(c[1], fired, "policy " + c[0]);
            queue.destroy();
        }
        // A maximum of 0 is rejected as an illegal argument, and the default queue's limit policy
        // cannot be changed.
        assertThrows(IllegalArgumentException.class,
                     () -> new TibrvQueue().setLimitPolicy(TibrvQueue.DISCARD_NEW, 0, 1));
        TibrvException e = assertThrows(TibrvException.class,
                     () -> Tibrv.defaultQueue().setLimitPolicy(TibrvQueue.DISCARD_NEW, 1, 1));
        assertEquals(TibrvStatus.NOT_PERMITTED, e.error);
    }

    @Test
    public void queueGroupsDispatchByPriority() throws Exception
    {
        TibrvQueue low = queueOf(2, TibrvQueue.DISCARD_NONE, 0, 0);
        low.setPriority(1);
        TibrvQueue high = new TibrvQueue();
        high.setPriority(5);
        // A zero-interval timer that destroys itself fires once; the sleep gives its event time to
        // be queued before dispatch starts.
        new TibrvTimer(high, t -> { fired.add("timer"); t.destroy(); }, 0.0, null);
        Thread.sleep(100);
        TibrvQueueGroup group = new TibrvQueueGroup();
        group.add(low);
        group.add(high);
        assertEquals(2, group.getCount());
        while (group.poll())
            ;
        // The priority 5 queue is served first, so the timer comes before both low-priority
        // messages, which keep their own order.
        assertEquals(List.of("timer", 0, 1), fired);
        group.remove(low);
        assertFalse(group.contains(low));
        group.destroy();
        // A destroyed group refuses poll with INVALID_QUEUE_GROUP.
        TibrvException e = assertThrows(TibrvException.class, () -> group.poll());
        assertEquals(TibrvStatus.INVALID_QUEUE_GROUP, e.error);
    }
}
