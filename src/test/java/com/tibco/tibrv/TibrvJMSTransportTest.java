package com.tibco.tibrv;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

// The JMS transport over the com.tibco.tibjms stand-in (an embedded ActiveMQ broker per localhost port).
class TibrvJMSTransportTest
{
    static final String URL = "tcp://localhost:7222";

    @BeforeAll
    static void open() throws TibrvException
    {
        Tibrv.open();
    }

    @AfterAll
    static void close() throws TibrvException
    {
        Tibrv.close();
    }

    /**
     * The callback only stores each message, so the test thread can dispatch the queue itself and
     * then poll got with a timeout.
     */
    static LinkedBlockingQueue<TibrvMsg> listen(TibrvQueue queue, TibrvTransport tport, String subject)
    throws TibrvException
    {
        final LinkedBlockingQueue<TibrvMsg> got = new LinkedBlockingQueue<TibrvMsg>();
        new TibrvListener(queue, new TibrvMsgCallback() {
            public void onMsg(TibrvListener l, TibrvMsg msg) { got.add(msg); }
        }, tport, subject, null);
        return got;
    }

    @Test
    void publishSubscribeKeepsScalarStringAndNestedFields() throws Exception
    {
        TibrvJMSTransport tport = new TibrvJMSTransport(URL);
        TibrvQueue queue = new TibrvQueue();
        // jms.pub.* matches jms.pub.a. The jms.pub.a.> listener on queue below needs at least one
        // more element, so it must stay silent.
        LinkedBlockingQueue<TibrvMsg> got = listen(queue, tport, "jms.pub.*");
        TibrvQueue below = new TibrvQueue();
        listen(below, tport, "jms.pub.a.>");

        TibrvMsg inner = new TibrvMsg();
        inner.add("name", "inner");
        inner.add("n", (short) 7);
        TibrvMsg msg = new TibrvMsg();
        msg.setSendSubject("jms.pub.a");
        msg.add("i", 42);
        // A -1 added as an unsigned 32-bit field must come back as the Long 0xFFFFFFFF
        // (4294967295), not as -1.
        msg.addU32("u", -1);
        msg.add("d", 2.5);
        msg.add("ok", Boolean.TRUE);
        msg.add("s", "hello");
        msg.add("ints", new int[] { 1, 2, 3 });
        msg.add("sub", inner);
        tport.send(msg);

        // timedDispatch waits up to five seconds for one event and runs its callback on this
        // thread, which puts the message into got.
        queue.timedDispatch(5);
        TibrvMsg r = got.poll(5, TimeUnit.SECONDS);
        assertNotNull(r);
        assertEquals("jms.pub.a", r.getSendSubject());
        assertEquals(42, r.get("i"));
        assertEquals(0xFFFFFFFFL, r.get("u"));
        assertEquals(2.5, r.get("d"));
        assertEquals(Boolean.TRUE, r.get("ok"));
        assertEquals("hello", r.get("s"));
        assertArrayEquals(new int[] { 1, 2, 3 }, (int[]) r.get("ints"));
        TibrvMsg sub = (TibrvMsg) r.get("sub");
        assertEquals("inner", sub.get("name"));
        assertEquals((short) 7, sub.get("n"));
        // below.timedDispatch returns false when nothing arrives within 0.3 seconds, which shows
        // that > did not match a subject with no further element.
        assertFalse(below.timedDispatch(0.3));
        tport.destroy();
    }

