package com.tibco.tibrv.config;

import com.tibco.tibrv.config.internal.Debuggable;
import com.tibco.tibrv.config.internal.RegexpWrapper;
import com.tibco.tibrv.config.internal.UrlEncoderWrapper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.PasswordAuthentication;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * This class handles the GET and POST request to the different
 * pages of a component.
 */
class RequestHandler extends Debuggable  {
    
    private static final String REDIRECTION_ELEMENT = "Redirection Element";
    
    private static final String COMPONENT_TYPE = "Component Type";
    
    private static final String URL = "URL";
    
    private static final String TEST_HTTPS_PRESENCE_URL = "Test Https Presence URL";
    
    private static final String LEVEL1_SEPARATOR = "Level1 Separator";
    
    private static final String LEVEL2_SEPARATOR = "Level2 Separator";
    
    /**
     * A HttpClient object used to communicate with the component
     */
    HttpClient httpClient = null;
    
    /**
     * Contains the list of known components with their properties (type of component etc.)
     * key = component name
     * value = ComponentProperty
     */
    private Map componentPropertiesMap = new HashMap();
    
    /**
     * Contains all the properties of the known pages
     * key = page name
     * value = PageProperty
     */
    private Map pagePropertiesMap = new HashMap();

    /**
     * character used to separates the regular expression from the list of parameter names
     * in the pageparser file
     */
    private String level1Separator = null;

    /**
     * character(s) used to separates the parameter names
     */
    private String level2Separator = null;
    
    /**
     * Regular expression used to determine the component type
     */
    private String regularExpression = null;
    
    private String url = null;
    
    /**
     * temporary variable kept to use once the HttpClient will inspect if
     * a component uses Https
     */
    private String testHttpsPresenceUrl = null;
    
    boolean debug = false;
    
    /**
     * httpClient must exist before init() runs, because init() passes the redirection expression
     * to it.
     */
    RequestHandler(String hostName) throws FatalConfigurationException {
        super();
        httpClient = new HttpClient(hostName);
        init();
    }
    
    /**
     * Keys other than the six reserved names are component entries of the form "type;file". For
     * example, a value of "3;foo.properties" gives type 3 and file foo.properties. Any I/O failure
     * is rethrown with its exception class name in the message.
     */
    void init() throws FatalConfigurationException {
        Properties prop = new Properties();
        try {
            prop.load(ParameterBase.getPageParserPropertiesFile());
            String key = null ;
            String value = null ;
            Enumeration e = prop.propertyNames ();
            while (e.hasMoreElements()) {
                key = (String) e.nextElement () ;
                value = prop.getProperty (key) ;
                if (key.equals(REDIRECTION_ELEMENT)) {
                    httpClient.setRefreshRegularExpression(value);
                } else if (key.equals(COMPONENT_TYPE)) {
                    regularExpression = value;
                } else if (key.equals(URL)) {
                    url = value;
                } else if (key.equals(LEVEL1_SEPARATOR)) {
                    level1Separator = value;
                } else if (key.equals(LEVEL2_SEPARATOR)) {
                    level2Separator = value;
                } else if (key.equals(TEST_HTTPS_PRESENCE_URL)) {
                    testHttpsPresenceUrl = value;
                } else {
                    // known component: "type;properties file"
                    String[] typeAndFile = RegexpWrapper.split(value, ";") ;
                    // Exactly two parts are required: "3" and "3;a;b" are both rejected.
                    if (typeAndFile == null || typeAndFile.length != 2) {
                        throw new FatalConfigurationException("Bad configuration file");
                    } else {
                        ComponentProperty v = new ComponentProperty();
                        v.propertiesFilename = typeAndFile[1];
                        try {
                            v.type = Integer.parseInt(typeAndFile[0]) ;
                        } catch (NumberFormatException nfe) {
                            throw new FatalConfigurationException("Bad configuration file");
                        }
                        componentPropertiesMap.put(key,v) ;
                    }
                }
            }
            // Only these four values are required. The level 2 separator and the redirection
            // element may be absent from the file.
            if (regularExpression == null || url == null || level1Separator == null ||
                    testHttpsPresenceUrl == null) {
                throw new FatalConfigurationException("Bad configuration file");
            }
        } catch (IOException ioe) {
            throw new FatalConfigurationException(ioe.getClass().getName() + ": " + ioe.getMessage());
        }
    }
    
