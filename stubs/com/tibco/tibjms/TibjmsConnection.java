// Stand-in for TIBCO EMS's com.tibco.tibjms.TibjmsConnection: an ActiveMQ connection that keeps
// the EMS server URLs it was made for (getUrls) and makes EMS-like sessions (TibjmsSession).
// EMS's session mode 22 (NO_ACKNOWLEDGE) has no ActiveMQ twin: it becomes DUPS_OK_ACKNOWLEDGE,
// ActiveMQ's lightest acknowledging.
package com.tibco.tibjms;

import javax.jms.JMSException;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.management.JMSStatsImpl;
import org.apache.activemq.transport.Transport;
import org.apache.activemq.util.IdGenerator;

public class TibjmsConnection
extends ActiveMQConnection
{
    static final int NO_ACKNOWLEDGE = 22;

    String _urls;

    TibjmsConnection(Transport transport, IdGenerator clientIds, IdGenerator connectionIds,
            JMSStatsImpl stats, String urls)
    throws Exception
    {
        super(transport, clientIds, connectionIds, stats);
        _urls = urls;
    }

    public String getUrls()
    {
        return _urls;
    }

    // meets the server now, as EMS does when the connection is made: bad credentials or a
    // client ID in use fail here
    void connect()
    throws JMSException
    {
        try
        {
            ensureConnectionInfoSent();
        }
        catch (JMSException e)
        {
            try { close(); } catch (JMSException ignore) {}
            throw e;
        }
    }

    public Session createSession(boolean transacted, int acknowledgeMode)
    throws JMSException
    {
        if (acknowledgeMode == NO_ACKNOWLEDGE)
            acknowledgeMode = Session.DUPS_OK_ACKNOWLEDGE;
        checkClosedOrFailed();
        ensureConnectionInfoSent();
        return new TibjmsSession(this, getNextSessionId(),
                transacted ? Session.SESSION_TRANSACTED : acknowledgeMode,
                isDispatchAsync(), isAlwaysSessionAsync());
    }
}
