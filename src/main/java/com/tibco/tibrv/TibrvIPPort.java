package com.tibco.tibrv;

/**
 * TibrvIPPort identifies port value used in a TIBCO Rendezvous data
 * communication channel.  For example, the TCP/IP based transport
 * service (Rendezvous daemon) uses a specific port for network
 * communication.
 *
 *
 */
public class TibrvIPPort {
    /**
     * Always within MIN_PORT..MAX_PORT; every constructor goes through setPort().
     */
    private int _port = 0;

    /**
     * Minimum valid port value.
     */
    public static final int MIN_PORT = 0;

    /**
     * Maximum valid port value.
     */
    public static final int MAX_PORT = 65535;

    /**
     * Constructor with port value.
     *
     * @param port  the port to be set
     * @throws IllegalArgumentException  port value not in range
     */
    public TibrvIPPort(int port) {
        setPort(port);
    }

    /**
     * Constructor with value initializer.
     *
     * @param iport  the initializer for the object
     * @throws IllegalArgumentException  parameter null
     */
    public TibrvIPPort(TibrvIPPort iport) {
        if (iport == null)
            throw new IllegalArgumentException("Null parameter"); //$NON-NLS-1$
        setPort(iport.getPort());
    }

    /**
     * Constructor with 2-byte value initializer.
     *
     * @param b1     the high byte
     * @param b2     the low byte
     */
    public TibrvIPPort(byte b1, byte b2) {
        // b1 sign-extends when widened, so the final & 0xffff drops the upper bits. b2 is masked
        // so it cannot overwrite the high byte. For example, 0x1F and (byte)0x90 give 0x1F90,
        // which is 8080.
        int port = (((int)b1 << 8) | ((int)b2 & 0xff)) & 0xffff;
        setPort(port);
    }

    /**
     * a compare operation on equality of the object.
     *
     * @return  true if values are equal;
     *          false if obj can not convert to TibrvIPPort or values
     *                not equal.
     */
    public boolean equals(Object obj){
        if (obj == null || !(obj instanceof TibrvIPPort) ||
            (getPort() != ((TibrvIPPort)obj).getPort()))
            return false;
        return true;
    }

    /**
     * a hash code that agrees with equals.
     *
     * @return  the port number in int format
     */
    public int hashCode() {
        // Equal ports give equal hash codes because both use the int value.
        return getPort();
    }

    /**
     * retrieve the port's integer value for this object.
     *
     * @return  the port number in int format
     */
    public int getPort() {
        return _port;
    }

    /**
     * get byte array representation.
     *
     * @return port in byte array format.
     */
    public final byte[] getAsBytes(){
        byte[] port = new byte[2];
        // High byte first, the inverse of the two-byte constructor.
        port[0] = (byte)((_port >>>  8) & 0xff);
        port[1] = (byte)((_port)        & 0xff);
        return port;
    }

    /**
     * set the port value.
     *
     * @param port  the value of the port to be set
     * @throws IllegalArgumentException   port not in range
     */
    private final void setPort(int port){
        // Both bounds are inclusive, so 0 and 65535 are accepted.
        if (port < MIN_PORT || port > MAX_PORT)
            throw new IllegalArgumentException("Port out of range: " + port); //$NON-NLS-1$
        _port = port;
    }

    /**
     * Retrieve the port's string representation of this object.
     */
    public String toString(){
        return String.valueOf(_port);
    }
}
