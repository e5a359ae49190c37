package com.tibco.tibrv;

import java.util.Hashtable;
import java.util.Map;

/**
    TIBCO Rendezvous transport that sends and receives messages over a JMS
connection to an EMS server. Supported features include:
 
<UL>
<LI>Send</LI>
<LI>Send request/send reply</LI>
<LI>Listener targets with callbacks</LI>
<LI>Unique inboxes</LI>
<LI>Multiple-server failover</LI>
</UL>

 <p>In addition, calls are provided for JMS-specific requirements:
 
<UL>
<LI>Setting delivery mode of sent messages</LI>
<LI>Setting the SSL properties of the JMS connection</LI>
<LI>Using durable EMS subscribers</LI>
<LI>Recovering a lost connection to an EMS server</LI>
</UL>

    <p><STRONG>Message conversion:</STRONG> Outbound RV messages are sent as JMS
    MapMessages. Inbound MapMessage fields are added to the RV message, and the text
    of an inbound TextMessage is put in the field "JMSText". Other inbound JMS
    message types are ignored.
 
 <p><STRONG>Emulation of reconnection:</STRONG> Use the constructor with the
 emulateReconnect flag set and pass the EMS server URLs as a comma separated list.
 The transport tries each of the servers in sequence, stopping after the first
 successful connection. To recover a dropped connection, call recoverConnection();
 the transport reconnects, trying the servers in order starting with the one last
 connected, and recreates all the listeners that are currently active.
 
 <p>TibrvJMSTransport requires <strong>RV 7.3 or higher.</strong></p>
 
 <p><strong>Durable subscriber extensions:</strong> In order to use durable subscribers,
   first set a Durable Listener Mode. Then when Listeners are created, durable
   subscriptions are created for each one. The name used by each subscription is the
   prefix of the Durable Listener Mode, then a colon, then the subject of the listener.
   To destroy the durable subscription, unsubscribe using the same prefix and subject.
    </p>

    <p><strong>Inbox garbage collection:</strong> By default, the temporary topic behind
    an inbox is deleted when the last listener on that inbox is destroyed. With inbox
    garbage collection turned off, inboxes remain until destroyInbox() is called.
    
*/
 
public class TibrvJMSTransport
extends TibrvNetTransport

