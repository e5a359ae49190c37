// Stand-in for com.sun.xml.tree.ElementEx of Sun's old XML parser (not served): Crimson's ElementEx.
package com.sun.xml.tree;

public interface ElementEx extends org.apache.crimson.tree.ElementEx
{
}
