/*
 * Runs one command named on the command line. After AbstractTool.run has handled the arguments, a
 * public static method of Command with that name and with parameters is found through reflection.
 * The remaining words are converted to its parameter types, and the method is invoked with the
 * tool itself or the daemon's proxy as its first argument. A static method of the same name with
 * no parameters prints that command's usage. The daemon connection is made at most once and
 * cached, and any login is used for HTTP authentication. Failures print a message and exit with
 * status 1.
 */
package com.tibco.tibrv.config.tools;

import com.tibco.tibrv.config.ConfigurationException;
import com.tibco.tibrv.config.DaemonManager;
import com.tibco.tibrv.config.DaemonProxy;
import com.tibco.tibrv.config.SecurityProxy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.Arrays;
import java.util.Comparator;

/** The command-line tool: runs one command of {@link Command} against a daemon's HTTP admin interface. */
public final class TibrvConfigurationTool extends AbstractTool {
	static final String DEFAULT_URL="http://localhost:7580";

	private DaemonManager daemonManager;

	TibrvConfigurationTool() {
		super("TIBCO Rendezvous Configuration Tool");
	}

	public static void main(String[] args) {
		new TibrvConfigurationTool().run(args);
	}

	String getBaseUrl() {
		return baseUrl;
	}

	void setBaseUrl(String baseUrl) {
		this.baseUrl=baseUrl;
	}

