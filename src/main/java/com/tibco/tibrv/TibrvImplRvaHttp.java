/*
 * Carries one client connection to a Rendezvous agent over plain HTTP: every outgoing message
 * becomes its own HTTP request, and a long-lived HTTP response called the pipe streams events
 * back. connect sends the init message, keeps the client identity fields from the reply, and
 * starts a pipe thread that calls back into openHttpPipe. Requests go through sendRequest, which
 * hands them to a lazily created request thread and waits on the request object;
 * executeHttpRequest does the actual HTTP exchange. Both paths share buildUrlConnection, the
 * length-prefixed readMessage framing and the valid flag, which cleanup clears to stop further
 * traffic.
 */
package com.tibco.tibrv;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

class TibrvImplRvaHttp implements TibrvImplRvaConnect, TibrvImplConst
{
  /*---------------------------------------------------------------------
   * Private data
   *--------------------------------------------------------------------*/

  TibrvImplTPortRva     _rvaTport        = null;

  /**
   * Shared liveness flag: connect sets it before the init request because sendRequest refuses to
   * post while it is false, and cleanup or a failed pipe clears it.
   */
  boolean               valid            = false;

  String                hostName         = null;
  int                   port             = 0;
  /**
   * Milliseconds enqueue waits for each request reply.
   */
  int                   requestTimeout   = 30000;

  /**
   * Seconds; only stored and returned here through setPipeDelay and getPipeDelay.
   */
  double                pipeDelay        = DEFAULT_PIPE_DELAY;

  /**
   * These four byte arrays come from the init reply and are echoed in later requests by
   * addClientInfo.
   */
  byte[]                clientId         = null;
  byte[]                clientIndex      = null;
  byte[]                timestamp        = null;
  byte[]                rvaip            = null;
  
  /**
   * Thread that keeps the event pipe open; closePipe marks it invalid and drops it.
   */
  TibrvImplHttpPipeThread _pipeThread    = null;

  /**
   * Created on the first sendRequest and recreated after closeRequestor discards it on a timeout.
   */
  TibrvImplHttpReqThread  _requestor     = null;

  private String        wrongReply       = "Wrong reply from Rendezvous agent";

  /*---------------------------------------------------------------------
   * Constants
   *--------------------------------------------------------------------*/

  protected final static double DEFAULT_PIPE_DELAY = 0.2;

  /**
   * Outcome codes read from a finished request's error field in sendRequest.
   */
  static final int HTTP_REPLY_OK        = 0;
  static final int HTTP_REPLY_EXCEPTION = 1;
  static final int HTTP_REPLY_TIMEOUT   = 2;

  /**
   * Encoded messages shorter than this many bytes go in the URL query; longer ones are written as
   * the request body.
   */
  static final int MAX_URL_BYTES        = 600;

  /**
   * Milliseconds a pipe must stay open, unless it delivered a message, before openInputPipeImpl
   * counts it as a success.
   */
  static final int MIN_PIPE_WAIT        = 20000;

  /**
   * Timeout for the init request sent by connect.
   */
  static final int CONNECT_TIMEOUT      = 20000; // 20 seconds

  /*---------------------------------------------------------------------
   * Inner classes
   *--------------------------------------------------------------------*/

  class ConnectData {
    /**
     * Pairs an unopened connection with the body bytes to write to it, or null when the message
     * already rides in the query string.
     */
    URLConnection connection = null;
    byte[]        output     = null;
    
    /**
     * Reports the URL without its query part, so a long encoded payload is left out of error text;
     * gives "null" when no connection was built.
     */
    public String toString () {
      if (connection == null) {
        return "null";
      }
      String urlString = connection.getURL().toString();
      int ndx = urlString.indexOf("?");
      if (ndx >= 0) {
        return urlString.substring(0, ndx);
      }
      return urlString;
    }
  }

  /*---------------------------------------------------------------------
   * TibrvImplRvaHttp
   *--------------------------------------------------------------------*/

  TibrvImplRvaHttp (TibrvImplTPortRva parent)
  {
    // The parent supplies the host and port, the HTTP mode bits, and receives the inbox, version
    // and dispatched events.
    _rvaTport = parent;
  }

  void setPipeDelay (double seconds)
  {
    pipeDelay = seconds;
  }

  double getPipeDelay ()
  {
    return pipeDelay;
  }

