package COM.TIBCO.hawk.agent.rbengine;

/**
 * Told by the agent's rulebase engine of its rulebases and alerts.
 * rbeStatus and each rulebase state is one of RBStatus's states.
 */
public interface RBEngineListener
{
    void onInitial(RBStatus[] status, int rbeStatus);

    void onRBAdded(RBStatus[] status, int rbeStatus, RBStatus info);

    void onRBRemoved(RBStatus[] status, int rbeStatus, RBStatus info);

    /**
     * status is kept as the table of all rulebases; info is the rulebase the alert belongs to.
     */
    void onAlert(RBStatus[] status, int rbeStatus, RBStatus info, RBAlert alert, boolean isLast, boolean isOneTimeAlert);

    void onClear(RBStatus[] status, int rbeStatus, RBStatus info, RBClear clear, boolean isLast, boolean isOneTimeAlert);
}
