package com.tibco.tibrv;

/** 
 * TibrvXml encapsulates XML data which may be added to {@link TibrvMsg}.
 */
public class TibrvXml
{
    private byte[] _xmlBytes = null;

    private TibrvXml() {}
    
    /** Create a TibrvXml object from XML data
     * 
     * @param xmlBytes raw XML data as a byte array
     * @throws IllegalArgumentException when the array is null or empty
     */
    public TibrvXml(byte[] xmlBytes)
    {
        if (xmlBytes == null || xmlBytes.length == 0)
            throw new IllegalArgumentException("null or empty array");
        // The array is kept by reference, not copied, so later changes by the caller show through
        // getBytes.
        _xmlBytes = xmlBytes;
    }

    /** Get the raw XML data as a byte array
     * @return xml data as a byte array
     */
    public byte[] getBytes()
    {
        return _xmlBytes;
    }

    /** Returns a short description with the size of the XML data.
     */
    public String toString()
    {
        // Through the public constructor, length here is always at least 1.
        return "[XML document: " + _xmlBytes.length +" bytes]";
    }

}