  /*---------------------------------------------------------------------
   * connect()
   *--------------------------------------------------------------------*/

  public TibrvException connect ()
    throws TibrvException
  {
    // Host and port are copied now; parseInitMsg may later replace the port with one sent by the
    // agent.
    hostName = _rvaTport._hostName;
    port     = _rvaTport._port;

    // initialized soon, possibly set to be bad
    valid = true;

    // send request
    TibrvMsg       replyMsg   = null;

    try {
      // Any send failure is rewrapped with code 905 after cleanup, so the caller sees which host
      // and port were unreachable.
      replyMsg = sendRequest(TibrvImplTPortRva.buildInitMsg(),
                       CONNECT_TIMEOUT);
    }
    catch (TibrvException e) {
      // error occurred, clean
      destroy();
      TibrvException ex2 = new TibrvException(
          "Could not connect to TIB/Rendezvous Agent on "
              + hostName + ":" + port, 905, e);
      throw ex2;
    }

    try {
      // Parse failures also clean up, which stops the request thread started by sendRequest.
      parseInitMsg(replyMsg);
    }
    catch (TibrvException e) {
      destroy();
      throw e;
    }

    // start pipe
    _pipeThread = new TibrvImplHttpPipeThread(this);
    try {
      // A daemon pipe thread does not keep the JVM alive; a failure to set the flag is ignored and
      // the thread starts anyway.
      _pipeThread.setDaemon(true);
    }
    catch (Exception e) {
    }
    _pipeThread.start();
    
    // let the pipe come up
    Thread.yield();
    
    // Failures are thrown, never returned, so success yields null.
    return null;
  }

  /**
   * Checks the init reply field by field, throwing with code 906 or an agent status on the first
   * bad field, and stores the version, inbox, client identity and optional port for later
   * requests.
   */
  void parseInitMsg (TibrvMsg msg)
    throws TibrvException
  {
    // process reply

    Object o;

    // - response code

    o = msg.get("sts");
    if (o == null || !(o instanceof Number)) {
      throw new TibrvException("rva: invalid response", 
          TibrvStatus.AGENT_ERROR);
    }

    // A non-zero "sts" carries the agent's own error text in "txt".
    if (((Number)o).intValue() != 0) {
      Object err = msg.get("txt");
      throw new TibrvException("rva: " + (String)err, 
          906);
    }

    // - RVA version

    Number vmaj = (Number)msg.get("vmaj");
    // Each version part is read only if the previous one exists; a reply missing any of the three
    // is treated as version 5.0.0, which the major version check below then rejects.
    Number vmin = vmaj == null ? null : (Number)msg.get("vmin");
    Number vupd = vmin == null ? null : (Number)msg.get("vupd");

    if (vmaj == null || vmin == null || vupd == null) {
      _rvaTport._rvaMajor  = 5;
      _rvaTport._rvaMinor  = 0;
      _rvaTport._rvaUpdate = 0;
    }
    else {
      _rvaTport._rvaMajor  = vmaj.intValue();
      _rvaTport._rvaMinor  = vmin.intValue();
      _rvaTport._rvaUpdate = vupd.intValue();
    }

    // minimum version check
    
    if (_rvaTport._rvaMajor  < 6) {
      destroy();
      throw new TibrvException("Must use TIB/Rendezvous Agent Version 6.0 or later", 
          TibrvStatus.VERSION_MISMATCH);  
    }

    // - inbox
    
    Object inbox = msg.get("inbox");
    // Version and inbox failures clean up here; connect also cleans up after any exception from
    // this method.
    if (inbox == null || !(inbox instanceof String)) {
      destroy();
      throw new TibrvException("RVA error: inbox not sent by RVA", 
          TibrvStatus.AGENT_ERROR);
    }
    _rvaTport._inbox = (String)inbox;

    // - other info

    Object o1 = msg.get("clntid");
    if (o1 == null || !(o1 instanceof byte[])) {
      throw new TibrvException(wrongReply, 906);
    }
    clientId = (byte[])o1;

    o1 = msg.get("clntndx");
    if (o1 == null || !(o1 instanceof byte[])) {
      throw new TibrvException(wrongReply, 906);
    }
    clientIndex = (byte[])o1;

    o1 = msg.get("clntrvaip");
    if (o1 == null || !(o1 instanceof byte[])) {
      throw new TibrvException(wrongReply, 906);
    }
    rvaip = (byte[])o1;

    o1 = msg.get("clnttme");
    if (o1 == null || !(o1 instanceof byte[])) {
      throw new TibrvException(wrongReply, 906);
    }
    timestamp = (byte[])o1;

    o1 = msg.get("clntport");
    // "clntport" is optional; a value of 0 keeps the port from the transport, any other number
    // becomes the port used by buildUrlConnection.
    if (o1 != null) {
      if (!(o1 instanceof Number)) {
        throw new TibrvException(wrongReply, 906);
      }
      int tmp = ((Number)o1).intValue();
      if (tmp != 0) {
        port = tmp;
      }
    }
  }
  
