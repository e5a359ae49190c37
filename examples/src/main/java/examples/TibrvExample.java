/*
 * main sends a price message and then a request on the process transport. The listener, run from
 * the queue by the dispatcher thread, prints each message on an example.* subject. When a message
 * has a reply subject, the listener answers with answer=pong, and that reply ends sendRequest's
 * wait.
 */
package examples;

import com.tibco.tibrv.*;

/**
 * The library's short example: opens Rendezvous, listens on a wildcard
 * subject of the intra-process transport, publishes a message, answers a
 * request, and closes.
 */
public class TibrvExample
{
    public static void main(String[] args) throws Exception
    {
        Tibrv.open();
        System.out.println(tibrvj_id.banner);
        System.out.println("Tibrv " + Tibrv.getVersion() + " open");

        final TibrvTransport transport = Tibrv.processTransport();
        TibrvQueue queue = new TibrvQueue();
        new TibrvListener(queue, new TibrvMsgCallback() {
            public void onMsg(TibrvListener listener, TibrvMsg msg) {
                System.out.println("received " + msg.getSendSubject() + " " + msg);
                try {
                    if (msg.getReplySubject() != null) {
                        TibrvMsg reply = new TibrvMsg();
                        reply.add("answer", "pong");
                        transport.sendReply(reply, msg);
                    }
                }
                catch (TibrvException e) {
                    e.printStackTrace();
                }
            }
        }, transport, "example.>", null);
        // The dispatcher is started only after the listener is registered on the queue.
        TibrvDispatcher dispatcher = new TibrvDispatcher(queue);

        TibrvMsg msg = new TibrvMsg();
        msg.setSendSubject("example.price");
        msg.add("symbol", "TIBX");
        msg.add("price", 12.5);
        transport.send(msg);

        TibrvMsg request = new TibrvMsg();
        request.setSendSubject("example.ping");
        // The timeout is 5.0 seconds. On timeout, sendRequest returns null and "reply null" is
        // printed.
        TibrvMsg reply = transport.sendRequest(request, 5.0);
        System.out.println("reply " + reply);

        // The dispatcher is destroyed before Tibrv.close().
        dispatcher.destroy();
        Tibrv.close();
    }
}
