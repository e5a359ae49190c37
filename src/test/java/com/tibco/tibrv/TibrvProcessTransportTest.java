/*
 * Tests the in-process transport returned by Tibrv.processTransport(). It covers subject matching
 * for listeners, dispatch by hand with poll() or by a TibrvDispatcher thread, request and reply,
 * inboxes, and the refusal of bad subjects and destroyed objects. Each test opens the library
 * first and closes it afterwards. listen() records every delivery in received as the listener's
 * subject, an equals sign and the message's send subject. received is a Vector because both
 * dispatcher threads and the test thread use it.
 */
package com.tibco.tibrv;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class TibrvProcessTransportTest
{
    private TibrvTransport transport;
    private List<String> received = new Vector<String>();

    @BeforeEach
    public void open() throws Exception
    {
        Tibrv.open();
        transport = Tibrv.processTransport();
    }

    @AfterEach
    public void close() throws Exception
    {
        Tibrv.close();
    }

    private TibrvListener listen(TibrvQueue queue, String subject) throws TibrvException
    {
        return new TibrvListener(queue, (l, m) -> received.add(l.getSubject() + "=" + m.getSendSubject()),
                                 transport, subject, null);
    }

    private void send(String subject) throws TibrvException
    {
        TibrvMsg msg = new TibrvMsg();
        msg.setSendSubject(subject);
        transport.send(msg);
    }

    @Test
    public void listenersGetTheSubjectsTheyMatch() throws Exception
    {
        TibrvQueue queue = new TibrvQueue();
        listen(queue, "a.b");
        listen(queue, "a.*");
        listen(queue, "a.>");
        TibrvListener other = listen(queue, "c");
        // Three sends: a.b matches a.b, a.* and a.>, a.b.c matches only a.>, and c matches only c,
        // so five callbacks are queued.
        send("a.b");
        send("a.b.c");
        send("c");
        // Drains the queue on this thread, one event per poll, until poll returns false.
        while (queue.poll())
            ;
        other.destroy();
        send("c");
        // Once other is destroyed, the send to c matches no listener, so nothing is queued.
        assertFalse(queue.poll());
        // Sorting makes the check independent of the order in which listeners were dispatched.
        received.sort(null);
        assertEquals(List.of("a.*=a.b", "a.>=a.b", "a.>=a.b.c", "a.b=a.b", "c=c"), received);
    }

    @Test
    public void aDispatcherThreadDispatchesItsQueue() throws Exception
    {
        TibrvQueue queue = new TibrvQueue();
        listen(queue, "d");
        TibrvDispatcher dispatcher = new TibrvDispatcher(queue);
        send("d");
        // Waits up to about one second (100 rounds of 10 ms) for the dispatcher thread to run the
        // callback.
        for (int i = 0; i < 100 && received.isEmpty(); i++)
            Thread.sleep(10);
        assertEquals(List.of("d=d"), received);
        dispatcher.destroy();
        // destroy must have ended the dispatcher's thread by the time it returns.
        assertFalse(dispatcher.isAlive());
    }

    @Test
    public void badSubjectsAreRefused() throws Exception
    {
        TibrvQueue queue = new TibrvQueue();
        TibrvException e = assertThrows(TibrvException.class, () -> listen(queue, "a..b"));
        assertEquals(TibrvStatus.INVALID_SUBJECT, e.error);
        // A listener on an _INBOX subject of this form is refused as well, and so is sending a
        // message that has no send subject.
        e = assertThrows(TibrvException.class, () -> listen(queue, "_INBOX.other.1"));
        assertEquals(TibrvStatus.INVALID_SUBJECT, e.error);
        e = assertThrows(TibrvException.class, () -> transport.send(new TibrvMsg()));
        assertEquals(TibrvStatus.INVALID_SUBJECT, e.error);
    }

    @Test
    public void aRequestGetsItsReply() throws Exception
    {
        TibrvQueue queue = new TibrvQueue();
        new TibrvListener(queue, (l, m) -> {
            try {
                TibrvMsg reply = new TibrvMsg();
                reply.add("sum", (Integer) m.get("x") + 1);
                transport.sendReply(reply, m);
            }
            catch (TibrvException e) {
                throw new RuntimeException(e);
            }
        }, transport, "service", null);
        TibrvDispatcher dispatcher = new TibrvDispatcher(queue);
        TibrvMsg request = new TibrvMsg();
        request.setSendSubject("service");
        request.add("x", 41);
        // sendRequest waits while the dispatcher thread runs the service listener, whose reply to
        // x 41 carries sum 42.
        TibrvMsg reply = transport.sendRequest(request, 5.0);
        assertEquals(42, reply.get("sum"));
        request.setSendSubject("nobody");
        long start = System.currentTimeMillis();
        assertNull(transport.sendRequest(request, 0.3));
        // The 0.3 second timeout must really be waited out; checking for 250 ms leaves room for
        // clock granularity.
        assertTrue(System.currentTimeMillis() - start >= 250);
        dispatcher.destroy();
    }

    @Test
    public void everyListenerOnARequestCanReply() throws Exception
    {
        TibrvQueue queue = new TibrvQueue();
        // Both listeners receive the single request and each one replies to the same inbox, so two
        // different replies arrive.
        for (String name : List.of("one", "two"))
            new TibrvListener(queue, (l, m) -> {
                try {
                    TibrvMsg reply = new TibrvMsg();
                    reply.add("from", name);
                    transport.sendReply(reply, m);
                }
                catch (TibrvException e) {
                    throw new RuntimeException(e);
                }
            }, transport, "ping", null);
        String inbox = transport.createInbox();
        // Inbox messages are recorded whole through toString, so the two entries differ only in
        // their from field.
        new TibrvListener(queue, (l, m) -> received.add(m.toString()), transport, inbox, null);
        TibrvMsg request = new TibrvMsg();
        request.setSendSubject("ping");
        request.setReplySubject(inbox);
        transport.send(request);
        // The request and both replies are all dispatched on this thread through poll.
        while (queue.poll())
            ;
        assertEquals(2, received.size());
        assertNotEquals(received.get(0), received.get(1));
    }

    @Test
    public void destroyedObjectsAreRefused() throws Exception
    {
        TibrvQueue queue = new TibrvQueue();
        queue.destroy();
        TibrvException e = assertThrows(TibrvException.class, () -> queue.dispatch());
        assertEquals(TibrvStatus.INVALID_QUEUE, e.error);
        e = assertThrows(TibrvException.class, () -> listen(queue, "x"));
        assertEquals(TibrvStatus.INVALID_QUEUE, e.error);
        // The library's own default queue and process transport refuse destroy with
        // IllegalStateException rather than a TibrvException.
        assertThrows(IllegalStateException.class, () -> Tibrv.defaultQueue().destroy());
        assertThrows(IllegalStateException.class, () -> Tibrv.processTransport().destroy());
    }
}
