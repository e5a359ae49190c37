/*
 * Wraps a native transport handle and passes each transport operation to a native method,
 * converting strings to byte arrays with TibrvMsg.defStringToBytes. The handle comes from create
 * for the "rvd" and "proc" types, or from createConnectVc or createAcceptVc for "vc"; it stays 0
 * otherwise. destroy releases the handle, and finalize does so too for "rvd" transports still
 * holding one. Operations limited to one type do nothing for the other types.
 */
package com.tibco.tibrv;

/*=================================================================
 * class TibrvImplTPortC
 *===============================================================
 */
class TibrvImplTPortC implements TibrvImplTPort {

  /**
   * The native transport handle; 0 means none has been created, or destroy has already run.
   */
  protected int _handle = 0;
  private TibrvTransport _parent = null;
  private String _type = null;

  /**************************************************************
   *  Constructor
   **************************************************************/
  protected TibrvImplTPortC () {}

  /**************************************************************
   *  Create a RVC internal implementation Transport object
   **************************************************************/
  public void create( TibrvTransport parent, Object[] params )
    throws TibrvException
  {
    _parent = parent;
    // params[3] is the transport type, and it decides which methods act natively. params[0] to [4]
    // are passed to natCreate in that order.
    _type = (String)params[3];
    // The native transport is created only for "rvd" and "proc". Other types, such as "vc", keep
    // handle 0 until one of the virtual-circuit methods sets it.
    if ( _type != null && ( _type.equals( "rvd" ) || _type.equals( "proc" ) ) )
      {
        _handle = natCreate(
                            TibrvMsg.defStringToBytes( (String)params[0] ),
                            TibrvMsg.defStringToBytes( (String)params[1] ),
                            TibrvMsg.defStringToBytes( (String)params[2] ),
                            TibrvMsg.defStringToBytes( (String)params[3] ),
                            TibrvMsg.defStringToBytes( (String)params[4] )
                            );
      }
  }

  /**************************************************************
   *  Return false (this is not an RVA Tport)
   **************************************************************/
  public boolean isRva()
  {
    return false;
  }

  /**************************************************************
   *  destroy the transport object
   **************************************************************/
  public void destroy()
  {
    int handle = _handle;
    // The field is cleared before the native call, so finalize will not destroy the same handle
    // again. Native errors are ignored.
    _handle = 0;
    try {
      natDestroy( handle );
    } catch(TibrvException e) {}
  }

  /**************************************************************
   *  set transport description
   **************************************************************/
  public void setDescription( String desc )
    throws TibrvException
  {
    natSetDescription( _handle, TibrvMsg.defStringToBytes( desc ) );
  }

  /**************************************************************
   *  Send a message
   **************************************************************/
  public void send( TibrvMsg msg )
    throws TibrvException
  {
    byte[] b = msg.getAsBytes();
    // The length is passed along with the serialized bytes, and both the send and reply subjects
    // go to the native side as byte arrays.
    natSend( _handle,
             b,
             b.length,
             msg.getSendSubjectAsBytes(),
             msg.getReplySubjectAsBytes() );
  }

  /**************************************************************
   *  Send a request message
   **************************************************************/
  public TibrvMsg sendRequest( TibrvMsg msg, double timeout )
    throws TibrvException
  {
    byte[] b = msg.getAsBytes();
    // The native side blocks for up to timeout and builds the reply TibrvMsg itself; the message's
    // reply subject is not passed.
    return natSendRequest( _handle,
                           b,
                           b.length,
                           msg.getSendSubjectAsBytes(),
                           timeout );
  }

  /**************************************************************
   *  Send a reply message
   **************************************************************/
  public void sendReply( TibrvMsg msg, TibrvMsg request )
    throws TibrvException
  {
    // Send to the reply subject of the request
    msg.setSendSubject( request.getReplySubject() );
    // Now send this message "normally"
    send( msg );
    return;
  }

  /**************************************************************
   *  Generate a unique reply subject
   **************************************************************/
  public String createInbox()
    throws TibrvException
  {
    byte[] inbox = natCreateInbox( _handle );
    return TibrvImplMsgBuffer.stringFromBytes( inbox, 0, inbox.length, TibrvMsg.getStringEncoding() );
  }

  /**************************************************************
   *  create a listener
   **************************************************************/
  public void createListener( TibrvListener listener )
    throws TibrvException
  {
    try {
      // The listener's queue must be the native queue implementation and valid. A null queue, a
      // non-native queue or an invalid queue all end in TibrvException 62.
      TibrvImplQueue queue = (TibrvImplQueue)listener.getQueue()._impl;
      if ( listener.getQueue().isValid() ) {
        natCreateListener(
                          _handle,
                          (TibrvListener)listener,
                          (int)( ((TibrvImplQueueC)queue)._handle ),
                          TibrvMsg.defStringToBytes( listener.getSubject() ) );
	return;
      }
    } catch ( NullPointerException e ) {
    } catch ( ClassCastException ee ) {
    }
    throw new TibrvException( 62 );
  }

