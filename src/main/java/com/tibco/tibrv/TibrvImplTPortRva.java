/*
 * Connects a transport to a remote agent and turns library calls into small control messages
 * tagged by an "mtype" field: "S" for a send, "N" for a request, "J" and "C" to open and close a
 * subject, and "T" on an orderly shutdown. create picks a direct or HTTP-tunneled connector;
 * outgoing messages go through its sendToRva, and incoming ones arrive at dispatch. Listeners are
 * grouped by subject. _subToId maps each subject to a numeric listen id and _idToListeners maps
 * that id to its listeners, so one agent subscription serves many listeners. Pending requests sit
 * in _requests so teardown can wake their waiters. Teardown also nulls the tables, and the
 * dispatch methods check for that before use.
 */
package com.tibco.tibrv;

import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

//--------------------------------------------------------------
//
//  class TibrvImplTPortRva
//
//--------------------------------------------------------------
class TibrvImplTPortRva implements TibrvImplTPort, TibrvImplConst
{
    TibrvRvaTransport    _parent = null;
    /**
     * Set only after a connector succeeds in create, and cleared once by destroy or errorDestroy.
     * checkValid throws AGENT_DISCONNECTED whenever it is false.
     */
    boolean              _valid = false;

    String _hostName = null;
    int    _port = 0;
    boolean _localHost = false;
    
    Socket _socket = null;
    boolean _http = false;
    /**
     * Bit 1 skips the direct attempt; bit 2 forbids falling back to HTTP after a direct failure.
     * The default 2 therefore means direct only.
     */
    int  _httpMode = 2;
    TibrvImplRvaConnect _connector = null;
    
    /**
     * Maps each subject to its Long listen id; the same id is stored in every listener on that
     * subject as _listenId.
     */
    Hashtable _subToId = new Hashtable();
    Hashtable _idToListeners = new Hashtable();
    long      _nextListenId = 0;
    
    String    _inbox = null;
    long      _nextInboxId = 0;

    /**
     * Reply listeners of requests in flight, woken by _notifyRequests on teardown.
     */
    Vector    _requests = new Vector();

    int _rvaMajor = 0;
    int _rvaMinor = 0;
    int _rvaUpdate = 0;

    /**
     * Ids below Integer.MAX_VALUE travel as Integer and larger ones as Long. For example, 5
     * becomes Integer 5, while 2147483647 itself stays a Long because the test is strict.
     */
    protected static Object getIdObject(Long id)
    {
        if (id.longValue() < Integer.MAX_VALUE) 
            return new Integer((int)id.longValue());
        return id;
    }
    
    /**
     * Returns a numeric id field as a Long whatever numeric type arrived, converting non-Long
     * values through intValue. A missing field or a TibrvException from get both give null.
     */
    protected static Long getIdField(TibrvMsg envl, String name)
    {
        try {
            Number val = (Number)envl.get(name);
            if (val == null) return null;
            else if (val instanceof Long) return (Long)val;
            else return new Long(val.intValue());
        }
        catch (TibrvException exc) {
            return null;
        }
    }

    //--------------------------------------------------------------
    // TibrvImplTPort interface
    //--------------------------------------------------------------
    protected TibrvImplTPortRva()
    { 
    }

    /**
     * args holds the host name (null for the local host), an Integer port and an optional Integer
     * HTTP mode.
     */
    public void create(TibrvTransport parent, Object[] args) 
        throws TibrvException 
    {
        _parent = (TibrvRvaTransport)parent;
        _hostName = (String)args[0];
        _port = ((Integer)args[1]).intValue();
        if (args[2] != null)
            _httpMode = ((Integer)args[2]).intValue();

        TibrvException exc;

        // determineHost must run before the connection attempts, since the fallback test below
        // reads _localHost.
        determineHost();

        // Try a direct connection first
        exc = null;
        // Mode 2 tries a direct connection and rethrows its failure. Mode 0 falls back to HTTP
        // after a direct failure unless the host was defaulted to the local one. Modes 1 and 3 go
        // straight to HTTP with no direct error to report.
        if ((_httpMode & 1) == 0) {
            _connector = new TibrvImplRvaDirect(this);
            exc = _connector.connect();
            if (exc == null) {
                _valid = true;
                return;
            }
        }
        
        // Direct connection did not work, try HTTP tunneling
        if ((exc != null) &&
            ((_localHost) || 
             ((_httpMode & 2) != 0))) {
            throw exc;
        }
        // Reached when the direct attempt was skipped, or failed with fallback allowed. If HTTP
        // also fails, the direct error is thrown in preference to the HTTP one.
        _connector = new TibrvImplRvaHttp(this);
        TibrvException httpExc = _connector.connect();
        if (httpExc != null) {
            if (exc != null)
                throw exc;
            else 
                throw httpExc;
        }
        // _http records the choice for isHttpTunneling.
        _http = true;
        _valid = true;
    }
    
