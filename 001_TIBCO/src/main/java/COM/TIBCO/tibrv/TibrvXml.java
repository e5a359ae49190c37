package com.tibco.tibrv;

/**
 * The Rendezvous XML data type for use in {@link TibrvMsg}.
 *
 * <p>
 * A Rendezvous Xml object can be constructed from a byte array that
 * contains XML data. The byte array does not need to end in a string terminator byte.
 * <p>
 * The data can be read back with the {@link #getBytes getBytes} accessor method.
 */
public class TibrvXml {

    /**
     * The caller's array is kept and returned as is, so later changes to it show through getBytes.
     */
    private byte[] _xmlBytes;

    private TibrvXml() {
    }

    /**
     * Create an XML object.
     *
     * <p>
     * The byte array does not need to end in a string terminator byte.
     *
     * @param xmlbytes - a byte array of XML document data
     * @exception IllegalArgumentException a null array or zero-length array is passed
     */
    public TibrvXml(byte[] xmlbytes) {

        // Empty arrays are rejected, so toString always reports at least one byte for objects
        // built here.
        if (xmlbytes == null || xmlbytes.length == 0) {
            throw new IllegalArgumentException("null or empty array");
        }

        _xmlBytes = xmlbytes;
    }

    /**
     * Get an XML array object.
     *
     * @return a byte array of XML document data
     */
    public byte[] getBytes() {
        return _xmlBytes;
    }

    /**
     * Return a string representation of this instance.
     * @return a string representation
     */
    public String toString() {
        return new StringBuffer()
               .append("[XML document: ")
               .append(_xmlBytes.length)
               .append(" bytes]")
               .toString();
    }
}
