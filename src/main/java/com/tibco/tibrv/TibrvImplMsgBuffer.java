package com.tibco.tibrv;

import java.io.EOFException;
import java.io.UnsupportedEncodingException;

//---------------------------------------------------------------------
// TibrvImplMsgBuffer
//---------------------------------------------------------------------
// Provides a general buffer containing and managing an array of bytes
// used to persist the data contained across TibrvField's in a message.
// Also handles conversion to/from string/byte array based on encoding
//---------------------------------------------------------------------
final class TibrvImplMsgBuffer 
{
    /**
     * bytes is the backing array, offset the next read or write position, buflen the limit that
     * reads and ensure test against, and mark one saved offset.
     */
    byte[] bytes = null;
    int    offset = 0;
    int    buflen = 0;
    int    mark = 0;
    
    /**
     * Scratch array reused by the string reads. It is only grown, never shrunk, and is at least
     * _MIN_CHARS_LEN long so short strings do not reallocate.
     */
    private char[] chars = null;

    /**
     * Substitute byte ('?' in ASCII) for characters the single-byte encoders cannot map.
     */
    private final static byte _QUEST = 63;
    private final static int _MIN_CHARS_LEN = 256;
    
//---------------------------------------------------------------------
// Helpers used for conversion of char to Latin-1 and Windows Latin-1
//---------------------------------------------------------------------
    
    private final static byte chartobyte_8859_1(char ch)
    {
        return (ch<=255) ? (byte)ch : _QUEST;
    }

    private final static byte chartobyte_cp1252(char ch)
    {
        if (ch <= 0x7F) return (byte)ch;        
        if (ch >= 0xA0 && ch <= 0xFF) return (byte)ch;        
        // C1 control characters have no Cp1252 byte, because those byte values hold the glyphs in
        // the table below.
        if (ch >= 0x80 && ch <= 0x9F) return _QUEST;

        switch (ch)
        {
           case 0x20AC: return (byte) 0x80; // EURO SIGN
           case 0x201A: return (byte) 0x82; // single low-9 quote
           case 0x0192: return (byte) 0x83; // latin small letter f w/hook
           case 0x201E: return (byte) 0x84; // double low-9 quote
           case 0x2026: return (byte) 0x85; // horizontal ellipsis
           case 0x2020: return (byte) 0x86; // dagger
           case 0x2021: return (byte) 0x87; // double dagger
           case 0x02C6: return (byte) 0x88; // modifier lttr circumflex
           case 0x2030: return (byte) 0x89; // per mille sign
           case 0x0160: return (byte) 0x8A; // lttr cap S with caron
           case 0x2039: return (byte) 0x8B; // left single guillemet
           case 0x0152: return (byte) 0x8C; // lttr cap OE ligature
           case 0x017D: return (byte) 0x8E; // lttr cap Z with caron

           case 0x2018: return (byte) 0x91; //left single quote
           case 0x2019: return (byte) 0x92; //right single quote
           case 0x201C: return (byte) 0x93; //left double quote
           case 0x201D: return (byte) 0x94; //right double quote
           case 0x2022: return (byte) 0x95; // bullet
           case 0x2013: return (byte) 0x96; // en dash
           case 0x2014: return (byte) 0x97; // em dash
           case 0x02DC: return (byte) 0x98; // small tilde
           case 0x2122: return (byte) 0x99; // trade mark
           case 0x0161: return (byte) 0x9A; // lttr small s with caron
           case 0x203A: return (byte) 0x9B; // right single guillemet
           case 0x0153: return (byte) 0x9C; // lttr small oe ligature
           case 0x017E: return (byte) 0x9E; // lttr small z with caron
           case 0x0178: return (byte) 0x9F; // lttr cap Y with diaeresis
        }

        // if no match
        return _QUEST;
    }
    
