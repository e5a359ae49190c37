package COM.TIBCO.hawk.util.xml;

import com.sun.xml.parser.Parser;
import com.sun.xml.parser.Resolver;
import com.sun.xml.parser.ValidatingParser;
import com.sun.xml.tree.XmlDocument;
import com.sun.xml.tree.XmlDocumentBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XmlReader extends XmlDocument 
{     

    public static XmlDocument readXmlDocument(InputSource in) throws IOException {
        XmlDocument doc = null;

        try {
            XmlReader parser = new XmlReader();
            doc = parser.buildXmlDocument(in, false);

        } catch (SAXParseException err) {
            int lineno =  err.getLineNumber();               
            String emsg = "** Parsing error, line " + lineno + "\n" + err.getMessage();                
            throw new IOException(emsg);                

        } catch (SAXException e) {
            // A SAXException may wrap the real cause; the wrapped exception's trace and message
            // are used when present.
            Exception x = e.getException();
            ((x == null) ? e : x).printStackTrace();
            throw new IOException(((x == null) ? e : x).getMessage());

        } catch (Throwable e) {
            // Any other Throwable, errors included, becomes an IOException whose message may be
            // null.
            e.printStackTrace();
            throw new IOException(e.getMessage());
        }

        return doc;
    }

    public static XmlDocument readXmlDocument(Reader in) throws IOException {
       InputSource ins = new InputSource(in);
       return readXmlDocument(ins);        
    }

    public static XmlDocument readXmlDocument(InputStream in) throws IOException {
       InputSource ins = new InputSource(in);
       return readXmlDocument(ins);
    }

    public static XmlDocument readXmlDocument(String fileName) throws IOException {
       InputSource ins = Resolver.createInputSource(new File(fileName));
       return readXmlDocument(ins);
    }


    /**
     * Parses the given source into a document whose elements are
     * XmlElementNode instances, validating when requested.
     */
    public XmlDocument buildXmlDocument(InputSource source, boolean validate)
    throws SAXException, IOException {
        XmlDocumentBuilder builder = null;
        org.xml.sax.Parser parser = null;


        try {
           if (validate) {
               parser = new ValidatingParser(true);
               parser.setEntityResolver(new Resolver());
           } else {
              parser = new Parser();
              // Each external entity or DTD reference is replaced by empty content instead of
              // being opened.
              parser.setEntityResolver(new EntityResolver() {
                  public InputSource resolveEntity(String publicId, String systemId) {
                      return new InputSource(new StringReader(""));
                  }
              });
           }
            builder = new XmlDocumentBuilder();

            //
            // Set a factory that creates XmlElementNode elements.
            //
            builder.setElementFactory(new CustomElementFactory(this));

        } catch (Exception e) {
            // Setup failures surface as SAXException, which readXmlDocument unwraps through
            // getException.
            throw new SAXException(e);
        }

        // The builder must be registered on the parser before parse so that it receives the parse
        // events that build the tree.
        builder.setParser(parser);            	
        parser.parse(source);	
        return (builder.getDocument());
    }


}
