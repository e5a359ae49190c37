/*
 * Writes a compact, non-XML serialization of tag and value pairs into an in-memory byte buffer
 * that the caller reads back with toByteArray. Each tag is written as "<name>" and each value is
 * followed by a NUL character. End tags write only a NUL character and no tag name, so the output
 * cannot be parsed back as XML. The writer buffers characters, and toByteArray flushes before it
 * reads the wrapped stream.
 */
package COM.TIBCO.hawk.util.xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

public class ChecksumWriter  extends PrintWriter  
{
    /**
     * The same stream the PrintWriter wraps, kept so the encoded bytes can be read back.
     */
    private ByteArrayOutputStream _baos;
    private static String tab = "\t";

     // ***** functions for creating, closing and writing the checksum buffer *****
    public void closeOutputWritter() {
        try {
            // The PrintWriter must be flushed before the byte stream, or buffered characters never
            // reach the buffer; any IOException is swallowed.
            flush();
            _baos.flush();
            _baos.close();
        }
        catch (IOException e) {
        }
    }
    
    public byte[] toByteArray() {
    	// Without this flush, characters still held by the PrintWriter's internal writer would be
    	// missing from the returned array.
    	flush();
    	return(_baos.toByteArray());
    }
    
    public static ChecksumWriter createOutputWritter() {
       ByteArrayOutputStream baos = new ByteArrayOutputStream();      
       return (new ChecksumWriter(baos));    
    }

    /**
     * Writes "<name>value" with no terminator, so ("k","v") gives "<k>v".
     */
    public void writeNodeAttribute(String name, String value) {
        super.write("<");
        super.write(name);
        super.write(">");
        super.write(value);
    }

    public void writeNodeValue(String name, String value, boolean asCdata) {
        super.write("<");
        super.write(name);
        super.write(">");
        // A null value still writes a NUL character, so the output has two NULs in a row; asCdata
        // has no effect here. For example, ("a","x") gives "<a>x" followed by one NUL.
        if (value != null)
            super.write(value);
        else 
            super.write(0);
        super.write(0);
    }

    public void writeNodeValue(String name, String value) {
       writeNodeValue(name, value, false);
    }

    public void writeNodeValue(String name, byte[] bytes) {
        super.write("<");
        super.write(name);
        super.write(">");
        // The bytes are decoded with the platform default charset before being written.
        super.write(new String(bytes));
        super.write(0);
    }

    public void writeNodeValue(String name, long value) {
       writeNodeValue(name, String.valueOf(value), false);
    }

    public void writeNodeValue(String name, int value, boolean asCdata) {
       writeNodeValue(name, String.valueOf(value), asCdata);
    }

    public void writeNodeValue(String name, int value) {
       writeNodeValue(name, String.valueOf(value), false);
    }

    public void writeNodeValue(String name, boolean value, boolean asCdata) {
       writeNodeValue(name, String.valueOf(value), asCdata);
    }

    public void writeNodeValue(String name, boolean value) {
       writeNodeValue(name, String.valueOf(value), false);
    }

    public void writeNodeValue(String name, Class value) {
       writeNodeValue(name, String.valueOf(value), false);
    }

    public void writeNodeValue(String name, Object value, boolean asCdata) {
       // value.toString() throws NullPointerException on null, unlike the String overload.
       writeNodeValue(name, value.toString(), asCdata);
    }

    public void writeEndTag(String name) {
        // The tag name is ignored; each end tag is a single NUL character.
        super.write(0);
    }

    public void writeStartTagWithAttribute(String name, String attrName, String attrValue) {
        super.write("<");
        super.write(name);
        
        // Nests the attribute inside the open tag, so ("t","k","v") yields "<t<k>v>".
        writeNodeAttribute(attrName, attrValue);

        super.write(">");
    }

    public void writeStartTag(String tagName) {
        super.write("<");
        super.write(tagName);
        super.write(">");
    }

    public void writeln(String s) {
        super.write(s);
    }

    public void writeText(String s) {
        super.write(s);
    }

    public void write(String s) {
        super.write(s);
    }

    public ChecksumWriter(ByteArrayOutputStream out) {
        // PrintWriter wraps the stream with the platform default charset and no autoflush.
        super(out);
        _baos = out;
    }
    
}
