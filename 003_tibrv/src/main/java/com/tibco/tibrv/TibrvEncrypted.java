package com.tibco.tibrv;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** 
  * A wrapper for a byte array or a TibrvMsg, optionally encrypted
  * with a TibrvCryptFilter.
 */
public class TibrvEncrypted
{
    /**
     * Layout: 4-byte total size, 4-byte header constant, 1-byte wrap type, then the body,
     * optionally encrypted.
     */
    byte[]  contents;

    TibrvEncrypted(byte[] input)
    {
        contents = input;
    }

    /**
     * With a null filter the body is stored unencrypted but still framed. For example, a 100-byte
     * body yields 109 bytes of contents.
     */
    void wrapArray(byte[] source, TibrvCryptFilter filter, short wrapType)
    {
        byte[]                  body    = source;
        ByteArrayOutputStream   baos    = new ByteArrayOutputStream();

        if (filter != null)
            body = filter.encrypt(source);

        writeStructured(baos, body, wrapType);
        contents = baos.toByteArray();
    }

    /**
      * Encrypts a primitive byte array.
      *
      * @param source a plaintext byte array.
      * @param filter the TibrvCryptFilter wrapper on the encryption class.
     */
    public TibrvEncrypted(byte[] source, TibrvCryptFilter filter)
    {
        // Wrap type 7 makes decrypt return a byte array.
        wrapArray(source, filter, (short) 7);
    }

    /**
      * Encrypts a TibrvMsg.
      *
      * @param source a plaintext TibrvMsg.
      * @param filter the TibrvCryptFilter wrapper on the encryption class.
     */
    public TibrvEncrypted(TibrvMsg source, TibrvCryptFilter filter)
    throws TibrvException
    {
        // Wrap type 1 makes decrypt rebuild a TibrvMsg from the bytes.
        wrapArray(source.getAsBytes(), filter, (short) 1);
    }

    /**
      * Provide a readable summary.
     */
    public String toString()
    {
        // The count includes the 9-byte header, and it counts bytes even when no filter was
        // applied.
        return "TibrvEncrypted[" + contents.length + " encrypted bytes]";
    }
    
    /**
      * Decrypt the TibrvEncrypted object.
      *
      * @return the decrypted object as a byte array, or as a TibrvMsg
      *        if it was a TibrvMsg when originally encrypted;
      *        null if the contents could not be read.
      *
      * @param filter the TibrvCryptFilter wrapper on the encryption class.
     */
    public Object decrypt(TibrvCryptFilter filter)
    throws TibrvException
    {
        try
        {
            DataInputStream dis = new DataInputStream(
                                        new ByteArrayInputStream(contents));
            int             size = dis.readInt();
            short           wrapType;
            byte[]          body;

            // The stored size counts the 9 header bytes, so a stored 109 leaves a 100-byte body.
            size -= 9;          // remove preceding header to get 
                                // encapsulated size
            if (dis.readInt() != -1722421573)
                throw new TibrvException("Invalid Message Header", 42);
            wrapType = dis.readByte();

            // A negative or oversized length is turned into EOFException, so corrupt input returns
            // null instead of allocating.
            if (size < 0 || size > dis.available())
                throw new java.io.EOFException();

            body = new byte[size];
            dis.readFully(body, 0, size);
            dis.close();

            // With a null filter the body is returned exactly as stored.
            if (filter != null)
                body = filter.decrypt(body);

            if (wrapType == 7)
                return body;
            else if (wrapType == 1)
                return new TibrvMsg(body);
            
            // Any wrap type other than 7 or 1 is rejected as an invalid header.
            throw new TibrvException("Invalid Message Header", 42);
        }
        catch (java.io.IOException ex)
        {
            // Truncated or short contents give null rather than an exception.
            return null;
        }
    }
    

    // writes the header (size, magic, wrap type) followed by the body
    static void writeStructured(OutputStream os, byte[] body, 
                                short wrapType)
    {
        // With a ByteArrayOutputStream as target these writes do not fail, so the empty catch
        // never hides data loss there.
        try
        {
            DataOutputStream dos = new DataOutputStream(os);
            
            // Total length written includes the 4 + 4 + 1 header bytes themselves.
            dos.writeInt(body.length + 9);        // size, etc.
            dos.writeInt(-1722421573);
            dos.writeByte((byte) wrapType);
            dos.write(body, 0, body.length);
       
        }
        catch (IOException ex)
        {
        }
    }
}