    @Test
    @Timeout(20)
    void requestGetsReplyThroughItsOwnInbox() throws Exception
    {
        final TibrvJMSTransport server = new TibrvJMSTransport(URL);
        TibrvJMSTransport client = new TibrvJMSTransport(URL);
        TibrvQueue queue = new TibrvQueue();
        new TibrvListener(queue, new TibrvMsgCallback() {
            public void onMsg(TibrvListener l, TibrvMsg req) {
                try {
                    TibrvMsg reply = new TibrvMsg();
                    reply.add("twice", 2 * ((Integer) req.get("x")).intValue());
                    server.sendReply(reply, req);
                } catch (TibrvException e) {
                    e.printStackTrace();
                }
            }
        }, server, "jms.svc", null);
        // The dispatcher thread runs the server callback while sendRequest below blocks the test
        // thread; without it the request would never be answered.
        TibrvDispatcher disp = new TibrvDispatcher(queue);

        TibrvMsg req = new TibrvMsg();
        req.setSendSubject("jms.svc");
        req.add("x", 21);
        TibrvMsg reply = client.sendRequest(req, -1);   // -1: wait as long as it takes
        assertNotNull(reply);
        assertEquals(42, reply.get("twice"));
        // sendRequest has set the request's reply subject to a temporary inbox, which carries the
        // $TMP$. prefix.
        assertTrue(req.getReplySubject().startsWith("$TMP$."));

        // nobody listens: the wait ends with no reply
        TibrvMsg lost = new TibrvMsg();
        lost.setSendSubject("jms.nobody");
        // With no listener, the 0.3 second wait ends with null instead of an exception.
        assertNull(client.sendRequest(lost, 0.3));
        disp.destroy();
        client.destroy();
        server.destroy();
    }

    @Test
    void inboxesAreTemporaryTopicsWithTheirRules() throws Exception
    {
        TibrvJMSTransport tport = new TibrvJMSTransport(URL);
        TibrvQueue queue = new TibrvQueue();
        String inbox = tport.createInbox();
        assertTrue(inbox.startsWith("$TMP$."), inbox);
        LinkedBlockingQueue<TibrvMsg> got = listen(queue, tport, inbox);
        TibrvMsg msg = new TibrvMsg();
        msg.setSendSubject(inbox);
        msg.add("v", "to inbox");
        tport.send(msg);
        queue.timedDispatch(5);
        TibrvMsg r = got.poll(5, TimeUnit.SECONDS);
        assertEquals("to inbox", r.get("v"));
        assertEquals(inbox, r.getSendSubject());

        // garbage-collected inboxes can't be destroyed, nor the mode changed while inboxes exist
        assertEquals(27, assertThrows(TibrvException.class, () -> tport.destroyInbox(inbox)).error);
        assertEquals(27, assertThrows(TibrvException.class,
                () -> tport.setInboxGarbageCollection(false)).error);
        // Destroying a subject that is not an inbox at all is refused with the same error 27.
        assertEquals(27, assertThrows(TibrvException.class, () -> tport.destroyInbox("jms.pub.a")).error);
        tport.destroy();
    }

    @Test
    void versionPrintsBanner()
    {
        // main prints to System.out, so its output is captured in buf. The original stream is
        // restored in finally even if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf));
        try {
            tibrvjms_version.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(buf.toString().contains("TIBCO Rendezvous via JMS transport"));
        assertTrue(buf.toString().contains("Version 8.1.0 V10"));
    }

    @Test
    void badServerOrCredentialsGiveTibrvException()
    {
        // An unreachable host fails with error 900 and a message that names the JMS connection
        // step.
        TibrvException e = assertThrows(TibrvException.class,
                () -> new TibrvJMSTransport("tcp://ems.invalid:7222"));
        assertEquals(900, e.error);
        assertTrue(e.getMessage().startsWith("Exception creating JMS connection"), e.getMessage());

        e = assertThrows(TibrvException.class,
                () -> new TibrvJMSTransport(URL, null, "admin", "wrong"));
        assertEquals(27, e.error);

        // with reconnect emulation the servers are tried in turn
        e = assertThrows(TibrvException.class, () -> new TibrvJMSTransport(
                "tcp://a.invalid:7222,tcp://b.invalid:7222", null, null, null, null, true));
        assertTrue(e.getMessage().startsWith("Failed to connect to any of the available servers"));
    }
}
