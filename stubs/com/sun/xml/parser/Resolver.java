// Stand-in for com.sun.xml.parser.Resolver of Sun's old XML parser (not served): Crimson's Resolver.
package com.sun.xml.parser;

public class Resolver extends org.apache.crimson.parser.Resolver
{
}
