package COM.TIBCO.hawk.agent.macollection;

import COM.TIBCO.hawk.talon.MicroAgentID;

/**
 * Told by the agent's micro-agent collection which micro-agents run.
 */
public interface MicroAgentEventListener
{
    /**
     * Called with the full set of micro-agents running at that time.
     */
    void onInitial(MicroAgentID[] info);

    void onMicroAgentAdded(MicroAgentID info);

    void onMicroAgentRemoved(MicroAgentID info);
}
