package com.tibco.tibrv.config;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * All three methods produce the same XML representation; printXml only differs in where it is
 * written. Any of them may need HTTP requests, so each one can fail with ConfigurationException.
 */
public interface XmlSerializable
{
    /**
     ** Primary method for reporting types of objects.
     **
     ** @return the complete XML representation in a String
     ** @throws ConfigurationException if something goes wrong on the HTTP connection
     **/
    String toXml() throws ConfigurationException;


    /**
     ** Alternate method for reporting.
     ** Prints the XML representation to the given stream.
     **
     ** @param out the OutputStream to print XML to
     ** @throws IOException if something goes wrong when writing to the stream
     ** @throws ConfigurationException if something goes wrong on the HTTP connection
     **/
    void printXml( OutputStream out) throws ConfigurationException, IOException;


    /**
     ** Alternate method for reporting.
     ** Prints the XML representation to the given writer.
     **
     ** @param out the Writer to print XML to
     ** @throws IOException if something goes wrong when writing the string
     ** @throws ConfigurationException if something goes wrong on the HTTP connection
     **/
    void printXml( Writer out) throws ConfigurationException, IOException;
}