{
    /**
        Creates TibrvJMSTransport object and the underlying JMS connection,
    connecting to the default server.
        
    */
    public TibrvJMSTransport()
    throws TibrvException
    {
        super();
        init(null, null, null, null, null, false);
    }
    
    public TibrvJMSTransport(String serverIP)
    throws TibrvException
    {
        super();
        init(serverIP, null, null, null, null, false);
    }
    
    /**
    Creates TibrvJMSTransport object and the underlying JMS connection.
    @param serverIP JMS connection URL string of the form 'tcp://host:port'.
    If null, the default connection is used.
    @param clientID JMS clientID value.
    @param username JMS username value.
    @param password JMS password value.
    */
    public TibrvJMSTransport(
    String serverIP, String clientID, String username, String password)
    throws TibrvException
    {
        super();
        init(serverIP, clientID, username, password, null, false);
    }
    
    /**
    Creates TibrvJMSTransport object and the underlying JMS connection.
    @param serverIP JMS connection URL string of the form 'tcp://host:port'.
    If null, the default connection is used.
    @param clientID JMS clientID value.
    @param username JMS username value.
    @param password JMS password value.
    @param ssl_hash SSL Hashtable property settings. If null, no SSL used.
    */
    public TibrvJMSTransport(
    String serverIP, String clientID, String username, String password, Hashtable ssl_hash)
    throws TibrvException
    {
        super();
        init(serverIP, clientID, username, password, ssl_hash, false);
    }

    /**
    Creates TibrvJMSTransport object and the underlying JMS connection.
    @param serverIP JMS connection URL string of the form
    'tcp://host:port,tcp://host2:port2'.
    If null, the default connection is used.
    @param clientID JMS clientID value.
    @param username JMS username value.
    @param password JMS password value.
    @param ssl_hash SSL Hashtable property settings. If null, no SSL used.
    @param emulateReconnect Whether or not to emulate reconnection.
    If false, the URL string is passed to the JMS connection factory as given.
    */
    public TibrvJMSTransport(
    String serverIP, String clientID, String username, String password, 
    Hashtable ssl_hash, boolean emulateReconnect)
    throws TibrvException
    {
        super();
        init(serverIP, clientID, username, password, ssl_hash, emulateReconnect);
    }
    
    /**
        Destroys the transport, destroying all listener targets for this transport.
    */
    public void
    destroy()
    {
        destroyImpl();
    }

    public String
    toString()
    {
        return "TibrvJMSTransport[server=" +
            ((TibrvImplTPortJMS)_impl).getServerUrls() + "]";
    }

    /**
        Allows enabling or disabling of persistent delivery mode for all
    messages sent via this transport. By default, delivery mode is not
    persistent.
    */
    public void
    setPersistentDelivery(boolean enable)
    {
        ((TibrvImplTPortJMS)_impl).setPersistentDelivery(enable);
    }
        
    /**
        Returns the state of persistent delivery mode.
    @return True if persistent delivery is enabled for this transport.
    */
    public boolean
    isPersistentDelivery()
    {
        return ((TibrvImplTPortJMS)_impl).isPersistentDelivery();
    }
 
    /**
        When set to non-null, sets the durable listener behavior to be active and
    uses the specified prefix. Set to null to turn off durable listener behavior.
    @param mode The prefix for the durable subscription names of listeners created
    via this transport, or null. Must not be an empty string.
    @exception com.tibco.tibrv.TibrvException Thrown if the transport is not valid.
    */
    public void
    setDurableListenerMode(String mode)
    throws TibrvException
    {
        ((TibrvImplTPortJMS)_impl).setDurableListenerMode(mode);
    }

    /**
        Returns the current state of durable listener mode.
    @return The prefix, or null if durable listener mode is not active for this transport.
    */
    public String
    getDurableListenerMode()
    {
        return ((TibrvImplTPortJMS)_impl).getDurableListenerMode();
    }

    /**
        Reopens the connection and remakes all the current listeners.
    */
    public void
    recoverConnection()
    throws TibrvException
    {
    	((TibrvImplTPortJMS)_impl).recoverConnection();
    }

    /**
        Returns the URL of the current server in a multi-server connection.
    @return A string like "tcp://host:port" matching one of the urls used in the
    constructor, or null if not connected.
    */
    public String
    getCurrentConnectedServer()
    {
    	return ((TibrvImplTPortJMS)_impl).getCurrentConnectedServer();
    }
    
    /**
        Unsubscribes the durable subscription named by the given mode and name.
    @param mode The same name used in setDurableListenerMode().
    @param name The subject of the listener of the durable subscription. 
    */
	public void
	unsubscribe(String mode, String name)
	throws TibrvException
	{
        ((TibrvImplTPortJMS)_impl).unsubscribe(mode, name);
	}

	private void init(
	    String  serverIP,
	    String  clientID,
	    String  username,
	    String  password,
		Map     ssl_hash,
		boolean emulateReconnect)
	    throws TibrvException
	{
	    TibrvImpl   impl = Tibrv._impl;
	        
	    Tibrv.checkValid();
	    
	    // check for ver 7.3, do not allow creation in earlier versions
	        
	    if ((Tibrv.getMajorVersion() < 7) || ((Tibrv.getMajorVersion()==7) && (Tibrv.getMinorVersion() < 3)))
	    {
	        throw new TibrvException("This TibrvJMSTransport requires RV 7.3 or higher.", TibrvStatus.VERSION_MISMATCH);
	    }
	    
	    if (impl == null)
	        throw new TibrvException(TibrvStatus.NOT_INITIALIZED);
	        
	    _impl = new TibrvImplTPortJMS();
	    
		((TibrvImplTPortJMS)_impl).setEmulateReconnect(emulateReconnect);
	        
	    _impl.create(this, new Object[] {serverIP, clientID, username, password, ssl_hash});

	    _valid = true;
	        
	    impl.register(this);
    }
    
    /**
     * Sets whether the transport should garbage collect inboxes or not. 
     * @param enable Whether garbage collection should be enabled for the 
     * transport.
     * @exception com.tibco.tibrv.TibrvException Thrown if inboxes already exist.
     */
    public void
    setInboxGarbageCollection(boolean enable)
    throws TibrvException
    {
        ((TibrvImplTPortJMS)_impl).setInboxGarbageCollection(enable);
    }

   /**
     * Destroys the inbox with the given subject. <em>Works only when inbox 
     * garbage collection is off.</em> 
     * @param subject The subject of the inbox to destroy. 
     * @exception com.tibco.tibrv.TibrvException Thrown when the transport was 
     * on garbage collection mode, or when the subject in question does not 
     * represent an inbox.
     */
    public void
    destroyInbox(String subject)
    throws TibrvException
    {
        ((TibrvImplTPortJMS)_impl).destroyInbox(subject);
    }
}
