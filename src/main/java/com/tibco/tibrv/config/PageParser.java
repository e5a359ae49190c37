package com.tibco.tibrv.config;

import com.tibco.tibrv.config.internal.Debuggable;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Applies each ParserInformation regex in turn to one page. Call nextPattern before retrieving
 * tokens; the search position carries over between patterns.
 */
class PageParser extends Debuggable  {
    
    /**
     * Contains all the ParserInformation objects that will be used
     */
    private ParserInformation[] parserInformations;
    
    /**
     * This is a reference to the page that is being parsed
     */
    private CharSequence currentPage;
    
    /**
     * The current ParserInformation object used by the parser.
     * -1 = no parser information object used yet
     * 0 = first parser information object etc.
     */
    private int parserInformationIndex;
    
    /**
     * the current position of the next search
     */
    private int currentPageIndex;
    
    /**
     * a java.util.regex.Matcher object used to parse the content of the page
     */
    private Matcher matcher;
    
    PageParser(CharSequence currentPage, ParserInformation[] parserInformations) throws FatalConfigurationException  {
        super();
        this.parserInformations = parserInformations;
        this.currentPage = currentPage;
        init();
    }
    
    /**
     * Initialize all the variables to the initial state.
     */
    private void init() throws FatalConfigurationException {
        this.parserInformationIndex = -1;
        this.currentPageIndex = 0;
        this.matcher = null;
        
    }
    
    /**
     * Moves to the next regex. The page index is not reset, so the new pattern searches from where
     * the last match ended. Throws once all patterns are used.
     */
    void nextPattern() throws IndexOutOfBoundsException {
        parserInformationIndex++;
        if (parserInformationIndex >= parserInformations.length) {
            throw new IndexOutOfBoundsException();
        }
        Pattern pattern =
            Pattern.compile(parserInformations[parserInformationIndex].regularExpression);
        debug("REGEXP:" + parserInformations[parserInformationIndex].regularExpression);
        matcher = pattern.matcher(currentPage);
    }
    
    /**
     * Returns one map of group name to captured text for the next match, or null when there are no
     * more matches. Throws IllegalStateException before the first nextPattern call.
     */
    Map retrieveNextTokens() throws FatalConfigurationException, IllegalStateException {
        if (matcher == null) {
            throw new IllegalStateException();
        }
        if (matcher.find(currentPageIndex)) {
            Map retrievedTokens = new HashMap(matcher.groupCount());
            int i = 0;
            // Group 0 is the whole match, so name i pairs with group i+1. Extra groups or extra
            // names are ignored.
            for(; i < matcher.groupCount() &&
                    i < parserInformations[parserInformationIndex].groupNames.length;i++) {
                retrievedTokens.put(parserInformations[parserInformationIndex].groupNames[i],
                        matcher.group(i+1));
                debug("ADDING IN MAP key:"+parserInformations[parserInformationIndex].groupNames[i]+" value:"+matcher.group(i+1));
            }
            // Moves the search past this match so the next call finds the following one.
            this.currentPageIndex = matcher.end();
            return retrievedTokens;
        } else {
            debug("NO TOKENS FOUND");
            return null;
        }
    }
    
    Map[] retrieveAllTokens() throws ConfigurationException {
        List result = new LinkedList();
        Map res;
        while ((res = retrieveNextTokens()) != null) {
            result.add(res);
        }
        // Returns null, not an empty array, when nothing matched.
        return result.size() != 0 ? (Map[])result.toArray(new HashMap[0]) : null;
    }
    
}
