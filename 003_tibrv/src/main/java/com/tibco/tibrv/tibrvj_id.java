package com.tibco.tibrv;

/**
 * Constants only. The three version parts match the dotted version string field by field.
 */
public class tibrvj_id {
    /**
    * Banner text with embedded version
    */
    public static final String banner = "\nTIB/Rendezvous Java API\nCopyright 1999-2008 by TIBCO Software Inc.\nAll rights reserved.\n\nVersion 8.1.1 V1 4/24/2008\n";

    /**
    * Version string: X.Y.Z 
    */
    public static final String version = "8.1.1";

    /**
    * Major/minor/update = X.Y.Z version number
    */
    public static final int     version_major = 8;
    public static final int     version_minor = 1;
    public static final int     version_update = 1;

    /**
    * Build number
    */
    public static final int     build = 1;
}