  /**************************************************************
   *   destroy a listener
   **************************************************************/
  public void destroyListener( TibrvListener listener, int handle )
  {
    try {
      natDestroyListener( _handle, listener, handle );
    } catch( TibrvException e ) {
      // errors are ignored
    }
  }

  /**************************************************************
   *   If automatically created, destroy the object
   **************************************************************/
  protected void finalize () throws Throwable {
    // Only "rvd" transports whose handle is still nonzero are released here; destroy clears the
    // handle, so an explicit destroy prevents a second release.
    if ( _handle != 0 && _type != null && _type.equals( "rvd" ) )
      {
	try {
	  natDestroy( _handle );
	} catch ( Throwable t ) {
          // just ignore errors at finalize time.
	}
      }
  }

  /**************************************************************
   *  set batch mode (rvd transports only)
   **************************************************************/
  public void setBatchMode( int sendMode )
    throws TibrvException
  {
    // Batch mode applies only to "rvd" transports; for any other type the call silently does
    // nothing.
    if ( _type != null && _type.equals( "rvd" ) ) natSetBatchMode( _handle, sendMode );
    return;
  }

  /**************************************************************
   *  create the connecting side of a virtual circuit
   **************************************************************/
  public void createConnectVc( String vcSuffix, TibrvTransport parent )
    throws TibrvException
  {

    if ( _type != null && _type.equals( "vc" ) ) {
      // The parent must be a native transport, and its handle is what the new connecting circuit
      // is attached to.
      TibrvImplTPortC impl = (TibrvImplTPortC)parent._impl;
      _handle = natCreateConnectVc(
                                   TibrvMsg.defStringToBytes( vcSuffix ),
                                   impl._handle  );
    }
    return;
  }

  /**************************************************************
   *  create the accepting side of a virtual circuit; the first four
   *  returned bytes hold the handle, the rest the connect subject
   **************************************************************/
  public String createAcceptVc( TibrvTransport parent )
    throws TibrvException
  {
    if ( _type != null && _type.equals( "vc" ) ) {
      TibrvImplTPortC impl = (TibrvImplTPortC)parent._impl;
      byte[] bVcSuffix = natCreateAcceptVc( impl._handle );
      // The first four bytes form a big-endian handle, and the masks stop sign extension of
      // negative bytes. Bytes 0x00 0x00 0x01 0x02 give 258; a byte 0x80 at [3] adds 128, not -128.
      _handle  = (int)( (int)( bVcSuffix[0] << 24 ) & 0xFF000000 )
        |       (int)( (int)( bVcSuffix[1] << 16 ) & 0x00FF0000 )
        |       (int)( (int)( bVcSuffix[2] <<  8 ) & 0x0000FF00 )
        |       (int)( (int)( bVcSuffix[3]       ) & 0x000000FF );
      return TibrvImplMsgBuffer.stringFromBytes( bVcSuffix, 4, bVcSuffix.length-4, TibrvMsg.getStringEncoding() );
    }
    // Types other than "vc" get null and keep handle 0.
    return null;
  }

  /**************************************************************
   *  wait until the virtual circuit is connected
   **************************************************************/
  public void waitForVcConnection( double timeout )
    throws TibrvException
  {
    if ( _type != null && _type.equals( "vc" ) ) natWaitForVcConnection( _handle, timeout );
  }

  // native wrapper functions
  // constructor
  private native int natCreate( byte[] service, byte[] network, byte[] daemon, byte[] type, byte[] schema )
    throws TibrvException;
  // destructor (destroy transport object)
  private native void natDestroy( int handle )
    throws TibrvException;
  // set transport description
  private native void natSetDescription( int handle, byte[] desc )
    throws TibrvException;
  // asynchronous send
  private native void natSend( int handle, byte[] msg, int length, byte[] subject, byte[] reply )
    throws TibrvException;
  // Send a request and (blocking) wait for a reply
  private native TibrvMsg natSendRequest( int handle, byte[] msg, int length, byte[] subject, double timeout )
    throws TibrvException;
  // generate reply subject
  private native byte[] natCreateInbox( int handle )
    throws TibrvException;
  // create a listener
  private native void natCreateListener( int handle, TibrvListener listener, int queue, byte[] subject )
    throws TibrvException;
  // destroy this listener
  private native void natDestroyListener( int handle, TibrvListener listener, int vtid )
    throws TibrvException;
  // set batch mode
  private native void natSetBatchMode( int handle, int sendMode )
    throws TibrvException;
  // vc methods
  private native int  natCreateConnectVc( byte[] vcSuffix, int parent_handle )
    throws TibrvException;
  private native byte[] natCreateAcceptVc( int parent_handle )
    throws TibrvException;
  private native void natWaitForVcConnection( int handle, double timeout )
    throws TibrvException;
}
