/*
 * Keeps one TCP connection to the agent: it writes encoded messages and reads length-prefixed
 * frames back on a background thread. connect opens the socket and streams, then starts the
 * dispatcher thread that executes run. It then sends an init message and blocks on a waiter until
 * the reply comes back or a read failure releases it with null. The reply's version numbers and
 * inbox are stored on the shared transport. Writes and destroy all lock this instance, so a frame
 * is never half-written while the socket is being closed. run hands every decoded frame to the
 * transport's dispatch until it is interrupted, the connection is closed, or the stream fails.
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

/**
        Direct socket connection to the TIB/Rendezvous Agent (RVA).
        Every message on the wire starts with its total length and a
        magic number, both 32-bit ints.
*/

class TibrvImplRvaDirect implements TibrvImplRvaConnect,
                                              Runnable,
                                              TibrvImplConst
{
        /**
         * Transport that supplies host and port, receives dispatched frames and disconnect
         * notices, and is given the agent's version numbers and inbox once init succeeds.
         */
        private TibrvImplTPortRva _rvaTport              = null;
        Socket                          _socket            = null;
        /**
         * Static, so socket creation is serialized across every instance of this class, not just
         * within one.
         */
        static Object                   _socketSync        = new Object();
        DataInputStream                 _inStream          = null;
        DataOutputStream                _outStream         = null;
        /**
         * Thread executing run; destroy interrupts it and drops the reference.
         */
        Thread                          _dispatcher        = null;
        /**
         * Non-null only while getInitReply is blocked, so the read loop can release that waiter
         * with a null reply on an I/O failure.
         */
        TibrvImplWaiter                 _initWaiter        = null;
                
        //---------------------------------------------------------------------
        //                        IMPLEMENTATION
        //---------------------------------------------------------------------
        TibrvImplRvaDirect(TibrvImplTPortRva rva)
        {
                _rvaTport   = rva;
        }
        
        /**
         * Shorthand used on connect's failure paths after the dispatcher has started.
         */
        private void destroy()
        {
                destroy(true);
        }
        
        /**
         * Runs under this instance's lock, the same lock sendToRva takes, so no frame is being
         * written while the socket and streams close. Each close sits in its own try block, so a
         * failure or a null stream does not skip the steps after it. The inCallback argument is
         * not read.
         */
        public void destroy(boolean inCallback)
        {
                synchronized(this)
                {
                        try
                        {
                                if (_socket != null)
                                {
                                        // Closing the socket also makes a dispatcher blocked in
                                        // readInt fail with an IOException, which an interrupt
                                        // alone would not do.
                                        _socket.close();
                                }
                                _socket = null;
                        }
                        catch (Exception e){}
                        
                        
                        if (_dispatcher != null)
                        {
                                _dispatcher.interrupt();
                        }
                        Thread.yield();
                        _dispatcher = null;
                        
                        try
                        {
                                _inStream.close();
                                _inStream = null;
                        }
                        catch (Exception e){}
                        
                        try
                        {
                                _outStream.close();
                                _outStream = null;
                        }
                        catch (Exception e){}
                }
        }

        //---------------------------------------------------------------------
        //                        connect
        //---------------------------------------------------------------------
        public TibrvException connect()
                throws TibrvException
        {                       		
                // Failures to open the socket are returned, while failures after it is open are
                // thrown; a null return means the connection is ready.
                TibrvException exception = null;
                String hostname = _rvaTport._hostName;
                int             port   = _rvaTport._port;

                /* connect to the host */
                try
                {
                        synchronized (_socketSync)
                        {
                        		_socket = new Socket(hostname,port);
                                // Disables Nagle coalescing so each small request frame goes out
                                // at once instead of waiting for more data.
                                _socket.setTcpNoDelay(true);
                        }
                        _inStream = 
                                new DataInputStream(_socket.getInputStream());
                        // Buffered in 1024-byte chunks; sendToRva flushes after every message so
                        // no frame stays in the buffer.
                        _outStream = new DataOutputStream(
                                new BufferedOutputStream(
                                        _socket.getOutputStream(),1024));
                }
                catch (UnknownHostException e)
                {
                        exception = new TibrvException("Could not find " +
                                "host "+hostname, 1, e);
                }
                catch (IOException e)
                {
                        exception = new TibrvException("Could not " +
                                "connect to TIB/Rendezvous Agent on " +
                                hostname+":"+port, 905, e);
                }
                catch (Exception e)
                {
                        exception = new TibrvException("Could not " +
                        "connect to TIB/Rendezvous Agent on " +
                        hostname+":"+port, 905, e);
                }
                
                if (exception != null)
                {
                        return exception;
                }
                                
                // The dispatcher must be reading before the init message goes out, because the
                // reply only arrives through run.
                _dispatcher = new Thread(this);
                _dispatcher.start();
                Thread.yield();
                
                TibrvMsg msg = TibrvImplTPortRva.buildInitMsg();
                // A null result means the reply did not come within the 30000 timeout, or the read
                // loop failed and released the waiter with null.
                TibrvMsg reply = getInitReply(msg,30000);
                
                if (reply == null)
                {
                        destroy();
                        throw new TibrvException("No reply to init message",
                                TibrvStatus.AGENT_NOT_FOUND);
                }
                
                // A nonzero "sts" means the agent refused the init; its "txt" text becomes the
                // exception message and the connection is closed.
                if (((Number)reply.get("sts")).intValue() != 0) 
                {
                        destroy();
                        throw new TibrvException("RVA error: " +
                                (String)reply.get("txt"), 906);
                }
                
                Object obj = reply.get("sts");
                if (obj == null || !(obj instanceof Number))
                {
                        throw new TibrvException(
                                "Invalid response from agent",
                                TibrvStatus.AGENT_ERROR);
                }
                
                int sts = ((Number)obj).intValue();
                if (sts != 0)
                {
                        throw new TibrvException("rva: " +
                                (String)msg.get("txt"), 906);
                }
                
                Number vmaj, vmin, vupd;
                // The version is taken from the reply only when all three fields are present.
                // Otherwise it defaults to 5.0.0, which then fails the check below: a reply
                // lacking "vupd" gives major 5 and throws VERSION_MISMATCH.
                if ((vmaj = (Number)reply.get("vmaj")) != null &&
                    (vmin = (Number)reply.get("vmin")) != null &&
                    (vupd = (Number)reply.get("vupd")) != null)
                {
                        _rvaTport._rvaMajor = vmaj.intValue();
                        _rvaTport._rvaMinor = vmin.intValue();
                        _rvaTport._rvaUpdate = vupd.intValue();
                }
                else
                {
                        _rvaTport._rvaMajor  = 5;
                        _rvaTport._rvaMinor  = 0;
                        _rvaTport._rvaUpdate = 0;
                }
                
                if (_rvaTport._rvaMajor < 6)
                {
                        destroy();
                        throw new TibrvException(
                                "Must use TIB/Rendezvous Agent Version 6.0 or later",
                                TibrvStatus.VERSION_MISMATCH);
                }

                // The inbox from the reply is required. A missing or non-string value closes the
                // connection instead of leaving the transport without one.
                obj = reply.get("inbox");
                if ((obj == null) || !(obj instanceof String))
                {
                        destroy();
                        throw new TibrvException("RVA error: inbox not sent by RVA",
                                TibrvStatus.AGENT_ERROR);
                }
                _rvaTport._inbox = (String)obj;
                
                return null;
        }
        
        
        /**
         * Writes the encoded buffer from byte 0 up to buffer.offset, then flushes. The lock on
         * this keeps frames from different threads from interleaving. On an I/O failure the
         * transport is told of the disconnect before the exception is thrown.
         */
        public void sendToRva(TibrvMsg msg)
                throws TibrvException
        {
                synchronized (this)
                {
                        if (_socket == null)
                        {
                                throw new TibrvException(TibrvStatus.NOT_INITIALIZED);
                        }
                        
                        try 
                        {
                                TibrvImplMsgBuffer buffer = 
                                        (TibrvImplMsgBuffer)msg.getAsBytesRaw();
                                
                                _outStream.write(buffer.bytes, 0, buffer.offset);
                                _outStream.flush();
                        }
                        catch (IOException e)
                        {
                                _rvaTport.onDisconnected(e);
                                throw new TibrvException(TibrvStatus.AGENT_DISCONNECTED, e);
                        }
                        catch (Exception e)
                        {
                                e.printStackTrace();
                                throw new TibrvException(TibrvStatus.AGENT_DISCONNECTED, e);
                        }
                }
        }
        
        public TibrvMsg getInitReply(TibrvMsg msg, int timeout)
                throws TibrvException
        {
                // Adds "mploy" 1 and a "mid" built from a new waiter's id so the reply can be
                // routed back to that waiter. Whether the send fails or succeeds, the waiter is
                // destroyed and the field cleared before returning.
                _initWaiter = new TibrvImplWaiter();
                
                msg.add("mploy",1);
                msg.add("mid", TibrvImplTPortRva.getIdObject(_initWaiter.getId()));

                try
                {
                        sendToRva(msg);
                }
                catch (TibrvException e)
                {
                        _initWaiter.destroy();
                        _initWaiter = null;
                        throw e;
                }
                
                /* wait for RVA to respond */
                TibrvMsg reply = _initWaiter.getReply(timeout);
                _initWaiter.destroy();
                _initWaiter = null;
                // If destroy ran during the wait, the socket is gone and the transport is reported
                // invalid instead of returning whatever reply arrived.
                if (_socket == null)
                {
                        throw new TibrvException(TibrvStatus.INVALID_TRANSPORT);
                }
                
                return reply;
        }

        
        /**
         * Tags the request the same way as getInitReply but hands the waiter to the caller, who
         * waits on it and owns it afterwards. The socket check and the send share one lock, which
         * sendToRva re-enters. The waiter is destroyed here only when the send fails.
         */
        public TibrvImplWaiter sendRvaRequest(TibrvMsg request)
                throws TibrvException
        {
                TibrvImplWaiter waiter;
                
                synchronized (this)
                {
                        if (_socket == null)
                        {
                                throw new TibrvException(TibrvStatus.INVALID_TRANSPORT);
                        }
                        waiter = new TibrvImplWaiter();
                        request.add("mploy",1);
                        request.add("mid", TibrvImplTPortRva.getIdObject(waiter.getId()));
                                                                
                        try
                        {
                                sendToRva(request);
                        }
                        catch (TibrvException e)
                        {
                                waiter.destroy();
                                throw e;
                        }
                }
                
                return waiter;
        }


        public final void run() {
                boolean runflag = true;
        
                while (runflag) {
                        try {
                                // The interrupt is checked both before and after the blocking
                                // read, so a frame read after destroy starts is dropped rather
                                // than dispatched.
                                if (Thread.currentThread().isInterrupted()) {
                                        return;
                                }
                                TibrvMsg message = readMessage();
                                if (Thread.currentThread().isInterrupted()) {
                                        return;
                                }
                                
                                // A closed connection ends the loop. A null frame from an open
                                // stream means a header-only frame and is skipped.
                                if (_inStream == null || _socket == null) {
                                        return;
                                }
                                else if (message == null) {
                                        continue;
                                }
                                _rvaTport.dispatch(null, message);
                        }
                        
                        catch (IOException e) {
                                // An I/O failure, including a bad magic number, releases a blocked
                                // init wait with null, reports the disconnect and ends the loop.
                                // The other two exception types are printed and reading goes on.
                                if (_initWaiter != null) {
                                        _initWaiter.setReply(null);
                                }
                        
                                _rvaTport.onDisconnected(e);
                                runflag = false;
                        }
                        
                        catch (NullPointerException e) {
                                e.printStackTrace();
                        }
                        
                        catch (TibrvException e) {
                                e.printStackTrace();
                        }
                }

                return;
        }
        
        
        private TibrvMsg readMessage()
                        throws IOException, TibrvException
        {
                // Takes a local copy of the stream so a concurrent destroy nulling the field
                // cannot change it in the middle of the read.
                DataInputStream stream = _inStream;
                if (stream == null || _socket == null) {
                        return null;
                }
                
                // The length counts the whole frame, including this 8-byte header.
                int total_len = stream.readInt();
                int magic = stream.readInt();
                int readed_bytes = 8;
                
                // every message must carry the protocol magic number
                if (magic != -1722421590) {
                        // A wrong magic number means the stream is out of step with frame
                        // boundaries, so the error is raised as an IOException and run treats it
                        // as a disconnect.
                        System.out.println("DirectRead: invalid MAGIC in the message");
                        
                        throw new IOException();
                }
                
                // A length of 8 or less leaves no body, so the frame is not decoded.
                if (total_len <= readed_bytes) {
                        return null;
                }

                
                // the buffer grows only as the announced bytes actually arrive
                byte[] buff = new byte[Math.min(total_len, 8192)];
                // Reading starts at offset 8, leaving room for the header written back below. For
                // total_len 20000, the buffer starts at 8192 bytes, doubles to 16384, then is
                // capped at 20000.
                int pos = readed_bytes;
                while (pos < total_len) {
                        if (pos == buff.length) {
                                buff = Arrays.copyOf(buff,
                                        (int)Math.min((long)total_len, (long)buff.length * 2));
                        }
                        // read may return fewer bytes than asked, so the loop runs until total_len
                        // bytes are in. A return of -1 means the peer closed in the middle of a
                        // frame.
                        int n = stream.read(buff, pos, buff.length - pos);
                        if (n < 0) {
                                throw new EOFException();
                        }
                        pos += n;
                }

                // The header is written back at the front so TibrvMsg receives the complete frame
                // exactly as it was sent.
                TibrvMsg.intToBytes(total_len, buff, 0);                
                TibrvMsg.intToBytes(magic, buff, 4);
                                
                return new TibrvMsg(buff);
        }
}
