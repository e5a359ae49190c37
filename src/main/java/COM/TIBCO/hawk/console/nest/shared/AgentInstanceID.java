/*
 * Identifies one running agent by name, machine name, domain, start time and heartbeat interval,
 * and moves that identity through a TibrvMsg in two layouts. toTibrvMsg writes serialized bytes
 * under "sdata", while toTibrvMsgOld writes plain named fields under "data". fromTibrvMsg reads
 * either layout, preferring sdata. Equality needs all five values to match. Hashing and the cached
 * AgentID use only name, dns and domain, so two starts of the same agent differ as instances but
 * build their AgentID from the same three values.
 */
package COM.TIBCO.hawk.console.nest.shared;

import COM.TIBCO.hawk.util.serialize.Serialization;

import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgField;

import java.io.IOException;
import java.io.OptionalDataException;
import java.io.Serializable;

/**
 * Unique identification for instances of an Agent. Contains
 * extra static information about the Agent.
 *
 */
public class AgentInstanceID implements Serializable {

  /** Min. heartbeat interval (in sec)*/
  public static final int MIN_HB_INTERVAL = 1;

  private String name;
  private String dns;
  private String domain;

  private long starttime;
  private int hb;

  private AgentID agentID;

  /**
   * Construct an AgentInstanceID.
   * @param name Agent name
   * @param dns Machine Name
   * @param domain Domain of Agent
   * @param starttime Agent start time
   * @param hb Heartbeat interval of Agent
   */
  public AgentInstanceID(String name, String dns, String domain, long starttime, int hb) {
    this.name=name;
    this.dns=dns;
    this.domain=domain;
    this.starttime=starttime;
    this.hb=hb;
    // Validation runs after assignment, so a bad argument throws from the constructor and no
    // instance is returned. For example, hb 0 fails because MIN_HB_INTERVAL is 1.
    checkParams();
  }

  private void checkParams() {
    // Empty strings are rejected as well as null. starttime is not checked, so 0 or negative
    // values pass.
    if ((name==null)||(name.equals(""))) throw new IllegalArgumentException("name may not be null or empty");
    if ((domain==null)||(domain.equals(""))) throw new IllegalArgumentException("domain may not be null or empty");
    if ((dns==null)||(dns.equals(""))) throw new IllegalArgumentException("dns may not be null or empty");
    if (hb<MIN_HB_INTERVAL) throw new IllegalArgumentException("hb may not be less than MIN_HB_INTERVAL ("+MIN_HB_INTERVAL+" sec)");
  }

  /**
   * Convert to TibrvMsg.
   */
  public TibrvMsg toTibrvMsgOld() throws TibrvException {

    // The keys name, dns, domain, start and hb must match those fromTibrvMsg reads in its fallback
    // branch. starttime is a long and hb an int, matching the Long and Integer casts there.
    TibrvMsg ddata=new TibrvMsg();

    ddata.add("name", name);
    ddata.add("dns", dns);
    ddata.add("domain", domain);
    ddata.add("start", starttime);
    ddata.add("hb", hb);

    TibrvMsg tm = new TibrvMsg();
    tm.add("data", ddata);
    tm.add("classname", this.getClass().getName());
    return tm;
  }

  /**
   * Convert to TibrvMsg.
   */
  public TibrvMsg toTibrvMsg() throws IOException, TibrvException {
    TibrvMsg tm = new TibrvMsg();
    tm.add("sdata", Serialization.serialize(this,false));
    tm.add("classname", this.getClass().getName());
    return tm;
  }

