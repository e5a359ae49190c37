package com.tibco.tibrv.config.internal;

/** The Debuggable class provides convenience methods for diagnostic tracing using the JVM system
 *  property com.tibco.tibrv.config.debug. Classes trace their behavior by extending this class.
 *  If the property exists and it includes the simple name of the class, debugging is turned on. */
public abstract class Debuggable {
    private boolean debug;
    private boolean canSendMail;
    private String className;
    private String prefix;

    /** Constructs a debuggable class. */
    protected Debuggable() {
        String debug = System.getProperty("com.tibco.tibrv.config.debug");
        this.className = getClass().getName();
        // Keeps only the part after the last dot, so the runtime subclass name is matched, not the
        // package. Nested classes keep their "$" form.
        this.className = this.className.substring(this.className.lastIndexOf('.') + 1);
        this.prefix = new StringBuffer().append("[").append(this.className).append("] ").toString();
        // This is a plain substring test, so a property value containing "SaxWriterX" also turns
        // on "SaxWriter". An unset property means no tracing.
        if (debug!=null && debug.indexOf(this.className)!=-1) {
            this.debug = true;
            // This prints because the flag was set on the line above.
            debug("Turning debugging on");
            try {
                // Mail is probed only when debugging is on; otherwise canSendMail stays false.
                Class.forName("javax.mail.Session");
                Class.forName("javax.activation.MimeType");
                this.canSendMail = true;
            } catch (final ClassNotFoundException e) {
                this.canSendMail = false;
            }
        } else {
            this.debug = false;
        }
    }

    /** Prints a debugging message. The message is prefixed with a string containing the class name.
     *  @param s The message to print.
     */
    public void debug(final String s) {
        if (this.debug) {
            System.err.println(new StringBuffer().append(this.prefix).append(s).toString());
        }
    }

    /** Prints a debugging message. The message is prefixed with a string containing the class name.
     *  @param t The exception to print. Exceptions are sent by email if the javax.mail and
     *  javax.activation packages are available. */
    public void debug(final Throwable t) {
        if (this.debug) {
            final StringBuffer sb = new StringBuffer(this.prefix);
            sb.append(t.toString()).append("\n");
            final StackTraceElement[] elements = t.getStackTrace();
            // Only this throwable's own frames are listed; its causes are not included.
            for (int i=0; i<elements.length; i++) {
                sb.append(elements[i].toString()).append("\n");
            }
            System.err.println(sb.toString());
            // Both mail packages were found, so loading EmailAgent, which imports javax.mail, will
            // not fail with NoClassDefFoundError.
            if (this.canSendMail) {
               EmailAgent.sendAlert(sb.toString());
            }
        }
    }

    /** Sends an alert by email provided the javax.mail package is available.
     *  @param text The text to send.
     */
    public static void sendAlertIfPossible(final String text) {
        try {
            // Only javax.mail is probed here. Send failures are reported by EmailAgent, not thrown
            // to the caller.
            Class.forName("javax.mail.Session");
            EmailAgent.sendAlert(text);
        } catch (final ClassNotFoundException e) {
            return; // Sorry, can't do it, oh well...
        }
    }
}
