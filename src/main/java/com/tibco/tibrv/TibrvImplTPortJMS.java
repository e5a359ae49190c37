/*
 * Implements the transport on a JMS connection. create opens the connection, trying a
 * comma-separated server list in order when emulation is on, then builds two no-acknowledge
 * sessions and one shared producer; listeners and sends work only after it succeeds. Outbound
 * messages are converted field by field into map messages and sent to the topic named by the
 * subject. Inbound messages reach each listener through the inner L callback, which converts them
 * back and fires the listener. Listeners map to consumers in _map, which recoverConnection replays
 * after reconnecting. Inboxes are temporary topics whose lifetime is reference-counted in
 * _tempTopics.
 */
package com.tibco.tibrv;

import com.tibco.tibjms.TibjmsConnection;
import com.tibco.tibjms.TibjmsConnectionFactory;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.InvalidClientIDException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;

class TibrvImplTPortJMS
implements TibrvImplTPort, TibrvImplConst, ExceptionListener
{
    /**
     * Set only at the end of a successful create and cleared by destroy; checkValid rejects calls
     * while it is false.
     */
    boolean             _valid            = false;

    /**
     * When true and the server URL contains a comma, create tries each listed server in turn
     * instead of passing the whole list to one factory.
     */
    boolean             emulateReconnect  =false;

    /**
     * URL of the server create connected to; cleared on connection failure and by onException, so
     * getCurrentConnectedServer then returns null.
     */
    String              currentServer     =null;

    Connection          _connection       = null;

    /**
     * Used to build outbound messages, including nested maps, and owns the shared producer.
     */
    Session             _send_session      = null;
    /**
     * Holds the non-durable consumers and the temporary topics behind inboxes.
     */
    Session             _recv_session      = null;
    Session             _durable_session   = null;   // a separate session for durable consumer(s)

    /**
     * Created with no destination, so each send names its topic; send calls it while holding this
     * object's lock.
     */
    MessageProducer     _producer         = null;

    // map TibrvListener to MessageConsumer
    HashMap             _map              = new HashMap();
    
    /**
     * Owning transport, passed as the source to the error callback in onException; kept when
     * create is called without one.
     */
    TibrvTransport      _parent           = null;
    /**
     * Guards the lazy creation of _durable_session and the read of _durablePrefix in
     * createListener.
     */
    Object _lock             = new Object();

    /**
     * When non-null, new listeners become durable subscribers named prefix:subject.
     */
    String              _durablePrefix    = null;

    /**
     * Keyed by the temporary topic name that createInbox returns.
     */
    Map<String, TempTopicRef> _tempTopics = new HashMap<String, TempTopicRef>(); // guarded by locking on the map itself

    /**
     * Must be chosen before any inbox exists; it decides whether an inbox's reference count starts
     * at zero or one, see TempTopicRef.
     */
    boolean             _garbageCollectInboxes = true;

    // server URL template
    String            serverUrl   = null;

    // original JMS parameters
    String  clientId  =null;
    /**
     * Saved from create's parameters so a later parameterless create, as in recoverConnection,
     * reconnects with the same credentials.
     */
    String  userName  =null;
    String  password  =null;
    /**
     * Each create that passes a map adds its entries here and none are removed, so earlier
     * settings persist.
     */
    Map     sslParams =new HashMap();

    // narrow a long id to an Integer if it fits
    static Object
    getIdObject(
    Long                id)
    {
        // For example 42L comes back as Integer 42, while 3000000000L stays a Long.
        if (id < Integer.MAX_VALUE)
            return new Integer((int)id.longValue());
        return id;
    }

    // extract a numeric field from a message as a Long
    static Long
    getIdField(
    TibrvMsg            msg,
    String              fieldName)
    {
        try
        {
            // Any numeric field type is accepted; values that are not Long pass through intValue,
            // so a Double 3.7 becomes 3L.
            Number      num = (Number) msg.get(fieldName);
            if (num == null)
                return null;
            if (!(num instanceof Long))
                num = new Long(num.intValue());
            return (Long) num;
        }
        catch (TibrvException e)
        {
            // A failed lookup is reported the same way as a missing field, by returning null.
            return null;
        }
    }

    /**
     * Bridges one JMS consumer to one listener; durable_name holds the durable subscription name,
     * or null for a plain consumer.
     */
    private class L implements MessageListener
    {
        TibrvListener           listener = null;
        String                  durable_name = null;

        L(
        TibrvListener           l,
        String                  durable_name)
        {
            listener = l;
            this.durable_name = durable_name;
        }
        public void onMessage(
        Message                 msg)
        {
            try
            {
                TibrvMsg        rvmsg = _convertJMSToRv(msg);
                Destination     to =    msg.getJMSDestination();
                Destination     replyTo=msg.getJMSReplyTo();
                String          sendSubject;
                String          replySubject=null;
                
                // Destinations are cast to Topic because every consumer here is created on a
                // topic; the topic name becomes the send subject.
                sendSubject = ((Topic)to).getTopicName();
                if (replyTo != null)
                {
                    replySubject = ((Topic)replyTo).getTopicName();
                }

                try
                {
                    rvmsg.setSendSubject(sendSubject);
                    rvmsg.setReplySubject(replySubject);
                }
                catch (TibrvException e)
                {
                    System.err.println(
"Unexpected exception in the message callback setting rv subjects:");
                    e.printStackTrace();
                    // A message whose subjects cannot be set is dropped after the trace rather
                    // than delivered without them.
                    return;
                }
                
                listener.fire(rvmsg, false);
            }
            catch (JMSException e)
            {
                // Conversion or destination read failures are only printed, and the listener is
                // not fired for that message.
                System.err.println(
"Unexpected exception in the message callback!");
                e.printStackTrace();
            }
        }
    }

    /**
     * Converts recursively: a text body becomes one string field named JMSText, map entries become
     * fields of the same name, and unsupported types yield an empty message that is still
     * returned.
     */
    private TibrvMsg _convertJMSToRv(Message m) throws JMSException
    {
        TibrvMsg result = new TibrvMsg();

        try
        {
            if (m instanceof TextMessage)
            {
                result.add("JMSText", ((TextMessage)m).getText());
            }
            else if (m instanceof StreamMessage)
            {
                // not supported
                System.err.println(
                    "Not supported: ignoring inbound JMS StreamMessage");
            }
            else if (m instanceof BytesMessage)
            {
                // not supported
                System.err.println(
                    "Not supported: ignoring inbound JMS BytesMessage");
            }
            else if (m instanceof ObjectMessage)
            {
                // not supported
                System.err.println(
                    "Not supported: ignoring inbound JMS ObjectMessage");
            }
            else if (m instanceof MapMessage)
            {
                Enumeration         e = ((MapMessage)m).getMapNames();
                while (e.hasMoreElements())
                {
                    String name     = (String) e.nextElement();
                    Object field    = ((MapMessage)m).getObject(name);

                    Object fieldval = field;

                    // Nested map messages become nested RV messages; all other values are added
                    // unchanged.
                    if (field instanceof MapMessage)
                    {
                        TibrvMsg submsg = _convertJMSToRv((MapMessage)field);
                        fieldval = submsg;
                    }
                    result.add(name, fieldval);
                }
            }

            return result;
        }
        catch (TibrvException e)
        {
            System.err.println(
                "Unexpected exception in the message callback!");
            e.printStackTrace();

            // RV failures are wrapped so callers handle a single JMSException type, with the cause
            // kept as the linked exception.
            JMSException ex = new JMSException(
                                    "Exception building RV message from JMS message");
            ex.setLinkedException(e);
            throw ex;
        }
    }

    /**
     * Copies every field by index, choosing the typed setter from the type code; unsigned types
     * are widened to the next larger signed type so their values stay non-negative.
     */
    private void _convertRvToJMS(TibrvMsg m, MapMessage result) throws TibrvException
    {
        int         i;

        int         limit = m.getNumFields();


        for (i=0; i<limit; i++)
        {
            TibrvMsgField       field = m.getFieldByIndex(i);
            Object              o = null;

            try
            {
                switch (field.type)
                {
                case 9:     // bool
                    result.setBoolean(field.name, ((Boolean) field.data).booleanValue());
                    break;
                case 24:    // f32
                    result.setFloat(field.name, ((Number) field.data).floatValue());
                    break;
                case 25:    // f64
                    result.setDouble(field.name, ((Number) field.data).doubleValue());
                    break;
                case 16:    // i16
                    result.setShort(field.name, ((Number) field.data).shortValue());
                    break;
                case 18:    // i32
                    result.setInt(field.name, ((Number) field.data).intValue());
                    break;
                case 20:    // i64
                    result.setLong(field.name, ((Number) field.data).longValue());
                    break;
                case 17:    // u16
                    // A u16 held as short -1 becomes int 65535 after masking.
                    result.setInt(field.name, ((Number) field.data).intValue() & 0xFFFF);
                    break;
                case 19:    // u32
                    // For example a u32 held as int -1 becomes long 4294967295.
                    result.setLong(field.name, ((Number) field.data).longValue() & 0xFFFFFFFFL);
                    break;
                case 21:    // u64
                    result.setLong(field.name, ((Number) field.data).longValue() & 0xFFFFFFFFFFFFFFFFL);
                    break;
                case 15:    // u8
                    // A u8 value of -1 masks to 255 and is stored as a short.
                    result.setShort(field.name, (short) (((Number) field.data).shortValue() & 0xFF));
                    break;
                case 1:     // nested message
                    // The submessage is built on the send session and filled by recursion before
                    // it is set as the field value.
                    MapMessage submsg = _send_session.createMapMessage();
                    submsg.setBooleanProperty("JMS_TIBCO_MSG_EXT", true);
                    _convertRvToJMS((TibrvMsg)field.data, submsg);
                    result.setObject(field.name, submsg);
                    break;
                case 7:     // opaque
                    result.setBytes(field.name, (byte[])field.data);
                    break;
                case 8:     // string
                    result.setString(field.name, (String)field.data);
                    break;
                case 47:    // xml
                    result.setBytes(field.name, ((TibrvXml)field.data).getBytes());
                    break;
                case 14:    // i8
                    result.setByte(field.name, ((Number) field.data).byteValue());
                    break;

                // array types: send as object
                case 36:
                // Array field types keep their data object and go through setObject.
                case 38:
                case 40:
                case 44:
                case 45:
                    result.setObject(field.name, field.data);
                    break;
                default:
                    // An unknown type aborts the whole conversion, so send throws and nothing is
                    // published.
                    throw new TibrvException(
                        "Exception building JMS message from RV, unhandled type "
                                + field.type);
                }
            }
            catch (JMSException e)
            {
                // JMS setter failures become an RV exception with an invalid-message status,
                // carrying the JMS exception as cause.
                throw new TibrvException(
                    "Exception building JMS message from RV message",
                    TibrvStatus.INVALID_MSG,
                    e);
            }
            o = null;
        }
    }

    // -------------------------------------------------------------------

    public void onException(JMSException e)
    {
    	// Registered as the connection's exception listener in create; it forgets the current
    	// server and forwards the error to the global callback if one is set.
    	currentServer=null;
        TibrvErrorCallback cb = Tibrv.getErrorCallback();
        if (cb != null)
            cb.onError(_parent, 907, e.getMessage(), e.getLinkedException());
    }

    public void create() throws TibrvException
    {
        // Reuses the parent and connection parameters saved by an earlier create;
        // recoverConnection relies on this.
        create(null,null);
    }

	/* 
	 * For the emulateReconnect feature: assume the Object[] params is {serverUrl, clientId, userName, password, sslParams} 
	 */
    public synchronized void create(
    TibrvTransport      transport,
    Object[]            params)
    throws TibrvException
    {
        // save creation parameters
        
        if (transport!=null) _parent=transport;

        // params must hold at least five entries in the order serverUrl, clientId, userName,
        // password, sslParams; the strings are copied into fields so later parameterless calls
        // reuse them.
        if (params!=null)
        {
            this.serverUrl  =(params[0] == null)? null: new String((String) params[0]);
            this.clientId   =(params[1] == null)? null: new String((String) params[1]);
            this.userName   =(params[2] == null)? null: new String((String) params[2]);
            this.password   =(params[3] == null)? null: new String((String) params[3]);
            if (params[4]!=null)
            	this.sslParams.putAll((Map)params[4]);
        }
        
        int serverCount =0;
        int prev_index=-1;
        String copy=null;
           
        // prev_index stays -1 when there is no URL or no comma, which takes the single-factory
        // path even with emulation on.
        if (serverUrl != null)
        {
            copy = new String(serverUrl);
            prev_index = serverUrl.indexOf(',');
        }
        
        if (!emulateReconnect||prev_index<0)
        {
        	
        // create connection
        
        ConnectionFactory factory=new TibjmsConnectionFactory(serverUrl,clientId,sslParams);;
        
        try
        {
            // On this path the factory receives the full URL string, and any failure clears
            // currentServer and becomes an RV exception.
            this._connection = factory.createConnection(userName, password);
            // Without a URL the recorded server is the fixed local default below.
            if (serverUrl != null)
                	currentServer=new String(serverUrl);
                else
                	currentServer="tcp://localhost:7222";
        }
        catch (JMSException e)
        {
            currentServer=null;
            throw _toRvException("Exception creating JMS connection", e);
        }
        }
        else
        {
            
          // Splits the list on commas, e.g. "a,b,c" gives a, b and c, and tries them in order
          // until one connects; only the last server's failure is thrown.
          Vector url = new Vector();
          serverCount = 0;
          // parse MultipleServers string
          while (prev_index>=0)
          {
            url.addElement(copy.substring(0, prev_index));
            copy=copy.substring(prev_index+1);
            prev_index = copy.indexOf(',');
          }
          url.addElement(copy);
          serverCount = url.size();
          int counter=0;
          for (;(counter<serverCount);counter++)
          {
          
          ConnectionFactory factory=new TibjmsConnectionFactory((String)url.elementAt(counter),clientId,sslParams);;
          
          try
          {
              this._connection = factory.createConnection(userName, password);
              currentServer=new String((String)url.elementAt(counter));
              break;
          }
          catch (JMSException e)
          {
              currentServer=null;
              if (counter==serverCount-1)
              {
                  throw _toRvException("Failed to connect to any of the available servers: "+serverUrl, e);
              }
          }
          
          }
          
          // rebuild the server list starting with the connected server
          serverUrl=(String)url.elementAt(counter%serverCount);
          
	     // Rebuilds serverUrl as a rotation starting at the connected server: with a, b, c and a
	     // connection to b (counter 1), the loop appends indexes 2 and 3 mod 3, giving b,c,a, so
	     // recoverConnection tries b first.
	     for (int ii=counter+1;ii<=serverCount+counter-1;ii++)
			{
				serverUrl+=",";
				serverUrl+=(String)url.elementAt(ii%serverCount);
			}
        }

      
        try
        {
            // The exception listener is set before the connection starts, so connection errors
            // reach onException.
            this._connection.setExceptionListener(this);
            // 22: EMS no-acknowledge session mode
            this._send_session = this._connection.createSession(false, 22);
            this._recv_session = this._connection.createSession(false, 22);
            // A null destination makes the producer unidentified, so send supplies the topic on
            // each call.
            this._producer = this._send_session.createProducer(null);
            this._producer.setDeliveryMode(javax.jms.DeliveryMode.NON_PERSISTENT);
            this._producer.setDisableMessageID(true);
            this._producer.setDisableMessageTimestamp(true);
            // Started last, once sessions and producer exist; consumers added later by
            // createListener then receive without another start.
            this._connection.start();
        }
        catch (JMSException e)
        {
            // cleanup after partial init
            if (this._connection != null)
            {
                try
                {
                    this._connection.close();
                }
                catch (Exception ignore) {}
            }
            // All partially built objects are dropped and _valid is not set, so the transport
            // stays invalid.
            this._connection = null;
            this._send_session = null;
            this._recv_session = null;
            this._producer = null;

            throw _toRvException("Exception initializing JMS environment", e);
        }
        
        this._valid = true;
    }
    
	public void setEmulateReconnect(boolean bool)
	{
		emulateReconnect=bool;
	}

    /**
     * Opens a new connection through create with the saved parameters, then re-creates a consumer
     * for every listener in _map on the new sessions; resetting the durable session lets the first
     * durable listener create a fresh one.
     */
    public void recoverConnection() throws TibrvException
    {
    	create();
	    this._durable_session = null;
	    
        // get original subscriptions recovered
        Object[]		list = _map.keySet().toArray();

        for (int i=0; i<list.length; i++)
        {
	        TibrvListener       listener = (TibrvListener) list[i];
	        MessageConsumer     consumer = (MessageConsumer) _map.get(listener);
	        
           	// Closing the old consumer is best-effort; createListener then replaces the _map entry
           	// with the new consumer.
           	try { consumer.close(); } catch (JMSException e) {}
       
            createListener(listener);
        }
            
        // Temporary topics are scoped to the old connection, so all inbox reference counts are
        // dropped.
        synchronized (_tempTopics)
        {
            // forget temp topics
            _tempTopics.clear();
        }
    }
    
	public String getCurrentConnectedServer()
    {
    	return this.currentServer;
    }
    
    public void setPersistentDelivery(boolean bool)
    {
        // Applies to messages sent afterward; before create or on a JMS error the call does
        // nothing.
        try
        {
            if (_producer!=null)
            _producer.setDeliveryMode(bool?javax.jms.DeliveryMode.PERSISTENT:javax.jms.DeliveryMode.NON_PERSISTENT);
        }
        catch (JMSException e)
        {

        }
    }

    public boolean isPersistentDelivery()
    {
        try
        {
            // Reports false both before a producer exists and when the mode cannot be read.
            if (_producer==null)
                return false;
            int mod = _producer.getDeliveryMode();
            return (mod == javax.jms.DeliveryMode.PERSISTENT);
        }
        catch (JMSException e)
        {
            return false;
        }
    }

    public String getServerUrls()
    {
        // Asks the provider connection for its URL list, so it needs a live connection.
        return ((TibjmsConnection)this._connection).getUrls();
    }

    // ---------------------------------------------------------------------

    public boolean isValid()
    {
        return _valid;
    }

    public boolean isRva()
    {
        return false;
    }

    public void setDescription(String desc)
    throws TibrvException
    {
        // ignore
    }

    public void requestReliability(double seconds)
    throws TibrvException
    {
        // ignore
    }

    /**
     * Only the first call while valid closes the connection; later calls find _valid false and
     * return.
     */
    public void destroy()
    {
        // close the connection and drop sessions

        synchronized (this)
        {
            if (_valid == true)
            {
                _valid = false;
                
                // do destroys
                _cleanup(false);
            }
        }
    }

    /**
     * Closing the connection also ends its sessions, producer and consumers; the fields are
     * cleared so nothing is reused.
     */
    private void _cleanup(boolean recover)
    {
        try { this._connection.close(); } catch (JMSException ignore) {}
        this._connection = null;
        this._send_session = null;
        this._recv_session = null;
        this._durable_session = null;
        this._producer = null;
    }

	/**
	 * Reference count for one inbox topic: with garbage collection on it starts at 0 and each
	 * listener on the inbox adds one, so destroying the last listener deletes the topic; with it
	 * off it starts at 1, so only destroyInbox can drop the last reference.
	 */
	private class TempTopicRef
	    {
        private TemporaryTopic _tmp = null;
        private int _refs = 0;
        TempTopicRef(TemporaryTopic tmp)
        {
            _tmp = tmp;
            if (!_garbageCollectInboxes)
            	_refs = 1;
        }
        void retain() { _refs ++; }
        boolean release()
                {
            // Deletes the temporary topic once the count reaches zero or below and returns true so
            // the caller removes the map entry.
            if (-- _refs <= 0)
            {
                try { _tmp.delete(); } catch (JMSException ignore) {}
                return true;
            }
            return false;
        }
    }

    // ---------------------------------------------------------------------

    public void send(TibrvMsg msg) throws TibrvException
    {
        Topic		to = null;
        // The send subject is required; the reply subject is optional and becomes the JMS reply-to
        // topic.
        String      toString = msg.getSendSubject();
        String      replyToString = msg.getReplySubject();
        
        if (toString == null)
        {
            throw new TibrvException(
                "Send subject not set in message", TibrvStatus.INVALID_SUBJECT);
        }
        
        try
        {
            MapMessage      jmsMessage = this._send_session.createMapMessage();
            to = this._send_session.createTopic(toString);
            jmsMessage.setBooleanProperty("JMS_TIBCO_MSG_EXT", true);
            
            if (replyToString != null)
            {
                jmsMessage.setJMSReplyTo(this._send_session.createTopic(replyToString));
            }

            _convertRvToJMS(msg, jmsMessage);
            
            // The shared producer is used under this object's lock so concurrent senders never
            // call it at once.
            synchronized (this)
            {
                this._producer.send(to, jmsMessage);
            }
                    
        }
        catch (JMSException e)
        {
            throw _toRvException("Exception sending message", e);
        }
    }

    /**
     * Sends msg with its reply subject set to a fresh temporary topic, then waits on a private
     * session for one reply, returning null if none arrives in time; each exit path closes the
     * session and deletes the topic.
     */
    public TibrvMsg sendRequest(TibrvMsg msg, double timeout)
    throws TibrvException
    {
        Session         session = null;
        TemporaryTopic  tempTopic = null;
        String          tempTopicName = null;
        MessageConsumer consumer = null;

        TibrvMsg        result = null;
        Message         response = null;

        try
        {
            // A separate session keeps the blocking receive apart from the shared sessions.
            session = this._connection.createSession(false, 22);
            tempTopic = session.createTemporaryTopic();
            tempTopicName = tempTopic.getTopicName();
            consumer = session.createConsumer(tempTopic);
        }
        catch (JMSException e)
        {
            if (session != null)
            {
                try { session.close(); } catch (JMSException ignore) {}
            }
            if (tempTopic != null)
            {
                try { tempTopic.delete(); } catch (JMSException ignore) {}
            }

            throw _toRvException("Exception creating JMS request objects", e);
        }

        try
        {
            // The caller's message keeps this reply subject after the call.
            msg.setReplySubject(tempTopicName);
            
            this.send(msg);
        }
        catch (TibrvException e)
        {
            try { session.close(); } catch (JMSException ignore) {}
            try { tempTopic.delete(); } catch (JMSException ignore) {}
            throw e;
        }

        try
        {
            // A negative timeout waits without limit through receive(0); otherwise seconds become
            // milliseconds with a 1 ms floor, e.g. 2.5 gives 2500 and 0.0004 gives 1.
            response = consumer.receive((timeout < 0) ? 0 : Math.max(1L, (long)(timeout * 1000)));
        }
        catch (JMSException e)
        {
            if (session != null)
            {
                try { session.close(); } catch (JMSException ignore) {}
            }
            if (tempTopic != null)
            {
                try { tempTopic.delete(); } catch (JMSException ignore) {}
            }

            throw _toRvException("Exception while waiting for response", e);
        }

        // success, cleanup
        try { session.close(); } catch (JMSException ignore) {}
        try { consumer.close(); } catch (JMSException ignore) {}
        try { tempTopic.delete(); } catch (JMSException ignore) {}
        
        // return Rv msg or null

        try
        {
            // A timed-out receive leaves response null, and null is returned.
            if (response != null)
                result = this._convertJMSToRv(response);
            return result;
        }
        catch (JMSException e)
        {
            throw _toRvException("Exception converting response message", e);
        }
    }
    
    public void sendReply(
    TibrvMsg            msg, 
    TibrvMsg            request)
    throws TibrvException
    {
        // Replies go to the reply subject carried by the request; msg's send subject is
        // overwritten with it.
        String          to = request.getReplySubject();

        if (to == null)
        {
            throw new TibrvException("Reply subject not set", TibrvStatus.INVALID_SUBJECT);
        }

        msg.setSendSubject(to);
        this.send(msg);
    }

    public String createInbox()
    throws TibrvException
    {
        TemporaryTopic topic = null;
        try
        {
            // Inbox topics live on the receive session and are tracked by name so listeners and
            // destroyInbox can adjust their reference count.
            topic = _recv_session.createTemporaryTopic();
            synchronized (_tempTopics)
            {
                TempTopicRef tmpref = new TempTopicRef(topic);
                _tempTopics.put(topic.getTopicName(), tmpref);
            }
            return topic.getTopicName();
        }
        catch (JMSException e)
        {
            throw _toRvException("Exception creating temporary JMS topic", e);
        }
    }

    public void destroyInbox(String sub)
    throws TibrvException
    {
        // support for TibrvTransport.destroyInbox()
        if (!sub.startsWith("$TMP$"))
            throw new TibrvException(
                "Cannot destroy non-inbox subject",
                TibrvStatus.NOT_PERMITTED);
        // Only subjects with the temporary prefix are accepted, and only while garbage collection
        // is off; an untracked inbox name is ignored.
        synchronized (_tempTopics)
        {
            if (_garbageCollectInboxes)
                throw new TibrvException(
                    "Cannot destroy inbox without setInboxGarbageCollection(false)",
                    TibrvStatus.NOT_PERMITTED);

            TempTopicRef tmpTopic = _tempTopics.get(sub);
            if (tmpTopic != null)
            {
                // Releases the reference taken at creation; the topic is deleted only when no
                // listener still holds one.
                if (tmpTopic.release())
                    _tempTopics.remove(sub);
            }
        }
    }

    // ---------------------------------------------------------------------

    public void setInboxGarbageCollection(boolean enable)
    throws TibrvException
    {
        synchronized (_tempTopics)
        {
            // The mode can change only while no inbox is tracked, because existing counts were
            // started under the old mode.
            if (_tempTopics.size() > 0)
                throw new TibrvException(
                    "Cannot change inbox garbage collection mode while inboxes exist",
                    TibrvStatus.NOT_PERMITTED);
            _garbageCollectInboxes = enable;
        }
    }

    // ---------------------------------------------------------------------

    public void createListener(TibrvListener listener)
    throws TibrvException
    {
        String              subject;

        synchronized (this)
        {
            // Fails with a disconnected status before create succeeds or after destroy.
            this.checkValid();
        }

        subject = listener.getSubject();

        // support for TibrvTransport.destroyInbox()
        if (subject.startsWith("$TMP$"))
        {
            // Listening on a tracked inbox takes a reference, matched by the release in
            // destroyListener; subjects not made by createInbox are not counted.
            synchronized (_tempTopics)
            {
                TempTopicRef tmpTopic = _tempTopics.get(subject);
                if (tmpTopic != null)
                    tmpTopic.retain();
            }
        }

        try
        {
            MessageConsumer consumer=null;
            Topic           topic=null;
			String			durableName = null;
			Session         sessionToUse = null;
	    
            // check if we should be creating a durable consumer

			synchronized (_lock)
			{
				// Durable mode routes the consumer to a separate auto-acknowledge session made on
				// first use; e.g. prefix app and subject A.B give the subscription name app:A.B.
				if (_durablePrefix != null)
				{
					if (_durable_session == null)
					{
						// use separate session only for durable consumers
						_durable_session = _connection.createSession(
								false, Session.AUTO_ACKNOWLEDGE);
					}
					sessionToUse = _durable_session;
					durableName = _durablePrefix + ":" +subject;
				}
				else
					sessionToUse = _recv_session;
			}

			if (durableName != null)
			{
				topic = sessionToUse.createTopic(subject);
				consumer = sessionToUse.createDurableSubscriber(topic,durableName);
			}
			else
			{
				topic = sessionToUse.createTopic(subject);
				consumer = sessionToUse.createConsumer(topic);
			}

			// Stored with its consumer so destroyListener and recoverConnection can find it; a
			// second call for the same listener replaces the entry.
			consumer.setMessageListener(new L(listener, durableName));
			_map.put(listener, consumer);
        }
        catch (JMSException e)
        {
            throw _toRvException("Exception creating listener", e);
        }
    }

    /**
     * Closes and forgets the listener's consumer, then releases its inbox reference if the subject
     * is a tracked inbox.
     */
    public void destroyListener(TibrvListener listener, int behavior)
    {
        // ignore behavior, just destroy now.

        MessageConsumer consumer=null;
	        
        String		subject;
        
        subject = listener.getSubject();

        try
        {
            synchronized (this)
            {
                // If the transport is invalid, the lookup and close are skipped, but the inbox
                // release below still runs.
                this.checkValid();

 		        consumer=(MessageConsumer) _map.get(listener);

	            _map.remove(listener);
			    
                // close the consumer so that we don't get any new messages
                
				try { consumer.close(); } catch (JMSException ignore) {}
            }
        }
        catch (TibrvException e)
        {
            // ignore, just throw it away
        }
        
		// support for TibrvTransport.destroyInbox()
		if (subject.startsWith("$TMP$"))
		{
			synchronized (_tempTopics)
			{
				TempTopicRef tmpTopic = _tempTopics.get(subject);
				if (tmpTopic != null)
				{
				    if (tmpTopic.release())
				    {
				        _tempTopics.remove(subject);
				    }
				}
			}
		}
    }

    public void setDurableListenerMode(String mode)
    throws TibrvException
    {
       	// Rejects the empty string, while null switches durable mode off; the prefix affects only
       	// listeners created afterward.
       	if ((mode!=null) && (mode.length() == 0))
    		throw new IllegalArgumentException("must be null or non-empty string");

        synchronized (this)
        {
            this.checkValid();
        }

        _durablePrefix = mode;
    }

    public String getDurableListenerMode()
    {
            return _durablePrefix;
    }

    public void unsubscribe(
    String              transportName, 
    String              userName)
    throws TibrvException
    {
       	// Both parts are required and are joined as transportName:userName, the same form
       	// createListener builds.
       	if ((transportName==null) || (transportName.length()==0) || (userName==null) || (userName.length()==0))
    		throw new IllegalArgumentException("null or empty name");

        synchronized (this)
        {
            this.checkValid();
        }

	    Session sess = _durable_session;
	    
	    // Needs the durable session, which exists only after a durable listener was created on the
	    // current connection.
	    if (sess == null)
	        throw new TibrvException("durable subscriber not found");
	    
	    try
	    {
            // remove only the durable created by a TibrvTransport with a particular name
	        sess.unsubscribe(transportName+":"+userName);
	    }
	    catch (JMSException e)
	    {
	        throw _toRvException("Exception unsubscribing listener", e);
	    }
    }

    void onDisconnected(Exception e)
    {
    }

    private void checkValid()
    throws TibrvException
    {
        // Both the flag and the connection must be present.
        if (!_valid || _connection==null)
            throw new TibrvException(TibrvStatus.AGENT_DISCONNECTED);
    }
    
    private TibrvException _toRvException(
    String              message,
    JMSException        e)
    {
    	// Security failures get their own status and all other JMS exceptions keep this default;
    	// the text reads like "Exception sending message: " followed by the JMS message.
    	int             status = 900;
        
        if (e instanceof JMSSecurityException)
            status = 27;
        else if (e instanceof InvalidClientIDException)
        {
            // keeps the default status
        }

        return new TibrvException(
            message + ": " + e.getMessage(),
            status, e);
    }
}
