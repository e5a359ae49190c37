package com.tibco.tibrv;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
This class identifies run-time errors which result in TimXpress/RV exceptions.

<p>Create, use, and destroy <code>TibrvException</code> 
methods within a try...catch() block to enable 
your application to respond to unexpected conditions, or errors,
which are typically outside the normal scope of processing.
*/

public class TibrvException extends Exception
{
	/**
    The error status, which is an index value to the status text.
	*/
	public int error = 900;

	/**
    The throwable object cause, if any, for the exception.
	*/
	public Throwable internal = null;

	// package restricted
	TibrvException() {}

	/**
	 * Constructors without a status keep error 900. Those taking only a status take their message
	 * from TibrvStatus.getText().
	 */
	TibrvException(String text, int status) 
	{
		super(text);
		error = status;
	}

	TibrvException(String text) 
	{ 
		super(text); 
		error = 900;
	}

	TibrvException(String text, int status, Throwable cause)
	{
		super(text);
		error = status;
		// internal is kept apart from Throwable's cause, so getCause() does not return it; the
		// printStackTrace overrides print it instead.
		internal = cause;
	}

	TibrvException(int status)
	{
		super(TibrvStatus.getText(status));
		error = status;
	}

	TibrvException(int status, Throwable cause)
	{
		super(TibrvStatus.getText(status));
		error = status;
		internal = cause;
	}

	/**
    Returns a string representation of a TibrvException object.
	*/
	public String toString()
	{
		return "TibrvException[error=" + error + ",message=" + getMessage() + "]";
	}

	/**
    Prints stack information for TibrvException objects.
	*/
	public void printStackTrace()
	{
		// The internal trace is printed after this exception's own trace, on the same stream.
		super.printStackTrace();
		if (internal != null) 
		{
			System.err.println("Internal exception:");
			internal.printStackTrace();
		}
	}

	/**
    Prints stack information for TibrvException objects.
	*/
	public void printStackTrace(PrintWriter s)
	{
		super.printStackTrace(s);
		if (internal != null) 
		{
			s.println("Internal exception:");
			internal.printStackTrace(s);
		}
	}

	/**
    Prints stack information for TibrvException objects.
	*/
	public void printStackTrace(PrintStream s)
	{
		super.printStackTrace(s);
		if (internal != null) 
		{
			s.println("Internal exception:");
			internal.printStackTrace(s);
		}
	}
}
