/*
 * Immutable record of one alert raised by a rulebase. It is built once through the constructor and
 * read only through its getters, with no other methods or state changes.
 */
package COM.TIBCO.hawk.agent.rbengine;

import java.util.Hashtable;

/**
 * An alert raised by a rulebase: its text, state (as RBStatus), id, time and descriptor.
 */
public class RBAlert
{
    private String text;
    private int state;
    private long alertID;
    private long time;
    private Hashtable descriptor;

    /**
     * Keeps the descriptor table it is given, not a copy, so later changes to that table show
     * through getDescriptor.
     */
    public RBAlert(String text, int state, long alertID, long time, Hashtable descriptor)
    {
        this.text = text;
        this.state = state;
        this.alertID = alertID;
        this.time = time;
        this.descriptor = descriptor;
    }

    public String getText()
    {
        return text;
    }

    public int getState()
    {
        return state;
    }

    public long getAlertID()
    {
        return alertID;
    }

    public long getTime()
    {
        return time;
    }

    public Hashtable getDescriptor()
    {
        return descriptor;
    }
}
