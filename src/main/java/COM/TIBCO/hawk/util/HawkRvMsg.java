package COM.TIBCO.hawk.util;

import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvMsg;

import java.io.Serializable;

/**
 * A TibrvMsg that can be serialized: it keeps the message's wire bytes.
 */
public class HawkRvMsg implements Serializable
{
    private byte[] data;

    /**
     * Only the wire bytes are kept, so getTibrvMsg builds a new TibrvMsg on every call.
     */
    public HawkRvMsg(TibrvMsg msg) throws TibrvException
    {
        data = msg.getAsBytes();
    }

    public TibrvMsg getTibrvMsg() throws TibrvException
    {
        return new TibrvMsg(data);
    }
}
