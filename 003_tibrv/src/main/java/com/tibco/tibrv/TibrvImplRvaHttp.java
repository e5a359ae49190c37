/*
 * Talks to an RVA agent over HTTP on behalf of a TibrvImplTPortRva transport. connect sends an
 * init message under a fixed timeout, and parseInitMsg stores the agent version, the inbox and the
 * client credentials. A pipe thread then keeps a long request open, and openInputPipeImpl decodes
 * and dispatches the messages streamed back on it. Outgoing calls go through enqueue and
 * sendRequest, which post a request to a lazily created requestor thread and wait on that request
 * for its reply. The valid flag, the two thread references and the credentials are shared between
 * caller threads and these helper threads.
 */
package com.tibco.tibrv;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

/*********************************************************************
 * class TibrvImplRvaHttp
 *
 *  Methods
 *    constructor
 *    public TibrvException connect()
 *    private void destroy()
 *    public void destroy( boolean blocking )
 *    public void sendToRva( TibrvMsg )
 *    public TibrvImplWaiter sendRvaRequest( TibrvMsg )
 *
 *********************************************************************/

class TibrvImplRvaHttp implements TibrvImplRvaConnect, TibrvImplConst {

  /**
   * Transport that owns this connection; it supplies host, port and HTTP mode, and it receives the
   * version, inbox, dispatched messages and disconnect notices.
   */
  TibrvImplTPortRva     _rvaTport = null;

  // generic class members
  boolean               valid = false;
  /**
   * Copied from the transport in connect; the port may then be replaced by a nonzero clntport from
   * the init reply.
   */
  String                hostName = null;
  int                   port = 0;
  /**
   * Milliseconds enqueue waits for each reply once connected; the init request uses
   * CONNECT_TIMEOUT instead.
   */
  int                   requestTimeout = 30000;
  double                pipeDelay = DEFAULT_PIPE_DELAY;

  // rva communication members
  byte[]                clientId = null;
  /**
   * The four credential arrays are filled by parseInitMsg and attached by addClientInfo to every
   * later request except the init message.
   */
  byte[]                clientIndex = null;
  byte[]                timestamp = null;
  byte[]                rvaip = null;

  // http specific members
  TibrvImplHttpPipeThread _pipeThread = null;
  /**
   * Created on the first sendRequest and dropped by closeRequestor; a timed-out request also drops
   * it, so the next request creates a new thread.
   */
  TibrvImplHttpReqThread _requestor = null;

  // constants
  static final int      HTTP_REPLY_OK        = 0;
  static final int      HTTP_REPLY_EXCEPTION = 1;
  static final int      HTTP_REPLY_TIMEOUT   = 2;

  /**
   * Serialized requests shorter than this go in the URL query; longer ones are posted as the
   * connection body.
   */
  static final int      MAX_URL_BYTES    = 600;
  /**
   * A pipe that ends sooner than this many milliseconds without delivering any message counts as a
   * failed open in openInputPipeImpl.
   */
  static final int      MIN_PIPE_WAIT    = 20000;
  static final int      CONNECT_TIMEOUT  = 20000;

  private String        wrongReply = "Wrong reply from Rendezvous agent";
  /**
   * Set after the first failed reflective privilege call, so connectEx does not retry it on later
   * connections.
   */
  private boolean       netscapeSecurityFailed = false;

  // Convert data to bytes
  String codesymbols = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ+-";
  protected static final double DEFAULT_PIPE_DELAY  = .2;

  /**
   * Pairs an open URLConnection with the bytes to post, which are null when the request fits in
   * the URL.
   */
  class ConnectData {
    URLConnection connection = null;
    byte[]    output = null;

    /**
     * Drops the query part so that error messages show the agent address without the encoded
     * request.
     */
    public String toString() {
      if( connection == null ) return "null";
      String url = connection.getURL().toString();
      int ind = url.indexOf( "?" );
      if( ind >= 0 ) return url.substring( 0, ind );
      return url;
    }
  }

  /*****************************************************************
   * Constructor
   *****************************************************************/
  TibrvImplRvaHttp( TibrvImplTPortRva  rvatport
  ) {
    _rvaTport = rvatport;
  }

  /**************************************************************
   *  void setPipeDelay ( double time )
   **************************************************************/
  void setPipeDelay( double time ) { pipeDelay = time; }

