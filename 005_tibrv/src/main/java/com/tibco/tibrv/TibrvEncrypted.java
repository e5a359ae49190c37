package com.tibco.tibrv;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
Class which represents a message or opaque blob (a byte array), 
that has been encrypted. 

<p>
This class works in conjunction with objects implementing the
TibrvCryptFilter interface, which perform the actual encryption
and decryption of the contents.

@see TibrvCryptFilter
*/

public class TibrvEncrypted
{
    /**
     * Layout: a 4-byte big-endian total length that includes the 9 header bytes, a 4-byte
     * signature, a 1-byte type, then the payload. For example, a 100-byte payload is stored as 109
     * bytes with length 109.
     */
    byte[] contents;

    TibrvEncrypted(byte[] contents)
    {
        this.contents = contents;
    }

    /**
     * Only the payload goes through the filter; the header is written unencrypted. A null filter
     * stores the data unchanged.
     */
    void wrapArray(byte[] data, TibrvCryptFilter crypt, short type)
    {
        byte[] clear;
        if (crypt != null)
            clear = crypt.encrypt(data);
        else
            clear = data;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        writeStructured(baos, clear, type);
        contents = baos.toByteArray();
    }

    /**
    Constructor - creates an opaque blob, to be encrypted using the 
    specified filter.

    @param data byte array to be encrypted.

    @param crypt the cryptographic filter that will be used to encrypt 
    the data.  If you pass null, the call instantiates the object but 
    does not perform encryption.

    @see TibrvCryptFilter
    */
    public TibrvEncrypted(byte[] data, TibrvCryptFilter crypt)
    {
        // type 7: opaque data
        wrapArray(data, crypt, (short) 7);
    }

    /**
    Constructor - creates an opaque blob, based on a TibrvMsg object,
    to be encrypted using the specified filter.

    @param mesg TibrvMsg object to be encrypted.

    @param crypt the cryptographic filter that will be used to encrypt 
    the data.  If you pass null, the call instantiates the object but 
    does not perform encryption.

    @see TibrvCryptFilter

    @exception com.tibco.tibrv.TibrvException if an error occurs.
    */
    public TibrvEncrypted(TibrvMsg mesg, TibrvCryptFilter crypt) throws TibrvException
    {
        // type 1: message
        wrapArray(mesg.getAsBytes(), crypt, (short) 1);
    }

    /**
    Returns a string representation of this object.
    */
    public String toString()
    {
        // The count includes the 9 header bytes.
        return "TibrvEncrypted[" + contents.length + " encrypted bytes]";
    }

    /**
    Decrypts the TibrvEncrypted object, and extracts its contents.

    @param crypt the cryptographic filter that will be used
    to decrypt the data.

    @return a byte array or a TibrvMsg object after the object is decrypted,
    or null if the contents cannot be read.
    */
    public Object decrypt(TibrvCryptFilter crypt) throws TibrvException
    {
		byte[] decrypted;
        int length;
        byte type;
		Object result;

		try
        {
            DataInputStream dis =
                new DataInputStream(
                    new ByteArrayInputStream(
                        contents));
            length = dis.readInt();
            // don't count length, signature or type byte
            length -= 9;
            // Must match the signature written by writeStructured().
            if (dis.readInt() != -1722421573)
                throw new TibrvException("Invalid Message Header",
                                         42);
            type = dis.readByte();
            // A stored length below 9 leaves a negative payload size.
            if (length < 0)
                throw new TibrvException("Invalid Message Header",
                                         42);
            // Truncated contents yield null rather than an exception. Bytes past the stated length
            // are ignored.
            if (length > dis.available())
                return null;
            byte[] encrypted = new byte[length];
            dis.readFully(encrypted, 0, length);
            dis.close();
        	// crypt must reverse the filter used at construction. Null only fits payloads stored
        	// without a filter.
        	if (crypt != null)
            	decrypted = crypt.decrypt(encrypted);
            else
                decrypted = encrypted;
            // Types 7 and 1 match the two public constructors. Any other type is rejected.
            if (type == 7)
            	result = decrypted;
            else if (type == 1)
            	result = new TibrvMsg(decrypted);
            else
                throw new TibrvException("Invalid Message Header",
                                         42);
		} catch (IOException e) {
    	    // Header errors propagate as TibrvException; only I/O errors give null.
    	    return null;
        }
        return result;
    }

    static void writeStructured(
        OutputStream os,
        byte[] data,
        short type)
    {
        try
        {
            DataOutputStream dos = new DataOutputStream(os);
            // The header is 4 length + 4 signature + 1 type bytes.
            int length = data.length + 4 + 4 + 1;
            dos.writeInt(length);
            dos.writeInt(-1722421573);
            dos.writeByte((byte)type);
            // Writes to a ByteArrayOutputStream never throw IOException, so the empty catch loses
            // nothing for wrapArray().
            dos.write(data, 0, data.length);
        } catch (IOException e) {}
    }
}
