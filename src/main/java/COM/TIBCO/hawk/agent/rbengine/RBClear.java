package COM.TIBCO.hawk.agent.rbengine;

/**
 * The clearing of an alert, with its reason.
 */
public class RBClear
{
    /**
     * The id of the alert being cleared, as given by RBAlert.getAlertID.
     */
    private long alertID;
    private String reason;

    public RBClear(long alertID, String reason)
    {
        this.alertID = alertID;
        this.reason = reason;
    }

    public long getAlertID()
    {
        return alertID;
    }

    public String getReason()
    {
        return reason;
    }
}
