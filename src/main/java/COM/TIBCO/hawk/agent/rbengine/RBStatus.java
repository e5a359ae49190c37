package COM.TIBCO.hawk.agent.rbengine;

/**
 * The rulebase engine's status of one rulebase: its state (0, 25, 50 or 75)
 * and the ids of its outstanding alerts.
 */
public class RBStatus
{
    private String name;
    private long checksum;
    private int state;
    /**
     * The array is returned as held, not copied, so every caller shares it.
     */
    private long[] alertIDs;

    public RBStatus(String name, long checksum, int state, long[] alertIDs)
    {
        this.name = name;
        this.checksum = checksum;
        this.state = state;
        this.alertIDs = alertIDs;
    }

    public String getName()
    {
        return name;
    }

    public long getChecksum()
    {
        return checksum;
    }

    public int getState()
    {
        return state;
    }

    public long[] getAlertIDs()
    {
        return alertIDs;
    }
}
