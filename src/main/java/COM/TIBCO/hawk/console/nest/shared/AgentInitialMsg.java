/*
 * Bundles an agent's static info, its micro agent and rule base status tables and a rule base
 * engine state into one object carried by a TibrvMsg. Sending always writes the serialized object
 * under "sdata". Reading prefers that field and otherwise rebuilds the object from a "data"
 * submessage, whose arrays are sized by count fields. Objects built through the constructor,
 * including the rebuilt form, pass checkParams, so none of the three references is null.
 */
package COM.TIBCO.hawk.console.nest.shared;

import COM.TIBCO.hawk.util.serialize.Serialization;

import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgField;

import java.io.IOException;
import java.io.OptionalDataException;
import java.io.Serializable;

public class AgentInitialMsg implements Serializable {

  private RuleBaseStatus[] rbs;
  private MicroAgentStatus[] mas;
  private AgentStaticInfo asi;
  private int rbeState;

  /**
   * rbeState is not checked, so any int is accepted.
   */
  private void checkParams() {
    if (mas==null) throw new IllegalArgumentException("mas may not be null");
    if (rbs==null) throw new IllegalArgumentException("rbs may not be null");
    if (asi==null) throw new IllegalArgumentException("asi may not be null");
  }

  public TibrvMsg toTibrvMsg() throws IOException, TibrvException {
    TibrvMsg tm = new TibrvMsg();
    tm.add("sdata", Serialization.serialize(this,false));
    tm.add("classname", this.getClass().getName());
    return tm;
  }

  public static AgentInitialMsg
      fromTibrvMsg(TibrvMsg tm)
      throws OptionalDataException, IOException, ClassNotFoundException, TibrvException {

    TibrvMsgField f=tm.getField("classname");
    if (f==null) {
      throw new IllegalArgumentException("msg doesn't contain classname field");
    }

    if (!(agentInitialMsgClass != null ? agentInitialMsgClass : (agentInitialMsgClass = classForName("COM.TIBCO.hawk.console.nest.shared.AgentInitialMsg"))).getName().equals(f.data)) {
      throw new IllegalArgumentException("incorrect classname: " + f.data);
    }

    f=tm.getField("sdata");
    if (f!=null) {
      AgentInitialMsg aim=(AgentInitialMsg)Serialization.deserialize((byte[])f.data,true);
      return aim;
    }

    // This is the fallback for messages without sdata. maslen and rbslen fix the array sizes
    // before any field is walked, and masp and rbsp count how many slots have been filled so far.
    int masp=0;
    TibrvMsg data=(TibrvMsg)tm.get("data");
    int maslen=((Integer)data.get("maslen")).intValue();
    MicroAgentStatus[] mas=new MicroAgentStatus[maslen];
    int rbsp=0;
    int rbslen=((Integer)data.get("rbslen")).intValue();
    RuleBaseStatus[] rbs=new RuleBaseStatus[rbslen];

    // Fields are taken in message order, so array order follows field order. A "mas" or "rbs"
    // field beyond its declared count is skipped: maslen 2 with three mas fields keeps the first
    // two. Fewer fields than the count leave the trailing slots null.
    for (int i=0;i<data.getNumFields();i++) {
      f=data.getFieldByIndex(i);
      // Unnamed fields are skipped before the name comparisons, which would otherwise dereference
      // null.
      if (f.name==null) continue;
      if (f.name.equals("mas")&&(masp<maslen)) {
        if (!(f.data instanceof TibrvMsg)) throw new IllegalArgumentException("mas field is not TibrvMsg");
        mas[masp++] = MicroAgentStatus.fromTibrvMsg((TibrvMsg)f.data);
      } else if (f.name.equals("rbs")&&(rbsp<rbslen)) {
        if (!(f.data instanceof TibrvMsg)) throw new IllegalArgumentException("rbs field is not TibrvMsg");
        rbs[rbsp++] = RuleBaseStatus.fromTibrvMsg((TibrvMsg)f.data);
      }
    }

    // rbes and asi are read by name outside the loop, and asi is a nested message decoded by
    // AgentStaticInfo.
    return new AgentInitialMsg(mas,
      rbs,
      ((Integer)data.get("rbes")).intValue(),
      AgentStaticInfo.fromTibrvMsg((TibrvMsg)data.get("asi")));
  }

  public AgentInitialMsg(MicroAgentStatus[] mas, RuleBaseStatus[] rbs, int rbeState, AgentStaticInfo asi) {
    this.mas=mas;
    this.rbs=rbs;
    this.rbeState=rbeState;
    this.asi=asi;
    checkParams();
  }

  public boolean equals(Object obj) {
    if (!(obj instanceof AgentInitialMsg)) return false;
    AgentInitialMsg other=(AgentInitialMsg)obj;

    // Lengths are checked first so the loops cannot run past the other array. Elements are then
    // compared in order, so the same statuses in a different order are not equal.
    if (rbeState != other.rbeState) return false;
    if (!asi.equals(other.asi)) return false;
    if (mas.length!=other.mas.length) return false;
    if (rbs.length!=other.rbs.length) return false;
    for (int i=0;i<mas.length;i++) {
      if (!mas[i].equals(other.mas[i])) return false;
    }
    for (int i=0;i<rbs.length;i++) {
      if (!rbs[i].equals(other.rbs[i])) return false;
    }
    return true;
  }

  /**
   * Hashing on asi alone agrees with equals, which requires equal asi values.
   */
  public int hashCode() {
    return asi.hashCode();
  }

  public AgentInstanceID getAgentInstanceID() {
    return asi.getAgentInstanceID();
  }

  public AgentStaticInfo getAgentStaticInfo() {
    return asi;
  }

  public int getRuleBaseEngineState() {
    return rbeState;
  }

  public RuleBaseStatus[] getRuleBaseStatusTable() {
    return rbs;
  }

  public MicroAgentStatus[] getMicroAgentStatusTable() {
    return mas;
  }

  static Class agentInitialMsgClass;
  static Class
      classForName(String classname) {
    try {
      return Class.forName(classname);
    } catch(ClassNotFoundException ncdfe) {
      throw new NoClassDefFoundError(ncdfe.getMessage());
    }
  }

}
