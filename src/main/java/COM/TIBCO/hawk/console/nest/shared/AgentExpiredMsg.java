/*
 * Pairs an agent instance ID with a shutdown flag and moves the pair through a TibrvMsg.
 * toTibrvMsg stores the whole object as serialized bytes under "sdata" next to its class name.
 * fromTibrvMsg checks that name before turning the bytes back into an object.
 */
package COM.TIBCO.hawk.console.nest.shared;

import COM.TIBCO.hawk.util.serialize.Serialization;

import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgField;

import java.io.IOException;
import java.io.OptionalDataException;
import java.io.Serializable;

public class AgentExpiredMsg implements Serializable {

  private AgentInstanceID aiid;
  private boolean shutdown;

  public TibrvMsg toTibrvMsg() throws IOException, TibrvException {
    TibrvMsg tm = new TibrvMsg();
    tm.add("sdata", Serialization.serialize(this,false));
    tm.add("classname", this.getClass().getName());
    return tm;
  }

  public static AgentExpiredMsg
      fromTibrvMsg(TibrvMsg tm)
      throws OptionalDataException, IOException, ClassNotFoundException, TibrvException {

    TibrvMsgField f=tm.getField("classname");
    if (f==null) {
      throw new IllegalArgumentException("msg doesn't contain classname field");
    }

    // The expected name comes from a Class looked up once and cached in agentExpiredMsgClass. A
    // classname field holding anything else, including a non-String value, fails here before any
    // bytes are read.
    if (!(agentExpiredMsgClass != null ? agentExpiredMsgClass : (agentExpiredMsgClass = classForName("COM.TIBCO.hawk.console.nest.shared.AgentExpiredMsg"))).getName().equals(f.data)) {
      throw new IllegalArgumentException("incorrect classname: " + f.data);
    }

    f=tm.getField("sdata");
    if (f!=null) {
      AgentExpiredMsg aem=(AgentExpiredMsg)Serialization.deserialize((byte[])f.data,true);
      return aem;
    }
    // Unlike the other message types here, there is no field-by-field fallback, so a message
    // without sdata is rejected.
    throw new IllegalArgumentException("msg doesn't contain sdata field");
  }

  public AgentExpiredMsg(AgentInstanceID aiid, boolean shutdown) {
    this.aiid = aiid;
    this.shutdown = shutdown;
    // The fields are set before the check, but the exception means the constructor never returns
    // an object with a null ID, which equals and hashCode depend on.
    if (aiid==null) {
      throw new IllegalArgumentException("aiid may not be null");
    }
  }

  public boolean equals(Object obj) {
    if (!(obj instanceof AgentExpiredMsg)) return false;
    AgentExpiredMsg other=(AgentExpiredMsg)obj;

    if (!aiid.equals(other.aiid)) return false;
    if (shutdown != other.shutdown) return false;
    return true;
  }

  /**
   * Hashing on the ID alone agrees with equals, because equal messages always share an equal ID.
   */
  public int hashCode() {
    return aiid.hashCode();
  }

  public boolean getShutdown() {
    return shutdown;
  }

  public AgentInstanceID getAgentInstanceID() {
    return aiid;
  }

  static Class agentExpiredMsgClass;
  static Class
      classForName(String classname) {
    try {
      return Class.forName(classname);
    } catch(ClassNotFoundException ncdfe) {
      throw new NoClassDefFoundError(ncdfe.getMessage());
    }
  }
}