  /******************************************************************
   * double getPipeDelay()
   ******************************************************************/
  double getPipeDelay() { return pipeDelay; }

  /******************************************************************
   * TibrvException connect()
   ******************************************************************/
  public TibrvException connect()
    throws TibrvException
  {
    // valid must be true before sendRequest runs, because sendRequest rejects every request while
    // it is false.
    hostName = _rvaTport._hostName;
    port = _rvaTport._port;
    valid = true;
    TibrvMsg reply=null;

    try {
      // We don't know if RVA is running or host name/port valid yet
      // Use the fixed connect timeout while we verify this
      reply = sendRequest( TibrvImplTPortRva.buildInitMsg(), CONNECT_TIMEOUT );

    } catch( TibrvException e ) {
      destroy();
      // Any failure of the init exchange, including a timeout, shuts down the helper threads and
      // is reported as one connect error with the cause attached.
      throw new TibrvException( "Could not connect to TIB/Rendezvous Agent on " + hostName + ":" + port, 905, e );
    }

    try {
      // A rejected init reply also tears down the connection before the error is passed on.
      parseInitMsg( reply );
    } catch( TibrvException e ) {
      destroy();
      throw e;
    }

    // Establish an Input pipe thread to keep receiving callbacks
    _pipeThread = new TibrvImplHttpPipeThread( this );
    try {
      _pipeThread.setDaemon( true );
    } catch( Exception e ) {}

    _pipeThread.start();
    Thread.yield();
    // Null signals success; failures are thrown, not returned.
    return null;
  }

  /**************************************************************
   * void parseInitMsg (reply)
   *  The expected fields from RVA for a create session request are:
   *                "sts"       status
   *                "txt"       status text
   *                "vmaj"      Major Version of RVA
   *                "vmin"      Minor Version of RVA
   *                "vupd"      Update Version of RVA
   *                "inbox"     inbox name
   *                "clntid"    client id
   *                "clntndx"   client index
   *                "clntrvaip" rva ip
   *                "clnttme"   timestamp
   *                "clntport"  optional port
   **************************************************************/
  void parseInitMsg( TibrvMsg reply )
    throws TibrvException
  {
    Number status, major, minor, update;
    Object obj;

    if( ( (obj = reply.get("sts")) == null ) ||
        !( obj instanceof Number ) )
      throw new TibrvException( "rva: invalid response", 906 );
    status = (Number)obj;

    // A nonzero status means the agent refused the session, and its text becomes the exception
    // message.
    if( status.intValue() != 0 ) {
      throw new TibrvException( "rva: "+(String)reply.get("txt"), 906 );
    }

    // If any of the three version fields is missing, the defaults are 5.0.0. These then fail the
    // major < 6 check below, so an agent that sends no version is rejected.
    if( ( ( major = (Number)reply.get("vmaj") ) == null ) ||
        ( ( minor = (Number)reply.get("vmin") ) == null ) ||
        ( ( update = (Number)reply.get("vupd") ) == null ) ) {
      major = new Integer( 5 );
      minor = new Integer( 0 );
      update = new Integer( 0 );
    }

    _rvaTport._rvaMajor = major.intValue();
    _rvaTport._rvaMinor = minor.intValue();
    _rvaTport._rvaUpdate = update.intValue();

    if( _rvaTport._rvaMajor < 6 ) {
      destroy();
      throw new TibrvException( "Must use TIB/Rendezvous Agent Version 6.0 or later", 22 );
    }

    if( ( obj = (Object)reply.get("inbox") ) == null ||
        !( obj instanceof String ) ) {
      destroy();
      throw new TibrvException( "RVA error: inbox not sent by RVA", 906 );
    }
    _rvaTport._inbox = (String)obj;

    if( ( obj = (Object)reply.get("clntid") ) == null ||
        !( obj instanceof byte[] ) ) {
      throw new TibrvException( wrongReply, 906 );
    }
    clientId = (byte[])obj;

    if( ( obj = (Object)reply.get("clntndx") ) == null ||
        !( obj instanceof byte[] ) ) {
      throw new TibrvException( wrongReply, 906 );
    }
    clientIndex = (byte[])obj;

    if( ( obj = (Object)reply.get("clntrvaip") ) == null ||
        !( obj instanceof byte[] ) ) {
      throw new TibrvException( wrongReply, 906 );
    }
    rvaip = (byte[])obj;

    if( ( obj = (Object)reply.get("clnttme") ) == null ||
        !( obj instanceof byte[] ) ) {
      throw new TibrvException( wrongReply, 906 );
    }
    timestamp = (byte[])obj;

    // clntport is optional: an absent field or a value of 0 keeps the configured port, and any
    // other number replaces it for all later URLs.
    if( ( obj = (Object)reply.get("clntport") ) != null ) {
      if( !( obj instanceof Number ) )
        throw new TibrvException( wrongReply, 906 );
      int i = ((Number)obj).intValue();
      if( i != 0 ) port = i;
    }
  }

