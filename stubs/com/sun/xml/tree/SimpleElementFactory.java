// Stand-in for com.sun.xml.tree.SimpleElementFactory of Sun's old XML parser (not served):
// Crimson's factory, making this package's ElementNode.
package com.sun.xml.tree;

public class SimpleElementFactory extends org.apache.crimson.tree.SimpleElementFactory
{
    public ElementEx createElementEx(String elementName)
    {
        return new ElementNode();
    }

    public ElementEx createElementEx(String namespace, String elementName)
    {
        return createElementEx(elementName);
    }
}