  private final void destroy () {
    destroy(true);
  }

  /*---------------------------------------------------------------------
   * destroy()
   *--------------------------------------------------------------------*/

  public void destroy (boolean join)
  {
    // The join argument is not used; cleanup stops both threads either way.
    cleanup();
  } 
  
  /*---------------------------------------------------------------------
   * sendToRva()
   *--------------------------------------------------------------------*/

  public void sendToRva (TibrvMsg msg)
    throws TibrvException
  { 
    // Sends and discards the reply value; errors from enqueue still reach the caller.
    enqueue(msg);
  }
  
  /*---------------------------------------------------------------------
   * sendRvaRequest()
   *--------------------------------------------------------------------*/

  public TibrvImplWaiter sendRvaRequest (TibrvMsg msg)
    throws TibrvException
  {
    // Completes the request synchronously and returns a waiter that already holds the reply.
    return enqueueStatus(msg);
  }
  
  /*---------------------------------------------------------------------
   * enqueue()
   *--------------------------------------------------------------------*/

  Object enqueue (TibrvMsg msg)
    throws TibrvException
  { 
    // Sends with requestTimeout and turns the agent's reply into a result: a numeric "sts" of 0
    // returns the "txt" value, a non-zero status with string text throws that text with the status
    // as error code, and any other shape throws code 906.
    Thread.yield();
    
    TibrvMsg replyMsg;

    try {
      replyMsg = sendRequest(msg, requestTimeout);
    }
    catch (TibrvException e) {
      // failures of "T" messages are ignored
      String mtype = (String)msg.get("mtype");
      // A message whose "mtype" is "T" has its send failure swallowed and yields null; other
      // failures propagate.
      if (mtype != null && mtype.equals("T")) {
        return null;
      }
      throw e;
    }

    // process the reply

    Object sts = replyMsg.get("sts");
    if (sts == null || !(sts instanceof Number)) {
      throw new TibrvException(wrongReply, 906);
    }

    int status = ((Number)sts).intValue();

    Object invoker = replyMsg.get("txt");
    if (invoker == null) {
      throw new TibrvException(wrongReply, 906);
    }

    // successful response
    
    if (status == 0) {
      return invoker;
    }

    if (invoker instanceof String) {
      throw new TibrvException((String)invoker, status);
    }

    throw new TibrvException(wrongReply, 906);
  }

  /*---------------------------------------------------------------------
   * enqueueStatus()
   *--------------------------------------------------------------------*/

  protected final TibrvImplWaiter enqueueStatus (TibrvMsg msg)
    throws TibrvException
  { 
    // On success the value from enqueue is wrapped in a new message under "ret" and stored in the
    // waiter before it is returned.
    Thread.yield();
    
    TibrvImplWaiter waiter = new TibrvImplWaiter();

    Object ret = null;
    try {
      ret = enqueue(msg); // may throw exception
    }
    catch (TibrvException e) {
      // The waiter is given a null reply before the exception is rethrown.
      waiter.setReply(null);
      throw e;            // pass exception to caller
    }

    TibrvMsg invoker = new TibrvMsg();
    invoker.add("ret", ret);

    waiter.setReply(invoker);
    return waiter;
  }

  /*---------------------------------------------------------------------
   * sendRequest()
   *--------------------------------------------------------------------*/

