// Stand-in for com.sun.xml.tree.ElementNode of Sun's old XML parser (not served): Crimson's ElementNode.
// Crimson implements DOM level 2 only; the level 3 members of org.w3c.dom are not supported (Level2Node).
package com.sun.xml.tree;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;
import org.w3c.dom.TypeInfo;

public class ElementNode extends org.apache.crimson.tree.ElementNode implements ElementEx, XmlWritable, Level2Node
{
    public TypeInfo getSchemaTypeInfo() { throw Level2Node.level3(); }
    public void setIdAttribute(String name, boolean isId) { throw Level2Node.level3(); }
    public void setIdAttributeNS(String uri, String name, boolean isId) { throw Level2Node.level3(); }
    public void setIdAttributeNode(Attr attr, boolean isId) { throw Level2Node.level3(); }
}