    private final static char bytetochar_cp1252(byte value)
    {
        // Mask to 0..255; a signed byte would make 0x80 to 0xFF negative and miss every case.
        int nVal = (int)value & 0xFF;
        
        // if in range of normal ascii and Latin-1, return char
        if (nVal <= 0x7F || (nVal >= 0xA0 && nVal <= 0xFF))
            return (char)nVal;
        
        // check for specials
        switch (nVal)
        {
           case 0x80: return (char) 0x20AC; // EURO SIGN
           // Bytes that Cp1252 leaves undefined decode to U+FFFD, the replacement character.
           case 0x81: return (char) 0xFFFD; // undefined
           case 0x82: return (char) 0x201A; // single low-9 quote
           case 0x83: return (char) 0x0192; // latin small letter f w/hook
           case 0x84: return (char) 0x201E; // double low-9 quote
           case 0x85: return (char) 0x2026; // horizontal ellipsis
           case 0x86: return (char) 0x2020; // dagger
           case 0x87: return (char) 0x2021; // double dagger
           case 0x88: return (char) 0x02C6; // modifier lttr circumflex
           case 0x89: return (char) 0x2030; // per mille sign
           case 0x8A: return (char) 0x0160; // lttr cap S with caron
           case 0x8B: return (char) 0x2039; // left single guillemet
           case 0x8C: return (char) 0x0152; // lttr cap OE ligature
           case 0x8D: return (char) 0xFFFD; // undefined
           case 0x8E: return (char) 0x017D; // lttr cap Z with caron
           case 0x8F: return (char) 0xFFFD; // undefined

           case 0x90: return (char) 0xFFFD; // undefined
           case 0x91: return (char) 0x2018; //left single quote
           case 0x92: return (char) 0x2019; //right single quote
           case 0x93: return (char) 0x201C; //left double quote
           case 0x94: return (char) 0x201D; //right double quote
           case 0x95: return (char) 0x2022; // bullet
           case 0x96: return (char) 0x2013; // en dash
           case 0x97: return (char) 0x2014; // em dash
           case 0x98: return (char) 0x02DC; // small tilde
           case 0x99: return (char) 0x2122; // trade mark
           case 0x9A: return (char) 0x0161; // lttr small s with caron
           case 0x9B: return (char) 0x203A; // right single guillemet
           case 0x9C: return (char) 0x0153; // lttr small oe ligature
           case 0x9D: return (char) 0xFFFD; // undefined
           case 0x9E: return (char) 0x017E; // lttr small z with caron
           case 0x9F: return (char) 0x0178; // lttr cap Y with diaeresis
           
           default:   return (char) 0x0000;
        } // switch
    } // func

//---------------------------------------------------------------------
// static members (so they can be used outside this class)
//---------------------------------------------------------------------

    static final boolean is8859_1(String charset)
    {
        // This is a suffix test, so ISO-8859-1 and ISO8859_1 match but ISO-8859-15 does not.
        if (charset == null) return false;
        
        // check for names ending in "8859-1" or "8859_1"
        // (to include various names)
        if (charset.endsWith("8859-1")) return true;
        if (charset.endsWith("8859_1")) return true;

        return false;
    }
    	
//---------------------------------------------------------------------
// Constructors
//---------------------------------------------------------------------
    
    public TibrvImplMsgBuffer()
    {
        buflen = 2048;
        bytes = new byte[buflen];
    }

    public TibrvImplMsgBuffer(int bytelen)
    {
        bytes = new byte[bytelen];
        buflen = bytes.length;
    }

    public TibrvImplMsgBuffer(byte[] buflen)
    {
        // The array is wrapped, not copied. The parameter named buflen shadows the field, hence
        // this.buflen.
        bytes = buflen;
        this.buflen = buflen.length;
    }
    
    public TibrvImplMsgBuffer(byte[] data, int off, int len)
    {
        bytes = data;
        offset = off;
        // buflen is an end index, not a length: off 10 and len 5 allow reads from index 10 up to
        // 15.
        buflen = off + len;
    }

//---------------------------------------------------------------------
// Core methods
//---------------------------------------------------------------------
    
    final void ensure(int len)
    {
        if (offset + len > buflen)
        {
            // Grow to twice the required size so a run of small writes does not reallocate each
            // time; for example, offset 2000 and len 100 on a 2048 buffer give 4200. Only the
            // bytes before offset are copied, so anything past offset is lost when the array is
            // replaced.
            buflen = (offset + len) * 2;
            byte[] newbytes = new byte[buflen];
            System.arraycopy(bytes, 0, newbytes, 0, offset);
            bytes = newbytes;
        }
    }
    
    /**
     * Only one mark is kept; a second mark() overwrites the first.
     */
    final void mark()
    {
        mark = offset;
    }
    
    final void resetmark()
    {
        offset = mark;
    }
    