  protected TibrvMsg sendRequest (TibrvMsg request, int timeout)
    throws TibrvException
  {
    // post the request

    TibrvImplHttpRequest myRequest = new TibrvImplHttpRequest(request);

    // The validity check, lazy thread creation and posting happen under this object's lock, the
    // same lock cleanup takes, so a request is not posted to a thread being torn down.
    synchronized (this) {
      if (!valid) {
        throw new TibrvException(TibrvStatus.INVALID_TRANSPORT);
      }

      // start requesting thread
      if (_requestor == null) {
        _requestor = new TibrvImplHttpReqThread(this);
        Thread.yield();
      }

      // post request
      
      _requestor.postRequest(myRequest);
    }

    // wait for completion

    synchronized (myRequest) {
      try {
        if (!myRequest.ready) {
          // Checking ready under the request's own lock keeps a reply that arrived before the wait
          // from being missed; the wait ends on notification or after timeout milliseconds.
          myRequest.wait(timeout);
        }
      }
      catch (InterruptedException e) {
        throw new TibrvException("Request failed", TibrvStatus.REQUEST_FAILED, e);
      }
    }

    // process the response

    if (!valid) {
      // Checked again because cleanup may have run while this thread was waiting.
      throw new TibrvException(TibrvStatus.INVALID_TRANSPORT);
    }

    if (myRequest.error == HTTP_REPLY_OK) {
      return myRequest.replyMsg;
    }

    if (myRequest.error == HTTP_REPLY_EXCEPTION) {
      throw new TibrvException("Request failed", 
          TibrvStatus.REQUEST_FAILED, myRequest.exception);
    }

    // HTTP_REPLY_TIMEOUT

    closeRequestor(); // force a new connection
    // Any other error value is treated as a timeout, and the request thread is dropped so the next
    // request starts a fresh one.
    throw new TibrvException("Request timed out", TibrvStatus.REQUEST_FAILED);
  }

  /*---------------------------------------------------------------------
   * openHttpPipe()
   *--------------------------------------------------------------------*/

  boolean openHttpPipe (TibrvImplHttpPipeThread pipe)
  {
    // Makes at most two pipe attempts in a row; each call to openInputPipeImpl blocks for as long
    // as its pipe delivers events.
    boolean result = false;
    int     retry  = 0;

    try {
      do {
        // attempt to connect pipe
        result = openInputPipeImpl();

        // exit if original pipe died
        if (!pipe.valid) {
          // A pipe thread that has been closed stops without marking the transport invalid.
          return false;
        }

        // break out of loop
        if (result) {
          return true;
        }
        retry++;
      }
      while (retry < 2);

      // pipe dead
      
      valid = false;
      // Two quick failures in a row mark the transport dead and notify the parent once.
      _rvaTport.onDisconnected(null);
      return false;
    }
    catch (TibrvException e) {
      // An exception also marks the transport invalid, but without the disconnect notice.
      valid = false;
      return false;
    }
    catch (NullPointerException e) {
      valid = false;
      return false;
    }
    catch (Exception e) {
      valid = false;
      return false;
    }
  }

  //---------------------------------------------------------------------------
  // connectEx():
  // This call tries to put a hole into Netscape's HTTP security checks
  //---------------------------------------------------------------------------
  
  private boolean netscapeSecurityFailed = false;
  
  /**
   * When mode bit 0x1000 is set, first asks the PrivilegeManager class, found by reflection, for
   * the "UniversalConnect" privilege; if that fails once the attempt is never repeated, and the
   * connection is opened either way.
   */
  private void connectEx (URLConnection connection) throws IOException
  {
    // only Netscape security model
    if ((_rvaTport._httpMode & 0x1000) != 0 && !netscapeSecurityFailed) {
      try {
        // execute using reflection
        Class clazz                = Class.forName("netscape.security.PrivilegeManager");
        Class[] parameterTypes     = new Class[1];
        parameterTypes[0]          = String.class;
        Method method              = clazz.getMethod("enablePrivilege", parameterTypes);
        Object[] parameters        = new Object[1];
        parameters[0]              = new String("UniversalConnect");
        method.invoke(null, parameters);
      }
      catch (Throwable e) {
        netscapeSecurityFailed = true;
      }
    }
    
    // actual connect
    if (connection != null) {
      connection.connect();
    }
  }
  
  /*---------------------------------------------------------------------
   * openInputPipeImpl()
   *--------------------------------------------------------------------*/

