/*
 * Holds how to request one page: its URL, the HTTP method as a number, an optional query template,
 * and the patterns used to parse the reply.
 */
package com.tibco.tibrv.config;

class PageProperty  {
    
    String url;
    
    int method;
    
    String queryTemplate;
    
    ParserInformation[] parserInformation;
    
    PageProperty(String url, String methodName, String queryTemplate, ParserInformation[] parserInformation) {
        super();
        this.url = url;
        // 2 = POST, 1 = GET
        if (methodName.equalsIgnoreCase("POST")) {
            method = 2;
        } else {
            // Any name other than POST, matched without regard to case, becomes 1.
            method = 1;
        }
        this.queryTemplate = queryTemplate;
        this.parserInformation = parserInformation;
    }
}
