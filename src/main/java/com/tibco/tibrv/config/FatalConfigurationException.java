package com.tibco.tibrv.config;

/**
 * <code>FatalConfigurationException</code> is Exception type for miscellaneous errors in the configuration of the daemon.
 * Such Exceptions may mean that the configuration is left with significant risks of instability. The client
 * applications are supposed to abort the operation when receiving such Exception.
 */
public class FatalConfigurationException extends ConfigurationException {

	/**
	 * Creates an Exception with no description and no cause.
	 */
	public FatalConfigurationException() {
		super();
	}

	/**
	 * Creates an Exception with a description but without known cause.
	 * @param description The description of the exception.
	 */

	public FatalConfigurationException(String description) {
		super(description);
	}

	/**
	 * This constructor is package-private, so only code in this package can attach a cause, and it
	 * takes the cause as a String, not a Throwable.
	 */
	FatalConfigurationException(String description, String cause) {
		super(description, cause);
	}
}