  boolean openInputPipeImpl () throws TibrvException
  {
    // Opens the event pipe with an "E" request carrying the client identity and reads framed
    // messages until the stream ends or fails, dispatching each to the parent by its "mtype".
    TibrvMsg request = buildRequestMsg();
    request.add("mtype", "E");

    ConnectData connectData   = buildUrlConnection(request);
    DataInputStream conn      = null;
    TibrvMsg        headerMsg = null;
    TibrvMsg        evtMsg    = null;
    // Counts every read, including empty frames, so any traffic makes the attempt count as a
    // success.
    long count                = 0;

    long timeStart = System.currentTimeMillis();

    try {
      if (connectData.output != null) {
        // inband data: must set output & write to output stream
        connectData.connection.setDoOutput(true);
        DataOutputStream out = new DataOutputStream(connectData.connection.getOutputStream());
        out.write(connectData.output);
        out.flush();
        out.close();
        Thread.yield();
      }
      connectEx(connectData.connection);
      conn = new DataInputStream(connectData.connection.getInputStream());

      // pipe opened successfully

      while (true) {

        evtMsg = readMessage(conn);
        count++;

        // process events as usual
        
        if (headerMsg != null) {
          // A message following an "H" header is its body and is dispatched together with it, even
          // when the body frame was empty.
          _rvaTport.dispatch(headerMsg, evtMsg);
          headerMsg = null;
          continue;
        }

        if (evtMsg == null) {
          continue;
        }

        String mtype = (String)evtMsg.get("mtype");

        if (mtype.equals("H")) {
          headerMsg = evtMsg;
        }
        else if (mtype.equals("V")) {
          // "V" messages go to status dispatch and "A" messages are dispatched without a header;
          // other types are skipped.
          _rvaTport.dispatchStatus(evtMsg);
        }
        else if (mtype.equals("A")) {
          _rvaTport.dispatch(evtMsg, null);
        }
      }
    }
    catch (TibrvException e) {
    }
    catch (IOException e) {
    }

    // pipe broken
    
    if (conn != null) {
      try {
        conn.close();
      }
      catch (Exception ex) {
      }
    }

    // did we time out right away?
    long now = System.currentTimeMillis();
    // The attempt fails only if the pipe broke in under MIN_PIPE_WAIT with nothing read; for
    // example, a break after 5000 ms with count 0 returns false, while one after 25000 ms returns
    // true.
    if (now - timeStart < MIN_PIPE_WAIT && count <= 0) {
      return false;                 // failure
    }
    else {
      return true;                  // success
    }
  }
  
  /*---------------------------------------------------------------------
   * executeHttpRequest()
   *--------------------------------------------------------------------*/

  TibrvMsg executeHttpRequest (TibrvMsg request)
    throws TibrvException
  {
    // Does one blocking HTTP exchange: writes the body when the message is too long for the URL,
    // then reads exactly one framed reply; every I/O failure becomes a TibrvException with code
    // 908.
    String mType = (String)request.get("mtype");
    
    // Messages with mtype "I", or with no mtype, are sent without the client identity fields.
    if (mType != null && !mType.equals("I")) {
      // for all messages - add client info if not already there
      if (request.get("clntid") == null) {
        addClientInfo(request);
      }
    }
    
    TibrvMsg reply = null;

    ConnectData connectData = buildUrlConnection(request);

    Exception                e        = null;
    String                   errText  = null;
    
    if (connectData.output != null) {
      // inband data: must set output & write to output stream
      try {
        connectData.connection.setDoOutput(true);
        DataOutputStream out = new DataOutputStream(connectData.connection.getOutputStream());
        out.write(connectData.output);
        out.flush();
        out.close();
      }
      catch (IOException ex) {
        errText = "Error writing data into " + connectData.toString();
        throw new TibrvException(errText, 908);
      }
    }
    
    try {
      connectEx(connectData.connection);
      DataInputStream in = new DataInputStream(connectData.connection.getInputStream());
      reply = readMessage(in);
      in.close();
    }
    catch (EOFException ex) {
      errText = "EOFException reading response from the server";
      e = ex;
    }
    catch (IOException ex) {
      errText = "IOException reading response from  the server";
      e = ex;
    }
    catch (TibrvException ex) {
      errText = "Error occurred connecting to the server";
      e = ex;
    }
    catch (Exception ex) {
      errText = "Error reading TibrvMsg response from the server";
      e = ex;
    }

    if (errText != null) {
      throw new TibrvException(errText, 908, e);
    }
    
    return reply;
  }

  /*---------------------------------------------------------------------
   * cleanup()
   *--------------------------------------------------------------------*/

