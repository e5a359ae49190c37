/*
 * Finds configuration files by name and opens them as streams. loadOnce reads global.dmp once to
 * learn the names of two further properties files, and each getter calls loadOnce before opening
 * its file, so callers need no set-up call. locatePropertiesFile looks for a name on disk first,
 * then as a class resource, then through the system class loader. The loaded flag and both
 * filenames are static, so every caller shares them.
 */
package com.tibco.tibrv.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

public class ParameterBase {

    private static final String GLOBAL_PROPERTIES_FILENAME = "global.dmp";

    private static boolean LOADED = false;

    private static String CONFIGURATION_LOADER_PROPERTIES_FILENAME = null;

    private static String PAGE_PARSER_PROPERTIES_FILENAME = null;

    /**
     * Keys other than the two recognized ones are ignored; a missing key leaves its filename null.
     */
    public static void loadOnce() throws FatalConfigurationException  {
        if (LOADED) {
            return;
        }
        Properties prop = new Properties();
        try {
            prop.load(locatePropertiesFile (GLOBAL_PROPERTIES_FILENAME));
            String key = null ;
            String value = null ;
            Enumeration e = prop.propertyNames ();
            while (e.hasMoreElements()) {
                key = (String) e.nextElement () ;
                value = prop.getProperty (key) ;
                if (key.equals("ConfigurationLoader Properties")) {
                    CONFIGURATION_LOADER_PROPERTIES_FILENAME = value ;
                }
                if (key.equals("PageParser Properties")) {
                    PAGE_PARSER_PROPERTIES_FILENAME = value ;
                }
            }
            // Set only after a full read, so an IOException leaves the flag false and the next
            // call retries.
            LOADED = true ;
        } catch (IOException ioe) {
            throw new FatalConfigurationException("This software package is corrupted, files are missing or not valid.");
        }
    }

    public static InputStream locatePropertiesFile(String propertyFilePath) throws FatalConfigurationException {
        File fil = new File(propertyFilePath);
        InputStream _tmpInputStream = null;
        // A file on disk takes precedence over a resource with the same name.
        if (fil.exists()==true) {
            try {
                _tmpInputStream=new FileInputStream(propertyFilePath);
            } catch (FileNotFoundException rtex) {
                throw new FatalConfigurationException("This software package is corrupted, files are missing or not valid.");
            }
        } else {
            // The Class is looked up once and cached; a relative name is resolved against this
            // class's package.
            parameterBaseClass = parameterBaseClass == null ? loadClass("com.tibco.tibrv.config.ParameterBase") : parameterBaseClass;
            _tmpInputStream=parameterBaseClass.getResourceAsStream(propertyFilePath);
            if (_tmpInputStream==null) {
                //if either Classpath is used or ClassLoader is used
                _tmpInputStream=ClassLoader.getSystemResourceAsStream(propertyFilePath);
            }
        }
        // Returns null when none of the three sources has the name.
        return _tmpInputStream;
    }

    public static InputStream getConfigurationLoaderPropertiesFile() throws FatalConfigurationException {
        loadOnce();
        return locatePropertiesFile(CONFIGURATION_LOADER_PROPERTIES_FILENAME);
    }

    public static InputStream getPageParserPropertiesFile() throws FatalConfigurationException  {
        loadOnce();
        return locatePropertiesFile(PAGE_PARSER_PROPERTIES_FILENAME);
    }

    static Class parameterBaseClass;

    /**
     * Turns the checked ClassNotFoundException into an unchecked error, so callers need no catch.
     */
    static Class loadClass(String clazzName) {
        try {
            return Class.forName(clazzName);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

}
