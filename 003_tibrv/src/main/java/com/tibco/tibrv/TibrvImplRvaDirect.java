/*
 * Keeps a direct TCP link to a TIB/Rendezvous Agent. connect opens the socket and its streams,
 * starts a dispatcher thread that runs run, then sends an init message and checks the reply's
 * status, version and inbox, copying them into the transport. sendToRva writes messages out while
 * holding the object lock. Each request gets a waiter whose id is attached as "mid". The
 * dispatcher reads framed messages through readMessage and passes each to the transport's dispatch
 * until an IOException ends the loop; destroy closes the socket and streams and interrupts the
 * dispatcher.
 */
package com.tibco.tibrv;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;

//###################################################
//# class TibrvImplRvaDirect
//###################################################
class TibrvImplRvaDirect implements TibrvImplRvaConnect, Runnable, TibrvImplConst
{   
    private TibrvImplTPortRva   _rvaTport           = null;
    Socket                      _socket             = null;      // shared
    /**
     * Static, so socket creation is serialized across every instance, not just this one.
     */
    static Object               _socketSync         = new Object();
    DataInputStream             _inStream           = null;
    DataOutputStream            _outStream          = null;
    Thread                      _dispatcher         = null;
    /**
     * Non-null only while getInitReply waits; run uses it on a read failure to wake connect with a
     * null reply instead of leaving it to time out.
     */
    TibrvImplWaiter             _initWaiter         = null;

    TibrvImplRvaDirect(TibrvImplTPortRva rva)
    {
        _rvaTport = rva;
    }

    private void destroy()
    {
        destroy(true);
    }

    /**
     * Closing the socket first makes a dispatcher blocked in a read fail. A stream whose close
     * throws, or is already null, keeps its old field value, because the exception is swallowed
     * before the assignment.
     */
    public void destroy(boolean sendQuit)
    {
        synchronized(this) {
            try {
                if (_socket != null)
                    _socket.close();
                _socket = null;
            } catch (Exception e) {};
            if (_dispatcher != null)
                _dispatcher.interrupt();
            Thread.yield();
            _dispatcher = null;
            try {
                _inStream.close();
                _inStream = null;
            } catch (Exception e) {}
            try {
                _outStream.close();
                _outStream = null;
            } catch (Exception e) {}
        }
    }

    /**
     * Socket-level failures are returned as an exception object, not thrown. Failures after the
     * dispatcher has started are thrown, mostly after destroy.
     */
    public TibrvException connect() 
        throws TibrvException
    {
        TibrvException err = null;
        String host = _rvaTport._hostName;
        int port = _rvaTport._port;

        try {
            synchronized(_socketSync) {
                _socket = new Socket(host, port);
                _socket.setTcpNoDelay(true);
            }
            _inStream = new DataInputStream(_socket.getInputStream());               
            _outStream = new DataOutputStream(
                    new BufferedOutputStream(_socket.getOutputStream(), 1024));
        } catch (UnknownHostException e) {
            err = new TibrvException("Could not find host "+host,
                    1, e);
        } catch (IOException e) {
            err = new TibrvException("Could not connect to TIB/Rendezvous Agent on "+host+":"+port,
                    905, e);
        } catch (Exception e) {
            err = new TibrvException("Could not connect to TIB/Rendezvous Agent on "+host+":"+port,
                    905, e);
        }
        if (err != null)
            return err;

        // The dispatcher must be reading before the init message goes out, or its reply could not
        // be received.
        _dispatcher = new Thread(this);
        _dispatcher.start();
        Thread.yield();

        TibrvMsg init = TibrvImplTPortRva.buildInitMsg();
        // Waits up to 30000 ms; a null result means the wait timed out or the connection dropped
        // first.
        TibrvMsg initReply = getInitReply(init, 30000);
        if (initReply == null) {
            destroy();
            throw new TibrvException("No reply to init message", 905);
        }
        int sts = ((Number) initReply.get("sts")).intValue();
        if (sts != 0) {
            destroy();
            String text = (String) initReply.get("txt");
            throw new TibrvException("RVA error: "+text, 906);
        }

        Object o;
        Number maj, min, upd;
        if ( (o = initReply.get("sts")) == null || !(o instanceof Number))
            throw new TibrvException("Invalid response from agent", 906);
        if (((Number) o).intValue() != 0)
            throw new TibrvException("rva: "+(String) init.get("txt"), 906);

        // All three version fields must be present. Otherwise 5.0.0 is assumed, so a reply without
        // "vmaj" gets major 5 and is rejected below with code 22.
        if (    (maj = (Number) initReply.get("vmaj")) != null
            &&  (min = (Number) initReply.get("vmin")) != null
            &&  (upd = (Number) initReply.get("vupd")) != null   )
        {
            _rvaTport._rvaMajor = maj.intValue();
            _rvaTport._rvaMinor = min.intValue();
            _rvaTport._rvaUpdate = upd.intValue();
        }
        else {
            _rvaTport._rvaMajor = 5;
            _rvaTport._rvaMinor = 0;
            _rvaTport._rvaUpdate = 0;
        }
        if (_rvaTport._rvaMajor < 6) {
            destroy();
            throw new TibrvException("Must use TIB/Rendezvous Agent Version 6.0 or later",
               22);
        }

        // The agent-assigned inbox must be a String; it is stored on the transport for later use.
        if ( (o = initReply.get("inbox")) == null || !(o instanceof String)) {
            destroy();
            throw new TibrvException("RVA error: inbox not sent by RVA", 906);
        }
        _rvaTport._inbox = (String) o;

        return null;
    }

