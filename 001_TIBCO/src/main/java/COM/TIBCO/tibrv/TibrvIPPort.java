/*
 * Holds a port number from 0 to 65535, a range setPort enforces for every constructor, and
 * converts it to and from two big-endian bytes; equality and hash use the number.
 */
package com.tibco.tibrv;

/** Symbolic manipulation of IP ports.
 *
 */
public class TibrvIPPort
{
    public static final int MIN_PORT = 0;
    public static final int MAX_PORT = 65535;

    private int _port;

    public TibrvIPPort(int port)
    {
        setPort(port);
    }

    public TibrvIPPort(TibrvIPPort port)
    {
        if (port == null)
            throw new IllegalArgumentException("Null parameter");
        
        setPort(port.getPort());
    }

    public TibrvIPPort(byte a, byte b)
    {
        // Masking b and then the result undoes byte sign extension: a=(byte)0x80 and b=(byte)0xFF
        // give 0x80FF, which is 33023.
        int unsigned = (((a << 8) | (b & 0xFF)) & 0xFFFF);

        setPort(unsigned);
    }

    public boolean equals(Object o)
    {
        if (o == null || !(o instanceof TibrvIPPort))
            return false;

        TibrvIPPort x = (TibrvIPPort)o;
        if (getPort() == x.getPort())
            return true;

        return false;
    }

    public int hashCode()
    {
        return getPort();
    }

    public int getPort() { return _port; }

    public final byte[] getAsBytes()
    {
        byte[] port = new byte[2];
        
        // Writes the high byte first, matching the two-byte constructor, so 33023 becomes
        // {(byte)0x80,(byte)0xFF}.
        port[0] = (byte) (0xFF & (_port >>> 8));
        port[1] = (byte) (0xFF &  _port);

        return port;
    }

    private final void setPort(int port)
    {
        if (port < MIN_PORT || port > MAX_PORT)
            throw new IllegalArgumentException("Port out of range: " + port);
        
        _port = port;
    }

    public String toString()
    {
        return String.valueOf(_port);
    }
}