  /******************************************************************
   * private void destroy()
   ******************************************************************/
  private final void destroy()
  {
    destroy( true );
  }

  /******************************************************************
   * void destroy( boolean blocking )
   *  Shut down connection to RVA and do cleaning
   ******************************************************************/
  public void destroy( boolean blocking )
  {
    // Both overloads end here; cleanup stops both helper threads and marks the connection invalid.
    cleanup();
  }

  /******************************************************************
   * void sendToRva( TibrvMsg )
   * Send message to RVA
   ******************************************************************/
  public void sendToRva( TibrvMsg msg )
    throws TibrvException
  {
    enqueue( msg );
  }

  /******************************************************************
   * TibrvImplWaiter sendRvaRequest( msg )
   * Send synchronous message, returns a waiter holding the reply
   ******************************************************************/
  public TibrvImplWaiter sendRvaRequest( TibrvMsg msg )
    throws TibrvException
  {
    return enqueueStatus( msg );
  }

  /******************************************************************
   * Object enqueue( TibrvMsg msg )
   * Add a msg to the HTTP send queue, blocking call
   * If any errors, return an exception with error status returned by
   *                RVA
   ******************************************************************/
  Object enqueue( TibrvMsg msg )
    throws TibrvException
  {
    // Lets other threads, such as the requestor, run before this caller blocks on its request.
    Thread.yield();

    TibrvMsg reply = null;
    try {
      int timeout = requestTimeout;
      reply = sendRequest( msg, timeout );
    } catch( TibrvException e ) {
      // A failed request whose mtype is "T" is treated as success and returns null; a failure of
      // any other type is thrown.
      String mtype = (String)msg.get( "mtype" );
      if( mtype != null && mtype.equals( "T" ) ) return null;
      throw e;
    }

    Object objStatus = reply.get( "sts" );
    if( objStatus == null ||
        !( objStatus instanceof Number ) ) {
      throw new TibrvException( wrongReply, 906 );
    }

    // Status 0 returns the reply's txt field, which may be a non-String object. A nonzero status
    // with String text is thrown using that text and that status as the error code.
    int status = ((Number)objStatus).intValue();
    Object text = reply.get( "txt" );
    if( text == null ) {
      throw new TibrvException( wrongReply, 906 );
    }
    else if( status == 0 )
      return text;

    if( text instanceof String )
      throw new TibrvException( (String)text, status );
    else
      throw new TibrvException( wrongReply, 906 );
  }

  /******************************************************************
   * Return status msg using waiter
   ******************************************************************/
  protected final TibrvImplWaiter enqueueStatus( TibrvMsg msg )
    throws TibrvException
  {
    Thread.yield();

    // The waiter is filled before it is returned, so callers get a reply that is already complete:
    // a message whose "ret" field holds enqueue's result.
    TibrvImplWaiter waiter = (TibrvImplWaiter)new TibrvImplWaiter();
    Object ret = null;
    try {
      ret = enqueue( msg );
    } catch( TibrvException e ) {
      waiter.setReply( null );
      throw e;
    }

    TibrvMsg reply = new TibrvMsg();
    reply.add( "ret", ret );
    waiter.setReply( reply );
    return waiter;
  }

