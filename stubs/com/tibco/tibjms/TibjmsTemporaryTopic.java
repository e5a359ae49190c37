// Stand-in for TIBCO EMS's temporary topic (com.tibco.tibjms.TibjmsTemporaryTopic): an ActiveMQ
// temporary topic under the name EMS gives it, "$TMP$." and then ActiveMQ's name. TibjmsSession
// turns such a name back into the ActiveMQ topic.
package com.tibco.tibjms;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.TemporaryTopic;

import org.apache.activemq.command.ActiveMQTempTopic;

public class TibjmsTemporaryTopic
implements TemporaryTopic
{
    static final String PREFIX = "$TMP$.";

    ActiveMQTempTopic _topic;

    TibjmsTemporaryTopic(ActiveMQTempTopic topic)
    {
        _topic = topic;
    }

    static Destination wrap(Destination d)
    {
        if (d instanceof ActiveMQTempTopic)
            return new TibjmsTemporaryTopic((ActiveMQTempTopic) d);
        return d;
    }

    static Destination unwrap(Destination d)
    {
        if (d instanceof TibjmsTemporaryTopic)
            return ((TibjmsTemporaryTopic) d)._topic;
        return d;
    }

    public String getTopicName()
    {
        return PREFIX + _topic.getPhysicalName();
    }

    public void delete()
    throws JMSException
    {
        _topic.delete();
    }

    public String toString()
    {
        return getTopicName();
    }
}
