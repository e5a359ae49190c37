/*
 * Tells a console that one micro-agent of an agent was added (type 1) or removed (any other type),
 * together with every micro-agent running after the change. toTibrvMsg wraps the whole object,
 * serialized, in an "sdata" field next to a "classname" field. fromTibrvMsg checks that classname
 * first and only then deserializes "sdata", so a message carrying a different event class is
 * refused before it is decoded.
 */
package COM.TIBCO.hawk.console.nest.shared;

import COM.TIBCO.hawk.util.serialize.Serialization;

import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgField;

import java.io.IOException;
import java.io.Serializable;

/**
 * A micro-agent of an agent was added (type 1) or removed (type 2);
 * carries the agent's micro-agents after the change.
 */
public class MicroAgentEventMsg implements Serializable {

  private AgentInstanceID aiid;
  private int type;
  private MicroAgentStatus[] mas;
  private MicroAgentStatus info;

  public MicroAgentEventMsg(AgentInstanceID aiid, int type, MicroAgentStatus[] mas, MicroAgentStatus info) {
    this.aiid=aiid;
    this.type=type;
    this.mas=mas;
    this.info=info;
    // The checks run after the assignments, but a throw still leaves the caller no object; info is
    // allowed to be null.
    if (aiid==null) throw new IllegalArgumentException("aiid may not be null");
    if (mas==null) throw new IllegalArgumentException("mas may not be null");
  }

  public TibrvMsg toTibrvMsg() throws IOException, TibrvException {
    TibrvMsg tm = new TibrvMsg();
    tm.add("sdata", Serialization.serialize(this,false));
    // The reader compares this name before deserializing, which separates this event from the
    // other event classes sent the same way.
    tm.add("classname", this.getClass().getName());
    return tm;
  }

  public static MicroAgentEventMsg fromTibrvMsg(TibrvMsg tm)
      throws IOException, ClassNotFoundException, TibrvException {
    TibrvMsgField f=tm.getField("classname");
    // A missing field and a different class name both give IllegalArgumentException.
    if ((f==null)||!MicroAgentEventMsg.class.getName().equals(f.data)) {
      throw new IllegalArgumentException("incorrect classname: " + (f==null ? null : f.data));
    }
    f=tm.getField("sdata");
    if (f==null) throw new IllegalArgumentException("msg doesn't contain sdata field");
    return (MicroAgentEventMsg)Serialization.deserialize((byte[])f.data,true);
  }

  public String toString() {
    // Any type other than 1 prints as "removed", so type 5 reads like a removal.
    return (type==1 ? "added " : "removed ")+info+" on "+aiid+", running: "+java.util.Arrays.asList(mas);
  }

  public AgentInstanceID getAgentInstanceID() {
    return aiid;
  }

  public int getType() {
    return type;
  }

  public MicroAgentStatus[] getMicroAgentStatusTable() {
    // The array itself is returned, so changes a caller makes show in this message.
    return mas;
  }

  public MicroAgentStatus getMicroAgentStatus() {
    return info;
  }
}
