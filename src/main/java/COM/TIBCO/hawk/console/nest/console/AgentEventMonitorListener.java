/*
 * Callbacks for one AgentEventMonitor's events: an agent's initial state, its expiry, rulebase and
 * micro-agent changes, and the monitor's own warnings and errors, passed as text.
 */
package COM.TIBCO.hawk.console.nest.console;

import COM.TIBCO.hawk.console.nest.shared.AgentExpiredMsg;
import COM.TIBCO.hawk.console.nest.shared.AgentInitialMsg;
import COM.TIBCO.hawk.console.nest.shared.MicroAgentEventMsg;
import COM.TIBCO.hawk.console.nest.shared.RuleBaseEventMsg;

/**
 * Receives the agent events that an AgentEventMonitor sees.
 */
public interface AgentEventMonitorListener
{
	public void onAgentInitialEvent(AgentInitialMsg msg);

	public void onAgentExpiredEvent(AgentExpiredMsg msg);

	public void onRuleBaseEvent(RuleBaseEventMsg msg);

	public void onMicroAgentEvent(MicroAgentEventMsg msg);

	public void onInternalConsoleWarning(String msg);

	public void onInternalConsoleError(String msg);
}