    final int getOffset()
    {
        return offset;
    }
    
    /**
     * No bounds check here; later reads compare against buflen.
     */
    final void setOffset(int i)
    {
        offset = i;
    }
    
    final void skip(int n) throws EOFException
    {
        // On overrun the offset is left unchanged.
        if (offset + n > buflen) 
            throw new EOFException();
        offset += n;
    }
    
//---------------------------------------------------------------------
// Write methods
//---------------------------------------------------------------------

    final void write(byte[] b)
    {
        ensure(b.length);
        if (b.length > 0)
            System.arraycopy(b, 0, bytes, offset, b.length);
        offset += b.length;
    }
    
    final void write(byte[] b, int off, int len)
    {
        ensure(len);
        if (len > 0)
            System.arraycopy(b, off, bytes, offset, len);
        offset += len;
    }
    
    final void writeByte(int b)
    {
        ensure(1);
        bytes[offset++] = (byte) b;
    }
    
    final void writeShort(int v)
    {
        ensure(2);
        // High byte first (big-endian), matching the read methods; writeChar stores the same two
        // bytes.
        bytes[offset++] = (byte) (v >>> 8);
        bytes[offset++] = (byte) v;
    }
    
    final void writeChar(int v)
    {
        ensure(2);
        bytes[offset++] = (byte) (v >>> 8);
        bytes[offset++] = (byte) v;
    }

    final void writeInt(int v)
    {
        ensure(4);
        
        // Offset is advanced first and the bytes are filled from the last one back, low byte
        // first, so the result is big-endian: 0x01020304 is stored as 01 02 03 04.
        offset += 4;
        for (int i=1; i <= 4; i++)
        {
            bytes[offset - i] = (byte) v;
            v >>>= 8;
        }
    }
      
    final void writeLong(long v)
    {
        ensure(8);

        // Same backward fill as writeInt over eight bytes, giving big-endian order.
        offset += 8;
        for (int i=1; i <= 8; i++)
        {
            bytes[offset - i] = (byte) v;
            v >>>= 8;
        }
    }
    
    final void writeFloat(float v)
    {
        // Stored as the IEEE 754 bit pattern; floatToIntBits folds every NaN into one canonical
        // value.
        writeInt(Float.floatToIntBits(v));
    }
    
    final void writeDouble(double v)
    {
        writeLong(Double.doubleToLongBits(v));
    }

//---------------------------------------------------------------------
// Read / Get methods
//---------------------------------------------------------------------

    final void readFully(byte[] b) throws EOFException
    {
        // An empty array never throws, even at the end of the buffer.
        if (b.length > 0)
        {
            if (offset + b.length > buflen) throw new EOFException();
            System.arraycopy(bytes, offset, b, 0, b.length);
            offset += b.length;
        }
    }
    
    final void readFully(byte[] b, int off, int len) throws EOFException
    {
        if (len > 0)
        {
            if (offset + len > buflen) throw new EOFException();
            System.arraycopy(bytes, offset, b, off, len);
            offset += len;
        }
    }
    
    final byte readByte() throws EOFException
    {
        if (offset >= buflen) throw new EOFException();
        return bytes[offset++];
    }
    
    final short readShort() throws EOFException
    {
        if (offset + 2 > buflen) throw new EOFException();
        // Java evaluates operands left to right, so the first byte read is the high one. Only the
        // low byte is masked; the short cast cuts the high byte's sign extension, so FF FE gives
        // -2.
        return (short) ((bytes[offset++] << 8) + (bytes[offset++] & 0xFF));
    }
    
    final int readInt() throws EOFException
    {
        if (offset + 4 > buflen) throw new EOFException();
        
        // The top byte needs no mask because shifting by 24 pushes its sign bits out; the lower
        // three are masked to drop the sign extension of negative bytes. Bytes 80 00 00 01 give
        // 0x80000001.
        int res =  (bytes[offset++] << 24)
                 + ((bytes[offset++] << 16) & 0x00FF0000)
                 + ((bytes[offset++] << 8) & 0x0000FF00)
                 + (bytes[offset++] & 0x000000FF);

        return res;
    }
    
    final long readLong() throws EOFException
    {
        // The high word keeps its sign; the low word is masked to unsigned so a negative low int
        // does not subtract from the high part.
        long res = readInt();
        res <<= 32;
        res += (readInt() & 0xFFFFFFFFL);
        return res;
    }
    
