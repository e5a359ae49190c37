// Stand-in for com.sun.xml.tree.XmlDocument of Sun's old XML parser (not served): Crimson's XmlDocument.
// Crimson implements DOM level 2 only; the level 3 members of org.w3c.dom are not supported.
package com.sun.xml.tree;

import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.Node;
import org.w3c.dom.UserDataHandler;

public class XmlDocument extends org.apache.crimson.tree.XmlDocument
{
    private static UnsupportedOperationException level3()
    {
        return new UnsupportedOperationException("DOM level 3 is not supported by Crimson");
    }

    public String getBaseURI() { throw level3(); }
    public short compareDocumentPosition(Node other) { throw level3(); }
    public String getTextContent() { throw level3(); }
    public void setTextContent(String text) { throw level3(); }
    public boolean isSameNode(Node other) { return this == other; }
    public String lookupPrefix(String uri) { throw level3(); }
    public boolean isDefaultNamespace(String uri) { throw level3(); }
    public String lookupNamespaceURI(String prefix) { throw level3(); }
    public boolean isEqualNode(Node arg) { throw level3(); }
    public Object getFeature(String feature, String version) { throw level3(); }
    public Object setUserData(String key, Object data, UserDataHandler handler) { throw level3(); }
    public Object getUserData(String key) { throw level3(); }
    public String getInputEncoding() { throw level3(); }
    public String getXmlEncoding() { throw level3(); }
    public boolean getXmlStandalone() { throw level3(); }
    public void setXmlStandalone(boolean standalone) { throw level3(); }
    public String getXmlVersion() { throw level3(); }
    public void setXmlVersion(String version) { throw level3(); }
    public boolean getStrictErrorChecking() { throw level3(); }
    public void setStrictErrorChecking(boolean check) { throw level3(); }
    public String getDocumentURI() { throw level3(); }
    public void setDocumentURI(String uri) { throw level3(); }
    public Node adoptNode(Node source) { throw level3(); }
    public DOMConfiguration getDomConfig() { throw level3(); }
    public void normalizeDocument() { throw level3(); }
    public Node renameNode(Node n, String uri, String name) { throw level3(); }
}
