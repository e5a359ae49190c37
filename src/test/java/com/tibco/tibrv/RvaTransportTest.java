/*
 * Tests TibrvRvaTransport against an in-process RvaStandIn agent, which is built with port 0 and
 * asked for its port through getPort(). The tests cover wildcard publish and subscribe in direct
 * and HTTP-tunnel modes, request and reply, inbox delivery, and what happens when the agent goes
 * away. start() gives each test a fresh library, agent and queue, and a TibrvDispatcher drains
 * that queue. The listen() callback records each delivery in got as "subject:n" and echoes a reply
 * when the message has a reply subject. Tests read got through next(), which waits at most five
 * seconds, so a lost message fails an assertion instead of hanging.
 */
package com.tibco.tibrv;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import rva.RvaStandIn;

// The agent transport through the rva stand-in: two clients per test.
class RvaTransportTest
{
    RvaStandIn rva;
    TibrvQueue queue;
    /**
     * Shared by every listener in a test. Each entry is the send subject, a colon and field n, or
     * the text of a TibrvException caught in the callback.
     */
    BlockingQueue<String> got = new LinkedBlockingQueue<String>();

    @BeforeEach
    void start() throws Exception
    {
        Tibrv.open();
        rva = new RvaStandIn(0);
        rva.start();
        queue = new TibrvQueue();
        // The dispatcher is not kept. It dispatches the queue on its own thread, so callbacks run
        // while the test thread is blocked in next() or sendRequest().
        new TibrvDispatcher(queue);
    }

    @AfterEach
    void stop() throws Exception
    {
        // Runs after every test, including agentGoesAway, which has already stopped the agent
        // itself.
        rva.stop();
        Tibrv.close();
    }

    TibrvRvaTransport connect(int mode) throws TibrvException
    {
        return new TibrvRvaTransport("localhost", rva.getPort(), mode);
    }

    TibrvListener listen(final TibrvTransport t, String subject) throws TibrvException
    {
        return new TibrvListener(queue, new TibrvMsgCallback() {
            public void onMsg(TibrvListener l, TibrvMsg m) {
                try {
                    got.add(m.getSendSubject() + ":" + m.get("n"));
                    // Only messages that carry a reply subject get an echo, with n prefixed by "re
                    // ", so q1 comes back as "re q1". Plain publishes are only recorded.
                    if (m.getReplySubject() != null) {
                        TibrvMsg reply = new TibrvMsg();
                        reply.add("n", "re " + m.get("n"));
                        t.sendReply(reply, m);
                    }
                }
                catch (TibrvException e) { got.add(e.toString()); }
            }
        }, t, subject, null);
    }

    static TibrvMsg msg(String subject, Object n) throws TibrvException
    {
        TibrvMsg m = new TibrvMsg();
        m.setSendSubject(subject);
        m.add("n", n);
        return m;
    }

    String next() throws InterruptedException
    {
        return got.poll(5, TimeUnit.SECONDS);
    }

