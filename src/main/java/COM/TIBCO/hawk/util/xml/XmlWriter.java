/*
 * Writes indented XML text through a PrintWriter. The indent counter goes up in the start-tag
 * methods that leave an element open and down in writeEndTag, and writeString prefixes one tab per
 * level, so each writeStartTag needs a matching writeEndTag to keep later lines aligned. Elements
 * with values and self-closing tags go on one line, followed by a newline, without changing the
 * indent. The OutputStream and Writer constructors first write a UTF-8 XML declaration; a
 * ByteArrayOutputStream argument selects the more specific constructor, which writes none. Byte
 * arrays are written as lowercase hex, which XmlElementNode.convertStringToBytes decodes.
 */
package COM.TIBCO.hawk.util.xml;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public class XmlWriter   extends PrintWriter  
{
    private int indent = 0;
    private static String tab = "\t";

    static final char[] digits = {'0', '1', '2', '3', '4', '5', '6', '7',
     '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    public static String toReadableString(byte [] bytes) {
      // Two characters per byte plus two quote characters, so {10, -1} becomes "0aff" wrapped in
      // double quotes.
      char [] chars = new char [bytes.length*2 + 2];

      chars[0] = '"';
      int j = 1;
      for (int i = 0; i < bytes.length; ++i, j+= 2)
              toReadableString(bytes[i], chars, j);
      chars[j] = '"';

      return new String(chars);
    }

    public static void toReadableString(byte value, char [] chars, int offp) {
      char [] d = digits;
      // Sign extension of a negative byte does no harm because both nibbles are masked: -1 gives
      // 'f' and 'f'.
      int v = value;
      chars[offp+1] = d[ v & 0xF];
      chars[offp] = d[ (v >>> 4) & 0xF];
    }

     // ***** functions for creating, closing and writing xml file *****
    public void closeOutputWritter() {
        flush();
        // PrintWriter.close also closes the underlying stream or file.
        close();
    }
    
    public static XmlWriter createOutputWritter(String fileName) throws IOException {
       // FileOutputStream creates the file, or truncates an existing one, before the declaration
       // is written.
       FileOutputStream fos = new FileOutputStream(fileName);      
       return (new XmlWriter(fos));    
    }

    public void decrementIndent()  {
       indent--;
    }

    public void incrementIndent()  {
       indent++;
    }

    /**
     * Produces text such as ` n="12" ` with a leading and a trailing space, and writes it without
     * indentation.
     */
    public void writeNodeAttribute(String attribute, long value) {
       String v = new StringBuffer(" ")
                           .append(attribute)
                           .append("=\"")
                           .append(value)
                           .append("\" ")
                           .toString();
       writeForSure(v);
    }

    /**
     * Only &, < and " are escaped; a null value returns null, which StringBuffer.append writes as
     * the text "null".
     */
    private static String escapeAttributeValue(String value) {
       if (value == null) return null;
       StringBuffer sb = new StringBuffer(value.length());
       for (int i = 0; i < value.length(); i++) {
          char c = value.charAt(i);
          if (c == '&') sb.append("&amp;");
          else if (c == '<') sb.append("&lt;");
          else if (c == '"') sb.append("&quot;");
          else sb.append(c);
       }
       return sb.toString();
    }

    public void writeNodeAttribute(String attribute, String value) {
       String v = new StringBuffer(" ")
                           .append(attribute)
                           .append("=\"")
                           .append(escapeAttributeValue(value))
                           .append("\" ")
                           .toString();
       writeForSure(v);
    }

    public void writeNodeValue(String attribute, String value, boolean asCdata) {
       writeString(new StringBuffer("<").append(attribute).append(">").toString());                           
       String v;
       // Null and empty values both end up as "", so ("n", null) at indent 1 writes a tab, then
       // "<n></n>" and a newline.
       if (value != null && value.length() == 0) 
         v = "";       
       else {
         if (value == null) value = "";       
         v =  value;
       }                     

       // Element text is written unchanged; asCdata wraps it in a CDATA section instead.
       if(!asCdata) 
           writeForSure(v);
        else {
           writeForSure(new StringBuffer("<![CDATA[").append(v).append("]]>").toString());           
        }
        writeForSure(new StringBuffer("</").append(attribute).append(">\n").toString());           
    }
    
    public void writeNodeValue(String attribute, String value) {
       writeNodeValue(attribute, value, false);
    }

    public void writeNodeValue(String attribute, byte[] bytes) {
       writeString(new StringBuffer("<").append(attribute).append(">").toString());
       String s =  new String(XmlWriter.toReadableString(bytes));
       // Strips the surrounding quotes that toReadableString adds, leaving only the hex digits.
       writeForSure(s.substring(1, s.length()-1));
       writeForSure(new StringBuffer("</").append(attribute).append(">\n").toString());           
    }

    public void writeNodeValue(String attribute, long value) {
       writeNodeValue(attribute, String.valueOf(value), false);
    }

    public void writeNodeValue(String attribute, long value, boolean asCdata) {
       writeNodeValue(attribute, String.valueOf(value), asCdata);
    }

    public void writeNodeValue(String attribute, int value, boolean asCdata) {
       writeNodeValue(attribute, String.valueOf(value), asCdata);
    }

    public void writeNodeValue(String attribute, int value) {
       writeNodeValue(attribute, String.valueOf(value), false);
    }

    public void writeNodeValue(String attribute, boolean value, boolean asCdata) {
       writeNodeValue(attribute, String.valueOf(value), asCdata);
    }

    public void writeNodeValue(String attribute, boolean value) {
       writeNodeValue(attribute, String.valueOf(value), false);
    }

    public void writeNodeValue(String attribute, Class value) {
       writeNodeValue(attribute, String.valueOf(value), false);
    }

    public void writeNodeValue(String attribute, Object value, boolean asCdata) {
       writeNodeValue(attribute, value.toString(), asCdata);
    }

    /**
     * Writes `<tag a="v" ><![CDATA[text]]></tag>` and a newline, leaving the indent unchanged.
     */
    public void writeTagAttributeAndValue(String tagName, String attribute, String value, 
                                          String aValue) {
       writeString(new StringBuffer("<").append(tagName).append(" ").toString());
       writeNodeAttribute(attribute, value);                                               
       writeText(">");                     
       writeForSure(new StringBuffer("<![CDATA[").append(aValue).append("]]>").toString());           
       writeText(new StringBuffer("</").append(tagName).append(">\n").toString());           
    }

    public void writeEndTag(String tagName)
    {                         
        // The level is lowered before writing so the closing tag lines up with its start tag.
        decrementIndent();
        String v = new StringBuffer("</")
                           .append(tagName)
                           .append(">")
                           .toString();
        writeString(v);                           
        newLine();
    }

    public void writeStartTagWithAttribute(String tagName, String attribute, String value)
    {
        writeString(new StringBuffer("<").append(tagName).append(" ").toString());
        writeNodeAttribute(attribute, value);                                               
        writeText(">");
        incrementIndent();
        newLine();
    }

    public void writeStartTagAndAttribute(String tagName, String attribute, String value)
    {
        writeString(new StringBuffer("<").append(tagName).append(" ").toString());
        writeNodeAttribute(attribute, value);                                               
        // Self-closing form, so the indent is not raised and no writeEndTag is needed.
        writeText("/>\n");
    }

    public void writeStartTagWithAttribute(String tagName, String attribute, long value)
    {
        writeString(new StringBuffer("<").append(tagName).append(" ").toString());
        writeNodeAttribute(attribute, value);                                               
        writeText(">");
        incrementIndent();
        newLine();
    }

    public void writeStartTagAndAttribute(String tagName, String attribute, long value)
    {
        writeString(new StringBuffer("<").append(tagName).append(" ").toString());
        writeNodeAttribute(attribute, value);                                               
        writeText("/>\n");
    }

    public void writeStartTag(String tagName)
    {
        writeString(new StringBuffer("<").append(tagName).append(">").toString());        
        incrementIndent();
        newLine();                        
    }

    public void writeln(String s)
    {
        writeString(s);
        newLine();
    }

    public void writeText(String s)
    {
        writeForSure(s);
    }

    public void writeString(String s)
    {
        // Surrounding whitespace in the argument is trimmed off and replaced by the current
        // indentation.
        String ts = s.trim();
        writeIndentation();
        writeForSure(ts);
    }

    public void writeIndentation()
    {
        for(int i = 0; i < indent; i++)
            writeForSure(tab);

    }

    public void newLine()
    {
        writeForSure("\n");
    }

    public void writeForSure(String s)
    {
        super.print(s);
    }

    public XmlWriter(ByteArrayOutputStream out)
    {
        // PrintWriter uses the platform default charset here, and no XML declaration is written.
        super(out);
    }

    public XmlWriter(OutputStream out)
    {
        // UTF-8 matches the encoding named in the declaration written on the next line.
        super(new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8)));
        writeln("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
    }
    
    public XmlWriter(Writer out)
    {
        super(out);
        writeln("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
    }
    
}
