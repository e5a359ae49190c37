/*
 * Holds fixed identification values for the Java API: a printable banner, a version string with
 * its numeric parts, and a build number.
 */
package com.tibco.tibrv;

public class tibrvj_id
{
    public static final String banner =
        "\nTIB/Rendezvous Java API\nCopyright 1999-2010 by Northwind Labs Ltd.\nAll rights reserved.\n\nVersion 8.3.0 V8 6/15/2010\n";

    /**
     * This string matches version_major, version_minor and version_update joined with dots, and
     * also appears inside banner, so all of them must change together.
     */
    public static final String version = "8.3.0";
    public static final String copyright_years = "1999-2010";
    public static final int    version_major  = 8;
    public static final int    version_minor  = 3;
    public static final int    version_update = 0;
    public static final int    build          = 8;
}
