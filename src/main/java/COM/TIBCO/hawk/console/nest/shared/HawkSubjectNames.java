package COM.TIBCO.hawk.console.nest.shared;

import COM.TIBCO.hawk.talon.Agent;

/**
 * The Rendezvous subjects of a Hawk domain. An agent's own subjects end with
 * its name and dns; the consoles listen to all agents of the domain with ">".
 * The "3" subjects are those of Hawk 3 agents, the "4" subjects those of this agent.
 */
public class HawkSubjectNames {

  /**
   * For example, domain D gives "_HAWK.D.", and an agent subject of kind K with name n and dns d
   * is "_HAWK.D.K.n.d".
   */
  private static String prefix(String domain) {
    return "_HAWK." + domain + ".";
  }

  private static String agent(String name, String dns) {
    return "." + name + "." + dns;
  }

  private static String agent(AgentID id, String kind) {
    return prefix(id.getHawkDomain()) + kind + agent(id.getName(), id.getDns());
  }

  public static String getAgentInitialSubject(AgentID id) {
    return agent(id, "INITIAL");
  }

  public static String getRetransmitAlertsSubject(AgentID id) {
    return agent(id, "RETRANSMIT");
  }

  public static String getHeartbeatSubject(AgentID id) {
    return agent(id, "HEARTBEAT");
  }

  /**
   * The trailing ">" matches every agent's subject of this kind in the domain.
   */
  public static String getHeartbeatSubject(String domain) {
    return prefix(domain) + "HEARTBEAT.>";
  }

  public static String getMAEventSubject4(AgentID id) {
    return agent(id, "MAEVENT4");
  }

  public static String getMAEventSubject4(String domain) {
    return prefix(domain) + "MAEVENT4.>";
  }

  public static String getRBEventSubject4(AgentID id) {
    return agent(id, "RBEVENT4");
  }

  public static String getRBEventSubject4(String domain) {
    return prefix(domain) + "RBEVENT4.>";
  }

  /**
   * These "3" wildcards have no "4" suffix and so do not match the MAEVENT4 or RBEVENT4 subjects.
   */
  public static String getMAEventSubject3(String domain) {
    return prefix(domain) + "MAEVENT.>";
  }

  public static String getRBEventSubject3(String domain) {
    return prefix(domain) + "RBEVENT.>";
  }

  public static String getRemoteAccessSubject(String domain, Agent agent) {
    return prefix(domain) + "RA" + agent(agent.getName(), agent.getDns());
  }

  /**
   * This subject has no agent part, so there is one per domain.
   */
  public static String getGroupOpSubject(String domain) {
    return prefix(domain) + "GROUPOP";
  }

  public static String getSubPrefix(String domain, Agent agent) {
    return prefix(domain) + "SUB" + agent(agent.getName(), agent.getDns());
  }
}
