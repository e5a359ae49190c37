package com.tibco.tibrv;

import java.net.InetAddress;
import java.util.StringTokenizer;

/** Symbolic manipulation of IP addresses.
 *
 */
public class TibrvIPAddr
{
    private int _addr;

    public TibrvIPAddr(int addr)
    {
        _addr = addr;
    }

    public TibrvIPAddr(byte a, byte b, byte c, byte d)
    {
        byte[] addr = new byte[4];
        
        addr[0] = a;
        addr[1] = b;
        addr[2] = c;
        addr[3] = d;
        
        setAddr(addr);
    }

    /**
     * An IPv6 InetAddress yields 16 bytes and is rejected by setAddr.
     */
    public TibrvIPAddr(InetAddress addr)
    {
        if (addr == null)
            throw new IllegalArgumentException("Null parameter");
        
        setAddr(addr.getAddress());
    }

    public TibrvIPAddr(byte[] addr)
    {
        setAddr(addr);
    }

    public TibrvIPAddr(String addr)
        throws NumberFormatException
    {
        setAddr(addr);
    }

    public TibrvIPAddr(TibrvIPAddr addr)
    {
        if (addr == null)
            throw new IllegalArgumentException("Null parameter");
        
        setAddr(addr.getAddr());
    }

    public boolean equals(Object o)
    {
        if (o == null || !(o instanceof TibrvIPAddr))
            return false;

        TibrvIPAddr x = (TibrvIPAddr)o;
        if (getAddr() == x.getAddr())
            return true;

        return false;
    }

    public int hashCode()
    {
        return _addr;
    }

    public final int getAddr() { return _addr; }

    /**
     * Shifts without sign and masks each byte so every octet prints as 0 to 255; the int
     * 0xC0A80102 gives 192.168.1.2.
     */
    public final String getAsString()
    {
        return (String.valueOf(0xFF & (_addr >>> 24))) + '.' +
               (String.valueOf(0xFF & (_addr >>> 16))) + '.' +
               (String.valueOf(0xFF & (_addr >>>  8))) + '.' +
               (String.valueOf(0xFF &  _addr));
    }

    public final byte[] getAsBytes()
    {
        byte[] addr = new byte[4];

        addr[0] = (byte) (0xFF & (_addr >>> 24));
        addr[1] = (byte) (0xFF & (_addr >>> 16));
        addr[2] = (byte) (0xFF & (_addr >>>  8));
        addr[3] = (byte) (0xFF &  _addr);

        return addr;
    }

    private final void setAddr(int newAddr) { _addr = newAddr; }

    private final void setAddr(byte[] newAddr)
    {
        if (newAddr == null || newAddr.length != 4)
            throw new IllegalArgumentException("Parameter must be array of 4 bytes");

        // The masks strip the sign extension of Java's signed bytes, so {(byte)192,(byte)168,1,2}
        // becomes 0xC0A80102.
        _addr = ((newAddr[0] << 24) & 0xFF000000) +
                ((newAddr[1] << 16) & 0x00FF0000) +
                ((newAddr[2] <<  8) & 0x0000FF00) +
                ( newAddr[3]        & 0x000000FF);
    }

    private final void setAddr(String newAddr)
        throws NumberFormatException
    {
        if (newAddr == null)
            throw new IllegalArgumentException("parameter is null");

        int addr = 0;
        int bytes = 3;
        int input;

        StringTokenizer octets = new StringTokenizer(newAddr, ".");
    
        // parse each octet -- tokens after the fourth are ignored
        while (octets.hasMoreTokens())
        {
            input = Integer.parseInt(octets.nextToken());

            if (input < 0 || input > 255)
                throw new NumberFormatException("Invalid IP address string");

            addr |= (input << (bytes * 8));

            if (--bytes < 0)    // ignore extra tokens
                break;
        }

        if (bytes != -1)    // ensure enough tokens
            throw new NumberFormatException("Invalid IP address string");

        _addr = addr;
    }

    public String toString()
    {
        return getAsString();
    }
}
