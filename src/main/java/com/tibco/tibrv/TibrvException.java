/*
 * Checked exception that carries a numeric status in error and an optional wrapped Throwable in
 * internal, apart from the standard cause chain. Constructors given only a message, or nothing,
 * use status 900. Constructors given a status without a message take the message from
 * TibrvStatus.getText. Each printStackTrace overload prints this trace, then the internal one
 * after a label.
 */
package com.tibco.tibrv;

import java.io.PrintStream;
import java.io.PrintWriter;

public class TibrvException extends Exception {
	public int error;
	public Throwable internal;

	TibrvException() {
		this.error = 900;

		this.internal = null;
	}

	TibrvException(String message, int status) {
		super(message);
		this.error = status;

		this.internal = null;
	}

	TibrvException(String message) {
		super(message);
		this.error = 900;

		this.internal = null;
	}

	/**
	 * The cause goes only into internal and is not passed to super, so getCause returns null.
	 */
	TibrvException(String message, int status, Throwable cause) {
		super(message);
		this.error = status;
		this.internal = cause;
	}

	TibrvException(int status) {
		super(TibrvStatus.getText(status));
		this.error = status;

		this.internal = null;
	}

	TibrvException(int status, Throwable cause) {
		super(TibrvStatus.getText(status));
		this.error = status;
		this.internal = cause;
	}

	/**
	 * Renders the status and message, for example TibrvException[error=900,message=text].
	 */
	public String toString() {
		return "TibrvException[error=" + this.error + ",message="
				+ getMessage() + "]";
	}

	public void printStackTrace() {
		super.printStackTrace();
		if (this.internal != null) {
			System.err.println("Internal exception:");
			this.internal.printStackTrace();
		}
	}

	public void printStackTrace(PrintWriter s) {
		super.printStackTrace(s);
		if (this.internal != null) {
			s.println("Internal exception:");
			this.internal.printStackTrace(s);
		}
	}

	public void printStackTrace(PrintStream s) {
		super.printStackTrace(s);
		if (this.internal != null) {
			s.println("Internal exception:");
			this.internal.printStackTrace(s);
		}
	}
}
