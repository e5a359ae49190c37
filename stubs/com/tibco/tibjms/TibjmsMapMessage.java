// Stand-in for TIBCO EMS's map message (com.tibco.tibjms.TibjmsMapMessage): an ActiveMQ map
// message that also takes what EMS's takes, a nested MapMessage (kept as ActiveMQ's nested Map)
// and arrays of short, int, long, float and double (kept as Lists), and gives them back as EMS
// does: a MapMessage and the typed array. Temporary topics read from it carry EMS's "$TMP$." names.
package com.tibco.tibjms;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.activemq.command.ActiveMQMapMessage;

public class TibjmsMapMessage
extends ActiveMQMapMessage
{
    // a received ActiveMQ map message as an EMS one
    static Message fromReceived(Message m)
    throws JMSException
    {
        if (!(m instanceof ActiveMQMapMessage) || m instanceof TibjmsMapMessage)
            return m;
        ActiveMQMapMessage a = (ActiveMQMapMessage) m;
        TibjmsMapMessage t = new TibjmsMapMessage();
        t.setMessageId(a.getMessageId());
        t.setJMSDestination(a.getJMSDestination());
        t.setJMSReplyTo(a.getJMSReplyTo());
        try
        {
            t.setProperties(a.getProperties());
        }
        catch (java.io.IOException e)
        {
            throw new JMSException(e.toString());
        }
        t.map = a.getContentMap();
        t.setReadOnlyBody(true);
        t.setReadOnlyProperties(true);
        return t;
    }

    public void setObject(String name, Object value)
    throws JMSException
    {
        if (value instanceof ActiveMQMapMessage)
            value = ((ActiveMQMapMessage) value).getContentMap();
        else if (value != null && value.getClass().isArray() && !(value instanceof byte[]))
        {
            List list = new ArrayList();
            for (int i = 0; i < Array.getLength(value); i++)
                list.add(Array.get(value, i));
            value = list;
        }
        super.setObject(name, value);
    }

    public Object getObject(String name)
    throws JMSException
    {
        Object value = super.getObject(name);
        if (value instanceof Map)
        {
            TibjmsMapMessage sub = new TibjmsMapMessage();
            sub.map = (Map) value;
            return sub;
        }
        if (value instanceof List)
        {
            List  list = (List) value;
            Class type = list.isEmpty() ? Integer.TYPE : primitive(list.get(0).getClass());
            Object array = Array.newInstance(type, list.size());
            for (int i = 0; i < list.size(); i++)
                Array.set(array, i, list.get(i));
            return array;
        }
        return value;
    }

    static Class primitive(Class c)
    {
        try
        {
            return (Class) c.getField("TYPE").get(null);
        }
        catch (Exception e)
        {
            return c;
        }
    }

    public Destination getJMSDestination()
    {
        return TibjmsTemporaryTopic.wrap(super.getJMSDestination());
    }

    public Destination getJMSReplyTo()
    {
        return TibjmsTemporaryTopic.wrap(super.getJMSReplyTo());
    }
}