	/** Connects once to the daemon at the base URL (the default one when none is given); exits on failure. */
	DaemonManager connectToDaemon() {
		// The first successful call fixes the connection. Later calls return the same manager even
		// if the base URL has changed since.
		if (daemonManager!=null) {
			return daemonManager;
		}
		if (baseUrl==null) {
			baseUrl=DEFAULT_URL;
		}
		// credentials holds the user name at index 0 and the password at index 1.
		// Authenticator.setDefault applies to the whole process, so every java.net HTTP connection
		// in this JVM that is challenged for a login gets these values.
		if (credentials!=null) {
			final PasswordAuthentication login=new PasswordAuthentication(credentials[0],credentials[1].toCharArray());
			Authenticator.setDefault(new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return login;
				}
			});
		}
		try {
			daemonManager=new DaemonManager(baseUrl);
			DaemonProxy proxy=daemonManager.getDaemonProxy();
			// A null proxy is reported like a failed connection, through the catch below.
			if (proxy==null) {
				throw new ConfigurationException("The component is not supported.");
			}
			// Only security proxies also receive the login directly; other proxies rely on the
			// default Authenticator set above.
			if (credentials!=null&&proxy instanceof SecurityProxy) {
				((SecurityProxy)proxy).useCredentials(credentials[0],credentials[1]);
			}
		}
		catch (ConfigurationException e) {
			debug(e);
			System.out.println("Cannot connect to the daemon at "+baseUrl+": "+e.getMessage());
			System.exit(1);
		}
		return daemonManager;
	}

	void run(String[] args) {
		super.run(args);
		// commands[0] names the command and the words after it are its parameters.
		// printUsageAndExit ends the process, so method is non-null from here on.
		Method method=findCommand(commands[0]);
		if (method==null) {
			System.out.println("Unknown command: "+commands[0]);
			printUsageAndExit();
		}
		Class[] types=method.getParameterTypes();
		int count=commands.length-1;
		// findCommand only returns methods with at least one parameter, so types is never empty. A
		// trailing String[] parameter collects every remaining word.
		boolean list=types[types.length-1]==String[].class;
		// The first parameter is the target, not a word, so a method of n parameters needs n-1
		// words. With a trailing String[], that means at least one word for the list. When there
		// is no list, extra words are ignored.
		if (count<types.length-1) {
			System.out.println("Missing parameter for "+commands[0]+", usage:");
			invokeUsage(commands[0]);
			System.exit(1);
		}
		Object[] values=new Object[types.length];
		// Integer.valueOf and Double.valueOf throw NumberFormatException, which is an
		// IllegalArgumentException, so a malformed number lands in the catch below.
		try {
			for (int i=1;i<types.length;i++) {
				// Example: for parameters (proxy, String, String[]) and words cmd x y z, i=1 gives
				// "x" and i=2 gives the array {y, z}, copied from index 2 to the end.
				values[i]=list&&i==types.length-1
					? Arrays.copyOfRange(commands,i,commands.length)
					: convert(commands[i],types[i]);
			}
		}
		catch (IllegalArgumentException e) {
			System.out.println("Parameter not valid for "+commands[0]+": "+e.getMessage());
			System.exit(1);
		}
		// Commands whose first parameter is the tool itself run without a daemon. All others
		// connect first, and connecting may exit the process.
		if (types[0]==TibrvConfigurationTool.class) {
			values[0]=this;
		}
		else {
			values[0]=connectToDaemon().getDaemonProxy();
			// The proxy's class depends on the daemon found. A command whose first parameter is a
			// narrower proxy type is therefore refused for components that do not provide it.
			if (!types[0].isInstance(values[0])) {
				System.out.println("The command "+commands[0]+" does not apply to this component.");
				System.exit(1);
			}
		}
		try {
			// The receiver is null because findCommand only returns static methods.
			method.invoke(null,values);
		}
		catch (InvocationTargetException e) {
			// An exception thrown inside the command arrives wrapped, and its cause carries the
			// message shown.
			debug(e.getCause());
			System.out.println("Command "+commands[0]+" failed: "+e.getCause().getMessage());
			System.exit(1);
		}
		catch (IllegalAccessException e) {
			throw new IllegalStateException(e.toString());
		}
	}

	private static Object convert(String value, Class type) {
		if (type==int.class) {
			return Integer.valueOf(value);
		}
		if (type==double.class) {
			return Double.valueOf(value);
		}
		if (type==boolean.class) {
			// Any text other than yes or true in any case, or exactly 1, gives false rather than
			// an error.
			return Boolean.valueOf(value.equalsIgnoreCase("yes")||value.equalsIgnoreCase("true")||value.equals("1"));
		}
		return value;
	}

	/** The command of that name that takes parameters, or null. */
	private static Method findCommand(String name) {
		// getMethods returns methods in no fixed order. If several overloads with parameters share
		// a name, any one of them may be picked.
		Method[] methods=Command.class.getMethods();
		for (int i=0;i<methods.length;i++) {
			if (methods[i].getName().equals(name)&&methods[i].getParameterTypes().length>0
					&&Modifier.isStatic(methods[i].getModifiers())) {
				return methods[i];
			}
		}
		return null;
	}

	/** Prints the usage line of the command of that name, the one that takes no parameter. */
	private static void invokeUsage(String name) {
		try {
			// The usage form is the public static method of the same name with no parameters. If
			// it is absent, getMethod fails and this surfaces as an IllegalStateException.
			Command.class.getMethod(name).invoke(null);
		}
		catch (Exception e) {
			throw new IllegalStateException(e.toString());
		}
	}

	protected void printUsageAndExit() {
		System.out.println("Usage: TibrvConfigurationTool [-url http://host:port] [-login username:password] [-http-only] command [parameters]");
		System.out.println("The default URL is "+DEFAULT_URL+". Commands:");
		System.out.println();
		Method[] methods=Command.class.getMethods();
		// Sorting by name makes the usage lines come out alphabetically, whatever order reflection
		// gives.
		Arrays.sort(methods,new Comparator() {
			public int compare(Object a, Object b) {
				return ((Method)a).getName().compareTo(((Method)b).getName());
			}
		});
		for (int i=0;i<methods.length;i++) {
			// Only the parameterless static forms print usage; the working forms with parameters
			// are skipped.
			if (methods[i].getParameterTypes().length==0&&Modifier.isStatic(methods[i].getModifiers())) {
				invokeUsage(methods[i].getName());
			}
		}
		System.exit(1);
	}
}
