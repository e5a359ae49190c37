/*
 * Holds the transport's version constants and builds banner from them, joining version, build
 * number and build date into the text that tibrvjms_version prints.
 */
package com.tibco.tibrv;

class tibrvjms_id
{
    static final String banner =

        "\n" +
        "TIBCO Rendezvous via JMS transport\n" +
        "Copyright 2003-2014 by TIBCO Software Inc.\n" +
        "All rights reserved.\n\n" +
        "Version " + tibrvjms_id.version + " V" + tibrvjms_id.build + " " + tibrvjms_id.build_date + "\n";
        
    static final String version = "8.1.0";
        
    static final String build_date = "4/11/2014";

    static final int version_major = 8;
    
    static final int version_minor = 1;

    static final int version_update = 0;

    static final int build = 10;

}
