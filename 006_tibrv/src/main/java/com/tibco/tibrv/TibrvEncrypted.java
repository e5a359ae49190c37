package com.tibco.tibrv;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This is a helper class, which provides clients with the
 * ability to encrypt their message using TibrvCryptFilter's.
 */
public class TibrvEncrypted
{
    /**
     * Holds the framed bytes: header followed by the payload, encrypted if a filter was given.
     */
    byte[] contents;
    
    TibrvEncrypted(byte[] contents) {
        this.contents = contents;
    }

    void wrapArray(byte[] contents, TibrvCryptFilter filter, short eobj)
    {
        // With no filter, the payload is framed unencrypted.
        byte[] enc_bytes = contents;
        if (filter != null) {
            enc_bytes = filter.encrypt(contents);
        }        
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Encryption happens before framing, so the header length counts encrypted bytes.
        writeStructured(bos, enc_bytes, eobj);
        this.contents = bos.toByteArray();
    }
    
    /**
     * The header is a 4-byte length, a 4-byte magic and a 1-byte type. The length field covers
     * header plus payload, so 100 payload bytes give 109.
     */
    public static final int CRYPT_MIN_SIZE = 9;         /* header: length, magic, type */
    public static final int CRYPT_MAGIC    = -1722421573;
    
    /**
     * This constructor produces a TibrvEncrypted
     * wrapper of the content of byte arrays to be encrypted.
     *
     * @param contents to be encrypted 
     * @param filter the TibrvCryptFilter to perform the encryption
     */
    public TibrvEncrypted(byte[] contents, TibrvCryptFilter filter) {
        // Type 7 marks a raw byte array, which decrypt returns as byte[].
        wrapArray(contents, filter, (short) 7);
    }
    
    /**
     * This constructor produces a TibrvEncrypted
     * wrapper of a TibrvMsg to be encrypted.  
     *
     * @param msg to be encrypted 
     * @param filter the TibrvCryptFilter to perform the encryption
     */
    public TibrvEncrypted(TibrvMsg msg, TibrvCryptFilter filter)
           throws TibrvException {
        // Type 1 marks a serialized TibrvMsg, which decrypt rebuilds as a TibrvMsg.
        wrapArray(msg.getAsBytes(), filter, (short) 1);
    }

    /**
     * This method returns a description of a TibrvEncrypted object.
     *
     * @return Description of TibrvEncrypted.
     */
    public String toString() {
        return "TibrvEncrypted["+contents.length+" encrypted bytes]";
    }
    
    /**
     * This method returns decrypted contents as
     * byte array, or a TibrvMsg depending on the
     * type of object that was encrypted.
     *
     * @param filter 
     *   the TibrvCryptFilter that performs decryption
     * @return decrypted object: byte[] or TibrvMsg 
     */
    public Object decrypt(TibrvCryptFilter filter)
                  throws TibrvException {
        try {
            DataInputStream istream = new DataInputStream(
                                            new ByteArrayInputStream(contents));
            int length = istream.readInt();
            length -= CRYPT_MIN_SIZE;                   /* data part of HEADER  */
            int magic  = istream.readInt();
            if (magic != CRYPT_MAGIC) {
                throw new TibrvException("Invalid Message Header", 42);
            }
            byte eobj   = istream.readByte();
            // Rejects a length below the header size or larger than the bytes left. Any bytes past
            // the stated length are ignored.
            if (length < 0 || length > istream.available()) {
                throw new TibrvException("Invalid Message Header", 42);
            }
            byte[] enc_array = new byte[length];
            istream.readFully(enc_array, 0, length);
            istream.close();
        
            // With a null filter, the payload is returned as stored.
            if (filter != null) {
                enc_array = filter.decrypt(enc_array);
            }
        
            if (eobj == 7) {
                return (Object) enc_array;
            }
            else if (eobj == 1) {
                return (Object) new TibrvMsg(enc_array);
            }
            else {
                throw new TibrvException("Invalid Message Header", 42);
            }
        } catch (IOException exs) { }
        return null;
    }

    static void writeStructured(OutputStream stream, byte[] content, short eobj) {
        try {
            DataOutputStream ostream = new DataOutputStream(stream);
            ostream.writeInt(content.length+CRYPT_MIN_SIZE);
            ostream.writeInt(CRYPT_MAGIC);
            ostream.writeByte((byte)eobj);
            ostream.write(content, 0, content.length);
        } catch (IOException exs) { }
    }
}