  /******************************************************************
   * protected TibrvMsg sendRequest( TibrvMsg msg, int timeout )
   *                          throws TibrvException
   *
   * Synchronously make a http request, returns the reply
   ******************************************************************/
  protected TibrvMsg sendRequest( TibrvMsg msg, int timeout )
    throws TibrvException
  {
    // The request is built outside the lock; only the validity check, the requestor creation and
    // the queue post need to be synchronized on this object.
    TibrvImplHttpRequest request = new TibrvImplHttpRequest( msg );

    synchronized(this) {
      if( !valid ) throw new TibrvException( 2 );

      if( _requestor == null ) {
        _requestor = new TibrvImplHttpReqThread( this );
        Thread.yield();
      }

      // post it to the shared queue
      _requestor.postRequest( request );
    }

    synchronized( request ) {
      // wait on the request until the requestor thread marks it ready
      try {
        // The ready test under the request's lock keeps the wait from starting after the requestor
        // has already finished and notified, which would stall for the full timeout.
        if( !request.ready ) request.wait( timeout );
      } catch( InterruptedException e ) {
        throw new TibrvException( "Request failed", 908, e );
      }
    }

    // cleanup can run while this thread waits, so validity is checked again before any result is
    // used.
    if( !valid ) throw new TibrvException( 2 );

    if( request.error == HTTP_REPLY_OK )
      return request.replyMsg;

    if( request.error == HTTP_REPLY_EXCEPTION )
      throw new TibrvException( "Request failed", 908, request.exception );

    // Any error value other than OK or EXCEPTION is handled as a timeout. The requestor thread is
    // dropped so that a later request starts a fresh one.
    closeRequestor();
    throw new TibrvException( "Request timed out", 908 );
  }

  /******************************************************************
   * boolean openHttpPipe( TibrvImplHttpPipeThread hrpt )
   *
   *  The main body of the http pipe thread, open the initial pipe(s)
   *  to the RVA, and then wait for delivery.
   ******************************************************************/
  boolean openHttpPipe( TibrvImplHttpPipeThread hrpt ) {
    // Counts failed opens. The first quick failure is retried; the second marks the connection
    // invalid and tells the transport it has disconnected.
    int   count = 0;

    try {
      while ( true ) {

        boolean opened = openInputPipeImpl();

        // A pipe thread closed by closePipe stops at once, without retrying or reporting a
        // disconnect.
        if( !hrpt.valid ) return false;

        if( opened ) return true;

        if( ++count < 2 ) continue;

        valid = false;
        _rvaTport.onDisconnected( null );
        return false;
      }
    } catch( TibrvException e ) {
      valid = false;
      return false;
    } catch( java.lang.NullPointerException e1 ) {
      valid = false;
      return false;
    } catch( Exception e2 ) {
      valid = false;
      return false;
    }
  }

  private void connectEx( URLConnection connection )
    throws IOException
  {
    // Only when bit 0x1000 of the transport's HTTP mode is set is the enablePrivilege call made by
    // reflection, before connecting. Any error from it is ignored after it is recorded in
    // netscapeSecurityFailed.
    if( ( _rvaTport._httpMode & 0x1000 ) != 0 &&
        !netscapeSecurityFailed ) {

      try {
        Class pm = Class.forName( "netscape.security.PrivilegeManager" );
        Class[] cArg = { stringClass == null ?
          (stringClass = loadClass( "java.lang.String" )) : stringClass };
        Method m = pm.getMethod( "enablePrivilege", cArg );
        Object[] arg = { new String( "UniversalConnect" ) };
        m.invoke( null, arg );
      } catch( Throwable e ) {
        netscapeSecurityFailed = true;
      }
    }

    if( connection != null ) connection.connect();
  }

