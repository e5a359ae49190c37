package COM.TIBCO.hawk.talon;

/**
 *	A <b>MicroAgentServer</b> gives access to micro-agents: the agent's own
 *	container, or a console's access to remote agents.
 */
public interface MicroAgentServer
{
	/**
	 * Returns the IDs of the micro-agents that the expression selects.
	 */
	MicroAgentID[] getMicroAgentIDs (String expression) throws MicroAgentException;

	MicroAgentDescriptor describe (MicroAgentID id) throws MicroAgentException;

	MicroAgentData invoke (MicroAgentID id, MethodInvocation mi) throws MicroAgentException;

	/**
	 * The handler receives the data or failures of the returned subscription until it is
	 * cancelled.
	 */
	Subscription subscribe (MicroAgentID id, MethodSubscription ms, SubscriptionHandler handler,
							Object closure) throws MicroAgentException;
}
