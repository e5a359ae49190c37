/*
 * Builds a NodeList snapshot of the direct child elements of one XmlElementNode whose name equals
 * a tag, in document order. The list is filled once in the constructor, so later changes to the
 * children are not reflected.
 */
package COM.TIBCO.hawk.util.xml;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class TagList
    implements NodeList
{
    private Vector nodes;
    private String tag;
    private final XmlElementNode owner;

    public int getLength()
    {
        return nodes.size();
    }

    public Node item(int i)
    {
        // Vector.elementAt throws ArrayIndexOutOfBoundsException for an index outside 0 to
        // getLength()-1.
        return (Node)nodes.elementAt(i);
    }

    TagList(XmlElementNode element, String tagName)
    {
        owner = element;
        tag = tagName;
        nodes = new Vector();
        Node node = element.getFirstChild();
        do
        {
            if(node == null)
                break;
            // Node type 1 is ELEMENT_NODE, so text and comment children are skipped; grandchildren
            // are never visited.
            if(node.getNodeType() == 1 && tagName.equals(node.getNodeName()))
                nodes.addElement(node);
            node = node.getNextSibling();
        } while(true);
    }
}
