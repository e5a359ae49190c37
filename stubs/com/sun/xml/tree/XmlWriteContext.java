// Stand-in for com.sun.xml.tree.XmlWriteContext of Sun's old XML parser (not served): Crimson's XmlWriteContext.
package com.sun.xml.tree;

import java.io.Writer;

public class XmlWriteContext extends org.apache.crimson.tree.XmlWriteContext
{
    public XmlWriteContext(Writer out)
    {
        super(out);
    }
}
