/*
 * Copies an XML input to an output by acting as a SAX content, error, entity and lexical handler:
 * each parse event is immediately written back as text, with elements re-indented, attributes
 * sorted by name, text trimmed, and comments and the DOCTYPE kept. The state shared across
 * callbacks is the current element depth and the terminateStart flag, which leaves a start tag
 * open until the next event shows whether it has content. setOutput must be called before parsing
 * starts, because every callback writes to fOut. layoutStream wires a validating parser to a new
 * instance and reports failures on the standard error stream.
 */
package com.tibco.tibrv.config.internal;

import com.tibco.tibrv.config.FatalConfigurationException;
import com.tibco.tibrv.config.ParameterBase;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Arrays;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/** A class that sends an input stream to an output stream using the SAX API, re-indenting
 *  elements, sorting attributes and keeping comments and the DOCTYPE declaration.
 * <xmp>
 * SaxWriter writer = new SaxWriter();
 * writer.setSpacesIndent(2);
 * writer.setOutput(System.out);
 * SAXParserFactory factory = SAXParserFactory.newInstance();
 * SAXParser parser = factory.newSAXParser();
 * parser.parse(input, writer);
 * </xmp>
 */
public class SaxWriter
   extends DefaultHandler implements LexicalHandler {

    /** Output stream. */
    protected PrintWriter fOut;

    /** Element stack depth. */
    protected int fElementDepth;

    /** Indent width in spaces. Zero width means no indent. */
    protected int spacesIndent = 2;

    /** Tab indent amount. */
    protected String tabs;

    /** Terminate the start-element tag if needs be. */
    protected boolean terminateStart;

    /** Our class constructor. */
    public SaxWriter () {
        // Fills tabs with 128 runs of eight spaces (1024 in all); every indent is a prefix of this
        // string, so depth times spacesIndent must stay within 1024.
        StringBuffer sbTabs = new StringBuffer(1024);
        for (int i = 0; i < 128; ++i) {
            sbTabs.append("        ");
        }
        tabs = sbTabs.toString();
    }

    /** Sets the indent setting in spaces. */
    public void setSpacesIndent(int spacesIndent) {
        this.spacesIndent = spacesIndent;
    }

    /** Sets the output stream for printing. */
    public void setOutput(OutputStream stream, String encoding)
         throws UnsupportedEncodingException {
        // A null encoding becomes the Java charset name for UTF-8, which matches the declaration
        // that startDocument always writes.
        if (encoding == null) {
            encoding = "UTF8";
        }
        OutputStreamWriter osw = new OutputStreamWriter(stream, encoding);
        fOut = new PrintWriter(osw);
    }

    /** Sets the output stream for printing. */
    public void setOutput(Writer writer) {
        fOut = writer instanceof PrintWriter
           ? (PrintWriter)writer : new PrintWriter(writer);
    }

    /** Start document. */
    public void startDocument() throws SAXException {
        // Resets the shared state so that one instance can lay out several documents in turn.
        fElementDepth = 0;
        terminateStart = false;
        fOut.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        fOut.flush();
    }

    /** Resolves the rv DTD from the local properties files. */
    public InputSource resolveEntity(String publicId, String systemId)
       throws SAXException {
        // Only this exact system id is served locally; for any other id the null result leaves
        // resolution to the parser.
        if ("http://www.rv.tibco.com/dtd/rv".equals(systemId)) {
           try {
              InputStream is = ParameterBase.locatePropertiesFile("rv.dtd");
              if (is == null) {
                 // A missing rv.dtd is wrapped in a SAXException because resolveEntity may only
                 // throw SAXException or IOException.
                 throw new FatalConfigurationException("This software package is corrupted, files are missing or not valid.");
              }
              return new InputSource(is);
           } catch (FatalConfigurationException e) {
              throw new SAXException(e);
           }
        }
        return null;
    }

    /** Processing instruction. */
    public void processingInstruction(String target, String data)
        throws SAXException {
        // Processing instructions before or after the root element are dropped, since the depth is
        // zero there.
        if (fElementDepth > 0) {
           fOut.print("<?");
           fOut.print(target);
           if (data != null && data.length() > 0) {
              fOut.print(' ');
              fOut.print(data);
           }
           fOut.print("?>");
           fOut.flush();
        }
    }

    /** Start element. */
    public void startElement(String uri, String localName, String qName, Attributes attrs)
        throws SAXException {
        // Closes the previous element's start tag, which now has a child, before this one is
        // written.
        if (terminateStart) {
           fOut.print(">\n");
        }
        fElementDepth++;
        // The depth has already been raised, so the root is written at column 0 and its children
        // at spacesIndent.
        fOut.print(tabs.substring(0, (fElementDepth - 1) * spacesIndent));
        fOut.print('<');
        fOut.print(qName);
        if (attrs != null) {
           attrs = sortAttributes(attrs);
           int len = attrs.getLength();
           for (int i = 0; i < len; i++) {
              fOut.print(' ');
              fOut.print(attrs.getQName(i));
              fOut.print("=\"");
              normalizeAndPrint(attrs.getValue(i));
              fOut.print('"');
           }
        }
        // The '>' is left unwritten so that endElement can turn an element with no content into a
        // self-closing tag.
        terminateStart = true;
        fOut.flush();
    }

    /** Characters. */
    public void characters(char ch[], int start, int length) throws SAXException {
        // Any text, even whitespace that is later discarded, commits the open tag to a full
        // closing tag.
        if (terminateStart) {
            fOut.print(">\n");
            terminateStart = false;
        }
        String str = new String(ch, start, length);

        // Remove all whitespace characters before and after a new line
        str = RegexpWrapper.replaceAll(str, "\\s*(\r?\n)\\s*", "$1");

        // Collapse consecutive new lines into one
        str = RegexpWrapper.replaceAll(str, "(\r?\n)+", "$1");

        // Remove a trailing new line
        str = RegexpWrapper.replaceAll(str, "\r?\n$", "");

        // Whitespace-only text such as "\n    " becomes "\n" and then "", so nothing is printed.
        // For "  foo\n   bar\n  " at depth 1 with indent 2, the three replacements give "
        // foo\nbar", and the output is "    foo\n  bar" followed by a new line.
        if (str.length() != 0) {
            // Apply tabs at the beginning
            fOut.print(tabs.substring(0, fElementDepth * spacesIndent));

            // Apply tab offset for multiple lines
            str = RegexpWrapper.replaceAll(str, "(\r?\n)+", "$1" + tabs.substring(0, fElementDepth * spacesIndent));

            normalizeAndPrint(str.toCharArray(), 0, str.length());
            fOut.print('\n');
            fOut.flush();
        }
    }

    /** Ignorable whitespace. */
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        // Under a validating parser, whitespace in element-only content arrives here and is
        // trimmed by the same rules, so the original indentation never reaches the output.
        characters(ch, start, length);
    }

    /** End element. */
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Decrementing first makes the closing tag's indent equal the one used by startElement,
        // which indented by depth minus one.
        fElementDepth--;
        if (terminateStart) {
            // terminateStart is still set only when no text, comment or child came after the start
            // tag.
            fOut.print(" />");
            terminateStart = false;
        } else {
            fOut.print(tabs.substring(0, fElementDepth * spacesIndent));
            fOut.print("</");
            fOut.print(qName);
            fOut.print('>');
        }
        fOut.print('\n');
        fOut.flush();
    }

    /** Processes warning. */
    public void warning(SAXParseException exception) throws SAXException {
        printError("Warning", exception);
    }

    /** Processes an error. */
    public void error(SAXParseException exception) throws SAXException {
        printError("Error", exception);
    }

    /** Processes a fatal error. */
    public void fatalError(SAXParseException exception) throws SAXException {
        printError("Fatal Error", exception);
        // Rethrowing stops the parse; warnings and errors are only printed and parsing continues.
        throw exception;
    }

    /*
     * LexicalHandler methods
     */

    public void startDTD(String name, String publicId, String systemId) throws SAXException {
        // Written as soon as the parser reports the DTD, so it appears before the root element;
        // the public id is not written.
        fOut.print("<!DOCTYPE ");
        fOut.print(name);
        if (systemId != null)
           {
        fOut.print(" SYSTEM \"");
        fOut.print(systemId);
        fOut.print('"');
           }
        fOut.print(">");
        fOut.print('\n');
        fOut.flush();
    }

    /**
     * The DTD, entity and CDATA callbacks write nothing; CDATA content still arrives through
     * characters and is written escaped.
     */
    public void endDTD() throws SAXException {
    }

    public void startEntity (String name) throws SAXException {
    }

    public void endEntity (String name) throws SAXException {
    }

    public void startCDATA() throws SAXException {
    }

    public void endCDATA() throws SAXException {
    }

    public void comment(char[] ch, int start, int length) throws SAXException {
        if (terminateStart) {
            fOut.print(">\n");
            terminateStart = false;
        }

        // Comments outside the root element are dropped, as processing instructions are.
        if (fElementDepth > 0) {
            fOut.print(tabs.substring(0, fElementDepth * spacesIndent));
            fOut.print("<!--");
            // Comment text goes through the same escaping as attribute values and text.
            normalizeAndPrint(ch, start, length);
            fOut.print("-->");
            fOut.print('\n');
            fOut.flush();
        }
    }

    /** Sort attributes. */
    protected Attributes sortAttributes(Attributes attrs) {
        int len = (attrs != null) ? attrs.getLength() : 0;
        String array[] = new String[len];
        for (int i = 0; i < len; i++) {
            array[i] = attrs.getQName(i);
        }
        // Sorting by qualified name in string order turns b="1" a="2" into a="2" b="1"; type and
        // value are then looked up by name for each sorted entry.
        Arrays.sort(array);
        AttributesImpl sortedAttrs = new AttributesImpl();
        for (int i = 0; i < array.length; i++) {
            String name = array[i];
            String type = attrs.getType(name);
            String value = attrs.getValue(name);
            sortedAttrs.addAttribute(null, null, name, type, value);
        }
        return sortedAttrs;
    }

    /** Normalizes and print. */
    protected void normalizeAndPrint(String s) {
        int len = (s != null) ? s.length() : 0;
        for (int i = 0; i < len; i++) {
            char ch = s.charAt(i);
            normalizeAndPrint(ch);
        }
    }

    /** Normalizes and print. */
    protected void normalizeAndPrint(char[] ch, int offset, int length) {
        for (int i = 0; i < length; i++) {
            normalizeAndPrint(ch[offset + i]);
        }
    }

    /** Normalizes and print.*/
    protected void normalizeAndPrint(char ch) {
        // Escapes the three markup characters and the double quote, which is needed because
        // attribute values are written inside double quotes.
        switch (ch)
           {
           case '<':
              fOut.print("&lt;");
              break;
           case '>':
              fOut.print("&gt;");
              break;
           case '&':
              fOut.print("&amp;");
              break;
           case '"':
              fOut.print("&quot;");
              break;
           default:
              fOut.print(ch);
           }
    }

    /** Prints the error message. */
    protected void printError(String type, SAXParseException ex) {
        System.err.print("[");
        System.err.print(type);
        System.err.print("] ");
        String systemId = ex.getSystemId();
        if (systemId != null) {
            // Keeps only the last path segment, so "dir/conf/rv.xml" prints as "rv.xml", giving
            // lines like "[Error] rv.xml:12:5: message".
            int index = systemId.lastIndexOf('/');
            if (index != -1)
                systemId = systemId.substring(index + 1);
            System.err.print(systemId);
        }
        System.err.print(':');
        System.err.print(ex.getLineNumber());
        System.err.print(':');
        System.err.print(ex.getColumnNumber());
        System.err.print(": ");
        System.err.print(ex.getMessage());
        System.err.println();
        System.err.flush();
    }

    /** Parses the input stream with validation and writes it, laid out, to the output stream. */
    public static void layoutStream(final InputStream in, final OutputStream out) {
        final SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setValidating(true);
        SAXParser parser = null;
        final SaxWriter writer = new SaxWriter();
        writer.setSpacesIndent(2);
        try {
            writer.setOutput(out, null);
        } catch (final UnsupportedEncodingException uee) {
            // Not thrown if null.
        }
        try {
            parser = spf.newSAXParser();
            final XMLReader xmlReader = parser.getXMLReader();
            // Registering the writer as lexical handler is what delivers comments and the DOCTYPE;
            // parse alone only installs it as content, error and entity handler.
            xmlReader.setProperty("http://xml.org/sax/properties/lexical-handler", writer);
            parser.parse(in, writer);
        } catch (final SAXException se) {
            // Parse failures, including the rethrown fatal error and a missing rv.dtd, end up
            // here; the output keeps whatever was written up to the failure.
            System.err.println(new StringBuffer().append("Error parsing document: ").append(se.getMessage()).toString());
        } catch (final IOException ioe) {
            System.err.println(new StringBuffer().append("Error displaying the result: ").append(ioe.getMessage()).toString());
        } catch (final ParserConfigurationException pe) {
            // Ignored.
        } catch (final Throwable t) {
            System.err.println(new StringBuffer().append("Fatal error: ").append(t.getMessage()).toString());
        }
    }
}
