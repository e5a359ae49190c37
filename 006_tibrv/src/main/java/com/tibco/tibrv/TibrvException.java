package com.tibco.tibrv;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Implement TIB/Rendezvous internal error exceptions.  This exception may wrap an internal
 * exception.
 */
public class TibrvException extends Exception
{
    /**
     * 900 remains the status on exceptions built without one, such as those from the no-argument
     * and message-only constructors.
     */
    public int       error = 900;
    /**
     * internal is kept apart from the standard cause, so the printStackTrace overrides print it
     * explicitly after this trace.
     */
    public Throwable internal = null;
    
    /**
     * Create an unknown status exception.
     */
    TibrvException() {
        super();
    }
    
    /**
     * Create an exception of a specific status.
     */
    TibrvException(int error) {
        // The message is the status text, so toString shows both the number and its text.
        super(TibrvStatus.getText(error));
        this.error = error;
    }
    
    /**
     * Create an exception of a specific status and internal exception.
     */
    TibrvException(int error, Throwable internal) {
        super(TibrvStatus.getText(error));
        this.error = error;
        this.internal = internal;
    }

    /**
     * Create an exception with a message and a specific status.
     */
    TibrvException(String msg, int error) {
        super(msg);
        this.error = error;
    }
    
    /**
     * Create an exception with a message.
     */
    TibrvException(String msg) {
        super(msg);
    }
    
    /**
     * Create an exception with a message, a specific status and internal exception.
     */
    TibrvException(String msg, int error, Throwable internal) {
        super(msg);
        this.error = error;
        this.internal = internal;
    }
    
    public String toString() {
        StringBuffer buf = new StringBuffer("TibrvException[error=");
        buf.append(error);
        buf.append(",message=");
        buf.append(getMessage());
        buf.append("]");
        return buf.toString();
    }
    
    public void printStackTrace() {
        super.printStackTrace();
        if (internal != null) {
            System.err.println("Internal exception:");
            internal.printStackTrace();
        }
    }
    
    public void printStackTrace(PrintWriter ostr) {
        super.printStackTrace(ostr);
        if (internal != null) {
            ostr.println("Internal exception:");
            internal.printStackTrace(ostr);
        }
    }
    
    public void printStackTrace(PrintStream ostr) {
        super.printStackTrace(ostr);
        if (internal != null) {
            ostr.println("Internal exception:");
            internal.printStackTrace(ostr);
        }
    }
}
