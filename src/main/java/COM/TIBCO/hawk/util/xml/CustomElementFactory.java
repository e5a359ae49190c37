/*
 * Element factory for the document builder that makes every parsed element an XmlElementNode, so
 * the tag-name lookups on that class apply across the tree. The namespace form ignores the
 * namespace.
 */
package COM.TIBCO.hawk.util.xml;

import com.sun.xml.tree.ElementEx;
import com.sun.xml.tree.SimpleElementFactory;

class CustomElementFactory extends SimpleElementFactory
{
    private final XmlReader owner;

    CustomElementFactory(XmlReader reader)
    {
        owner = reader;
    }

    public ElementEx createElementEx(String elementName)
    {
        // Every element is created as an XmlElementNode.
            return new XmlElementNode();
    }

    public ElementEx createElementEx(String namespace,
                                                  String elementName)
    {
        return createElementEx(elementName);
    }

}