    public boolean isValid()
    {
        return _valid;
    }
    
    public boolean isRva()
    {
        return true;
    }
    
    void setPipeDelay(long pipeDelay) 
    {
        // The connector is read into a local because teardown nulls _connector. The delay applies
        // only to an HTTP connector and is otherwise ignored.
        TibrvImplRvaConnect connector = _connector;
        if (connector != null) {
            if (connector instanceof TibrvImplRvaHttp) 
                ((TibrvImplRvaHttp)connector).setPipeDelay(pipeDelay);
        }
    }
    
    void setPipeDelay(double pipeDelay) 
    {
        TibrvImplRvaConnect connector = _connector;
        if (connector != null) {
            if (connector instanceof TibrvImplRvaHttp) 
                ((TibrvImplRvaHttp)connector).setPipeDelay(pipeDelay);
        }
    }
    
    double getPipeDelay() 
    {
        TibrvImplRvaConnect connector = _connector;
        if (connector != null) {
            if (connector instanceof TibrvImplRvaHttp) 
                return ((TibrvImplRvaHttp)connector).getPipeDelay();
        }
        // 0.2 is returned whenever there is no HTTP connector, including after teardown.
        return 0.2;
    }

    public void setDescription(String descr) throws TibrvException {}
    public void requestReliability(double timeout) throws TibrvException {}

    protected boolean isHttpTunneling()
    {
        return _http;
    }

    public void destroy()
    {
        // Testing _valid under the monitor makes teardown happen once, however many threads call
        // destroy or errorDestroy.
        synchronized(this) {
            if (_valid) {
                _valid = false;
                _cleanup(false);
            }
        }
    }

    /**
     * Used when the link is lost. Cleanup skips the goodbye message; after the monitor is
     * released, the parent transport is destroyed and any installed error callback is told with
     * status 907.
     */
    public void errorDestroy() throws TibrvException
    {
        boolean sendCallback = false;
        synchronized(this) {
            if (_valid) {
                _valid = false;
                _cleanup(true);
                sendCallback = true;
            }
        }
        if (sendCallback) {
            _parent.destroy();
            TibrvErrorCallback cb = Tibrv.getErrorCallback();
            if (cb != null) {
                cb.onError(_parent, 907,
                           TibrvStatus.getText(907),
                                            null);
            }
        }
    }
    
    private void _cleanup(boolean sys)
    {
        // Waiting requests are woken first, so their threads find the transport invalid and throw
        // instead of waiting on.
        _notifyRequests();
        // sys true means the link has already failed, so the "T" message goes out only on a normal
        // destroy, and a failure to send it is ignored.
        if (!sys && _connector != null) {
            TibrvMsg msg = new TibrvMsg();
            try {
                msg.add("mtype", "T");
                _connector.sendToRva(msg);
            }
            catch (TibrvException ex) {
            }
        }
        _connector.destroy(sys);
        _connector = null;
        // With the tables nulled, later dispatchData, dispatchStatus and dispatchAdvMsg calls find
        // nothing to deliver to.
        _subToId = null;
        _idToListeners = null;
        _requests = null;
    }

    private void _notifyRequests()
    {
        if (_requests != null) {
            // Each waiter is notified while holding its own monitor, as notifyAll requires, and
            // the list is then emptied.
            for (int i = 0; i < _requests.size(); i++) {
                TibrvImplRepl recv =  
                    (TibrvImplRepl)_requests.elementAt(i);
                synchronized(recv) {
                    recv.notifyAll();
                }
            }
            _requests.removeAllElements();
        }
    }
    
