// Stand-in for the TIB/Rendezvous agent "rva" (a server that can't be had here).
// Written from what TibrvImplRvaDirect, TibrvImplRvaHttp and TibrvImplTPortRva
// send and read. It listens on one loopback port for both ways in:
//  - direct TCP: frames are encoded TibrvMsgs (int32 length, int32 magic, fields);
//  - HTTP tunnel: one request per message (GET "/?<encoded msg>" or POST of its
//    bytes), answered with one frame; an "E" request opens the long pipe that
//    carries the agent's frames to the client.
// Client codes: I init, J subscribe, C unsubscribe, S publish, N request, T close.
// Agent codes: V status (reqid, sts, txt), D data, H header (on the pipe).
// It keeps each client's subscriptions and inboxes and relays published
// messages, requests and replies between its clients.
// Usage: java -cp target/classes rva.RvaStandIn <port>
package rva;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvMsg;

/**
 * A real rva agent passes its clients on to an rvd daemon. This stub has no daemon behind it: it
 * relays published messages, requests and replies only among the clients connected to its own
 * loopback port, and that one port serves both direct frames and the HTTP tunnel.
 */
public class RvaStandIn implements Runnable
{
    static final String SYMBOLS =
        "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ+-";

    ServerSocket _server;
    Vector       _clients = new Vector();
    int          _nextClient = 0;

    // One connected client: its subscriptions (lid -> subject) and inboxes.
    class Client
    {
        int          id;
        String       inbox;
        Socket       socket;          // direct: the connection; http: the pipe
        OutputStream out;
        Vector       pending = new Vector();  // http frames waiting for a pipe
        boolean      http;
        Hashtable    subs = new Hashtable();
        Hashtable    inboxes = new Hashtable();

        synchronized void write(TibrvMsg msg) throws TibrvException
        {
            byte[] bytes = msg.getAsBytes();
            if (out == null) {
                pending.addElement(bytes);
                return;
            }
            try {
                out.write(bytes);
                out.flush();
            }
            catch (IOException ex) {
                if (!http) {
                    close();
                    return;
                }
                closePipe();
                pending.addElement(bytes);
            }
        }

        synchronized void openPipe(Socket s, OutputStream o) throws IOException
        {
            closePipe();
            socket = s;
            out = o;
            for (int i = 0; i < pending.size(); i++)
                out.write((byte[])pending.elementAt(i));
            out.flush();
            pending.removeAllElements();
        }

        synchronized void closePipe()
        {
            try {
                if (socket != null) socket.close();
            }
            catch (IOException ex) { }
            socket = null;
            out = null;
        }

        void close()
        {
            _clients.removeElement(this);
            closePipe();
        }
    }