  synchronized void cleanup()
  {
    // Stops both threads and then marks the transport invalid, all under this object's lock.
    closeRequestor();
    closePipe();

    valid = false;
  }

  /*---------------------------------------------------------------------
   * closePipe()
   *--------------------------------------------------------------------*/

  synchronized void closePipe()
  {
    if (_pipeThread != null) {
      // The thread sees valid false and is interrupted; the reference is cleared so a later close
      // does nothing.
      _pipeThread.valid = false;
      _pipeThread.interrupt();
      _pipeThread = null;
    }
  }

  /*---------------------------------------------------------------------
   * closeRequestor()
   *--------------------------------------------------------------------*/

  synchronized void closeRequestor()
  {
    if (_requestor != null) {
      _requestor.valid = false;
      _requestor.interrupt();
      _requestor = null;
    }
  }

  /*---------------------------------------------------------------------
   * getNetscapeSecurity()
   *--------------------------------------------------------------------*/
  
  private Vector getNetscapeSecurity ()
  {
    try {
      // execute using reflection
      Class clazz                = Class.forName("netscape.security.PrivilegeManager");
      Class[] parameterTypes     = new Class[1];
      parameterTypes[0]          = String.class;
      Method method              = clazz.getMethod("enablePrivilege", parameterTypes);
      Object[] parameters        = new Object[1];
      parameters[0]              = new String("UniversalConnect");
      Vector result              = new Vector();
      result.addElement(method);
      result.addElement(parameters);
      return result;
    }
    catch (Throwable e) {
      return null;
    }
  }

  // enable netscape security
  private void ens ()
  {
    try {
      // execute using reflection
      Class clazz                = Class.forName("netscape.security.PrivilegeManager");
      Class[] parameterTypes     = new Class[1];
      parameterTypes[0]          = String.class;
      Method method              = clazz.getMethod("enablePrivilege", parameterTypes);
      Object[] parameters        = new Object[1];
      parameters[0]              = new String("UniversalConnect");
      method.invoke(null, parameters);
    }
    catch (Throwable e) {
      // consume silently
    }
  }

  
  /*---------------------------------------------------------------------
   * buildUrlConnection()
   *--------------------------------------------------------------------*/

  ConnectData buildUrlConnection (TibrvMsg msg) throws TibrvException
  {
    // prepare to open a connection to server
    
    ConnectData connectData = new ConnectData();

    // A message under MAX_URL_BYTES is encoded into the query string, so 100 bytes become 137
    // characters after "?"; anything longer is kept raw in output for the caller to post.
    String url        = "http://" + hostName + ":" + port + "/";
    byte[] msgBytes   = msg.getAsBytes();
    String output     = null;

    // establish URL
    
    if (msgBytes.length < MAX_URL_BYTES) {
      output = new String(bytesToChars(msgBytes));
      url = url + "?" + output;
      connectData.output = null;
    }
    else {
      connectData.output = msgBytes;
    }

    // create the connection object
    
    Exception e = null;
    
    try {
      URLConnection connect = new URL(url).openConnection();
      // Caching is disabled so each request really reaches the agent.
      connect.setDefaultUseCaches(false);
      connect.setUseCaches(false);
      connect.setAllowUserInteraction(false);
      connect.setDoInput(true);
      connectData.connection = connect;
      return connectData;
    }
    catch (MalformedURLException ex) {
      e = ex;
    }
    catch (IOException ex) {
      e = ex;
    }
    catch (Exception ex) {
      e = ex;
    }
    throw new TibrvException("Could not connect to " + 
        connectData.toString(), 
        908, e);
  }
  
  /*---------------------------------------------------------------------
   * readMessage()
   *---------------------------------------------------------------------*/
  
  TibrvMsg readMessage (DataInputStream in) 
    throws EOFException, IOException, TibrvException
  {
    // Each frame starts with a total length that includes the 8-byte header, then a fixed magic
    // value; a length of 8 or less means an empty frame and yields null.
    int len   = in.readInt();
    int magic = in.readInt();
    if (magic != -1722421590) {
      System.err.println("HttpRead: invalid MAGIC in the message");
      throw new IOException();
    }
    if (len - 8 <= 0) {
      return null;
    }
    // For len 20 the body read is 12 bytes, giving a 20-byte array whose first 8 bytes are then
    // overwritten with the header so the message parser sees a complete buffer.
    byte[]   msgData = readMessageData(in, len);

    // new format data comes without header - we need to inject it
    // otherwise TibrvMsg parser won't work
    
    TibrvMsg.intToBytes(len, msgData, 0);
    TibrvMsg.intToBytes(magic, msgData, 4);

    // parse the TibrvMsg
    return new TibrvMsg(msgData);
  }

