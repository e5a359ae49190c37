/*
 * Reports one rulebase event of an agent: a rulebase was added (1) or removed (2), or an alert (3)
 * or clear (4) was raised. The event carries all of the agent's rulebases and the rule engine
 * state afterwards. Only the alert or clear object of the matching event type is expected to be
 * set, and toString prints whichever is non-null. The message form matches the micro-agent event:
 * a serialized "sdata" field and a "classname" field, checked before decoding.
 */
package COM.TIBCO.hawk.console.nest.shared;

import COM.TIBCO.hawk.util.serialize.Serialization;

import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgField;

import java.io.IOException;
import java.io.Serializable;

/**
 * A rulebase event of an agent: rulebase added (type 1), removed (2),
 * alert (3) or clear (4); carries the rulebases and engine state after it.
 */
public class RuleBaseEventMsg implements Serializable {

  /**
   * Indexed directly by type; slot 0 is the label for any type outside 0 to 4.
   */
  private static final String[] TYPES = { "?", "added", "removed", "alert", "clear" };

  private AgentInstanceID aiid;
  private int type;
  private RuleBaseStatus[] rbs;
  private RuleBaseStatus info;
  private int rbeState;
  private Alert alert;
  private Clear clear;

  public RuleBaseEventMsg(AgentInstanceID aiid, int type, RuleBaseStatus[] rbs, RuleBaseStatus info,
    int rbeState, Alert alert, Clear clear) {
    this.aiid=aiid;
    this.type=type;
    this.rbs=rbs;
    this.info=info;
    this.rbeState=rbeState;
    this.alert=alert;
    this.clear=clear;
    if (aiid==null) throw new IllegalArgumentException("aiid may not be null");
    // Only aiid and rbs are required; info, alert and clear may be null.
    if (rbs==null) throw new IllegalArgumentException("rbs may not be null");
  }

  public TibrvMsg toTibrvMsg() throws IOException, TibrvException {
    TibrvMsg tm = new TibrvMsg();
    tm.add("sdata", Serialization.serialize(this,false));
    tm.add("classname", this.getClass().getName());
    return tm;
  }

  public static RuleBaseEventMsg fromTibrvMsg(TibrvMsg tm)
      throws IOException, ClassNotFoundException, TibrvException {
    TibrvMsgField f=tm.getField("classname");
    // A message of another class, or one without "classname", is refused here before its bytes are
    // deserialized.
    if ((f==null)||!RuleBaseEventMsg.class.getName().equals(f.data)) {
      throw new IllegalArgumentException("incorrect classname: " + (f==null ? null : f.data));
    }
    f=tm.getField("sdata");
    if (f==null) throw new IllegalArgumentException("msg doesn't contain sdata field");
    return (RuleBaseEventMsg)Serialization.deserialize((byte[])f.data,true);
  }

  public String toString() {
    // The range check keeps an unknown type from indexing past the table: type 3 prints "alert",
    // type 7 and type -1 both print "?".
    return "rulebase "+TYPES[(type>=0&&type<TYPES.length) ? type : 0]+" "+info+" on "+aiid
      +(alert!=null ? " "+alert : "")+(clear!=null ? " "+clear : "")+", engine state:"+rbeState;
  }

  public AgentInstanceID getAgentInstanceID() {
    return aiid;
  }

  public int getType() {
    return type;
  }

  public RuleBaseStatus[] getRuleBaseStatusTable() {
    // Returns the array itself, not a copy.
    return rbs;
  }

  public RuleBaseStatus getRuleBaseStatus() {
    return info;
  }

  public int getRuleBaseEngineState() {
    return rbeState;
  }

  public Alert getAlert() {
    return alert;
  }

  public Clear getClear() {
    return clear;
  }
}