    public RvaStandIn(int port) throws IOException
    {
        _server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int getPort()
    {
        return _server.getLocalPort();
    }

    public void start()
    {
        Thread t = new Thread(this, "rva");
        t.setDaemon(true);
        t.start();
    }

    // The agent goes away: no more connections, every client is cut off.
    public synchronized void stop()
    {
        try {
            _server.close();
        }
        catch (IOException ex) { }
        Vector all = (Vector)_clients.clone();
        for (int i = 0; i < all.size(); i++)
            ((Client)all.elementAt(i)).close();
    }

    public void run()
    {
        while (!_server.isClosed()) {
            try {
                final Socket s = _server.accept();
                Thread t = new Thread() {
                    public void run() { serve(s); }
                };
                t.setDaemon(true);
                t.start();
            }
            catch (IOException ex) { }
        }
    }

    void serve(Socket s)
    {
        try {
            s.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(
                new BufferedInputStream(s.getInputStream()));
            in.mark(4);
            byte[] start = new byte[4];
            in.readFully(start);
            in.reset();
            String word = new String(start, "ISO-8859-1");
            if (word.equals("GET ") || word.equals("POST"))
                serveHttp(s, in);
            else
                serveDirect(s, in);
        }
        catch (Exception ex) {
            try {
                s.close();
            }
            catch (IOException e) { }
        }
    }

    //------------------------------------------------------------------
    // Direct TCP: one connection per client.
    //------------------------------------------------------------------
    void serveDirect(Socket s, DataInputStream in) throws Exception
    {
        Client c = new Client();
        c.socket = s;
        c.out = s.getOutputStream();
        try {
            while (true) {
                int len = in.readInt();
                byte[] bytes = new byte[len];
                in.readFully(bytes, 4, len - 4);
                bytes[0] = (byte)(len >>> 24); bytes[1] = (byte)(len >>> 16);
                bytes[2] = (byte)(len >>> 8);  bytes[3] = (byte)len;
                TibrvMsg msg = new TibrvMsg(bytes);
                String mtype = (String)msg.get("mtype");
                TibrvMsg status = handle(c, msg);
                Object mid = msg.get("mid");
                if (mid != null) {
                    status.add("mtype", "V");
                    status.add("reqid", mid);
                    c.write(status);
                }
                if ("T".equals(mtype)) break;
            }
        }
        finally {
            c.close();
        }
    }

    //------------------------------------------------------------------
    // HTTP tunnel: one request per message; "E" keeps the pipe open.
    //------------------------------------------------------------------
    void serveHttp(Socket s, DataInputStream in) throws Exception
    {
        String line = readLine(in);
        int length = 0;
        String header;
        while ((header = readLine(in)).length() > 0) {
            if (header.toLowerCase().startsWith("content-length:"))
                length = Integer.parseInt(header.substring(15).trim());
        }
        byte[] bytes;
        int q = line.indexOf("/?");
        if (length > 0) {
            bytes = new byte[length];
            in.readFully(bytes);
        }
        else
            bytes = decode(line.substring(q + 2, line.lastIndexOf(' ')));
        TibrvMsg msg = new TibrvMsg(bytes);
        String mtype = (String)msg.get("mtype");

        Client c = null;
        if ("I".equals(mtype)) {
            c = new Client();
            c.http = true;
        }
        else
            c = findClient((byte[])msg.get("clntndx"));

        OutputStream out = s.getOutputStream();
        if ("E".equals(mtype)) {
            synchronized(this) {
                if (c == null || _server.isClosed()) {
                    out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes("ISO-8859-1"));
                    s.close();
                    return;
                }
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\n"
                           + "Connection: close\r\n\r\n").getBytes("ISO-8859-1"));
                c.openPipe(s, out);
            }
            return;
        }
        TibrvMsg reply;
        if (c == null) {
            reply = new TibrvMsg();
            reply.add("sts", 906);
            reply.add("txt", "unknown client");
        }
        else
            reply = handle(c, msg);
        if ("I".equals(mtype)) {
            byte[] ndx = intBytes(c.id);
            reply.add("clntid", ndx);
            reply.add("clntndx", ndx);
            reply.add("clntrvaip", InetAddress.getLoopbackAddress().getAddress());
            reply.add("clnttme", intBytes((int)(System.currentTimeMillis() / 1000)));
        }
        byte[] body = reply.getAsBytes();
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\n"
                   + "Content-Length: " + body.length
                   + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
        out.write(body);
        out.flush();
        s.close();
    }

    Client findClient(byte[] ndx)
    {
        Vector all = (Vector)_clients.clone();
        for (int i = 0; i < all.size(); i++) {
            Client c = (Client)all.elementAt(i);
            if (ndx != null && Arrays.equals(ndx, intBytes(c.id))) return c;
        }
        return null;
    }

    //------------------------------------------------------------------
    // What the client asks for; answers the status message.
    //------------------------------------------------------------------
    TibrvMsg handle(Client c, TibrvMsg msg) throws TibrvException
    {
        String mtype = (String)msg.get("mtype");
        TibrvMsg status = new TibrvMsg();
        status.add("sts", 0);
        status.add("txt", "ok");
        if ("I".equals(mtype)) {
            synchronized(this) {
                c.id = ++_nextClient;
            }
            c.inbox = "_INBOX.7F000001." + getPort() + "." + c.id;
            _clients.addElement(c);
            // In this stub the reported version numbers are fixed constants, not the version of
            // any installed Rendezvous.
            status.add("vmaj", 8);
            status.add("vmin", 3);
            status.add("vupd", 0);
            status.add("inbox", c.inbox);
        }
        else if ("J".equals(mtype))
            c.subs.put(msg.get("lid"), msg.get("sub"));
        else if ("C".equals(mtype))
            c.subs.remove(msg.get("lid"));
        else if ("N".equals(mtype)) {
            c.inboxes.put(msg.get("lid"), msg.get("reply"));
            relay((String)msg.get("sub"), (String)msg.get("reply"), msg.get("data"));
        }
        else if ("S".equals(mtype))
            relay((String)msg.get("sub"), (String)msg.get("reply"), msg.get("data"));
        else if ("T".equals(mtype))
            c.close();
        return status;
    }

    // Hands a message to every listener whose subject matches; an inbox
    // listener gets only what is sent to exactly its inbox, a request's
    // inbox only once.
    void relay(String sub, String reply, Object data) throws TibrvException
    {
        Vector all = (Vector)_clients.clone();
        for (int i = 0; i < all.size(); i++) {
            Client c = (Client)all.elementAt(i);
            Enumeration e = c.subs.keys();
            while (e.hasMoreElements()) {
                Object lid = e.nextElement();
                String pattern = (String)c.subs.get(lid);
                if (pattern != null && (sub.startsWith("_INBOX.") ? sub.equals(pattern) : matches(pattern, sub)))
                    deliver(c, lid, sub, reply, data);
            }
            e = c.inboxes.keys();
            while (e.hasMoreElements()) {
                Object lid = e.nextElement();
                if (sub.equals(c.inboxes.get(lid))) {
                    c.inboxes.remove(lid);
                    deliver(c, lid, sub, reply, data);
                }
            }
        }
    }

    void deliver(Client c, Object lid, String sub, String reply, Object data)
        throws TibrvException
    {
        TibrvMsg msg = new TibrvMsg();
        if (c.http) {
            TibrvMsg head = new TibrvMsg();
            head.add("mtype", "H");
            head.add("lid", lid);
            if (reply != null) msg.add("return", reply);
            synchronized(c) {
                c.write(head);
                msg.add("sub", sub);
                msg.add("data", data);
                c.write(msg);
            }
            return;
        }
        msg.add("mtype", "D");
        msg.add("sub", sub);
        if (reply != null) msg.add("reply", reply);
        msg.add("lid", lid);
        msg.add("data", data);
        c.write(msg);
    }

    // "*" matches one element, ">" one or more trailing elements.
    static boolean matches(String pattern, String subject)
    {
        String[] p = pattern.split("\\.", -1);
        String[] s = subject.split("\\.", -1);
        for (int i = 0; i < p.length; i++) {
            if (p[i].equals(">") && i == p.length - 1) return s.length > i;
            if (i >= s.length || !(p[i].equals("*") || p[i].equals(s[i])))
                return false;
        }
        return p.length == s.length;
    }

    // The tunnel's URL form: a padding count, then 4 symbols per 3 bytes.
    static byte[] decode(String text)
    {
        int unused = SYMBOLS.indexOf(text.charAt(0));
        int groups = (text.length() - 1) / 4;
        byte[] bytes = new byte[groups * 3];
        for (int i = 0; i < groups; i++) {
            int v = 0;
            for (int k = 0; k < 4; k++)
                v = (v << 6) | SYMBOLS.indexOf(text.charAt(1 + 4 * i + k));
            bytes[3 * i] = (byte)(v >> 16);
            bytes[3 * i + 1] = (byte)(v >> 8);
            bytes[3 * i + 2] = (byte)v;
        }
        return Arrays.copyOf(bytes, bytes.length - unused);
    }

    static byte[] intBytes(int i)
    {
        return new byte[] { (byte)(i >>> 24), (byte)(i >>> 16), (byte)(i >>> 8), (byte)i };
    }

    static String readLine(DataInputStream in) throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0 && b != '\n')
            if (b != '\r') line.write(b);
        return line.toString("ISO-8859-1");
    }

    public static void main(String[] args) throws IOException
    {
        RvaStandIn rva = new RvaStandIn(Integer.parseInt(args[0]));
        System.out.println("rva stand-in listening on 127.0.0.1:" + rva.getPort());
        rva.run();
    }
}
