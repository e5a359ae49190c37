// Stand-in for TIBCO EMS's session (com.tibco.tibjms.TibjmsSession): an ActiveMQ session whose
// map messages take EMS's nested messages and arrays (TibjmsMapMessage) and whose temporary
// topics carry EMS's "$TMP$." names (TibjmsTemporaryTopic); such a name given to createTopic
// is that temporary topic again, and a name ending in ".>" matches as in EMS.
package com.tibco.tibjms;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageConsumer;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQSession;
import org.apache.activemq.command.ActiveMQTempTopic;
import org.apache.activemq.command.SessionId;

public class TibjmsSession
extends ActiveMQSession
{
    TibjmsSession(ActiveMQConnection connection, SessionId id, int acknowledgeMode,
            boolean asyncDispatch, boolean sessionAsyncDispatch)
    throws JMSException
    {
        super(connection, id, acknowledgeMode, asyncDispatch, sessionAsyncDispatch);
    }

    public MapMessage createMapMessage()
    throws JMSException
    {
        TibjmsMapMessage message = new TibjmsMapMessage();
        configureMessage(message);
        return message;
    }

    public TemporaryTopic createTemporaryTopic()
    throws JMSException
    {
        return new TibjmsTemporaryTopic((ActiveMQTempTopic) super.createTemporaryTopic());
    }

    public Topic createTopic(String name)
    throws JMSException
    {
        if (name.startsWith(TibjmsTemporaryTopic.PREFIX))
            return new ActiveMQTempTopic(name.substring(TibjmsTemporaryTopic.PREFIX.length()));
        if (name.endsWith(".>"))  // EMS's ">" takes one or more elements, ActiveMQ's also none
            name = name.substring(0, name.length() - 1) + "*.>";
        return super.createTopic(name);
    }

    public MessageConsumer createConsumer(Destination destination)
    throws JMSException
    {
        return super.createConsumer(TibjmsTemporaryTopic.unwrap(destination));
    }
}
