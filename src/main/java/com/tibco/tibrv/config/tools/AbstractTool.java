/*
 * Base class for the command-line tools. run prints the banner, then parseArgs fills the shared
 * fields: base URL, credentials, the HTTP-only flag, subclass options and the leftover command
 * words. SSL support is set up unless -http-only was given. Bad options or an empty command list
 * lead to printUsageAndExit. Subclasses declare their extra options by putting a Boolean or String
 * default into the options map before run is called.
 */
package com.tibco.tibrv.config.tools;

import com.tibco.tibrv.config.internal.Debuggable;
import com.tibco.tibrv.config.internal.RegexpWrapper;
import com.tibco.tibrv.config.internal.SslInitializer;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

abstract class AbstractTool extends Debuggable {
	protected boolean httpOnly;
	protected String baseUrl;
	protected String[] credentials;
	protected String banner;
	protected String[] commands;
	/**
	 * Keys are the accepted extra option names; the type of each value decides whether the option
	 * is a flag or takes a value.
	 */
	protected Map options;
	
	AbstractTool(String banner) {
		this.banner=banner;
		this.httpOnly=false;
		this.baseUrl=null;
		this.credentials=null;
		this.options=new HashMap();
	}
	
	protected void initSslSupport() {
		try {
			Class.forName("javax.net.ssl.HttpsURLConnection");
			SslInitializer.init();
		}
		catch (ClassNotFoundException e) {
			SslInitializer.init();
		} 
	}
	
	protected void printBanner() {
		System.out.println();
		System.out.println(banner);
		System.out.println();
	}	

	protected abstract void printUsageAndExit();
	
	protected void parseArgs(String[] args) throws IllegalArgumentException {
		List commandsAndParameters=new LinkedList();
		
		for (int i=0;i<args.length;i++) {
			// negative numbers are values, not options
			if (!args[i].startsWith("-")||args[i].matches("-[\\d\\.]+")) {
				commandsAndParameters.add(args[i]);
				continue;
			}

			if ("-url".equals(args[i])) {
				// Fewer than i+2 arguments means there is no word after the option to consume.
				if (args.length<i+2) {
					throw new IllegalArgumentException("-url must be followed by an URL.");
				}
				baseUrl=RegexpWrapper.replaceAll(args[++i], "/$", "");
				continue;
			}
			
			if ("-login".equals(args[i])) {
				if (args.length<i+2) {
					throw new IllegalArgumentException("-login must be followed by username:password.");
				}
				String[] cred=RegexpWrapper.split(args[++i],":");
				// The value must split into exactly two parts, so "user:pa:ss" or "user" is
				// rejected.
				if (cred.length!=2) {
					throw new IllegalArgumentException("-login must be followed by username:password.");
				}
				credentials=cred;
				continue;
			}
			
			if ("-http-only".equals(args[i])) {
				httpOnly=true;
				continue;
			}
			
			Object option=options.get(args[i]);

			if (option==null) {
				throw new IllegalArgumentException(args[i]+" is not recognized.");
			}
			// A Boolean default marks a flag that is only switched to TRUE; a String default
			// consumes the next argument as its value.
			if (option instanceof Boolean) {
				options.put(args[i],Boolean.TRUE);
				continue;
			}
			if (option instanceof String) {
				if (args.length<i+2) {
					throw new IllegalArgumentException(args[i]+" must be followed by a value.");
				}
				options.put(args[i],args[++i]);
				continue;
			}
		}
	
		commands=(String[])commandsAndParameters.toArray(new String[0]);
	
	}

	void run(String[] args) {
		printBanner();
		try {
			parseArgs(args);
		}
		catch (IllegalArgumentException e) {
			System.out.println("Option not valid: "+e.getMessage());
			printUsageAndExit();
		}

		if (!httpOnly) {
			initSslSupport();
		}		
		
		// commands stays null when parseArgs threw and printUsageAndExit returned.
		if (commands==null||commands.length<1) {
			System.out.println("No command provided.");
			printUsageAndExit();			
		}
	}
}
