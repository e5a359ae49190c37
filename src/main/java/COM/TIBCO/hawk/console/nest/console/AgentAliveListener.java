/*
 * Callbacks from AgentAliveMonitor's dispatch thread: alive on an instance's first heartbeat,
 * expired when it falls silent, and errors the monitor caught.
 */
package COM.TIBCO.hawk.console.nest.console;

import COM.TIBCO.hawk.console.nest.shared.AgentExpiredMsg;
import COM.TIBCO.hawk.console.nest.shared.AgentInstanceID;

/**
 * Told by the AgentAliveMonitor when agents start and expire.
 */
public interface AgentAliveListener
{
	public void onAgentAlive(AgentInstanceID aiid);

	public void onAgentExpired(AgentExpiredMsg ae);

	public void onAgentAliveError(Throwable e);

	public void onAgentAliveError(Exception e);

	public void onAgentAliveWarning(Exception e);
}