  /******************************************************************
   * boolean openInputPipeImpl()
   *
   *   Create Http connection for input pipe and start processing msg
   ******************************************************************/
  boolean openInputPipeImpl()
    throws TibrvException
  {
    long received = 0;
    DataInputStream input = null;

    TibrvMsg msg = buildRequestMsg();
    // mtype "E" marks this request as the input pipe; the reply stays open and carries a stream of
    // framed messages.
    msg.add( "mtype", "E" );
    ConnectData data = buildUrlConnection( msg );
    TibrvMsg headerMsg = null;

    long startTime = System.currentTimeMillis();

    try {

      // A body that is too large for the URL is written before connecting, the same way
      // executeHttpRequest does.
      if ( data.output != null ) {
        data.connection.setDoOutput(true);

        // Request is too long to be included in a normal GET URL
        DataOutputStream output = new DataOutputStream( data.connection.getOutputStream() );
        output.write( data.output );
        output.flush();
        output.close();
        Thread.yield();
      }

      connectEx( data.connection );
      input = new DataInputStream( data.connection.getInputStream() );

      // The loop only ends when readMessage throws, for example at the end of the stream or on a
      // bad magic value; that exception ends the pipe normally.
      while (true) {
        TibrvMsg response = readMessage( input );
        received++;

        // Whatever arrives after a header, even a null from a frame too short to hold a message,
        // is dispatched as that header's body.
        if( headerMsg != null ) {
          // This message is the message following a Header message
          _rvaTport.dispatch( headerMsg, response );
          response = headerMsg = null;
          continue;
        }

        String type = response == null ? null : (String)response.get( "mtype" );
        if( type == null ) continue;
	if( type.equals( "H" ) ) {
          // Cache the header until the message it belongs to arrives
          headerMsg = response;

        } else if( type.equals( "V" ) ) {
          _rvaTport.dispatchStatus( response );

        } else if( type.equals( "A" ) ) {
          _rvaTport.dispatch( response, null );	
        }
      }
    } catch( TibrvException e ) {
      // pipe closed or failed, fall through to cleanup
    } catch( IOException e ) {}

    try { if( input != null ) input.close(); } catch( Exception ee ) {}

    // A pipe that closed within MIN_PIPE_WAIT with nothing received returns false, so openHttpPipe
    // counts it as a failed open. A longer-lived or productive pipe returns true.
    if( (System.currentTimeMillis()-startTime)<MIN_PIPE_WAIT && (received ==0) ) return false;
    return true;
  } 

  /******************************************************************
   * Method:      TibrvMsg executeHttpRequest( TibrvMsg msg )
   *
   * message to be executed
   *
   ******************************************************************/
  TibrvMsg executeHttpRequest( TibrvMsg msg )
    throws TibrvException
  {
    // Omit client info on the initialize request.
    String typeStr = (String)msg.get( "mtype" );
    // Client info is added to every message except the init message ("I"), messages with no mtype,
    // and messages that already carry a clntid.
    if( typeStr != null &&
        !typeStr.equals( "I" ) &&
        msg.get( "clntid" ) == null ) { // check if it's been added already
      addClientInfo( msg );
    }

    ConnectData data = buildUrlConnection( msg );
    String errorMessage = null;
    Exception errorExc = null;

    // Send the request body if it does not fit in the URL
    if ( data.output != null ) {
      try {
        data.connection.setDoOutput(true);
        // Request is too long to be included in a normal GET URL
        DataOutputStream output = new DataOutputStream( data.connection.getOutputStream() );
        output.write( data.output );
        output.flush();
        output.close();
      } catch ( IOException e ) {
        // A write failure is thrown at once; it is not collected with the read errors below.
        throw new TibrvException( "Error writing data into " + data, 908 );
      }
    }

    // Connect and read the reply message from RVA
    TibrvMsg response = null;
    try {
      connectEx( data.connection );

      DataInputStream input = new DataInputStream( data.connection.getInputStream() );
      response = readMessage( input );
      input.close();

    } catch( EOFException e1 ) {
      errorExc = e1;
      errorMessage = "EOFException reading response from the server";

    } catch( IOException e2 ) {
      errorExc = e2;
      errorMessage = "IOException reading response from  the server";

    } catch( TibrvException e4 ) {
      errorExc = e4;
      errorMessage = "Error occurred connecting to the server";

    } catch( Exception e3 ) {
      errorExc = e3;
      errorMessage = "Error reading TibrvMsg response from the server";
    }

    // Each read failure is wrapped in a single TibrvException with code 908, and the message text
    // names the kind of failure.
    if( errorMessage != null ) {
      throw new TibrvException( errorMessage, 908, errorExc );
    }

    return response;
  }

  /******************************************************************
   * Clean up function
   ******************************************************************/
  synchronized void cleanup()
  {
    // The requestor is closed first and valid is cleared last, all under this object's lock, which
    // sendRequest also takes for its validity check.
    closeRequestor();
    closePipe();
    valid = false;
  }

  synchronized void closePipe()
  {
    if( _pipeThread != null ) {
      // The thread's own valid flag is cleared before the interrupt, so openHttpPipe sees it after
      // its current open returns.
      _pipeThread.valid = false;
      _pipeThread.interrupt();
      _pipeThread = null;
    }
  }

  synchronized void closeRequestor()
  {
    if( _requestor != null ) {
      _requestor.valid = false;
      _requestor.interrupt();
      _requestor = null;
    }
  }

