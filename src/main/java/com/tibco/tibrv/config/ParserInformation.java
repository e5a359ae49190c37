/*
 * Pairs a regular expression with names for its capture groups, name i labelling group i+1.
 */
package com.tibco.tibrv.config;

class ParserInformation  {
    
    String regularExpression;
    
    String[] groupNames;
    
    ParserInformation(String regularExpression, String[] groupNames)  {
        this.regularExpression=regularExpression;
        this.groupNames=groupNames;
    }
}
