package com.tibco.tibrv;

/**
 * <p>This class contains the library version number. 
 * Each version of the library is 
 * identified by major and minor version and build numbers.</p>
 */

public class TibrvId
{

    /**
     * <p>This member holds the Java library banner.</p>
     */
    public static final String banner = "\n" 
                                        + "TIB/Rendezvous Java API\n"
                                        + "Copyright 1999-2014 by TIBCO Software Inc.\n"
                                        + "All rights reserved.\n"
                                        + "\n"
                                        + "Version 8.4.3 V4"
                                        + " 11/14/2014\n";

    /**
     * This member is the Java library version string.
     */
    public static final String version = "8.4.3";
    
    /**
     * This member is the copyright years.
     */
    public static final String copyright_years = "1999-2014";
    
    /**
     * This member is the major library version number.
     */
    public static final int version_major = 8;
	
	/**
	 * This member is the minor library version number.
	 */
	public static final int version_minor = 4;
	
	/**
	 * This member is the update library version number.
	 */
	public static final int version_update = 3;
    
    /**
     * This member holds the library build number.
     */
    public static final int build = 4;
}