  private Vector getNetscapeSecurity()
  {
    try {
      Class pm = Class.forName( "netscape.security.PrivilegeManager" );
      Class[] cArg = { stringClass == null ?
        (stringClass = loadClass( "java.lang.String" )) : stringClass };
      Method m = pm.getMethod( "enablePrivilege", cArg );
      Object[] arg = { new String( "UniversalConnect" ) };
      Vector ret = new Vector();
      ret.addElement( m );
      ret.addElement( arg );
      return ret;
    } catch( Throwable e ) {
      return null;
    }
  }

  private void ens()
  {
    try {
      Class pm = Class.forName( "netscape.security.PrivilegeManager" );
      Class[] cArg = { stringClass == null ?
        (stringClass = loadClass( "java.lang.String" )) : stringClass };
      Method m = pm.getMethod( "enablePrivilege", cArg );
      Object[] arg = { new String( "UniversalConnect" ) };
      m.invoke( null, arg );
    } catch( Throwable e ) {
    }
  }

  /******************************************************************
   * Method:      ConnectData buildUrlConnection( TibrvMsg msg )
   *
   * Build an URLConnection for a request; short requests are encoded
   * in the URL, longer ones are kept as output to be posted
   *
   ******************************************************************/
  ConnectData buildUrlConnection( TibrvMsg msg )
    throws TibrvException
  {
    String urlString, urlPrefix;
    ConnectData data = new ConnectData();

    // Need to pass through a URL
    urlString = "http://" + hostName + ":" + port + "/";

    // Serialize the request message
    byte[] bytes = msg.getAsBytes();
    // Requests under 600 bytes become a GET query: the text form is about 4/3 the byte length plus
    // one header symbol. A 600-byte request would need 801 characters, so it is posted instead.
    if( bytes.length < MAX_URL_BYTES ) {
      // Create a GET url
      char[] request = bytesToChars( bytes );
      String requestString = new String( request );
      urlPrefix = urlString + "?";
      urlString = urlPrefix + requestString;
      data.output = null;
    } else {
      // Create a POST url
      data.output = bytes;
    }

    try {
      URL url = new URL(urlString);
      URLConnection httpConnection = url.openConnection();
      // Caching is turned off so that repeated requests, and each pipe request, always reach the
      // agent.
      httpConnection.setDefaultUseCaches( false );
      httpConnection.setUseCaches( false );
      httpConnection.setAllowUserInteraction(false);
      httpConnection.setDoInput(true);
      data.connection = httpConnection;

      return data;

    } catch ( MalformedURLException exception ) {
      throw new TibrvException( "Could not connect to " + data, 908, exception );

    } catch( IOException e1 ) {
      throw new TibrvException( "Could not connect to " + data, 908, e1 );

    } catch( Exception e2 ) {
      throw new TibrvException( "Could not connect to " + data, 908, e2 );
    }
  }

  /******************************************************************
   *TibrvMsg readMessage(input_stream)
   ******************************************************************/
   TibrvMsg readMessage( DataInputStream input )
     throws EOFException, IOException, TibrvException
   {
     // Size of the frame header: a 4-byte total length, which includes these 8 bytes, followed by
     // a 4-byte magic value.
     int mysize = 8;

     int lengthM = input.readInt();
     int magicM  = input.readInt();
     if( magicM != -1722421590 ) {
       System.err.println( "HttpRead: invalid MAGIC in the message" );
       throw new java.io.IOException();
     }

     int bodyLength = lengthM - mysize;
     // A length of 8 or less, including a negative one, yields null instead of a message.
     if( bodyLength <= 0 ) return null;

     // The header is already consumed, so the body is read into offset 8 onward. The length and
     // magic are then written back, because TibrvMsg is built from the complete frame.
     byte[] bytes = readBody( input, lengthM, mysize );
     TibrvMsg.intToBytes( lengthM, bytes, 0 );
     TibrvMsg.intToBytes( magicM, bytes, 4 );

     TibrvMsg msg = new TibrvMsg( bytes );
     return msg;
   }

