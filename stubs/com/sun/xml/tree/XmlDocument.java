// Stand-in for com.sun.xml.tree.XmlDocument of Sun's old XML parser (not served): Crimson's XmlDocument.
// Crimson implements DOM level 2 only; the level 3 members of org.w3c.dom are not supported (Level2Node).
package com.sun.xml.tree;

import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.Node;

public class XmlDocument extends org.apache.crimson.tree.XmlDocument implements Level2Node
{
    public String getInputEncoding() { throw Level2Node.level3(); }
    public String getXmlEncoding() { throw Level2Node.level3(); }
    public boolean getXmlStandalone() { throw Level2Node.level3(); }
    public void setXmlStandalone(boolean standalone) { throw Level2Node.level3(); }
    public String getXmlVersion() { throw Level2Node.level3(); }
    public void setXmlVersion(String version) { throw Level2Node.level3(); }
    public boolean getStrictErrorChecking() { throw Level2Node.level3(); }
    public void setStrictErrorChecking(boolean check) { throw Level2Node.level3(); }
    public String getDocumentURI() { throw Level2Node.level3(); }
    public void setDocumentURI(String uri) { throw Level2Node.level3(); }
    public Node adoptNode(Node source) { throw Level2Node.level3(); }
    public DOMConfiguration getDomConfig() { throw Level2Node.level3(); }
    public void normalizeDocument() { throw Level2Node.level3(); }
    public Node renameNode(Node n, String uri, String name) { throw Level2Node.level3(); }
}
