// Stand-in for TIBCO EMS's com.tibco.tibjms.TibjmsConnectionFactory (the maker's client, not to be
// had here). It hands on to ActiveMQ: an EMS URL "tcp://localhost:port" (or a comma list of them)
// names an embedded, non-persistent ActiveMQ broker in this JVM, reached over vm://. The broker
// knows the user "admin" with no password, as a new EMS server does, and lets in connections
// without a user name. Other hosts cannot be reached: the connection fails as EMS's does.
package com.tibco.tibjms;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.MessageTransformer;
import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.management.JMSStatsImpl;
import org.apache.activemq.security.AuthenticationUser;
import org.apache.activemq.security.SimpleAuthenticationPlugin;
import org.apache.activemq.transport.Transport;

public class TibjmsConnectionFactory
extends ActiveMQConnectionFactory
{
    static final Map<String, BrokerService> _brokers = new HashMap<String, BrokerService>();

    String _urls;

    /**
     * The ssl map is never read here, so every connection is made without SSL; EMS's factory takes
     * its SSL settings from this map.
     */
    public TibjmsConnectionFactory(String url, String clientId, Map ssl)
    {
        _urls = (url == null) ? "tcp://localhost:7222" : url;
        if (clientId != null)
            setClientID(clientId);
        // temporary topics of other connections are taken as they are named, as EMS does
        setWatchTopicAdvisories(false);
        setTransformer(new MessageTransformer()
        {
            public Message producerTransform(Session s, MessageProducer p, Message m)
            {
                return m;
            }
            public Message consumerTransform(Session s, MessageConsumer c, Message m)
            throws JMSException
            {
                return TibjmsMapMessage.fromReceived(m);
            }
        });
    }

    protected ActiveMQConnection createActiveMQConnection(String userName, String password)
    throws JMSException
    {
        String[] urls = _urls.split(",");
        String   name = null;
        for (int i = 0; i < urls.length && name == null; i++)
            name = localBroker(urls[i].trim());
        if (name == null)
            throw new JMSException("Failed to connect to the server at " + _urls);
        setBrokerURL("vm://" + name + "?create=false&marshal=true");
        if (userName != null && password == null)
            password = "";
        TibjmsConnection c = (TibjmsConnection) super.createActiveMQConnection(userName, password);
        c.connect();
        return c;
    }

    protected ActiveMQConnection createActiveMQConnection(Transport transport, JMSStatsImpl stats)
    throws Exception
    {
        return new TibjmsConnection(transport, getClientIdGenerator(),
                getConnectionIdGenerator(), stats, _urls);
    }

    // the name of the embedded broker for a tcp URL on this machine, started when first asked for
    static String localBroker(String url)
    throws JMSException
    {
        URI uri;
        try
        {
            uri = new URI(url);
        }
        catch (Exception e)
        {
            return null;
        }
        String host = uri.getHost();
        if (!"tcp".equals(uri.getScheme()) || uri.getPort() <= 0 || host == null
                || !(host.equals("localhost") || host.startsWith("127.")))
            return null;
        String name = "tibjms-" + uri.getPort();
        synchronized (_brokers)
        {
            if (_brokers.get(name) == null)
            {
                try
                {
                    BrokerService broker = new BrokerService();
                    broker.setBrokerName(name);
                    broker.setPersistent(false);
                    broker.setUseJmx(false);
                    broker.setAdvisorySupport(false);
                    broker.setUseShutdownHook(false);
                    SimpleAuthenticationPlugin auth = new SimpleAuthenticationPlugin();
                    auth.setAnonymousAccessAllowed(true);
                    auth.setUsers(java.util.Collections.singletonList(
                            new AuthenticationUser("admin", "", "admin")));
                    broker.setPlugins(new BrokerPlugin[] { auth });
                    broker.start();
                    broker.waitUntilStarted();
                    _brokers.put(name, broker);
                }
                catch (Exception e)
                {
                    JMSException ex = new JMSException("Failed to start the server for " + url);
                    ex.setLinkedException(e);
                    throw ex;
                }
            }
        }
        return name;
    }
}