    /**
     * Load and parse the informations related to a specific component from its
     * configuration file.
     * @param url name of the component i.e. the name of the properties file to open
     */
    private void loadComponentPropertiesFile(String url)
            throws FatalConfigurationException {
        // Each line is the page part followed by pairs of (regex, names), separated by
        // level1Separator. With "|" and ",", the value "/s.html,1|re|a,b" gives URL "/s.html",
        // method "1", no template, and one parser with names [a,b]. Pages from every component
        // file loaded land in the same map.
        Properties prop = new Properties();
        try {
            prop.load(ParameterBase.locatePropertiesFile(url));
            String key = null;
            String value = null;
            Enumeration e = prop.propertyNames();
            while (e.hasMoreElements()) {
                // for each entry in the properties file
                key = (String) e.nextElement ();
                value = prop.getProperty (key);
                String[] urlProperties =
                    RegexpWrapper.split(value,level1Separator) ;
                debug("[RequestHandler] Reading component properties file.");
                // A line is kept only if it has at least one complete pair. Three parts give one
                // pair and five parts give two; four parts are skipped without any error.
                if (urlProperties.length > 1 && (urlProperties.length - 1) % 2 == 0) {
                    ParserInformation[] parserInfos =
                        new ParserInformation[(urlProperties.length - 1)/2];
                    for (int i = 1; i < urlProperties.length; i = i + 2) {
                        // i steps through 1, 3, 5, so i / 2 yields array slots 0, 1, 2.
                        parserInfos[i / 2] = new ParserInformation(urlProperties[i],
                                RegexpWrapper.split(urlProperties[i+1],level2Separator));
                    }
                    // get first element of the line which contains here the url,
                    // the method to access it and if necessary the template
                    // for the query string
                    String pageProp = urlProperties[0];
                    // The page part is URL, method and an optional query template. If it splits
                    // into four or more pieces, the template is dropped.
                    urlProperties = RegexpWrapper.split(pageProp,level2Separator);
                    debug("[RequestHandler] " + urlProperties[0] + " " + urlProperties[1] + " " + (urlProperties.length == 3 ? urlProperties[2]:null));
                    pagePropertiesMap.put(key, new PageProperty(urlProperties[0], urlProperties[1],
                            urlProperties.length == 3 ? urlProperties[2] : null, parserInfos));
                }
            }
        } catch (IOException ioe) {
            throw new FatalConfigurationException("Cannot load component properties: " + ioe.getMessage());
        }
    }
    
    /**
     * This method will determine the TIBCO RV component type to help the
     * ConfigurationLoader decide which TIBCO RV component the ConfigurationLoader
     * is trying to talk to. A GET request is sent to the component's startpage
     * and the content of the page is scanned to determine the component type.
     * @return the component type as an integer
     */
    int getComponentType() throws FatalConfigurationException {
        PageParser parser = null;
        // 1 = GET
        StringBuffer content = httpClient.submitRequest(url,1,null);
        if (content == null) {
            throw new FatalConfigurationException("The answer from the component"
                            + " is not the expected answer.");
        }
        parser = new PageParser(content,new ParserInformation[] {
                new ParserInformation(regularExpression,new String[] {"component"})
                });
            // Only the first pattern is read. It must yield exactly one token, "component", whose
            // value is matched against the component keys from the page parser file.
            parser.nextPattern();
            Map result = parser.retrieveNextTokens();
            if (result != null && result.size() == 1) {
                String value = (String) result.get("component");
                ComponentProperty property = (ComponentProperty)
                        componentPropertiesMap.get(value);
                if (property == null) {
                    throw new FatalConfigurationException("The component is"
                            + " a valid Rendezvous component but it is not supported.");
                }
                // This is the only place page definitions are loaded, so submitRequest knows no
                // pages until getComponentType has succeeded.
                loadComponentPropertiesFile(property.propertiesFilename);
                httpClient.testHttpsPresence(
                        testHttpsPresenceUrl);
                return property.type;
            }
            throw new FatalConfigurationException("The answer from the component is"
                    + " not valid.");
    }
    
