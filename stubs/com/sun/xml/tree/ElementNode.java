// Stand-in for com.sun.xml.tree.ElementNode of Sun's old XML parser (not served): Crimson's ElementNode.
// Crimson implements DOM level 2 only; the level 3 members of org.w3c.dom are not supported.
package com.sun.xml.tree;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;
import org.w3c.dom.TypeInfo;
import org.w3c.dom.UserDataHandler;

public class ElementNode extends org.apache.crimson.tree.ElementNode implements ElementEx, XmlWritable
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
    public TypeInfo getSchemaTypeInfo() { throw level3(); }
    public void setIdAttribute(String name, boolean isId) { throw level3(); }
    public void setIdAttributeNS(String uri, String name, boolean isId) { throw level3(); }
    public void setIdAttributeNode(Attr attr, boolean isId) { throw level3(); }
}
