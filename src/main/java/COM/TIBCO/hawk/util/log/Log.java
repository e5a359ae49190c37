/*
 * Writes timestamped lines to standard error, e.g. "<date> [Warning] text". Debug lines print only
 * while the public DEBUG flag is true; the other three levels always print.
 */
package COM.TIBCO.hawk.util.log;

/**
 * The Hawk components' log: one line per entry on standard error.
 */
public class Log
{
    public static boolean DEBUG = false;

    private static void log(String level, String text)
    {
        System.err.println(new java.util.Date() + " [" + level + "] " + text);
    }

    public static void debug(String text)
    {
        if (DEBUG) log("Debug", text);
    }

    public static void warning(String text)
    {
        log("Warning", text);
    }

    public static void error(String text)
    {
        log("Error", text);
    }

    public static void exception(String text)
    {
        log("Exception", text);
    }
}
