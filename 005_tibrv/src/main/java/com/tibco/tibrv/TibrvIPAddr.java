package com.tibco.tibrv;

import java.net.InetAddress;
import java.util.StringTokenizer;

/**
An Internet Protocol (IP) address. Instances of this class are 
immutable. This avoids the need to explicitly synchronize IP Address objects passed
in public methods.
*/

public class TibrvIPAddr
{
	private int _addr = 0;

	/**
    Constructor - builds an IPAddr object.
    
    @param addr integer representation (host byte order)
    of the address.
	*/
	public TibrvIPAddr(int addr)
	{
		_addr = addr;
	}

	/**
    Constructor - builds an IPAddr object.

    @param octet4 the most significant 8 bits.
    @param octet3 the 3rd byte.
    @param octet2 the 2nd byte.
    @param octet1 the least significant 8 bits.
	*/
	public TibrvIPAddr(byte octet4, byte octet3, byte octet2, byte octet1)
	{
		byte[] addr = new byte[4]; addr[0] = octet4; addr[1] = octet3; addr[2] = octet2; addr[3] = octet1;
		setAddr(addr);
	}

	/**
    Constructor - builds an IPAddr object.

    @param addr Java byte array representation
	of the address.
	*/
	public TibrvIPAddr(byte[] addr)
	{
		setAddr(addr);
	}

	/**
    Constructor - builds an IPAddr object.

    @param inetaddr instance of <a href="../../../java/net/InetAddress.html"
	target="_parent"><code>java.net.InetAddress</code></a>
	representing an Internet address, such as 
	[203.0.113.255] or [203.0.113.10].
	*/
	public TibrvIPAddr(InetAddress inetaddr)
	{
		if (inetaddr == null) throw new IllegalArgumentException("Null parameter");
		// getAddress() returns 16 bytes for an IPv6 address, which the length check in
		// setAddr(byte[]) rejects.
		setAddr(inetaddr.getAddress());
	}

	/**
    Constructor - builds an IPAddr object.

    @param ddd decimal-dot-dec ("ddd") string representation 
    in network byte order, such as "255.255.255.255" or
    "203.0.113.110".
    
    @exception java.lang.NumberFormatException if something goes wrong while pasing the string.

	*/
	public TibrvIPAddr(String ddd) throws NumberFormatException
	{
		setAddr(ddd);
	}

	/**
    Constructor - builds an IPAddr object.

    @param ipaddr the original IP address.
	*/
	public TibrvIPAddr(TibrvIPAddr ipaddr)
	{
		if (ipaddr == null) throw new IllegalArgumentException("Null parameter");
		setAddr(ipaddr.getAddr());
	}

    /**
     Determines if two objects are identical.

    @param obj another Internet address object.

     @return true if the objects are identical, false otherwise.
    */
	public boolean equals(Object obj)
	{
    	if (obj == null) return false;
    	if (obj instanceof TibrvIPAddr == false) return false;
    	if (getAddr() != ((TibrvIPAddr)obj).getAddr()) return false;
    	return true;
	}

	/**
    Returns a hash code that agrees with equals: the address.
	*/
	public int hashCode()
	{
		// Equal objects have equal _addr, so returning it keeps hashCode consistent with equals.
		return getAddr();
	}

	/**
    Returns the address.  This value is represented in the
    the host byte order, rather than the network byte order.

    @return Integer representation of the address in the host byte order.
	*/
	public final int getAddr()
	{
		return _addr;
	}

	/**
    Returns the address as a sequence of 4 containing each
	byte as numeric characters separated by a period character (a string 
	consistent in format with the "dotted decimal" dii format).

    @return "dotted decimal"-format representation of the address.
	*/
	public final String getAsString()
	{
		// >>> with &255 keeps each octet in 0..255 even when the top bit is set, as in
		// 255.255.255.255.
		return String.valueOf((_addr>>>24)&255)+"."+String.valueOf((_addr>>>16)&255)+"."+String.valueOf((_addr>>>8)&255)+"."+String.valueOf(_addr&255);
	}

	/**
    Returns the address as a 4-element byte array,
    most significant byte first.

    @return 4-element big-endian byte array numeric representation of the address.
	*/
	public final byte[] getAsBytes()
	{
		byte[] addr = new byte[4];
		addr[0] = (byte)((_addr>>>24)&255);
		addr[1] = (byte)((_addr>>>16)&255);
		addr[2] = (byte)((_addr>>>8)&255);
		addr[3] = (byte)(_addr&255);
		return addr;
	}

	/**
    Sets the network address.  This value is assumed to be in
    the host byte order, rather than the network byte order.

    @param addr a 32-bit integer in the host byte order.
	*/
	private final void setAddr(int addr)
	{
		_addr = addr;
	}

	/**
    Sets the network address from a 4-element byte array,
    most significant byte first.

    @param addr a 4-element byte array.
	*/
	private final void setAddr(byte[] addr)
	{
		if (addr==null || addr.length != 4) throw new IllegalArgumentException("Parameter must be array of 4 bytes");
		// The masks are needed because Java bytes are signed. Without them, a byte such as
		// (byte)203 sign-extends and sets the higher bits.
		_addr = ((addr[0]<<24)&0xFF000000) + ((addr[1]<<16)&0x00FF0000) + ((addr[2]<<8)&0x0000FF00) + (addr[3]&0x000000FF);
	}

	/**
    Sets the network address. This method accepts dotted decimal strings.

    @param addr a String in the dotted decimal format.
	*/
	private final void setAddr(String addr) throws NumberFormatException
	{
		if (addr==null) throw new IllegalArgumentException("parameter is null");
		int tmpAddr = 0;
		// StringTokenizer returns no empty tokens, so "1..2.3.4" reads as 1.2.3.4.
		StringTokenizer stok = new StringTokenizer(addr, "."); int s = 3;
		while (stok.hasMoreTokens())
		{
			// A non-numeric token throws NumberFormatException from parseInt.
			int f = Integer.parseInt(stok.nextToken());
			if (f<0 || f>255) throw new NumberFormatException("Invalid IP address string");
			// For f of 128 or more, f<<24 is negative. Addition still gives the right bits because
			// the shifted octets never overlap.
			tmpAddr += f<<(s*8); s--;
			// The loop stops after four octets, so "1.2.3.4.5" reads as 1.2.3.4.
			if (s < 0) break;
		}
		// Fewer than four octets leave s at 0 or more and are rejected. _addr is only set after
		// this check.
		if (s != -1) throw new NumberFormatException("Invalid IP address string");
		_addr = tmpAddr;
	}

	/**
    Returns a String representation of this object.
    The string returned is in dotted-decimal format.

    @return a String in the dotted decimal format.
	*/

	public String toString()
	{
		return getAsString();
	}
}