    final float readFloat() throws EOFException
    {
        return Float.intBitsToFloat(readInt());
    }
    
    final double readDouble() throws EOFException
    {
        return Double.longBitsToDouble(readLong());
    }
    
    final int readUnsignedByte() throws EOFException
    {
        if (offset >= buflen) throw new EOFException();
        return bytes[offset++] & 0x000000FF;
    }
    
//---------------------------------------------------------------------
// Write string/stringarray member methods
//---------------------------------------------------------------------

    byte[] writeString(String s, String encoding, boolean sendAll) 
        throws TibrvException
    {
        // Returns null when the string was written into this buffer with a trailing zero byte. For
        // any charset other than null, Cp1252 or an 8859-1 name, nothing is written and no
        // terminator is added; the encoded bytes are returned for the caller to write. s must not
        // be null.
        int len;
        
        // Handle ISO-8859-1, "no encoding", and "other" possibilities

        if (encoding == null) // no encoding
        {
            len = s.length();

            // Check for non-Latin-1 encoding and throw proper errors as it cannot
            // be sent in this fashion.                
            ensure(len);

            for (int i=0; i < len; i++)
            {
                char c = s.charAt(i);
                // if no instances of 0x0 char (string end) allowed, error
                if (!sendAll && c == 0)
                {
                    throw new TibrvException(
                        "Non-zero byte at offset " + i + 
                            " in string " + s,
                            910);
                }
                // check for high byte non-zero and throw error if so
                if ((c & 0xFF00) != 0)
                {
                    // Characters above U+00FF are rejected here, while the charset paths replace
                    // them with '?'.
                    throw new TibrvException(
                        "Non Latin-1 character at offset " + i + 
                            " in string " + s,
                            910);
                }
                // If a later character is rejected, the bytes already copied remain and offset
                // stays past them.
                bytes[offset++] = (byte)c;
            } // for i
        } // if
        else if (encoding.equalsIgnoreCase("Cp1252"))
        {
            // Cp1252 is tested before the 8859-1 suffix check; unmappable characters become '?'
            // rather than failing.
            len = s.length();
            ensure(len);
            for (int i=0; i < len; i++)
            {
                char c = s.charAt(i);
                bytes[offset++] = chartobyte_cp1252(c);
            }
        } // else if
        else if (is8859_1(encoding))
        {
            len = s.length();
            ensure(len);            
            for (int i=0; i < len; i++)
            {
                char c = s.charAt(i);
                bytes[offset++] = chartobyte_8859_1(c);
            }
        } // else if
        else
        {
            // Some other encoding (like UTF-8, Shift-JIS, etc)
            
            try
            {
                // Return the string bytes; nothing is written to the
                // buffer here, the caller writes them.
                return s.getBytes(encoding);
            } catch (UnsupportedEncodingException e)
            {
                throw new TibrvException(
                    "Encoding " + encoding + " not supported", 
                    910);
            } // try/catch
        } // else
        
        // finish off with zero byte
        ensure(1);
        // One zero byte ends the inline-written string; the other-charset path returns before
        // reaching this.
        bytes[offset++] = 0;
        
        return null;
    }
    
//---------------------------------------------------------------------
// String to byte array conversion helper
//---------------------------------------------------------------------
    
