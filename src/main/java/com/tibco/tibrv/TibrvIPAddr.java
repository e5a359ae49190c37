package com.tibco.tibrv;

import java.net.InetAddress;
import java.util.StringTokenizer;

/**
* TibrvIPAddr class identifies TIBCO Rendezvous IP Address representation.
* An address can be in binary form or string "xxx.xxx.xxx.xxx" form.
*
*
*/
public class TibrvIPAddr {
    private int _addr = 0;

    /**
     * Constructor.
     *
     * @param addr       address in integer representation.
     */
    public TibrvIPAddr(int addr) {
        _addr = addr;
    }

    /**
     * Constructor.
     *
     * @param byte1       1st byte in the IP address.
     * @param byte2       2nd byte in the IP address.
     * @param byte3       3rd byte in the IP address.
     * @param byte4       4th byte in the IP address.
     */
    public TibrvIPAddr(byte byte1, byte byte2, byte byte3, byte byte4) {
        byte[] addr = new byte[4];
        addr[0] = byte1;
        addr[1] = byte2;
        addr[2] = byte3;
        addr[3] = byte4;
        // byte1 becomes the high-order octet, the same order getAsBytes() returns.
        setAddr(addr);
    }

    /**
     * Constructor.
     *
     * @param addr       address in 4-byte-array format.
     */
    public TibrvIPAddr(byte[] addr) {
        setAddr(addr);
    }

    /**
     * Constructor.
     *
     * @param addr       address defined in InetAddress
     */
    public TibrvIPAddr(InetAddress addr) {
        if (addr == null)
            throw new IllegalArgumentException("Null parameter");  //$NON-NLS-1$
        // getAddress() returns 16 bytes for an IPv6 address, so setAddr() rejects it with
        // IllegalArgumentException; only IPv4 is accepted.
        setAddr(addr.getAddress());
    }

    /**
     * Constructor.
     *
     * @param addr       address in dotted-decimal string format
     * @throws NumberFormatException   if address string is not properly
     *                                 formatted, or the value is not in
     *                                 correct range.
     */
    public TibrvIPAddr(String addr) throws NumberFormatException {
        setAddr(addr);
    }

    /**
     * Constructor.
     *
     * @param addr   address object that contains value initializer
     */
    public TibrvIPAddr(TibrvIPAddr addr) {
        if (addr == null)
            throw new IllegalArgumentException("Null parameter"); //$NON-NLS-1$
        setAddr(addr.getAddr());
    }

    /**
     * a compare operation on equality of the object.
     *
     * @param   obj   the reference object to compare with this object.
     * @return  true if values are equal;
     *          false if obj null or not TibrvIPAddr or values not equal.
     */
    public boolean equals(Object obj) {
        // Equality and hashCode() depend only on the packed int.
        if (obj == null || !(obj instanceof TibrvIPAddr) ||
            (getAddr() != ((TibrvIPAddr)obj).getAddr()))
            return false;
        return true;
    }

    /**
     * a hash code that agrees with equals.
     *
     * @return  the address in integer representation
     */
    public int hashCode() {
        return getAddr();
    }

    /**
     * retrieve the address in integer representation.
     *
     * @return the address
     */
    public final int getAddr(){
        return _addr;
    }

    /**
     * retrieve the string representation of this object.
     *
     * @return  returns the address in dotted-decimal string format.
     */
    public final String getAsString() {
        return String.valueOf((_addr >>> 24) & 0xff) + "." +  //$NON-NLS-1$
               String.valueOf((_addr >>> 16) & 0xff) + "." +  //$NON-NLS-1$
               String.valueOf((_addr >>>  8) & 0xff) + "." +  //$NON-NLS-1$
               String.valueOf((_addr)        & 0xff);
    }

    /**
     * get byte array representation.
     *
     * @return IP address in byte array format.
     */
    public final byte[] getAsBytes(){
        byte[] addr = new byte[4];
        addr[0] = (byte)((_addr >>> 24) & 0xff);
        addr[1] = (byte)((_addr >>> 16) & 0xff);
        addr[2] = (byte)((_addr >>>  8) & 0xff);
        addr[3] = (byte)((_addr)        & 0xff);
        return addr;
    }

    /**
     * set address.
     *
     * @param addr   the value to be set.
     */
    private final void setAddr(int addr){
        _addr = addr;
    }

    /**
     * set address.
     *
     * @param addr    address in 4-byte-array format.
     */
    private final void setAddr(byte[] addr){
        if (addr == null || addr.length != 4)
            throw new IllegalArgumentException(
                "Parameter must be array of 4 bytes"); //$NON-NLS-1$
        // A byte sign-extends when widened, so each shifted value is masked. For example,
        // (byte)0xC0 widens to 0xFFFFFFC0; without & 0xff the low term would set every upper bit.
        _addr = (((int)addr[0] << 24) & 0xff000000) +
                (((int)addr[1] << 16) & 0xff0000) +
                (((int)addr[2] <<  8) & 0xff00) + ((int)addr[3] & 0xff);
    }

    /**
     * set address.
     *
     * @param addr       address in dotted-decimal string format.
     * @throws NumberFormatException   if address string is not properly
     *                                 formatted, or the value is not in
     *                                 correct range.
     */
    private final void setAddr(String addr) throws NumberFormatException {
        // A null string gives IllegalArgumentException, not the declared NumberFormatException.
        if (addr == null)
            throw new IllegalArgumentException("parameter is null"); //$NON-NLS-1$

        int val    = 0;
        int b1     = 0;
        int i      = 3;
        // StringTokenizer skips empty tokens, so "1..2.3.4" is read as 1.2.3.4. The loop stops
        // after the fourth token, so anything after it is ignored.
        StringTokenizer token = new StringTokenizer(addr, "."); //$NON-NLS-1$
        while (token.hasMoreTokens()){
            val = Integer.parseInt(token.nextToken());
            if (val < 0 || val > 255) {
                throw new NumberFormatException("Invalid IP address string"); //$NON-NLS-1$
            }
            // i counts down from 3, placing the first token in bits 24-31 and the fourth in bits
            // 0-7.
            b1 |= (val << (8 * i));
            if (--i < 0) break;
        }
        // i reaches -1 only when four tokens were read, so "1.2.3" leaves i at 0 and throws.
        if (i != -1) {
            throw new NumberFormatException("Invalid IP address string"); //$NON-NLS-1$
        }
        // _addr changes only after the whole string parsed, so a failed parse leaves it untouched.
        _addr = b1;
    }

    /**
     * Retrieve the string representation of this object.
     *
     * @return returns the address in dotted-decimal string format.
     */
    public String toString() {
        return getAsString();
    }
}
