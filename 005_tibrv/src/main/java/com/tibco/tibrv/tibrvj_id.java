package com.tibco.tibrv;

/** Java API version information */
public class tibrvj_id
{
	/** Build-specific version identifier string */
	public final static String version = "7.1.4";
	/** Build-specific version major number */
	public final static int version_major = 7;
	/** Build-specific version minor number */
	public final static int version_minor = 1;
	/** Build-specific version update number */
	public final static int version_update = 4;

	/** Build identification banner string */
	public final static String banner =
		"\nTIB/Rendezvous Java API\n"
		+ "Copyright 1999-2002 by Example Corp.\n"
		+ "All rights reserved.\n"
		+ "\n"
		+ "Version " + version + "\n";
}
