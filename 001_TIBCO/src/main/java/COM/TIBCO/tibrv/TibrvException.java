/*
 * Checked exception that carries a numeric status in the public error field and an optional
 * wrapped Throwable in internal. Constructors given no code use 900, and those given only a code
 * take their message text from TibrvStatus.getText.
 */
package com.tibco.tibrv;

import java.io.PrintStream;
import java.io.PrintWriter;

/** Exception with a Rendezvous status error value.
 *
 */
public class TibrvException extends Exception
{
    public int error = 900;
    public Throwable internal = null;

    TibrvException()
    {
        error = 900;
    }

    TibrvException(String message, int error)
    {
        super(message);
        this.error = error;
    }

    TibrvException(String message)
    {
        super(message);
        error = 900;
    }

    TibrvException(String message, int error, Throwable internal)
    {
        super(message);
        this.error = error;
        this.internal = internal;
    }

    TibrvException(int error)
    {
        super(TibrvStatus.getText(error));
        this.error = error;
    }

    TibrvException(int error, Throwable internal)
    {
        super(TibrvStatus.getText(error));
        this.error = error;
        this.internal = internal;
    }

    /**
     * Produces, for example, TibrvException[error=42,message=Invalid Message Header].
     */
    public String toString()
    {
        StringBuffer s = new StringBuffer("TibrvException[error=");

        s.append(error).append(",message=").append(getMessage()).append("]");

        return s.toString();
    }

    /**
     * Each printStackTrace overload prints this trace first, then a marker line and the wrapped
     * exception's trace to the same destination, because internal is kept in its own field and is
     * never set as the standard cause.
     */
    public void printStackTrace()
    {
        super.printStackTrace();
        if (internal != null)
        {
            System.err.println("Internal exception:");
            internal.printStackTrace();
        }
    }

    public void printStackTrace(PrintWriter s)
    {
        super.printStackTrace(s);
        if (internal != null)
        {
            s.println("Internal exception:");
            internal.printStackTrace(s);
        }
    }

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
