package com.tibco.tibrv;

/**
 * Tibrv class that represents XML data;  it is a wrapper for the byte array
 * that contains the serialized stream of characters of the XML document.
 * @see TibrvMsg#addXml
 * @see TibrvMsg#updateXml
 * @see TibrvMsg#getXml
 */

public class TibrvXml 
{
	/**
	 * This array contains the XML document, in bytes.
	 */
	private byte[] xmlBytes;

	/**
	 * Leaves xmlBytes null. Callers outside the class must use the array constructor.
	 */
	@SuppressWarnings("unused")
	private TibrvXml()
	{
		xmlBytes = null;
	}

    /** Constructor for an xml object to be always initialized.
     * @param xmlData byte representation of an XML document
     */
	public TibrvXml(byte[] xmlData)
	{
		// Null and empty arrays are both rejected, so the public constructor always leaves
		// xmlBytes non-null and non-empty.
		if (xmlData == null || xmlData.length == 0) 
		{
			throw new IllegalArgumentException("null or empty array");
		}
		// The array is kept, not copied, so later changes by the caller show through getBytes.
		xmlBytes = xmlData;
	}
	
    /** This method returns the byte array that defines the XML document.
     *  @return the byte array that defines the XML document.
     */
	public byte[] getBytes()
	{
		return xmlBytes;
	}
	
    /** This method returns a string representation of the object.
     * No other information except the length of the document is supplied
     * by this method.
     *  @return a string representation of this object.
     */	
	public String toString() 
	{
		return "[XML document: " + xmlBytes.length + " bytes]";
	}
}