    public void send(TibrvMsg msg) throws TibrvException 
    {
        String subj = msg.getSendSubject();
        if (subj == null) {
            String except = "Send subject not set in message";
            throw new TibrvException(except, 20);
        }
        
        String repl = msg.getReplySubject();

        // The user message is nested whole under "data" in an "S" envelope that also carries "sub"
        // and, if set, "reply".
        TibrvMsg mesg = new TibrvMsg();
        mesg.add("mtype", "S");
        mesg.add("sub", subj);
        if (repl != null)
            mesg.add("reply", repl);
        mesg.add("data", msg);
        
        // The validity check and the send share the monitor, so teardown cannot null _connector
        // between them.
        synchronized(this) {
            checkValid();
            _connector.sendToRva(mesg);
        }
    }

    public TibrvMsg sendRequest(TibrvMsg msg, double timeout)
        throws TibrvException
    {
        TibrvMsg reply = null;
        TibrvMsg stat  = null;
        TibrvImplRepl recv = null;
        TibrvImplWaiter timer = null;

        String subj = msg.getSendSubject();
        if (subj == null) {
            String except = "Send subject not set in message";
            throw new TibrvException(except, 20);
        }

        // Set up the inbox.
        String inbox = createInbox();
        msg.setReplySubject(inbox);

        // recv listens on the inbox for the reply. timer collects any status the agent reports for
        // this request, which dispatchStatus hands to a TibrvImplWaiter.
        recv = new TibrvImplRepl(_parent, inbox);
        timer = new TibrvImplWaiter(recv);
            
        TibrvMsg mesg = new TibrvMsg();
        mesg.add("mtype", "N");
        mesg.add("sub", subj);
        mesg.add("reply", inbox);
        mesg.add("data", msg);
        // The reply listener's id and the timeout travel in the request itself, because
        // createListener sends no "J" open for TibrvImplRepl listeners.
        mesg.add("lid", getIdObject(recv._listenId));
        mesg.add("tout", timeout);
            
        try {
            synchronized(this) {
                checkValid();
                _connector.sendToRva(mesg);
            }
        }
        catch (TibrvException ex) {
            // A failed send releases both helpers before the error is passed on.
            _destroyObjs(recv, timer);
            throw ex;
        }

        synchronized(this) {
            // Registering recv lets _notifyRequests wake this thread if the transport is torn
            // down. The null test covers a teardown that already happened.
            if (_requests != null) 
                _requests.addElement(recv);
        }
        
        synchronized(recv) {
            long interval = TibrvImplTimerRun.toMillis(timeout);

            try {                
                // A reply that arrived before this point is taken without waiting. Unlike the
                // in-process transport, any timeout whose interval is zero or less waits without
                // limit.
                if (recv.reply != null) reply = recv.reply;
                else if (interval <= 0) recv.wait();
                else recv.wait(interval);
                Tibrv.checkValid();

                // Without a reply, the outcome is whatever status the waiter received. That stays
                // null on a plain timeout, which gives a null result.
                if (recv.reply != null) reply = recv.reply;
                else stat = timer._reply;
            }
            catch (InterruptedException ex) { 
                reply = null; stat = null;
            }
        }

        _destroyObjs(recv, timer);
        synchronized(this) {
            if (_requests != null) 
                _requests.removeElement(recv);
        }
        
        // These checks throw if the agent link, the library or the parent transport went away
        // during the wait, so a wake-up from teardown becomes an exception rather than a null
        // reply.
        checkValid();
        Tibrv.checkValidOrClosing();
        _parent.checkValidOrDestroying();
        checkValid();

        // A status whose "sts" is 0 means no error, and null is returned. A nonzero code becomes a
        // TibrvException carrying "txt", and a missing "sts" is reported as status 906.
        if (stat != null) {
            Number sval = (Number)stat.get("sts");
            if (sval == null) {
                String except = "Invalid response from the agent";
                throw new TibrvException(except, 906);
            }
            int code = sval.intValue();
            if (code != 0) {
                String text = (String)stat.get("txt");
                throw new TibrvException(text, code);
            }
        }
        return reply;
    }

    private void _destroyObjs(TibrvImplRepl listener, 
                              TibrvImplWaiter timer) 
    {
        timer.destroy();
        listener.destroy();
    }

