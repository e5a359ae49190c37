package com.tibco.tibrv.config;

import com.tibco.tibrv.config.internal.RegexpWrapper;
import com.tibco.tibrv.config.internal.UrlEncoderWrapper;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class QueryStringFactory  {
    
    /**
     * Removes every keyword of the template.
     */
    static String cleanQueryString(String query) throws FatalConfigurationException {
        return RegexpWrapper.replaceAll(query,PATTERN,"");
    }
    
    /**
     * A keyword is written V[name], where name is word characters, for example V[user].
     */
    private static final String PATTERN = "V\\[(\\w+)\\]";
    
    /**
     * Creates a Query string ready to be URL encoded based on a template and some parameters as key and value.
     * @param query a format string
     * @param parameters key = keyword used in the format string, value = value used to replace the keyword
     * @return the Query string correctly URL encoded
     * @throws FatalConfigurationException if a parameter is missing or is not a String
     */
    static String createQueryString(String query, Map parameters) throws FatalConfigurationException  {
        StringBuffer realQueryString = new StringBuffer();
        Pattern pat1 = Pattern.compile(PATTERN);
        Matcher mat = pat1.matcher(query);
        boolean result = mat.find();
        int startIndex = 0;
        while (result) {
            String matchedGroup = mat.group(1); //returns the parameter used in the regexp pattern
            Object val = null;
            // Each value is removed from the caller's map, so a keyword used twice fails on its
            // second use. A missing or non-String value also fails.
            if (matchedGroup == null || (val = parameters.remove(matchedGroup))==null || val instanceof String == false) {
                throw new FatalConfigurationException(
                        "Cannot create query string: bad template or parameters", "Key ["+matchedGroup+"]");
            } else {
                try {
                    // Copies the literal text before the keyword, then the encoded value.
                    realQueryString.append(query.substring(startIndex, mat.start())).append((UrlEncoderWrapper.encode((String) val)));
                    startIndex = mat.end();
                } catch (UnsupportedEncodingException uee) {
                    startIndex=mat.end();
                }
            }
            result = mat.find();
        }
        // Appends the text after the last keyword. With no keyword, the query comes back
        // unchanged.
        realQueryString.append(query.substring(startIndex));
        return realQueryString.toString();
    }
}
