// Stand-in for com.sun.xml.parser.Parser of Sun's old XML parser (not served):
// a SAX1 parser over Crimson's XMLReaderImpl that feeds an XmlDocumentBuilder.
package com.sun.xml.parser;

import java.io.IOException;
import java.util.Locale;

import org.apache.crimson.parser.XMLReaderImpl;
import org.xml.sax.DTDHandler;
import org.xml.sax.DocumentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class Parser implements org.xml.sax.Parser
{
    XMLReader reader = new XMLReaderImpl();

    public void setBuilder(org.apache.crimson.tree.XmlDocumentBuilder builder)
    {
        try {
            reader.setContentHandler(builder);
            reader.setDTDHandler(builder);
            reader.setProperty("http://xml.org/sax/properties/lexical-handler", builder);
        } catch (SAXException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    public void setLocale(Locale locale) throws SAXException
    {
    }

    public void setEntityResolver(EntityResolver resolver)
    {
        reader.setEntityResolver(resolver);
    }

    public void setDTDHandler(DTDHandler handler)
    {
        reader.setDTDHandler(handler);
    }

    public void setDocumentHandler(DocumentHandler handler)
    {
        // A SAX1 parser registers this handler, but this stub throws instead. Content reaches a
        // document only through setBuilder.
        throw new UnsupportedOperationException("use XmlDocumentBuilder.setParser");
    }

    public void setErrorHandler(ErrorHandler handler)
    {
        reader.setErrorHandler(handler);
    }

    public void parse(InputSource source) throws SAXException, IOException
    {
        reader.parse(source);
    }

    public void parse(String systemId) throws SAXException, IOException
    {
        reader.parse(systemId);
    }
}
