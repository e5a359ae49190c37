/*
 * Turns a subscription's data and errors into Rendezvous messages. onData and onError both go
 * through send, which serializes the object into one reused message and sends it; the constructor
 * binds that message to the id as its send subject. reIssue sends the remembered last object
 * again.
 */
package COM.TIBCO.hawk.console.nest.agent;

import COM.TIBCO.hawk.talon.MicroAgentData;
import COM.TIBCO.hawk.talon.MicroAgentException;
import COM.TIBCO.hawk.talon.Subscription;
import COM.TIBCO.hawk.talon.SubscriptionHandler;
import COM.TIBCO.hawk.util.log.Log;
import COM.TIBCO.hawk.util.serialize.Serialization;

import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvTransport;

/**
 * Sends the data (or failures) of one subscription on its subject, the
 * subscription's id, as the serialized "reply" field; keeps the last one to
 * send again.
 */
class RasSubHandler implements SubscriptionHandler
{
    private TibrvTransport _transport;
    private String _id;
    private TibrvMsg _msg;
    private Object _last;

    /**
     * Synchronized because every call rewrites the same message. _last is set before sending, so
     * reIssue repeats even an object whose send failed. Failures are logged, not thrown.
     */
    private synchronized void send(Object data)
    {
        _last = data;
        try
        {
            _msg.update("reply", Serialization.serialize(data, false));
            _transport.send(_msg);
        }
        catch (Exception e)
        {
            Log.error("Sending subscription data on " + _id + ": " + e);
        }
    }

    public void onData(Subscription s, MicroAgentData data)
    {
        send(data);
    }

    public void onError(Subscription s, MicroAgentException e)
    {
        send(e);
    }

    synchronized void reIssue()
    {
        if (_last != null)
            send(_last);
    }

    RasSubHandler(TibrvTransport transport, String id, RasSubManager subManager) throws TibrvException
    {
        _transport = transport;
        _id = id;
        _msg = new TibrvMsg();
        _msg.setSendSubject(id);
    }
}