    void publishSubscribe(int mode) throws Exception
    {
        TibrvRvaTransport sub = connect(mode);
        TibrvRvaTransport pub = connect(mode);
        // Only the enforce mode may report tunnelling; the disable mode must report a direct
        // connection.
        assertEquals(mode == TibrvRvaTransport.HTTP_TUNNEL_ENFORCE, pub.isHttpTunneling());
        TibrvListener abc = listen(sub, "a.*.c");
        listen(sub, "b.>");
        sub.send(msg("b.ready", "0"));   // back from the agent: it holds both subscriptions
        assertEquals("b.ready:0", next());
        String big = new String(new char[700]).replace('\0', 'x');  // sent as POST when tunnelled
        // Of these four sends, only a.x.c matches a.*.c (a.x.d fails on its last element) and only
        // b.q.r matches b.> (a bare b has no element left for > to match). So exactly two arrive,
        // in send order.
        pub.send(msg("a.x.c", "1"));
        pub.send(msg("a.x.d", "2"));
        pub.send(msg("b", "3"));
        pub.send(msg("b.q.r", big));
        assertEquals("a.x.c:1", next());
        assertEquals("b.q.r:" + big, next());
        // Once the a.*.c listener is destroyed, a second b.ready round trip confirms the agent has
        // handled the unsubscribe before a.x.c is published again. Only b.s:6 should then arrive,
        // and the 300 ms poll checks that nothing else follows.
        abc.destroy();
        sub.send(msg("b.ready", "1"));
        assertEquals("b.ready:1", next());
        pub.send(msg("a.x.c", "5"));
        pub.send(msg("b.s", "6"));
        assertEquals("b.s:6", next());
        assertNull(got.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    void publishSubscribeDirect() throws Exception
    {
        publishSubscribe(TibrvRvaTransport.HTTP_TUNNEL_DISABLE);
    }

    @Test
    void publishSubscribeHttpTunnel() throws Exception
    {
        publishSubscribe(TibrvRvaTransport.HTTP_TUNNEL_ENFORCE);
    }

    @Test
    void requestReply() throws Exception
    {
        TibrvRvaTransport server = connect(TibrvRvaTransport.HTTP_TUNNEL_DISABLE);
        TibrvRvaTransport client = connect(TibrvRvaTransport.HTTP_TUNNEL_DISABLE);
        listen(server, "svc");
        server.send(msg("svc", "ready"));
        assertEquals("svc:ready", next());
        // sendRequest blocks this thread while the dispatcher runs the server listener, and the
        // server's echo is returned here.
        TibrvMsg reply = client.sendRequest(msg("svc", "q1"), 5.0);
        assertEquals("re q1", reply.get("n"));
        reply = client.sendRequest(msg("svc", "q2"), -1);  // waits forever
        assertEquals("re q2", reply.get("n"));
        // With no listener on the subject, the 0.3 second wait returns null instead of throwing.
        assertNull(client.sendRequest(msg("nobody", "q3"), 0.3));  // times out
        // Drops the svc entries left by the requests before inbox delivery is checked.
        got.clear();
        String inbox = client.createInbox();
        listen(client, inbox);
        listen(client, "_INBOX.>");  // a wildcard gets no inbox traffic
        client.send(msg("svc", "ready"));
        assertEquals("svc:ready", next());
        // Only the exact inbox listener receives this message, so a single entry arrives and the
        // poll after it stays empty.
        server.send(msg(inbox, "to inbox"));
        assertEquals(inbox + ":to inbox", next());
        assertNull(got.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    void agentGoesAway() throws Exception
    {
        final BlockingQueue<Object> errors = new LinkedBlockingQueue<Object>();
        // Records each library error as its status and the reporting object, so the test can wait
        // for one entry per transport.
        Tibrv.setErrorCallback(new TibrvErrorCallback() {
            public void onError(Object o, int status, String text, Throwable ex) {
                errors.add(status + " " + o);
            }
        });
        try {
            TibrvRvaTransport direct = connect(TibrvRvaTransport.HTTP_TUNNEL_DISABLE);
            TibrvRvaTransport http = connect(TibrvRvaTransport.HTTP_TUNNEL_ENFORCE);
            rva.stop();
            String a = (String)errors.poll(10, TimeUnit.SECONDS);
            String b = (String)errors.poll(10, TimeUnit.SECONDS);
            // Both transports must report status 907 once the agent stops. A new connection
            // attempt afterwards must fail with 905.
            assertTrue(a.startsWith("907 ") && b.startsWith("907 "), a + ", " + b);
            assertFalse(direct.isValid());
            assertFalse(http.isValid());
            TibrvException e = assertThrows(TibrvException.class,
                () -> connect(TibrvRvaTransport.HTTP_TUNNEL_DISABLE));
            assertEquals(905, e.error);
        }
        finally {
            // Restores the global error callback so that later tests don't record into this queue.
            Tibrv.setErrorCallback(null);
        }
    }
}