    public void sendReply(TibrvMsg msg, TibrvMsg request)
        throws TibrvException
    {
        // A request without a reply subject is rejected with status 20.
        String repl = request.getReplySubject();
        if (repl == null) {
            String except = "Reply subject not set";
            throw new TibrvException(except, 20);
        }

        msg.setSendSubject(repl);
        send(msg);
    }
    
    public String createInbox() throws TibrvException
    {
        long inbCount = 0;
        // An inbox name is the connection's _inbox prefix, a dash, and a counter kept per
        // instance; the third call gives the prefix followed by "-3".
        synchronized(_inbox) {
            _nextInboxId++; inbCount = _nextInboxId;
        }
        return _inbox + "-" + String.valueOf(inbCount);
    }

    // -------------------------------------------------------------------------
    // Name:    createListener
    // Purpose: register a listener with this transport.
    // Inputs:  subscriber -- the listener to register.
    // Outputs: None
    // Notes:   For a new subject this sends the subject-open request to the
    //          agent.
    // -------------------------------------------------------------------------

    public void createListener(TibrvListener subscriber) throws TibrvException {
        synchronized(this) {
            checkValid();
        }
        // Only the first listener on a subject causes a "J" open at the agent. Reply listeners are
        // skipped, since their id goes out with the request.
        if (addListener(subscriber)) {
            if (!(subscriber instanceof TibrvImplRepl)) {
                rvaOpenSubject(subscriber.getSubject(), 
                               subscriber._listenId);
            }
        }
    }

    public void destroyListener(TibrvListener subscriber, int maxTime)
    {
        // Errors, including an already invalid transport, are swallowed, so destroying a listener
        // never fails. A "C" close is sent only when the last listener on the subject leaves.
        try {
            synchronized(this) {
                checkValid();
            }
            if (closeListener(subscriber)) {
                if (!(subscriber instanceof TibrvImplRepl)) {
                    rvaCloseSubject(subscriber._listenId,
                                    subscriber.getSubject());
                }
            }
        }
        catch (TibrvException ex) {
        }
    }
    
    /**
     * Synchronized so ids stay unique; the first id issued is 1.
     */
    private final synchronized long nextListenId()
    {
        _nextListenId++;
        return _nextListenId;
    }
    
    // -----------------------------------------------------------------------
    // Name:              addListener
    // Purpose:           add new listener to the list of listeners
    // Inputs:            new _listener
    // Outputs:           Returns true if the subject is new
    // -----------------------------------------------------------------------
    private final synchronized boolean addListener(TibrvListener subscriber) 
        throws TibrvException
    {
        checkValid();
        String subject = subscriber.getSubject();

        // Listeners on the same subject share one id and one Vector. For example, two listeners on
        // one subject both get id 1; the first call returns true and the second false.
        Long   id  = (Long)_subToId.get(subject);
        // Listeners with same subject are grouped together
        Vector subs = null;
        boolean newSubject = false;
        if (id == null) {
            id = new Long(nextListenId());
            _subToId.put(subject, id);
            newSubject = true;
        }
        else {
            subs = (Vector)_idToListeners.get(id);
        }
        // A missing Vector for a known id is recreated rather than treated as an error.
        if (subs == null) {
            subs = new Vector();
            _idToListeners.put(id, subs);
        }
        subs.addElement(subscriber);
        
        // Now save the listen id in the listener
        subscriber._listenId = id;
 
        return newSubject;
        
    }

    // -----------------------------------------------------------------------
    // Name:              closeListener
    // Purpose:           delete a listener from the list of listeners.
    // Inputs:            _listener  -- the listener being removed.
    // Outputs:           Returns true if this is the last subscriber
    //                    for the subject in question
    // -----------------------------------------------------------------------
    private final synchronized boolean closeListener(TibrvListener subscriber) 
        throws TibrvException
    {
        checkValid();
        Vector subs = null;

        String subject = subscriber.getSubject();
        Long id = subscriber._listenId;

        subs = (Vector)_idToListeners.get(id);
        // An unknown id is reported on stdout and treated as the last listener, so the caller
        // still sends a "C" close.
        if (subs == null) {
            System.out.println("Could not find listener in the " + 
                               "table in closeListener!");
            return true;
        }
        subs.removeElement(subscriber);

        // No subscribers - it is time to stop listening in RVA
        if (subs.size() == 0) {
            // Both maps are cleared together, so a later listener on this subject gets a fresh id
            // and a new "J" open.
            _idToListeners.remove(id);
            _subToId.remove(subject);
            return true;
        }

        return false;
    }
    