    /**
     * Prepare the content of the post request.
     * <p>
     * The following HTTP request contains a string of the following form. Any
     * character can be converted using the %xxx hexadecimal notation.
     * e.g. V1=dat%31a&V2=data1&V2=data2
     * @param parameters a Map object containing pairs of key / value
     * @return a string of values formed like that V1=a&V2=data1&V2=data2
     */
    String buildPostQuery(Map parameters) throws FatalConfigurationException {
        if (parameters == null) {
            return "";
        } else {
            StringBuffer res = new StringBuffer();
            Object val = null;
            String key = "";
            String separator = "";
            for (Iterator keyIterator = parameters.keySet().iterator();keyIterator.hasNext();) {
                key = (String)keyIterator.next();
                val = parameters.get(key);
                if (val instanceof String) {
                    try {
                        res.append(separator).append(UrlEncoderWrapper.encode(key)).append("=").append(UrlEncoderWrapper.encode((String) val));
                        // The separator is switched to "&" only after the first pair has been
                        // written, so the result never begins with "&".
                        if (separator.length() == 0) {
                            separator = "&";
                        }
                    } catch (UnsupportedEncodingException uee) {
                        ; // value skipped
                    }
                } else if (val instanceof List) {
                    for (Iterator itVal = ((List) val).iterator();itVal.hasNext();) {
                        try {
                            // List elements are cast to String, so each element must be a String.
                            res.append(separator).append(UrlEncoderWrapper.encode(key)).append("=").append(UrlEncoderWrapper.encode((String) itVal.next()));
                            if (separator.length() == 0) {
                                separator = "&";
                            }
                        } catch (UnsupportedEncodingException uee) {
                            ; // value skipped
                        }
                    }
                } else if (val instanceof String[]) {
                    for (int i = 0;i < ((String[]) val).length;i++) {
                        try {
                            res.append(separator).append(UrlEncoderWrapper.encode(key)).append("=").append(UrlEncoderWrapper.encode(((String[]) val)[i]));
                            if (separator.length() == 0) {
                                separator = "&";
                            }
                        } catch (UnsupportedEncodingException uee) {
                            ; // value skipped
                        }
                    }
                }
            }
            return res.toString();
        }
    }
    
    /**
     * Access the page with a GET or POST method and return a parser over
     * the body of the page.
     * <p>This method expects the pairs of key / value as a Map object.
     * The keys are the same as defined in the properties files supplied.
     * <p>
     * The GET method builds the query string based on a template. Every valid
     * key is inserted in the query string based on the template. The values are URL
     * encoded.
     * <p>
     * The POST method sends a list of pairs of key / value as the body of the HTTP request.
     *
     * @param pageName the name of the page to query
     * @param parameters a Map object containing pairs of key / value
     * @return a PageParser over the body of the page
     * @throws FatalConfigurationException if the page is unknown or the component gives no answer
     */
    PageParser submitRequest(String pageName, Map parameters) throws FatalConfigurationException {
        // The page must have been loaded by getComponentType(); an unknown name is fatal. With
        // parameters, the query string comes from the template. Without them, the template's
        // keywords are stripped, and "?" is added only when something is left.
        PageProperty property = (PageProperty) pagePropertiesMap.get(pageName);
        debug("Calling " + pageName + " with " + parameters);
        if (property == null) {
            throw new FatalConfigurationException("This software package is corrupted, files are missing or not valid.");
        }
        StringBuffer content = null;
        String goodUrl = property.url;
        if (property.queryTemplate != null) {
            // there are some parameters to include in the url
            if (parameters != null && parameters.size() > 0) {
                goodUrl += "?" + QueryStringFactory.createQueryString(property.queryTemplate, parameters);
            } else {
                // there are template fields but no parameters to include in it
                // just include in the URL the template from which every keyword has been removed
                String temp = QueryStringFactory.cleanQueryString(property.queryTemplate);
                if (temp != null && temp.length() != 0) {
                    // if the query part is empty then no need to add ? in the url
                    // which is the character used to separates url & query
                    goodUrl += "?" + temp;
                }
            }
        }
        // The encoded parameters are passed for every method, including GETs whose URL already
        // carries them.
        content = httpClient.submitRequest(goodUrl, property.method, buildPostQuery(parameters));
        if (content == null) {
            throw new FatalConfigurationException("The answer from the component is not the expected answer.");
        }
        if (property.parserInformation == null || property.parserInformation.length == 0) {
            throw new FatalConfigurationException("This software package is corrupted,"
                + " files are missing or not valid.");
        }
        return new PageParser(content,property.parserInformation);
    }
    
    void useCredentials(PasswordAuthentication passwordAuthentication) {
        httpClient.useCredentials(passwordAuthentication);
    }
}
