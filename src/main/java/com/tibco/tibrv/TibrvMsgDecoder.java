package com.tibco.tibrv;

/** Defines one method, <b>decode</b>, which decodes a byte array 
 * to the supported Java typed object.
 */
public interface TibrvMsgDecoder
{
    /**
     * tibType selects how the bytes are decoded into a Java object.
     */
    public Object decode(
        short         tibType,     // TIBRVMSG type enumeration
        byte[]        data);       // encoded data
}
