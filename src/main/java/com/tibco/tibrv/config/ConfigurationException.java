/*
 * Signals a configuration failure with a public message and can also carry an internal message
 * visible only within the package; dumpStackTrace writes that internal message and the stack trace
 * into an in-memory stream and returns them as one string.
 */
package com.tibco.tibrv.config;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Configuration Facade has experienced an error.
 */
public class ConfigurationException extends Exception {

	/**
	 * Construct.
	 *
	 */
	public ConfigurationException() {
		super();
	}

	/**
	 * Construct.
	 * 
	 * @param message The reason.
	 */
	public ConfigurationException(String message) {
		super(message);
	}

	/**
	 * Stays null when a public constructor is used, so the dump then reads "Internal message:
	 * null".
	 */
	String privateMessage;

	ConfigurationException(
		String message,
		String privateMessage)
	{
		super(message);
		this.privateMessage = privateMessage;
	}

	String dumpStackTrace()
	{
		ByteArrayOutputStream memStream = new ByteArrayOutputStream();
		PrintStream dumpStream = new PrintStream(memStream);
		dumpStream.println("Internal message: " + privateMessage);
		printStackTrace(dumpStream);
		// Closing flushes the print stream, so the buffer holds the full text before it is
		// converted.
		dumpStream.close();
		return memStream.toString();
	}
}
