/*
 * Connects a transport to the Rendezvous agent over a direct TCP socket and carries framed
 * messages both ways. connect opens the socket, starts this object as a reader thread, and sends
 * an init message. It then checks the reply's status, version and inbox before success is
 * reported. Outgoing messages go through sendToRva, and requests carry a "mid" taken from a
 * TibrvImplWaiter so replies can be matched. The reader thread in run passes each incoming frame
 * to the transport's dispatch until an IOException or destroy stops it.
 */
package com.tibco.tibrv;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

class TibrvImplRvaDirect
    implements TibrvImplRvaConnect, Runnable, TibrvImplConst
{
  private TibrvImplTPortRva _rvaTport;
  Socket      _socket;
  /**
   * Static, so socket creation is serialized across every instance.
   */
  static Object _socketSync = new Object();

  DataInputStream _inStream;
  DataOutputStream _outStream;

  Thread _dispatcher;

  TibrvImplWaiter _initWaiter;

  TibrvImplRvaDirect(TibrvImplTPortRva rvatport)
  {
    _rvaTport = rvatport;
  }

  private void destroy()
  {
      destroy(true);
  }

  public void destroy(boolean blocking)
  {
    synchronized (this) {
        // Closing the socket first makes a blocked read in the reader thread fail; the interrupt
        // sets the flag that run checks.
        try { if (_socket != null) _socket.close(); _socket = null; } catch (Exception ex) {}
        if (_dispatcher != null) _dispatcher.interrupt();
        Thread.yield();
        _dispatcher = null;
        try { _inStream.close(); _inStream = null; } catch (Exception ex) {}
        try { _outStream.close(); _outStream = null; } catch(Exception ex) {}
    }
  }

  public TibrvException connect()
    throws TibrvException
  {
    String hostName = _rvaTport._hostName;
    int    port = _rvaTport._port;
    TibrvException exception = null;

    try
    {
      synchronized (_socketSync) {
        _socket = new Socket(hostName, port);
        _socket.setTcpNoDelay(true);
      }

      _inStream = new DataInputStream(_socket.getInputStream());
      // Output is buffered in 1024-byte blocks; sendToRva flushes after each message so nothing
      // sits in the buffer.
      _outStream = new DataOutputStream(new BufferedOutputStream(_socket.getOutputStream(), 1024));
    }
    catch (UnknownHostException ex)
    {
      exception = new TibrvException("Could not find host "+hostName, 1, ex);
    }
    catch (IOException ex)
    {
      exception = new TibrvException("Could not connect to TIB/Rendezvous Agent on "+hostName+":"+port, 905, ex);
    }
    catch (Exception ex)
    {
      exception = new TibrvException("Could not connect to TIB/Rendezvous Agent on "+hostName+":"+port, 905, ex);
    }
    // Failures to open the socket are returned to the caller, while later handshake failures are
    // thrown.
    if (exception != null) return exception;

    // The reader must be running before the init message is sent, or its reply would never be
    // read.
    _dispatcher = new Thread(this);
    _dispatcher.start();
    Thread.yield();

    TibrvMsg initMsg = TibrvImplTPortRva.buildInitMsg();

    TibrvMsg msg = getInitReply(initMsg, 30000);
    // A null reply means no answer in time, or the reader hit an IOException and released the
    // waiter with null.
    if (msg == null)
    {
      destroy();
      throw new TibrvException("No reply to init message", 905);
    }

    if (((Number)msg.get("sts")).intValue() != 0)
    {
      destroy();
      throw new TibrvException("RVA error: "+(String)msg.get("txt"), 906);
    }

    // check to make sure fields are here
    Object obj = msg.get("sts");
    if (obj == null || !(obj instanceof Number))
    {
      throw new TibrvException("Invalid response from agent", 906);
    }
    if (((Number)obj).intValue() != 0)
    {
      throw new TibrvException("rva: "+(String)initMsg.get("txt"), 906);
    }

    // If any version field is missing, the agent is treated as 5.0.0, which the check below then
    // rejects.
    Number vmaj, vmin, vupd;
    if ((vmaj = (Number)msg.get("vmaj")) != null &&
        (vmin = (Number)msg.get("vmin")) != null &&
        (vupd = (Number)msg.get("vupd")) != null)
    {
      _rvaTport._rvaMajor = vmaj.intValue();
      _rvaTport._rvaMinor = vmin.intValue();
      _rvaTport._rvaUpdate = vupd.intValue();
    }
    else
    {
      _rvaTport._rvaMajor = 5;
      _rvaTport._rvaMinor = 0;
      _rvaTport._rvaUpdate = 0;
    }
    if (_rvaTport._rvaMajor < 6)
    {
      destroy();
      throw new TibrvException("Must use TIB/Rendezvous Agent Version 6.0 or later", 22);
    }

    // A String inbox is required; storing it and returning null signals a successful connect.
    obj = msg.get("inbox");
    if (obj != null && (obj instanceof String))
    {
      _rvaTport._inbox = (String)obj;
      return null;
    }
    destroy();
    throw new TibrvException("RVA error: inbox not sent by RVA", 906);
  }

  public void sendToRva(TibrvMsg msg)
    throws TibrvException
  {
     // Holding this monitor keeps each message's bytes contiguous on the stream and excludes a
     // concurrent destroy.
     synchronized (this) {
      if (_socket == null)
          throw new TibrvException(4);
      Exception   exp = null;
      try {
          TibrvImplMsgBuffer buffer = (TibrvImplMsgBuffer)msg.getAsBytesRaw();
          // Only bytes 0 through offset of the raw buffer form the encoded message.
          _outStream.write(buffer.bytes, 0, buffer.offset);
          _outStream.flush();
      }catch (IOException ioex)
      {
          // An I/O failure reports the disconnect to the transport before it is rethrown as code
          // 907.
          _rvaTport.onDisconnected(ioex);
          exp = ioex;
      }catch (Exception ex)
      {
          ex.printStackTrace();
          exp = ex;
      }
      if (exp != null)
          throw new TibrvException(907, exp);
      return;
    }
  }

  public TibrvMsg getInitReply(TibrvMsg msg, int replyTimeoutSeconds)
    throws TibrvException
  {
    TibrvMsg reply;
    _initWaiter = new TibrvImplWaiter();
    // mploy=1 and an mid from the waiter's id let the reader match the agent's reply to this
    // waiter.
    msg.add("mploy", 1);
    msg.add("mid", TibrvImplTPortRva.getIdObject(_initWaiter.getId()));

    try
    {
      sendToRva(msg);
    }
    catch (TibrvException ex)
    {
      _initWaiter.destroy();
      _initWaiter = null;
      throw ex;
    }
    reply = _initWaiter.getReply(replyTimeoutSeconds);
    _initWaiter.destroy();
    _initWaiter = null;

    // A socket cleared by destroy during the wait turns any outcome into error code 2.
    if (_socket == null) throw new TibrvException(2);
    return reply;
  }

  /**
   * Returns the waiter to the caller, which waits for the reply; if the send fails, the waiter is
   * destroyed first.
   */
  public TibrvImplWaiter sendRvaRequest(TibrvMsg msg)
    throws TibrvException
  {
      synchronized (this) {
      if (_socket == null) throw new TibrvException(2);

      TibrvImplWaiter waiter = new TibrvImplWaiter();

      msg.add("mploy", 1);
      msg.add("mid", TibrvImplTPortRva.getIdObject(waiter.getId()));
      try
       {
           sendToRva(msg);
       }catch (TibrvException ex)
       {
           waiter.destroy();
           throw ex;
       }
       return waiter;
   }
  }

  // -------------------------------------------------------------------------
  // Rendezvous agent direct connection read thread functionality
  // -------------------------------------------------------------------------

  public final void run()
  {
      boolean running = true;
      while (running)
      {
          try
          {
            // Interruption is checked both before and after the blocking read, so destroy stops
            // the loop once the read returns.
            if (Thread.currentThread().isInterrupted())
                break;
            TibrvMsg msg = readMessage();
            if (Thread.currentThread().isInterrupted())
                break;
            if ((_inStream == null) || (_socket == null))
                break;
            if (msg != null)
            {
                _rvaTport.dispatch(null, msg);
            }
          }
          catch (IOException ex)
          {
              // An IOException ends the thread; it first releases a pending init wait with null
              // and then reports the disconnect.
              if (_initWaiter != null) _initWaiter.setReply(null);
              _rvaTport.onDisconnected(ex);
              running = false;
          }catch (NullPointerException ex)
          {
              ex.printStackTrace();
          }catch (TibrvException tex)
          {
              tex.printStackTrace();
          }
      }
  }

  /**
   * Each frame starts with a 4-byte length that counts the 8-byte header, followed by a 4-byte
   * magic value. A wrong magic throws IOException, which ends the reader. A frame of length 40 has
   * 32 body bytes read at offset 8.
   */
  private TibrvMsg readMessage()
      throws IOException, TibrvException
  {
    DataInputStream inStream = _inStream;
    if ((inStream == null) || (_socket == null))
        return null;

    int msglen;
    int magic;

    msglen = inStream.readInt();
    magic = inStream.readInt();
    if (magic != -1722421590)
    {
        System.out.println("DirectRead: invalid MAGIC in the message");
        throw new IOException();
    }

    // Frames with no body yield null, which run skips.
    if ((msglen - 8) <= 0)
        return null;
    byte[] msgbuf = new byte[msglen];
    inStream.readFully(msgbuf, 8, msglen - 8);

    TibrvMsg msg;
    // The header is written back into the first 8 bytes so TibrvMsg receives the whole frame.
    TibrvMsg.intToBytes(msglen, msgbuf, 0);
    TibrvMsg.intToBytes(magic, msgbuf, 4);
    msg = new TibrvMsg(msgbuf);
    return msg;
  }
}
