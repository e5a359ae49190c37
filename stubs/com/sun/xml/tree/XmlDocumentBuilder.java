// Stand-in for com.sun.xml.tree.XmlDocumentBuilder of Sun's old XML parser (not served):
// Crimson's builder, fed by the com.sun.xml.parser.Parser given to setParser.
package com.sun.xml.tree;

import com.sun.xml.parser.Parser;

public class XmlDocumentBuilder extends org.apache.crimson.tree.XmlDocumentBuilder
{
    public void setParser(org.xml.sax.Parser parser)
    {
        ((Parser) parser).setBuilder(this);
    }

    public org.apache.crimson.tree.XmlDocument createDocument()
    {
        XmlDocument doc = new XmlDocument();
        if (getElementFactory() != null)
            doc.setElementFactory(getElementFactory());
        return doc;
    }

    public XmlDocument getDocument()
    {
        return (XmlDocument) super.getDocument();
    }
}
