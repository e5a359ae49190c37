package COM.TIBCO.hawk.console.nest.shared;

import java.io.Serializable;

/**
 * Identifies a unique agent. Two different instances of Agents
 * may have the same AgentID
 */
public class AgentID
    implements Serializable {

  private String name;
  private String dns;
  private String domain;

  /**
   * Construct an AgentID
   * @param name Agent name
   * @param dns Machine Name
   * @param domain Domain of Agent
   */
  AgentID(String name, String dns, String domain) {
    this.name=name;
    this.dns=dns;
    this.domain=domain;
    // All three fields must be non-empty, because equals and hashCode dereference them without
    // null checks.
    if ((name==null)||(name.equals(""))) throw new IllegalArgumentException("name may not be null or empty");
    if ((domain==null)||(domain.equals(""))) throw new IllegalArgumentException("domain may not be null or empty");
    if ((dns==null)||(dns.equals(""))) throw new IllegalArgumentException("dns may not be null or empty");
  }

  /**
   * An AgentID is equal if name, dns and domain of the AgentID are equal
   */
  public boolean equals(Object obj) {
    if (!(obj instanceof AgentID)) return false;
    AgentID other=(AgentID)obj;

    if (!name.equals(other.name)) return false;
    if (!dns.equals(other.dns)) return false;
    if (!domain.equals(other.domain)) return false;

    return true;
  }

  public int hashCode() {
    // The parts are joined without a separator, so ("ab","c","d") and ("a","bc","d") hash alike.
    // equals still tells them apart.
    return new StringBuffer(name).append(dns).append(domain).toString().hashCode();
  }

  /**
   * @return A textual description of the AgentID
   */
  public String toString() {
    return new StringBuffer("name:")
      .append(name)
      .append(" dns:")
      .append(dns)
      .append(" hawk domain:")
      .append(domain)
      .toString();
  }

  /**
   * @return Hawk domain of Agent
   */
  public String getHawkDomain() {
    return domain;
  }

  /**
   * @return Machine name of Agent
   */
  public String getDns() {
    return dns;
  }

  /**
   * @return Agent name
   */
  public String getName() {
    return name;
  }

  /**
   * a1 and a2 share every field and must be equal. a3 differs only in domain and must not be
   * equal.
   */
  static void test() {
    System.out.println("Testing class...");
    AgentID a1=new AgentID("a","b","c");
    AgentID a2=new AgentID("a","b","c");
    AgentID a3=new AgentID("a","b","d");
    System.out.println(a1);
    if (a1.equals(a2)) {
      System.out.println("Passed");
    } else {
      System.out.println("Failed");
    }
    if (!a1.equals(a3)) {
      System.out.println("Passed");
    } else {
      System.out.println("Failed");
    }
  }

  public static void main(String argv[]) {
    test();
  }
}
