package com.tibco.tibrv;

/** Defines a method that determines whether the class can encode a given Java object
(canEncode) and a method that encodes the object to its corresponding
TIB/Rendezvous field data (encode). */
public interface TibrvMsgEncoder
{
   // canEncode
    public boolean canEncode(
        short      tibType,     // TIBRVMSG type enumeration
        Object     obj);        // Object to be encoded

   // encode
    public byte[] encode(
        short         tibType,     // TIBRVMSG type enumeration
        Object        obj);        // Object to be encoded
}