  /******************************************************************
   * byte[] readBody( input, total, offset )
   *  Read message bytes from offset up to total, growing the buffer
   *  as the data arrives
   ******************************************************************/
  private static byte[] readBody( DataInputStream input, int total, int offset )
    throws IOException
  {
    // The buffer starts at no more than 64 KiB past the offset and doubles as needed, capped at
    // total. For total 100000, it starts at 65544 bytes and grows once to 100000.
    byte[] buf = new byte[(int)Math.min( (long)total, (long)offset + 65536 )];
    int pos = offset;
    while( pos < total ) {
      if( pos == buf.length ) {
        byte[] bigger = new byte[(int)Math.min( (long)total, (long)buf.length * 2 )];
        System.arraycopy( buf, 0, bigger, 0, pos );
        buf = bigger;
      }
      int n = input.read( buf, pos, buf.length - pos );
      // Ending the stream before total bytes arrive is an error; a partial message is never
      // returned.
      if( n < 0 ) throw new EOFException();
      pos += n;
    }
    return buf;
  }

  /******************************************************************
   *TibrvMsg buildRequestMsg()
   ******************************************************************/
  TibrvMsg buildRequestMsg()
    throws TibrvException
  {
    TibrvMsg msg = new TibrvMsg();
    addClientInfo( msg );
    return msg;
  }

  void addClientInfo( TibrvMsg msg )
    throws TibrvException
  {
    msg.add( "clntid"    , clientId );
    msg.add( "clntndx"   , clientIndex );
    msg.add( "clntrvaip" , rvaip );
    msg.add( "clnttme"   , timestamp );
  }

  /******************************************************************
   *char[] bytesToChars( byte[] bytes )
   ******************************************************************/
  char[] bytesToChars(byte[] bytes) {
    int length = bytes.length;
    // remainder is the number of zero bytes needed to reach a multiple of 3, and it is stored as
    // the first symbol. For 4 bytes: remainder 2, n = 8, a 9-character buffer starting with '2'.
    int remainder = (length % 3) == 0 ? 0 : 3 - (length % 3);
    int n = ((length + remainder) / 3)*4;

    boolean addLast = (length % 3) != 0;
    char[] cbuffer = null;

    cbuffer = new char[n+1];
    cbuffer[0] = codesymbols.charAt(remainder);

    int i = 0;
    // Each complete 3-byte group becomes 4 symbols, starting after the header symbol. For 4 bytes,
    // one group fills positions 1 to 4 and i ends at 1.
    for ( i = 0; i < length/3; i++  ) {
      encode(cbuffer, 1+4*i, bytes, i*3);
    }
    // The last partial group is copied into a zero-padded 3-byte buffer and encoded in full. With
    // 4 input bytes, byte 3 plus two zeros fill positions 5 to 8.
    if (addLast) {
      byte[] buf2 =  new byte[3];
      for (int j=0; j<3-remainder; j++) {
        buf2[j]=bytes[i*3+j];
      }
      // pad the rest with zeros
      for (int j=3-remainder; j<3; j++) {
        buf2[j]=0;
      }
      encode(cbuffer, 1+i*4, buf2, 0);
    }
    return cbuffer;
  }

  void encode( char[] cbuffer, int index,
              byte[] bytes, int pos ) {
    // Splits 24 bits into four 6-bit indexes; the masks remove the sign extension of negative
    // bytes. Example: bytes 0x01, 0x02, 0x03 give indexes 0, 16, 8, 3, which encode to "0g83".
    int byte1 =  (bytes[pos] >>2) & 0x3f;
    cbuffer[index] = codesymbols.charAt(byte1);

    int byte21 = (bytes[pos] <<4) & 0x30;
    int byte22 = (bytes[pos+1] >>4) & 0x0f;
    int byte2= byte21 | byte22;

    cbuffer[index+1] = codesymbols.charAt(byte2);

    // third character
    byte21 = (bytes[pos+1] <<2) & 0x3c;
    byte22 = (bytes[pos+2] >>6) & 0x03;
    byte2= byte21 | byte22;
    cbuffer[index+2] = codesymbols.charAt(byte2);
    // fourth character
    cbuffer[index+3] = codesymbols.charAt(bytes[pos+2] & 0x3f);
  }

  static Class stringClass; // cached java.lang.String class

  /**
   * Turns ClassNotFoundException into an unchecked NoClassDefFoundError that keeps the original
   * cause.
   */
  static Class loadClass( String className ) {
    try {
      return Class.forName( className );
    } catch( ClassNotFoundException e ) {
      NoClassDefFoundError error = new NoClassDefFoundError();
      error.initCause(e);
      throw error;
    }
  }
}
