// Stand-in for com.sun.xml.tree.XmlWritable of Sun's old XML parser (not served): Crimson's XmlWritable.
package com.sun.xml.tree;

public interface XmlWritable extends org.apache.crimson.tree.XmlWritable
{
}