    /**
     * Returns the byte array equivalent of our internal byte
     * to char[] conversion method
     * 
     * @param s String to convert to byte array
     * @param charset charset (or null for Latin-1 without substitution)
     * @param sendAll if false and charset is null, return error if the
     *    string contains a zero character
     * @return byte array of the string
     * @throws TibrvException
     */
    static byte[] stringToBytes(String s, String charset, boolean sendAll)
        throws TibrvException
    {
        // Unlike writeString, no terminating zero is added to the result.
        if (s == null) return null;
        
        byte[] b = null;
        
        // Handle ISO-8859-1, "no encoding", and "other" possibilities

        if (charset == null) // no encoding
        {
            int len = s.length();
            b = new byte[len];

            // Check for non-Latin-1 encoding and throw proper errors as it cannot
            // be sent in this fashion.                
            for (int i=0; i < len; i++)
            {
                char c = s.charAt(i);

                // if no instances of 0x0 char (string end) allowed, error
                if (!sendAll && c == 0)
                {
                    throw new TibrvException(
                        "Non-zero byte at offset " + i + 
                            " in string " + s,
                            910);
                } // if

                // check for high byte non-zero and throw error if so
                if ((c & 0xFF00) != 0)
                {
                    throw new TibrvException(
                        "Non Latin-1 character at offset " + i + 
                            " in string " + s,
                            910);
                } // if

                b[i] = (byte)c;

            } // for i
        } // if
        else if (charset.equalsIgnoreCase("Cp1252"))
        {
            int len = s.length();
            b = new byte[len];
            for (int i=0; i < len; i++)
            {
                char c = s.charAt(i);
                b[i] = chartobyte_cp1252(c);
            }
        } // else if
        else if (is8859_1(charset))
        {
            int len = s.length();
            b = new byte[len];
            for (int i=0; i < len; i++)
            {
                char c = s.charAt(i);
                b[i] = chartobyte_8859_1(c);
            }
        } // else if
        else
        {
            // Some other encoding (like UTF-8, Shift-JIS, etc)
            try
            {
                b = s.getBytes(charset);
            } catch (UnsupportedEncodingException e)
            {
                throw new TibrvException(
                        "Encoding " + charset + " not supported", 
                        910);
            } // try/catch
        } // else
        
        return b;
    } // func


//---------------------------------------------------------------------
// byte array to string conversion helper
//---------------------------------------------------------------------

	/**
	 * Returns a string from a byte array (using charset), dropping a
     * trailing end-of-string byte
	 * 
	 * @param b
	 *            byte array of string (including end-of-string bytes)
	 * @param off
	 *            offset in array to start
	 * @param len
	 *            number of bytes from the byte array to grab
	 * @param charset
	 *            charset, or null for Latin-1 default
	 * @throws TibrvException
	 */
    static String stringFromBytes(byte[] b, int off, int len, String charset)
        throws TibrvException
    {
        if (b == null) return null;
        if (len == 0) return new String();
        
        // drop the trailing end-of-string byte
        if (b[off + len - 1] == 0)
        {
            // A lone zero byte decodes as the empty string. Only one trailing zero is dropped:
            // {'a','b',0} with len 3 gives "ab", and embedded zeros stay.
            if (len <= 1) return new String();
            len--;
        }
        
        String s = null;
        
        // A null charset decodes as plain Latin-1, the same as an 8859-1 name.
        if (charset == null || is8859_1(charset))
        {
            char[] chars = new char[len];
            for (int i=0; i < len; i++)
            {
                // Casting a byte to char sign-extends it, so byte 0xE9 becomes 0xFFE9; the mask
                // restores 0x00E9.
                chars[i] = (char)b[off++];
                chars[i] &= 0xFF;
            }
            s = new String(chars, 0, len);
        } // if
        else if (charset.equalsIgnoreCase("Cp1252"))
        {
            char[] chars = new char[len];
            for (int i=0; i < len; i++)
            {
                chars[i] = bytetochar_cp1252(b[off++]);
            } // for i
            s = new String(chars, 0, len);
        } // else if
        else
        {
            try
            {
                s = new String(b, off, len, charset);
            } catch (UnsupportedEncodingException e)
            {
                throw new TibrvException(
                        "Encoding " + charset + " not supported", 
                        910);
            } // try/catch
        } // else
        
        return s;
    } // func

//---------------------------------------------------------------------
// Read String methods
//---------------------------------------------------------------------
    
