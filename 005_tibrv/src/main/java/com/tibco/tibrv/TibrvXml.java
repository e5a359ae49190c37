package com.tibco.tibrv;

/**
 * The TibrvXml class wraps XML data's byte array. There is no parsing of the xml
 * data, just a wrapper for the byte array so a specific message field type
 * can be used in TibrvMsg.
 */
public class TibrvXml
{
	// Stop class from being instantiated without parameter
	private TibrvXml() {};

	/**
	 * Create a TibrvXml object having the xml data bytes.
	 * The array is stored by reference, not copied.
	 * 
	 * @param xmlBytes
	 * 		raw bytes of the xml data
	 */
	public TibrvXml(byte[] xmlBytes)
	{
		// Null and zero-length arrays are rejected, so toString() can always read the length.
		if (xmlBytes == null || xmlBytes.length == 0)
		{
			throw new IllegalArgumentException("null or empty array");
		}

		// Later writes to the caller's array change what getBytes() returns.
		this._xmlBytes = xmlBytes;
	}

	/**
	 * Gets the raw byte array of the xml data.
	 * The same reference is returned, not a deep-copy.
	 * 
	 * @return
	 * 		reference to the raw-byte array of the xml data.
	 */
	public byte[] getBytes()
	{
		return _xmlBytes;
	}

	/** 
	 * Return a string description of this XML object.
	 * 
	 * @return 
	 * 		a printable string of the XML object in format:
	 * 		"[XML document: 123 bytes]"
	 * 		
	 */
	public String toString()
	{
		// Example: a 123-byte array prints as "[XML document: 123 bytes]".
		return new StringBuffer()
			.append("[XML document: ").append(_xmlBytes.length).append(" bytes]")
			.toString();
	}

	// -----------------------------------------------------------------------
	// Private members

	/* XML data */
	private byte[] _xmlBytes = null;
}