    /**
     * Advisories carry no listen id. The advisory subject is therefore matched against every
     * registered subject with TibrvImplSubject.subjectMatch, and every listener on a matching
     * subject is fired with the advisory flag set.
     */
    private void dispatchAdvMsg(String subSubj, TibrvMsg msg)
        throws TibrvException
    {
        checkValid();
        msg.setSendSubject(subSubj);
        Vector toSend = new Vector();
        boolean advice = false;
        // The tables are read once into locals because teardown can null the fields. If the
        // advisory subject does not parse, nothing is matched.
        Hashtable subToLid = _subToId;
        Hashtable lidToListeners = _idToListeners;

        TibrvImplSubjData dataObj0 = new TibrvImplSubjData();
        TibrvImplSubjData dataObj1 = new TibrvImplSubjData();
        
        // The subject is invalid
        if (!TibrvImplSubject.createSubjData(subSubj, dataObj0))
            subToLid = null;
        if ((subToLid != null) && (lidToListeners != null)) {
            try {
                Enumeration subjs = subToLid.keys();
                
                while (subjs.hasMoreElements()) {
                    String subj = (String)subjs.nextElement();
                    if (subj == null) continue;
                    Long key = (Long)subToLid.get(subj);
                    if (key != null) {
                        if ((TibrvImplSubject.createSubjData(subj, dataObj1)) &&
                            (TibrvImplSubject.subjectMatch(dataObj0, dataObj1))) {
                            toSend.addElement(lidToListeners.get(key));
                        }
                    }
                }
            }
            catch (NullPointerException ex) { 
                // ignore. 
            }
            catch (NoSuchElementException ex) {
                // ignore. 
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (toSend.size() > 0) {
            for (int i = 0; i < toSend.size(); i++) {
                Object obj = toSend.elementAt(i);
                if (obj instanceof TibrvListener) {
                    // The fire results are ORed, so a single listener returning true counts as
                    // handled.
                    advice |= ((TibrvListener)obj).fire(msg, true);
                }
                else if (obj instanceof Vector) {
                    Vector list = (Vector)obj;
                    for (int k = 0; k < list.size(); k++) 
                        advice |= ((TibrvListener)list.elementAt(k)).fire(msg, true);
                }
            }
        }

        // An advisory that nobody handled, including one with an unparsable subject, is echoed to
        // stderr.
        if (!advice) {
            // Error message not handled
            System.err.println("TIB/Rendezvous Error Not Handled by Process:");
            System.err.println("Subject=" + subSubj + ", Msg=" + msg.toString());
        }
    }
    
    // --------------------------------------------------------------------------
    // Name:    rvaCloseSubject
    // Purpose: stop listening to an RVA.
    // Inputs:  lid -- listening id to stop listen.
    // Outputs: None
    // --------------------------------------------------------------------------
    private final void rvaCloseSubject(Long lid, String subj) throws TibrvException
    {
        // Construct a message to send
        TibrvMsg msg = null;
        TibrvImplRvaConnect connector = null;
        
        // The connector is captured under the monitor right after the validity check, and the
        // message is sent outside the monitor.
        synchronized(this) {
            checkValid();
            connector = _connector;
        }
        
        msg = new TibrvMsg();
            
        // "C" names only the listen id; the subject is not sent.
        msg.add("mtype", "C");
        msg.add("lid", getIdObject(lid));
        
        connector.sendToRva(msg);
    }
    
    // --------------------------------------------------------------------------
    // Name:    rvaOpenSubject
    // Purpose: start listening to a subject through the agent.
    // Inputs:  subj -- subject to listen to.
    //          lid  -- listening id for the subject.
    // Outputs: None
    // --------------------------------------------------------------------------
    private final void rvaOpenSubject(String subj, Long lid) 
        throws TibrvException
    {
        TibrvImplRvaConnect connector = null;
        
        synchronized(this) {
            checkValid();
            connector = _connector;
        }
        
        // Construct a message to send
        TibrvMsg msg = new TibrvMsg();

        // "J" carries the subject and its listen id, converted by getIdObject like every other
        // outgoing id.
        msg.add("mtype", "J");
        msg.add("sub", subj);
        msg.add("lid",  getIdObject(lid));
        connector.sendToRva(msg);
    }
    
    private void determineHost() throws TibrvException
    {
        // Only a null host is resolved to the local machine and marks _localHost. An explicit
        // name, even one naming this machine, leaves it false, which permits the HTTP fallback in
        // create.
        _localHost = false;

        if (_hostName == null) {
            try {
                _hostName = InetAddress.getLocalHost().getHostName();
            }
            catch (UnknownHostException ex) {
                String msg = "Could not find local host";
                throw new TibrvException(msg, 1, ex);
            }
            catch (SecurityException ex) {
                String msg = "Security settings prevent obtaining local host name";
                throw new TibrvException(msg, 1, ex);
            }
            _localHost = true;
            return;
        }
    }

         
    // -------------------------------------------------------------------------
    // Name:    TibrvImplTPortRva.dispatch
    // Purpose: decode the message sent from the agent.
    // Inputs:  http      -- http envelope of the send without the encapsulated
    //                    tibrv message.
    //          mesgToDispatch -- Tibrv encapsulated message without the
    //                        protocol header.
    // Outputs: None.
    // -------------------------------------------------------------------------
    void dispatch(TibrvMsg http, TibrvMsg mesgToDispatch)
    {
        // With no envelope, the message's own "mtype" decides. With an envelope, "H" means the
        // envelope holds the routing fields and mesgToDispatch the body, while "D", "A" and "V"
        // mean the envelope is the whole message. "A" marks data as advisory, and any other type
        // is ignored.
        try {
            if (http == null) {
                String mesg = (String)mesgToDispatch.get("mtype");
                if (mesg == null) return;

                if ((mesg.equals("D")) ||
                    (mesg.equals("A"))) {
                    // This is data
                    
                    // Handle msg sent to listeners
                    dispatchMsg(null, mesgToDispatch,
                                mesg.equals("A"));
                }
                else if (mesg.equals("V"))
                    dispatchStatus(mesgToDispatch);
            }
            else {
                String mesg = (String)http.get("mtype");
                if (mesg == null) return;

                if (mesg.equals("H")) {
                    dispatchMsg(http, mesgToDispatch, false);
                }
                else if ((mesg.equals("D")) ||
                    (mesg.equals("A"))) {
                    // This is data
                    
                    // Handle msg sent to listeners
                    dispatchMsg(null, http,
                                mesg.equals("A"));
                }
                else if (mesg.equals("V"))
                    dispatchStatus(http);
                
            }
        }
        catch (TibrvException exc) {
            // This exception should not be here
        }
    }

    // -------------------------------------------------------------------------
    // Name:    dispatchMsg
    // Purpose: handle an incoming message from the agent
    // Inputs:  envl -- The HTTP envelope of the message,
    //          msg  -- The body of the message
    // Outputs: None.
    // -------------------------------------------------------------------------
    final void dispatchMsg(TibrvMsg envl, TibrvMsg body, 
                           boolean isAdv)
    {
        // With an envelope, the reply subject comes from the body's "return" field and the listen
        // id from the envelope. Without one, both come from the body, the reply subject from
        // "reply".
        String subj = null;
        String repl = null;
        Long   lid = null;
        Object data = null;
    
        try {
            if (envl != null) {
                subj = (String)body.get("sub");
                repl = (String)body.get("return");
                lid = getIdField(envl, "lid");
                data = body.get("data");
            }
            else {
                subj = (String)body.get("sub");
                repl = (String)body.get("reply");
                lid = getIdField(body, "lid");
                data = body.get("data");
            }
            
            if (data == null) {
                System.out.println("RVA Error: wrong response, no data in the envelope");
                return;
            }
            
            // A missing listen id marks an advisory, which is routed by subject match rather than
            // by id.
            if (lid == null) {
                // This is an advisory message
                dispatchAdvMsg(subj, (TibrvMsg)data);
                return;
            }

            // This is data for a listener

            if (data instanceof TibrvMsg) {
                TibrvMsg msg = (TibrvMsg)data;
                // If the message rejects the received subjects, it is dropped with a note on
                // stdout.
                try {
                    msg.setSendSubject(subj);
                    msg.setReplySubject(repl);
                }
                catch (TibrvException e) { 
                    System.out.println("Bad subjects received from agent, ignored");
                    return; 
                }
                dispatchData(msg, lid, isAdv);
            }
            else {
                System.out.println("Plain data in the message from agent ignored");
            }
        }
        catch (NullPointerException ex) {
            // Something is wrong with the message sent from the agent
            // Discard the message
            return;
        }
        catch (TibrvException ex) {
            // This exception should not be here.
            return;
        }
        
    }
    
    // -------------------------------------------------------------------------
    // Name:    dispatchData
    // Purpose: distribute the received message to all listeners
    // Inputs:  msg -- received message
    //          lid -- received listener id
    //          isAdv - true if the message is advisory
    // -------------------------------------------------------------------------
    final void dispatchData(TibrvMsg msg, Long lid, boolean isAdv)
    {
        Hashtable lidToListeners = null;
        
        synchronized(this) {
            // The table reference is taken under the monitor but used outside it. A null table
            // means teardown has happened, and the message is dropped.
            lidToListeners = _idToListeners;
        }
        
        if (lidToListeners == null) {
            return;
        }
        
        Vector listeners = (Vector)lidToListeners.get(lid);
        if (listeners == null) return;
        
        // Firing works on a clone, so listeners added or removed from inside a callback do not
        // disturb the loop.
        Vector copy = (Vector)listeners.clone();
        for (int i = 0; i < copy.size(); i++) {
            ((TibrvListener)copy.elementAt(i)).fire(msg, isAdv);
        }
    }

    // -------------------------------------------------------------------------
    // Name:    dispatchStatus
    // Purpose: distribute the received message to all listeners
    // Inputs:  msg -- received message
    // -------------------------------------------------------------------------
    protected void dispatchStatus(TibrvMsg msg) throws TibrvException
    {
        Long lid = null;
        
        // Check if there is a status
        Long reqId = getIdField(msg, "reqid");
        // Statuses without "reqid" are ignored. If a waiter is registered for that id, the status
        // belongs to a pending request and is handed to it.
        if (reqId == null) return;

        TibrvErrorCallback cb = null;
        TibrvImplWaiter timer = TibrvImplWaiter.get(reqId);

        if (timer != null) {
            timer.setReply(msg);
            return;
        }
        
        else {
            // Otherwise a nonzero "sts" for a known listen id is reported through the error
            // callback, once per listener on that id. An "sts" of 0, a missing lid or no installed
            // callback all end with nothing reported.
            cb = Tibrv.getErrorCallback();

            lid = getIdField(msg, "lid");

            // Check if we have gotten a valid lid
            if ((cb == null) || (lid == null)) return;
            
            int code = 0;
            Number nval = (Number)msg.get("sts");
            if (nval == null) return;
            else code = nval.intValue();
        
            if (code == 0) return;
            
            String text = (String)msg.get("txt");

            // Send the status to everyone subscribed
            Vector listeners = null;
            Hashtable lidToListeners = null;

            synchronized(this) {
                 lidToListeners = _idToListeners;
                if (lidToListeners == null) return;
            }

            
            listeners = (Vector)lidToListeners.get(lid);
            
            if (listeners == null) return;
                
            Vector copy = (Vector)listeners.clone();
            for (int i = 0; i < copy.size(); i++) 
                cb.onError((TibrvListener)copy.elementAt(i),
                           code, text, null);
        }
    }
    
    /**
     * A lost connection is handled as an error teardown, and any exception it raises is dropped.
     */
    void onDisconnected(Exception ex) 
    {
        try {
            errorDestroy();
        }
        catch (TibrvException e) { }
    }

    private void checkValid() throws TibrvException 
    {
        if (!_valid || _connector == null) {
            throw new TibrvException(TibrvStatus.AGENT_DISCONNECTED);
        } 
    }

    /**
     * Builds the "I" message that identifies this client as "Java Client", with the library's
     * major, minor and update versions.
     */
    final static TibrvMsg buildInitMsg() throws TibrvException
    {
        TibrvMsg toSend = new TibrvMsg();
        toSend.add("mtype", "I");
        toSend.add("uid", "Java Client");
        toSend.add("vmaj", Tibrv.getMajorVersion());
        toSend.add("vmin", Tibrv.getMinorVersion());
        toSend.add("vupd", Tibrv.getUpdateVersion());
        return toSend;
    } 

}
