/*
 * Tests the XML writer and reader together. A document written with XmlWriter is parsed back and
 * read through the typed getters of XmlElementNode. The checks include missing tags, escaped text
 * and attributes, and repeated tags walked with nextElementByTagName. A second test pins down the
 * exact bytes of ChecksumWriter and checks that different content gives different bytes.
 */
package COM.TIBCO.hawk.util.xml;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.io.StringWriter;
import javax.xml.parsers.SAXParserFactory;
import org.junit.jupiter.api.Test;
import org.w3c.dom.NodeList;

class XmlTest
{
    @Test
    void writeThenReadBackWithTypedGetters() throws Exception
    {
        StringWriter text = new StringWriter();
        XmlWriter w = new XmlWriter(text);
        w.writeStartTagWithAttribute("agent", "version", 4);
        w.writeNodeValue("name", "a&b", true);
        w.writeNodeValue("hb", 30);
        w.writeNodeValue("start", 1234567890123L);
        w.writeNodeValue("secure", true);
        w.writeNodeValue("class", "java.lang.String");
        // The bytes include a value above 127 and must come back exactly.
        w.writeNodeValue("key", new byte[] { 1, (byte) 0xab, 127 });
        w.writeNodeValue("item", "x");
        w.writeNodeValue("item", "y");
        // Quotes, < and & in an attribute must be escaped on writing so they read back unchanged.
        w.writeStartTagAndAttribute("note", "text", "say \"a<b&c\"");
        w.writeEndTag("agent");
        w.closeOutputWritter();

        XmlElementNode root = (XmlElementNode) XmlReader.readXmlDocument(new StringReader(text.toString())).getDocumentElement();
        assertEquals("agent", root.getTagName());
        assertEquals("4", root.getAttribute("version"));
        assertEquals("a&b", root.getStringByTagName("name"));
        assertEquals(30, root.getIntByTagName("hb"));
        assertEquals(1234567890123L, root.getLongByTagName("start"));
        assertTrue(root.getBooleanByTagName("secure"));
        assertEquals(String.class, root.getClassByTagName("class"));
        assertArrayEquals(new byte[] { 1, (byte) 0xab, 127 }, root.getBytesByTagName("key"));
        // getValueAsObject converts the text by class name, here into Integer 30.
        assertEquals(new Integer(30), ((XmlElementNode) root.getElementByTagName("hb")).getValueAsObject("java.lang.Integer"));
        // A missing tag gives null for strings but 0 for ints.
        assertNull(root.getStringByTagName("missing"));
        assertEquals("say \"a<b&c\"", root.getElementByTagName("note").getAttribute("text"));
        assertEquals(0, root.getIntByTagName("missing"));
        NodeList items = root.getElementsByTagName("item");
        assertEquals(2, items.getLength());
        // nextElementByTagName keeps a position on the node and returns null after the last match.
        assertEquals("x", ((XmlElementNode) root.nextElementByTagName("item")).getValue());
        assertEquals("y", ((XmlElementNode) root.nextElementByTagName("item")).getValue());
        assertNull(root.nextElementByTagName("item"));
        XmlElementNode list = (XmlElementNode) XmlReader.readXmlDocument(new StringReader("<r><i>1</i><i>2</i></r>")).getDocumentElement();
        // The second pass shows that returning null resets the position, so the walk starts again
        // at the first match.
        for (int pass = 0; pass < 2; pass++) {
            assertEquals("1", ((XmlElementNode) list.nextElementByTagName("i")).getValue());
            assertEquals("2", ((XmlElementNode) list.nextElementByTagName("i")).getValue());
            assertNull(list.nextElementByTagName("i"));
        }
        // Mismatched tags make the document malformed, and the parse error surfaces as an
        // IOException.
        assertThrows(java.io.IOException.class, () -> XmlReader.readXmlDocument(new StringReader("<a><b></a>")));
        // Crimson sits behind the com.sun.xml shims only: JAXP still gives the JDK's parser
        assertFalse(SAXParserFactory.newInstance().getClass().getName().contains("crimson"));
    }

    @Test
    void checksumWriterGivesTheSameBytesForTheSameContent()
    {
        ChecksumWriter a = ChecksumWriter.createOutputWritter();
        a.writeStartTag("r");
        a.writeNodeValue("v", 5);
        a.writeEndTag("r");
        // The exact bytes are fixed here, so any change to what the checksum writer emits fails
        // this test.
        assertArrayEquals("<r><v>5\0\0".getBytes(), a.toByteArray());
        ChecksumWriter b = ChecksumWriter.createOutputWritter();
        b.writeStartTag("r");
        b.writeNodeValue("v", 6);
        b.writeEndTag("r");
        // Changing only the value from 5 to 6 must change the bytes.
        assertFalse(java.util.Arrays.equals(a.toByteArray(), b.toByteArray()));
    }
}
