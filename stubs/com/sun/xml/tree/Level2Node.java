// Part of the com.sun.xml.tree stand-in (Sun's old XML parser, not served): the DOM level 3 members
// of org.w3c.dom.Node, which Crimson (DOM level 2 only) does not support, for ElementNode and XmlDocument.
package com.sun.xml.tree;

import org.w3c.dom.Node;
import org.w3c.dom.UserDataHandler;

interface Level2Node extends Node
{
    static UnsupportedOperationException level3()
    {
        return new UnsupportedOperationException("DOM level 3 is not supported by Crimson");
    }

    default String getBaseURI() { throw level3(); }
    default short compareDocumentPosition(Node other) { throw level3(); }
    default String getTextContent() { throw level3(); }
    default void setTextContent(String text) { throw level3(); }
    default boolean isSameNode(Node other) { return this == other; }
    default String lookupPrefix(String uri) { throw level3(); }
    default boolean isDefaultNamespace(String uri) { throw level3(); }
    default String lookupNamespaceURI(String prefix) { throw level3(); }
    default boolean isEqualNode(Node arg) { throw level3(); }
    default Object getFeature(String feature, String version) { throw level3(); }
    default Object setUserData(String key, Object data, UserDataHandler handler) { throw level3(); }
    default Object getUserData(String key) { throw level3(); }
}
