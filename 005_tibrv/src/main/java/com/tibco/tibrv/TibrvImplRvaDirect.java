/*
 * Maintains one TCP connection to the agent and a dispatcher thread that reads from it. connect
 * opens the socket and buffered streams and starts run on a new thread. It then sends an init
 * message and blocks for the reply through _initWaiter, checking the status, the agent version and
 * the inbox name it stores on the transport. Outgoing messages go through sendToRva under this
 * object's monitor, and incoming frames are parsed by readMessage and handed to the transport's
 * dispatch. destroy closes the socket and streams, which ends the reader, and a read failure
 * reports the disconnection and releases a pending init wait.
 */
package com.tibco.tibrv;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

//------------------------------------------------------------------------------
// TibrvImplRvaDirect class
//------------------------------------------------------------------------------
class TibrvImplRvaDirect
    implements TibrvImplRvaConnect, Runnable, TibrvImplConst {

    private TibrvImplTPortRva _rvaTport     = null;
    Socket                    _socket       = null;
    /**
     * Static, so socket creation is serialized across every instance, not just within one
     * connection.
     */
    static Object             _socketSync   = new Object();

    DataInputStream           _inStream     = null;
    DataOutputStream          _outStream    = null;
    Thread                    _dispatcher   = null;

    /**
     * Non-null only while getInitReply waits; run releases it with a null reply when a read fails.
     */
    TibrvImplWaiter           _initWaiter   = null;

    TibrvImplRvaDirect(TibrvImplTPortRva tport) {
        this._rvaTport = tport;
    }

    //
    // Mark the connection as dead
    //
    private void destroy() {
        destroy(true);
    }

    //
    // Mark the connection as dead: close the socket and streams
    // and stop the dispatcher thread
    //
    public void destroy(boolean waitForRead) {
        // Closing the socket first makes a read blocked in the dispatcher thread fail, so run
        // leaves its loop even without noticing the interrupt. Each stream close sits in its own
        // try, so a null or failing stream does not stop the rest.
        synchronized(this) {
            try {
                if (_socket != null) {
                    _socket.close();
                }
                _socket = null;
            } catch (Exception e) {
            }

            if (_dispatcher != null) {
                _dispatcher.interrupt();
            }
            Thread.yield();
            _dispatcher = null;
            
            try {
                _inStream.close();
                _inStream = null;
            } catch (Exception e) {
            }
            
            try {
                _outStream.close();
                _outStream = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Failures while opening the socket are returned rather than thrown, and no thread has been
     * started at that point; failures after the dispatcher is running are thrown.
     */
    public TibrvException connect() throws TibrvException {
        TibrvException exception = null;
        String hostname = _rvaTport._hostName;
        int    port     = _rvaTport._port;
        Number number   = null;
        int    sts      = 0;

        try {
            synchronized (_socketSync) {
                _socket = new Socket(hostname, port);
                _socket.setTcpNoDelay(true);
            }

            _inStream  = new DataInputStream (_socket.getInputStream());
            _outStream =
                new DataOutputStream(new BufferedOutputStream(_socket.getOutputStream(), 1024));

        } catch (UnknownHostException e) {
            exception =
                new TibrvException("Could not find host " + hostname,
                                   1,
                                   e);
        } catch (IOException e) {
            exception =
                new TibrvException("Could not connect to TIB/Rendezvous Agent on " +
                                   hostname +
                                   ":" +
                                   port,
                                   905,
                                   e);
        } catch (Exception e) {
            exception =
                new TibrvException("Could not connect to TIB/Rendezvous Agent on " +
                                   hostname +
                                   ":" +
                                   port,
                                   905,
                                   e);
        }

        if (exception != null) {
            return exception;
        }

        // The reader thread must run before the init message goes out, because only that thread
        // reads the socket where the reply arrives.
        _dispatcher = new Thread(this);
        _dispatcher.start();
        Thread.yield();

        TibrvMsg msg = TibrvImplTPortRva.buildInitMsg();
        // The value 30000 is passed as the wait limit; a null reply, such as after run released
        // the waiter on a read error, tears the connection down.
        TibrvMsg reply = getInitReply(msg, 30000);

        if (reply == null) {
            destroy();
            throw new TibrvException("No reply to init message",
                                     905);
        }

        if ( ((Number)reply.get("sts")).intValue() != 0) {
            destroy();
            throw new TibrvException("RVA error: " +
                                     ((String)reply.get("txt")),
                                     906);
        }

        Object obj = reply.get("sts");
        if (obj == null ||
                ! (obj instanceof Number)) {
            throw new TibrvException("Invalid response from agent",
                                     906);
        }

        sts = ((Number) obj).intValue();
        if (sts != 0) {
            throw new TibrvException("rva: " + ( (String) msg.get("txt")),
                                     906);
        }
        // The version fields are used only when all three are present; otherwise 5.0.0 is assumed,
        // which the major-version check below refuses. For example, vmaj 6, vmin 1 and vupd 2 give
        // major 6, which passes.
        if ( (number  = (Number) reply.get("vmaj")) != null  &&
             (number  = (Number) reply.get("vmin")) != null  &&
             (number  = (Number) reply.get("vupd")) != null) {

            _rvaTport._rvaMajor  = ((Number)reply.get("vmaj")).intValue();
            _rvaTport._rvaMinor  = ((Number)reply.get("vmin")).intValue();
            _rvaTport._rvaUpdate = ((Number)reply.get("vupd")).intValue();

        }  else { // default, assume version 5
            _rvaTport._rvaMajor  = 5;
            _rvaTport._rvaMinor  = 0;
            _rvaTport._rvaUpdate = 0;
        }

        if (_rvaTport._rvaMajor < 6) {
            destroy();
            throw new TibrvException("Must use TIB/Rendezvous Agent Version "
                                     + "6.0 or later",
                                     22);
        }

        obj = reply.get("inbox");
        if (obj == null ||  !(obj instanceof String)) {
            destroy();
            throw new TibrvException("RVA error: inbox not sent by RVA",
                                     906);
        }

        // The inbox name sent by the agent is kept on the transport; returning null signals
        // success to the caller.
        _rvaTport._inbox = (String)obj;

        return null;
    }

    /**
     * The write and flush happen under this object's monitor, so messages from different threads
     * are not interleaved on the stream. Only msgData.offset bytes of the raw buffer are written.
     * An IOException also reports the disconnection to the transport before it is wrapped and
     * thrown.
     */
    public void sendToRva(TibrvMsg msg) throws TibrvException{
        //
        // Possible to send a request to RVA in the process
        // of destroy
        //
        Exception e = null;

        synchronized(this) {
            if (_socket == null) {
                throw new TibrvException(TibrvStatus.NOT_INITIALIZED);
            }
            try {
                TibrvImplMsgBuffer msgData;
                msgData = (TibrvImplMsgBuffer)msg.getAsBytesRaw();
                _outStream.write(msgData.bytes, 0, msgData.offset);
                _outStream.flush();
                return;
            } catch  (IOException ioe){
                _rvaTport.onDisconnected(ioe);
                e = ioe;
            } catch (Exception ex) {
                ex.printStackTrace();
                e = ex;
            }
            throw new TibrvException (907  , e);
        }
    }

    public TibrvMsg getInitReply(TibrvMsg msg, int timeout)
        throws TibrvException {

        // The message is tagged with mploy 1 and the waiter's id in mid before sending; the waiter
        // is destroyed both when the send fails and after the wait returns.
        _initWaiter = new TibrvImplWaiter();
        msg.add("mploy", 1);
        msg.add("mid", TibrvImplTPortRva.getIdObject(_initWaiter.getId()));

        try {
            sendToRva(msg);
        } catch (TibrvException e) {
            _initWaiter.destroy();
            _initWaiter = null;
            throw e;
        }

        TibrvMsg reply = _initWaiter.getReply(timeout);
        _initWaiter.destroy();
        _initWaiter = null;
        // destroyed by queue dispatcher or waiter:
        if (_socket == null) {
            throw new TibrvException(TibrvStatus.INVALID_TRANSPORT);
        }

        return reply;
    }

    //
    // Sends a message to RVA to perform a service request
    //
    public TibrvImplWaiter sendRvaRequest(TibrvMsg msg)
        throws TibrvException {

        // The check, waiter creation and send all run under this object's monitor, and sendToRva
        // re-enters that same monitor, which Java allows. A failed send destroys the waiter here;
        // otherwise the caller owns it and waits on it.
        TibrvImplWaiter waiter = null;

        synchronized(this) {
            if (_socket == null) {
                throw new TibrvException(TibrvStatus.INVALID_TRANSPORT);
            }
            waiter = new TibrvImplWaiter();
            msg.add("mploy", 1);
            msg.add("mid", TibrvImplTPortRva.getIdObject(waiter.getId()));
            try {
                this.sendToRva(msg); // might cause onDisconnect
            } catch (TibrvException e) {
                waiter.destroy(); // clean up memory
                throw e;
            }
        }
        return waiter;
    }

    // Dispatcher loop for incoming messages from the Agent
    // Messages are either responses for requests we had sent earlier
    //  or, subscription callbacks and listen msgs.
    //
    public final void run() {
        // Interrupt checks surround the blocking read, and a null stream or socket means destroy
        // ran, so the thread returns quietly. A null message, from a frame without a body, is
        // skipped. Only an IOException ends the loop; NullPointerException and TibrvException are
        // printed and reading continues.
        boolean loop = true;
        TibrvMsg msg = null;

        while(loop) {
            try {
                if ( Thread.currentThread().isInterrupted() ) {
                    return;
                }
                msg = readMessage();
                if( Thread.currentThread().isInterrupted() ) {
                    return;
                }
                if (_inStream == null || _socket == null) {
                    return;
                }
                if (msg == null) {
                    continue;
                }

                this._rvaTport.dispatch(null, msg);

            } catch (IOException e1) {
                // Releasing the init waiter with null lets a connect blocked in getInitReply
                // return instead of waiting out its limit.
                if (_initWaiter != null) {
                    _initWaiter.setReply(null);
                }
                this._rvaTport.onDisconnected(e1);
                loop = false;
            } catch (NullPointerException e2) {
                e2.printStackTrace();
            }  catch (TibrvException e3) {
                e3.printStackTrace();
            }
        }
    }

    /**
     * A frame starts with a 4-byte total length that counts the 8 header bytes, followed by a
     * 4-byte magic value. A mismatched magic raises an IOException, which run treats as a
     * disconnect. For msgLength 108, 100 body bytes are read into a 108-byte array, and both
     * header ints are written back into its first 8 bytes so TibrvMsg gets the whole frame. A
     * length of 8 or less yields null.
     */
    private TibrvMsg readMessage() throws IOException, TibrvException{
        DataInputStream in  = _inStream;
        if (in == null || _socket == null) {
            return null;
        }

        // Read the 4-bytes in the front to get the length of the message:
        int msgLength = in.readInt();
        int readCount = 8;

        // Reading from DataInputStream
        // Read the 4-bytes in the front to make sure if it is the same as MAGIC:
        int magic = (int)in.readInt();
        if (magic != -1722421590) {
            System.out.println("DirectRead: invalid MAGIC in the message");
            throw new IOException();
        }

        // Reading the rest of the buffer:
        int byteLengthLeftInStream = msgLength - readCount;
        if (byteLengthLeftInStream <= 0) {
            return null;
        }

        // read the message from the DataInputStream into data[], which grows
        // as the bytes arrive
        // reading remaining bytes from byte stream in to data[]
        // since offset is 8, message will look into data[] ahead 8 position to start reading
        //  therefore we must explicitly write length and MAGIC
        byte[] data = readFrame(in, readCount, byteLengthLeftInStream);

        // now fill in msgLength and Magic in data[]
        TibrvMsg.intToBytes(msgLength, data, 0);
        TibrvMsg.intToBytes(magic, data, 4);

        TibrvMsg msg = new TibrvMsg(data);
        return msg;
    }

    /**
     * Reads exactly remaining bytes in chunks of at most 8192, so memory grows with the bytes
     * received rather than with the declared length; 20000 bytes arrive as 8192, 8192 and 3616.
     * The offset zero bytes reserve room for the header, and readFully throws EOFException if the
     * stream ends early.
     */
    private static byte[] readFrame(DataInputStream in, int offset, int remaining)
        throws IOException {
        byte[] chunk = new byte[8192];
        ByteArrayOutputStream buf =
            new ByteArrayOutputStream(offset + Math.min(remaining, chunk.length));
        buf.write(new byte[offset], 0, offset);
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            in.readFully(chunk, 0, n);
            buf.write(chunk, 0, n);
            remaining -= n;
        }
        return buf.toByteArray();
    }
}