  /**
   * Create AgentInstanceID from TibrvMsg.
   */
  public static AgentInstanceID
      fromTibrvMsg(TibrvMsg tm)
      throws OptionalDataException, IOException, ClassNotFoundException, TibrvException {

    TibrvMsgField f=tm.getField("classname");
    if (f==null) {
      throw new IllegalArgumentException("msg doesn't contain classname field");
    }

    if (!(agentInstanceIDClass != null ? agentInstanceIDClass : (agentInstanceIDClass = classForName("COM.TIBCO.hawk.console.nest.shared.AgentInstanceID"))).getName().equals(f.data)) {
      throw new IllegalArgumentException("incorrect classname: " + f.data);
    }

    f=tm.getField("sdata");
    if (f!=null) {
      AgentInstanceID aiid=(AgentInstanceID)Serialization.deserialize((byte[])f.data,true);
      return aiid;
    }

    // Reached only for messages without sdata, such as those from toTibrvMsgOld. Building through
    // the constructor applies checkParams again.
    TibrvMsg ddata=(TibrvMsg)tm.get("data");

    return new AgentInstanceID((String)ddata.get("name"),
      (String)ddata.get("dns"),
      (String)ddata.get("domain"),
      ((Long)ddata.get("start")).longValue(),
      ((Integer)ddata.get("hb")).intValue());
  }

  /**
   * An AgentInstanceID is equal if *all* fields (static and dynamic) are equal
   */
  public boolean equals(Object obj) {
    if (!(obj instanceof AgentInstanceID)) return false;
    AgentInstanceID other=(AgentInstanceID)obj;

    if (starttime != other.starttime) return false;
    if (!name.equals(other.name)) return false;
    if (!dns.equals(other.dns)) return false;
    if (!domain.equals(other.domain)) return false;
    if (hb != other.hb) return false;
    return true;
  }

  public int hashCode() {
    // Start time and heartbeat are left out, so instances differing only in those collide, which
    // still agrees with equals. For example, both test values hash the string "name1dns1domain1".
    return new StringBuffer(name).append(dns).append(domain).toString().hashCode();
  }

  /**
   * @return A textual description of the Agent's id
   */
  public String toString() {
    // The first test value, for example, gives name1:dns1:domain1:5:10.
    return new StringBuffer(name).append(":").append(dns).append(":").append(domain).append(":").append(starttime).append(":").append(hb).toString();
  }

  static AgentInstanceID[] getTestValues() {
    AgentInstanceID[] ids=new AgentInstanceID[2];
    // The two cases differ only in start time, the field that equals checks but the hash ignores.
    ids[0]=new AgentInstanceID("name1", "dns1", "domain1", 5, 10);
    ids[1]=new AgentInstanceID("name1", "dns1", "domain1", 0, 10);
    return ids;
  }

  static void test() {
    try {
      System.out.println("Testing class...");
      AgentInstanceID[] ids=getTestValues();
      for (int i=0;i<ids.length;i++) {
        System.out.print("Case "+i+" -> ");
        // A case passes only if both layouts round-trip to an equal object. Any exception ends the
        // whole run after printing its trace.
        if (ids[i].equals(AgentInstanceID.fromTibrvMsg(ids[i].toTibrvMsg()))&&
            ids[i].equals(AgentInstanceID.fromTibrvMsg(ids[i].toTibrvMsgOld()))) {
          System.out.println("Passed");
        } else {
          System.out.println("Failed");
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * @return AgentID for this AgentInstanceID Object
   */
  public AgentID getAgentID() {
    // Built on the first call and then kept. name, dns and domain never change after construction,
    // so the cached value stays valid.
    if (agentID==null) agentID=new AgentID(getName(),getDns(),getHawkDomain());
    return agentID;
  }

  /**
   * @return Heartbeat interval (sec) of Agent
   */
  public int getHBInterval() {
    return hb;
  }

  /**
   * @return timestamp (millis) when agent was started
   */
  public long getStartTime() {
    return starttime;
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

  static Class agentInstanceIDClass;
  /**
   * The result is cached by fromTibrvMsg in agentInstanceIDClass, so the lookup runs at most once
   * unless it throws.
   */
  static Class
      classForName(String classname) {
    try {
      return Class.forName(classname);
    } catch(ClassNotFoundException ncdfe) {
      throw new NoClassDefFoundError(ncdfe.getMessage());
    }
  }

  public static void main(String argv[]) {
    test();
  }

}