    public void sendToRva(TibrvMsg msg)
        throws TibrvException
    {
        // The lock keeps concurrent writers from interleaving frames and makes the null check
        // agree with destroy, which takes the same lock.
        synchronized(this) {
            if (_socket == null)
                throw new TibrvException(4);
            try {
                TibrvImplMsgBuffer buffer = 
                    (TibrvImplMsgBuffer) msg.getAsBytesRaw();
                // buffer.offset is the number of encoded bytes. The flush is needed because the
                // stream buffers 1024 bytes and a small message would otherwise sit unsent.
                _outStream.write(buffer.bytes, 0, buffer.offset);
                _outStream.flush();
            } catch (IOException e) {
                // An I/O failure tells the transport the link is gone before the caller sees error
                // 907.
                _rvaTport.onDisconnected(e);
                throw new TibrvException(907, e);
            } catch (Exception e) {
                e.printStackTrace();
                throw new TibrvException(907, e);
            }
        }
    }

    public TibrvMsg getInitReply(TibrvMsg initMsg, int timeout)
        throws TibrvException
    {
        _initWaiter = new TibrvImplWaiter();
        initMsg.add("mploy", 1);
        Object mid = TibrvImplTPortRva.getIdObject(_initWaiter.getId());
        initMsg.add("mid", mid);
        try {
            sendToRva(initMsg);
        } catch (TibrvException t) {
            _initWaiter.destroy();
            _initWaiter = null;
            throw t;
        }

        // A null _socket after the wait means destroy ran during it, so the reply is discarded in
        // favour of error 2.
        TibrvMsg reply = _initWaiter.getReply(timeout);
        _initWaiter.destroy();
        _initWaiter = null;
        if (_socket == null)
            throw new TibrvException(2);
        return reply;
    }

    public TibrvImplWaiter sendRvaRequest(TibrvMsg msg)
    throws TibrvException
    {
        TibrvImplWaiter waiter;
        // The check, the id assignment and the send happen under one lock, so the socket cannot be
        // closed between them. The caller owns the returned waiter.
        synchronized(this) {
            if (_socket == null)
                throw new TibrvException(2);
            waiter = new TibrvImplWaiter();
            msg.add("mploy", 1);
            Object mid = TibrvImplTPortRva.getIdObject(waiter.getId());
            msg.add("mid", mid);
            try {
                sendToRva(msg);
            } catch (TibrvException e) {
                waiter.destroy();
                throw e;
            }
        }
        return waiter;
    }
    
    
    
    /**
     * Only an IOException ends the loop. NullPointerException and TibrvException are printed and
     * reading continues.
     */
    public final void run() // implements Runnable
    {
        boolean goOn = true;
        Thread me = Thread.currentThread();
        while (goOn) {
            try {
                if (me.isInterrupted())
                    return;
                TibrvMsg msg = readMessage();
                // Checked again after the blocking read, since destroy may have interrupted the
                // thread while it was waiting.
                if (me.isInterrupted())
                	return;
                // Streams cleared by destroy mean the message belongs to a closed link and is
                // dropped.
                if (_inStream == null || _socket == null)
                    return;
                if (msg != null) {
                    _rvaTport.dispatch(null, msg);
                }
            } catch (IOException e) {
                if (_initWaiter != null)
                    _initWaiter.setReply(null);
                goOn = false;
                _rvaTport.onDisconnected(e);
            } catch (java.lang.NullPointerException e) {
                e.printStackTrace();
            } catch (TibrvException e) {
				e.printStackTrace();
			}
        }
    }

    // Reads one framed message: length and magic header, then the body.
    // The header is written back into the buffer before building the message.
    private TibrvMsg readMessage() 
        throws IOException, TibrvException
    {
        DataInputStream stream = _inStream;
        if (stream == null || _socket == null) 
            return null;
        byte[] msgData;
        // Header is two big-endian ints: the total frame length, which includes these 8 bytes,
        // then a fixed magic value.
        int msgLen = stream.readInt();
        int magic = stream.readInt();
        if (magic != -1722421590) {
            System.out.println("DirectRead: invalid MAGIC in the message");
            throw new IOException();
        }

        // A frame of exactly 8 bytes carries no body and yields null, which run skips.
        int more = msgLen - 8;
        if (more <= 0)
            return null;

        // The buffer grows with the bytes actually received rather than
        // being sized up front from the length in the header.
        msgData = new byte[Math.min(msgLen, 8 + 65536)];
        // The first 8 bytes are left empty for the header written back below.
        int filled = 8;
        while (filled < msgLen) {
            // When the buffer is full it doubles, capped at msgLen. For msgLen 200000 it starts at
            // 65544, grows to 131088, then to 200000.
            if (filled == msgData.length)
                msgData = Arrays.copyOf(msgData,
                        (int) Math.min((long) msgLen, 2L * msgData.length));
            // read may return fewer bytes than asked, so the loop continues until msgLen bytes are
            // filled.
            int n = stream.read(msgData, filled, msgData.length - filled);
            if (n < 0)
                throw new EOFException();
            filled += n;
        }
        // Restoring the header makes the array handed to TibrvMsg hold the complete frame as
        // received.
        TibrvMsg.intToBytes(msgLen, msgData, 0);
        TibrvMsg.intToBytes(magic, msgData, 4);
        return new TibrvMsg(msgData);
    }
}
