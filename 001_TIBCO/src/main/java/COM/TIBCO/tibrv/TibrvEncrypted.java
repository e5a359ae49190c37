/*
 * Wraps a byte array or a serialized TibrvMsg, optionally passed through a TibrvCryptFilter, in a
 * framed buffer, and unwraps it again. The frame is a 4-byte total length that counts the 9-byte
 * header, then a fixed 4-byte marker, a 1-byte tag (7 for raw bytes, 1 for a message) and the
 * payload. writeStructured builds the frame and decrypt parses and checks it.
 */
package com.tibco.tibrv;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

//
// TibrvEncrypted. An object that holds an encrypted message or byte[], with optional TibrvCryptFilter
//

public class TibrvEncrypted
{
    byte[] contents;

    /**
     * Adopts an already framed buffer as is; nothing is checked until decrypt runs.
     */
    TibrvEncrypted(byte[] contents)
    {
        this.contents = contents;
    }

    /**
     * Encrypts first when a filter is given, so the length and tag in the header describe the
     * filtered bytes; with a null filter the payload is stored unchanged.
     */
    void wrapArray(byte[] bytes, TibrvCryptFilter filter, short tag)
    {
        byte[] input = bytes;
        if (filter != null)
            input = filter.encrypt(input);

        ByteArrayOutputStream bufstream = new ByteArrayOutputStream();

        writeStructured(bufstream, input, tag);
        contents = bufstream.toByteArray();
    }

    public TibrvEncrypted(byte[] bytes, TibrvCryptFilter filter)
    {
        wrapArray(bytes, filter, (short) 7);
    }

    public TibrvEncrypted(TibrvMsg msg, TibrvCryptFilter filter)
        throws TibrvException
    {
        byte[] encoded = msg.getAsBytes();
        wrapArray(encoded, filter, (short) 1);
    }

    public String toString()
    {
        return new StringBuffer("TibrvEncrypted[").append(contents.length).append(" encrypted bytes]").toString();
    }

    /**
     * Example: a 5-byte payload is framed with length 14, and reading 14 and subtracting 9 gives 5
     * payload bytes. A wrong marker, a negative length or an unknown tag throws; a length past the
     * buffer or a short read returns null. Bytes after the payload are ignored.
     */
    public Object decrypt(TibrvCryptFilter filter)
        throws TibrvException
    {
        try
        {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(contents));
    
            int length = stream.readInt();
            length -= 9;
            int pad = stream.readInt();
            if (pad != 0x9955EEBB) throw new TibrvException("Invalid Message Header", 42);
            byte tag = stream.readByte();

            if (length < 0)
                throw new TibrvException("Invalid Message Header", 42);
            if (length > contents.length - 9)
                return null;    // truncated contents
    
            byte[] outbytes = new byte[length];
            stream.readFully(outbytes, 0, length);
            stream.close();
            
            // The filter sees only the payload, after the header has been read and checked.
            if (filter != null)
                outbytes = filter.decrypt(outbytes);
    
            // tag 7: raw bytes, tag 1: message
            if (tag == 7)
                return outbytes;
            if (tag == 1)
                return new TibrvMsg(outbytes);
    
            throw new TibrvException("Invalid Message Header", 42);
        }
        catch (IOException e)
        {
            // truncated contents
        }
        
        return null;
    }

    static void writeStructured(OutputStream stream, byte[] encoded, short tag)
    {
        try
        {
            DataOutputStream data = new DataOutputStream(stream);
    
            // The length field counts the header too, so it is 9 plus the payload length;
            // DataOutputStream writes it big-endian.
            data.writeInt(9 + encoded.length);
            data.writeInt(0x9955EEBB);
            data.writeByte((byte) tag);
            data.write(encoded, 0, encoded.length);
        }
        catch (IOException e)
        {
            // can't happen
        }
    }
}
