// Stand-in for com.sun.xml.parser.ValidatingParser of Sun's old XML parser (not served):
// the Parser stand-in with Crimson's validation turned on.
package com.sun.xml.parser;

import org.xml.sax.SAXException;

public class ValidatingParser extends Parser
{
    public ValidatingParser(boolean rejectValidityErrors)
    {
        try {
            reader.setFeature("http://xml.org/sax/features/validation", true);
        } catch (SAXException e) {
            throw new IllegalStateException(e.toString());
        }
        if (rejectValidityErrors)
            reader.setErrorHandler(new org.xml.sax.helpers.DefaultHandler() {
                public void error(org.xml.sax.SAXParseException e) throws SAXException {
                    throw e;
                }
            });
    }
}