    String readString(int len, String charset)
        throws TibrvException, EOFException
    {
        // The bounds check comes first, so on EOF offset is unchanged.
        if (offset + len > buflen) throw new EOFException();
        
        if (len == 0) return new String();

        int offStart = offset;
        // Offset moves past all len bytes, terminator included, even though the returned string
        // drops that terminator.
        offset += len;
        if (bytes[offStart + len - 1] == 0)
        {
            if (len <= 1) return new String();
            len--;
        }
        
        String s = null;
        
        if (charset == null || is8859_1(charset))
        {
            // resize the char buffer if needed
            if (chars == null || chars.length < len)
                chars = new char[(len < _MIN_CHARS_LEN) ? _MIN_CHARS_LEN : len];
            
            for (int i=0; i < len; i++)
            {
                chars[i] = (char)bytes[offStart+i];
                chars[i] &= 0xFF;
            }
            
            s = new String(chars, 0, len);
        } // if
        else if (charset.equalsIgnoreCase("Cp1252"))
        {
            // resize the char buffer if needed
            if (chars == null || chars.length < len)
                chars = new char[(len < _MIN_CHARS_LEN) ? _MIN_CHARS_LEN : len];

            for (int i=0; i < len; i++)
            {
                chars[i] = bytetochar_cp1252(bytes[offStart+i]);
            } // for i
            
            s = new String(chars, 0, len);
        } // else if    
        else
        {
            try
            {
                s = new String(bytes, offStart, len, charset);
            } catch (UnsupportedEncodingException e)
            {
                throw new TibrvException(
                        "Encoding " + charset + " not supported", 
                        910);
            } // try/catch
        } // else
        
        return s;
    } // func
    
//---------------------------------------------------------------------
// Read String Array methods
//---------------------------------------------------------------------
    
    String[] readStringArray(int len, String charset)
        throws TibrvException, EOFException
    {
        if (offset + len > buflen) throw new EOFException();
        
        String[] s = null;        
        int count;

        if (len == 0) throw new TibrvException("Invalid length in string array");
        
        // readInt moves offset by four; the check above covers those bytes because len includes
        // the count.
        count = readInt(); // grab count
        int offStart = offset;
        
        int iPrev = 0;
        int i = 0;
        int idx = 0;
        
        // remaining bytes after the element count
        len -= TibrvImplMsgUtil.getTypeSize((short) 19);
        
        // every element ends with its own end-of-string byte
        if (len < 0 || count < 0 || count > len)
            throw new TibrvException("Invalid length in string array");
        
        // Offset is moved past the whole array before parsing, so after an exception below it
        // already points beyond the field.
        offset += len;
        
        if (charset == null || is8859_1(charset))
        {
            s = new String[count];
            
            // resize the char buffer if needed
            if (chars == null || chars.length < len)
                chars = new char[(len < _MIN_CHARS_LEN) ? _MIN_CHARS_LEN : len];

            for (i=0; i < len; i++)
            {
                chars[i] = (char)bytes[offStart+i];
                chars[i] &= 0xFF;
                
                // Each zero byte closes one element. Bytes after the last zero are ignored, and if
                // there are fewer zeros than count the remaining slots stay null. With count 2,
                // the bytes a 0 b 0 give {"a","b"}.
                if (chars[i] == 0)
                {
                    // A terminator beyond count is rejected before it can index past the array.
                    if (idx >= count)
                        throw new TibrvException("Invalid length in string array");
                    s[idx++] = new String(chars, iPrev, i - iPrev);
                    iPrev = i + 1;
                }
            }
        } // if
        else if (charset.equalsIgnoreCase("Cp1252"))
        {
            s = new String[count];

            // resize the char buffer if needed
            if (chars == null || chars.length < len)
                chars = new char[(len < _MIN_CHARS_LEN) ? _MIN_CHARS_LEN : len];

            for (i=0; i < len; i++)
            {
                // bytetochar_cp1252 returns zero only for byte zero, so this split sees the same
                // terminators as the Latin-1 branch.
                chars[i] = bytetochar_cp1252(bytes[offStart+i]);
                
                if (chars[i] == 0)
                {
                    if (idx >= count)
                        throw new TibrvException("Invalid length in string array");
                    s[idx++] = new String(chars, iPrev, i - iPrev);
                    iPrev = i + 1;
                }
            }
        } // else if
        else
        {
            try
            {
                // convert entire bytes
                s = new String[count];
                
                String temp = new String(bytes, offStart, len, charset);
                
                // The whole block is decoded first and then split on U+0000, so the split depends
                // on the charset decoding each terminator byte to U+0000.
                while ((i = temp.indexOf(0, iPrev)) != -1)
                {
                    if (idx >= count)
                        throw new TibrvException("Invalid length in string array");
                    s[idx++] = temp.substring(iPrev, i);
                    iPrev = i + 1;
                }
            } catch (UnsupportedEncodingException e)
            {
                throw new TibrvException(
                         "Encoding " + charset + " not supported", 
                         910);
            } // try/catch
        } // else
        
        return s;
    } // func
    
//---------------------------------------------------------------------
}
