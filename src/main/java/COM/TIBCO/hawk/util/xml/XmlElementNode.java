/*
 * Element node created by the parser that adds lookups of direct child elements by tag name and
 * converts their text to typed values. Typed getters go through getValueByTagName, which uses
 * getElementByTagName and then getValue(Node). Two fields hold state per instance: readBytes,
 * which getBytesByTagName sets during its lookup so that getValue serializes child markup, and
 * current, the cursor used by nextElementByTagName, which getElementByTagName resets.
 */
package COM.TIBCO.hawk.util.xml;

import com.sun.xml.tree.ElementNode;
import com.sun.xml.tree.XmlWritable;
import com.sun.xml.tree.XmlWriteContext;

import java.io.CharArrayWriter;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlElementNode extends ElementNode
{
    private boolean readBytes = false;
    private Node current = null;

    /**
     * Decodes two hex characters per byte, so "0aff" becomes {10, -1}; with an odd length the last
     * character is dropped, and non-hex input throws NumberFormatException.
     */
    public static byte[] convertStringToBytes(String s) {
         char[] chars = s.toCharArray();
         byte[] bytes = new byte[chars.length / 2];
         for (int i = 0; i < bytes.length; ++i)
            bytes[i] = convertStringToByte(chars, i * 2);
        return bytes;
    }

    public static byte convertStringToByte(char[] chars, int ix) {
         byte v = (byte)Integer.parseInt(new String(chars, ix, 2), 16);
         v = (byte)(v & 0xff);
        return v;
    }

    /**
     * Recognized wrapper names parse the text, and a numeric parse failure throws
     * NumberFormatException; any other type name returns the text as a String.
     */
    public Object getValueAsObject(String valueType) {
        if (valueType == null) return null;

        String g = getElementValue();
        if (g == null)  return null;                

        Object retValue = g;

        if (valueType.equals("java.lang.Integer"))
            retValue = new Integer(g);
        else if (valueType.equals("java.lang.Long"))
            retValue = new Long(g);
        else if (valueType.equals("java.lang.Float"))
            retValue = new Float(g);
        else if (valueType.equals("java.lang.Double"))
            retValue = new Double(g);
        else if (valueType.equals("java.lang.Boolean"))
            retValue = new Boolean(g);
         
        return retValue;
     }

    public byte[] getBytesByTagName(String name) {
        // The flag makes getValue serialize all child markup rather than take only the first
        // child's value, and it is cleared right after.
        readBytes = true;         
        String v = getValueByTagName(name);
        readBytes = false;
        
        if (v == null) return null;
        return XmlElementNode.convertStringToBytes(v);
     }

    public Class getClassByTagName(String name) {
        String v = getValueByTagName(name);
        if (v == null) return null;

        try {
            return Class.forName(v);
        } catch (ClassNotFoundException ex) {
            // A missing tag and an unknown class name both give null.
            return null;
        }

     }

    public boolean getBooleanByTagName(String name) {
        String v = getValueByTagName(name);
        if (v == null) return false;

        // True only for "true" in any case; a missing tag gives false.
        return Boolean.valueOf(v).booleanValue();
     }

    public long getLongByTagName(String name) {
       String v = getValueByTagName(name);
       // A missing tag and an unparsable value both return 0, so a stored 0 cannot be told apart
       // from absence.
       if (v == null) return 0;

       try {
          return Long.parseLong(v);
        } catch (NumberFormatException nfe) {
          return 0;
        }     
     }

    public int getIntByTagName(String name) {
       String v = getValueByTagName(name);

       if (v == null) return 0;
       try {
         return Integer.parseInt(v);
        } catch (NumberFormatException nfe) {
          return 0;
        }
     }

    public String getStringByTagName(String name) {
        if (getElementByTagName(name) == null) 
           return null;
        else
          return getValueByTagName(name);        
    }


    public String getValueByTagName(String name) {
        ElementNode elem = getElementByTagName(name);
        if (elem == null)
           return null;

        return  getValue(elem);      
     }

	public String getValue(Node elem) {
		Node ni = elem.getFirstChild();        
        if (ni == null) return null;        
        
        // Only the first child is examined; when it is text, its value is returned directly and
        // skips the "" mapping below.
        if (ni.getNodeType() == org.w3c.dom.Node.TEXT_NODE &&
                ni instanceof CharacterData) {
            String v = ((CharacterData)ni).getNodeValue();
            return v;
        }

        String value = null;
        if (readBytes) {  // used for reading shipped bytes     	
            try {
        	   // If the element is not XmlWritable or writing fails, the catch falls back to the
        	   // first child's node value.
        	   XmlWritable xn = (XmlWritable)elem;
               CharArrayWriter cw = new CharArrayWriter();
               XmlWriteContext xwcontext = new XmlWriteContext(cw);                        
               xn.writeChildrenXml(xwcontext);                    
               value =  cw.toString();
			} catch (Exception e) {			
                   value = ni.getNodeValue();
			}
        } else
        	value = ni.getNodeValue();
	      
        if (value != null) {
           // A literal two-quote string "" is read back as an empty string.
           if (value.equals("\"\"")) {	       
	           value = "";
           }
   	    }   	    
       return value;
	}

    public String getValue() {
    	return getValue(this);
	}
		
    public String getElementValue() {
    	return getValue(this);
    }
    
	// Continues scanning the children from where the previous call stopped.
	public ElementNode nextElementByTagName(String tagName) {
		// Resumes after the last match, and that cursor is shared across tag names, so switching
		// tags continues from the previous match rather than from the start.
		Node n = (current == null) ? getFirstChild() : current.getNextSibling();
		while (n != null) {
			if (n.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE &&
			tagName.equals(n.getNodeName())) {
				current = n;
				return (ElementNode)n;
			}
			n = n.getNextSibling();
		}
		// Reaching the end resets the cursor, so the next call starts again at the first child.
		current = null;
		return null;
	}
	
    public ElementNode getElementByTagName(String tagName) {
    	// Resetting the cursor means a following nextElementByTagName returns this same first
    	// match again.
    	current = null;
        Node node = getFirstChild();
        while (node != null) {
           if (node.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE &&
		      tagName.equals(node.getNodeName())) {
			   return (ElementNode)node;
           }	  
           node = node.getNextSibling();                
        }
        return null;      
     }
	  
    /**
     * Unlike the standard DOM method, this lists only direct children.
     */
    public NodeList getElementsByTagName(String tagName) {
	   return(new TagList(this, tagName));     
    }
}