  // reads the message body in chunks so that the buffer only grows
  // with the data actually received; the first 8 bytes are left for the header
  private static byte[] readMessageData (DataInputStream in, int len)
    throws EOFException, IOException
  {
    // The first 8 bytes written are zeros from the fresh chunk buffer and serve as placeholders
    // for the header.
    byte[] chunk = new byte[8192];
    ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(len, chunk.length));
    buf.write(chunk, 0, 8);
    int remaining = len - 8;
    while (remaining > 0) {
      int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
      if (n < 0) {
        throw new EOFException();
      }
      buf.write(chunk, 0, n);
      remaining -= n;
    }
    return buf.toByteArray();
  }
  
  /*---------------------------------------------------------------------
   * buildRequestMsg()
   *--------------------------------------------------------------------*/

  TibrvMsg buildRequestMsg () throws TibrvException
  {
    // Produces a message holding only the client identity, which callers then extend.
    TibrvMsg msg = new TibrvMsg();
    addClientInfo(msg);
    return msg;
  }
  
  /**
   * Meaningful only after parseInitMsg has filled the four fields.
   */
  void addClientInfo (TibrvMsg msg) throws TibrvException
  {
    msg.add("clntid", clientId);
    msg.add("clntndx", clientIndex);
    msg.add("clntrvaip", rvaip);
    msg.add("clnttme", timestamp);    
  }
  
  /*---------------------------------------------------------------------
   * HTTP encoding
   *--------------------------------------------------------------------*/

  /* encodes binary message as a URL-safe string */
  String codesymbols = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ+-";

  /**
   * Output begins with one character naming how many zero bytes padded the last group, followed by
   * four symbols for each group of three bytes; for 5 input bytes, unused is 1, encodedLength is
   * 8, there is 1 full group, and the result has 9 characters starting with '1'.
   */
  char[] bytesToChars (byte[] bytes)
  {
    int i;
    char[] output = null;

    int groups, encodedLength;
    int unused;                       /* number of padding bytes in the last
                                         group of 3 bytes */
    boolean lastGroup;

    unused  = (bytes.length % 3 == 0 ? 0 : 3 - (bytes.length % 3));
    /* 3 bytes in will produce 4 bytes out, after padding */
    encodedLength = (bytes.length + unused) / 3 * 4;
    /* number of complete groups of 3 bytes in the input */
    groups   = bytes.length / 3;
    lastGroup = (bytes.length % 3 != 0);
    output = new char[1 + encodedLength];

    output[0] = codesymbols.charAt(unused);
    for (i = 0; i < groups; i++) {
      encode(output, 1 + 4 * i, bytes, i * 3);
    }
    if (lastGroup) {
      // The short tail is copied into a zero-filled group of three so encode can always read three
      // bytes.
      byte[] lastBytes = new byte[3];
      for (i = 0; i < (bytes.length % 3); i++) {
        lastBytes[i] = bytes[3 * groups + i];
      }
      for (i = (bytes.length % 3); i < 3; i++) {
        lastBytes[i] = 0;
      }
      encode(output, 1 + groups * 4, lastBytes, 0);
    }

    return output;
  }

  /**
   * Splits three bytes into four 6-bit values, each used as an index into codesymbols; the masks
   * remove sign-extended bits from negative bytes.
   */
  void encode (char[] Jbuffer, int Joffset, byte[] buffer, int offset)
  {
    int v;

    v = (buffer[offset] >> 2) & 63;
    Jbuffer[Joffset] = codesymbols.charAt(v);

    v = ( (buffer[offset] << 4) & 48) | ( (buffer[offset + 1] >> 4) & 15);
    Jbuffer[Joffset + 1] = codesymbols.charAt(v);

    v = ( (buffer[offset + 1] << 2) & 60) | ( (buffer[offset + 2] >> 6) & 3);
    Jbuffer[Joffset + 2] = codesymbols.charAt(v);

    v = (buffer[offset + 2]) & 63;
    Jbuffer[Joffset + 3] = codesymbols.charAt(v);
  }
}
