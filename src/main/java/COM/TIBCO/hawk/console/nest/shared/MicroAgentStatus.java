/*
 * Describes one running micro-agent of an agent by id, checksum and service flag. It can be read
 * from a message in two forms: the serialized object in "sdata", or the separate fields name, dn,
 * inst, ch and serv. Two statuses are equal only when all three values match.
 */
package COM.TIBCO.hawk.console.nest.shared;

import COM.TIBCO.hawk.util.serialize.Serialization;

import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgField;

import java.io.IOException;
import java.io.Serializable;

/**
 * A running micro-agent of an agent: its id, checksum and whether it is a service.
 */
public class MicroAgentStatus implements Serializable {

  private MicroAgentID id;
  private long checksum;
  private boolean service;

  public MicroAgentStatus(MicroAgentID id, long checksum, boolean service) {
    this.id=id;
    this.checksum=checksum;
    this.service=service;
    // The id must not be null, because equals, hashCode and toString dereference it.
    if (id==null) throw new IllegalArgumentException("id may not be null");
  }

  /**
   * Create from a TibrvMsg: the serialized form, or the fields name, dn, inst, ch, serv.
   */
  public static MicroAgentStatus fromTibrvMsg(TibrvMsg tm)
      throws IOException, ClassNotFoundException, TibrvException {
    TibrvMsgField f=tm.getField("sdata");
    // When "sdata" is present it wins and the separate fields are not read.
    if (f!=null) return (MicroAgentStatus)Serialization.deserialize((byte[])f.data,true);
    // The casts require "ch" to hold a Long and "serv" a Boolean; any other type throws
    // ClassCastException.
    return new MicroAgentStatus(new MicroAgentID((String)tm.get("name"), (String)tm.get("dn"), (String)tm.get("inst")),
      ((Long)tm.get("ch")).longValue(), ((Boolean)tm.get("serv")).booleanValue());
  }

  public boolean equals(Object obj) {
    if (!(obj instanceof MicroAgentStatus)) return false;
    MicroAgentStatus other=(MicroAgentStatus)obj;
    return id.equals(other.id) && checksum==other.checksum && service==other.service;
  }

  public int hashCode() {
    // Hashes on the id alone, which fits equals: equal statuses share an id. Two statuses of one
    // micro-agent that differ only in checksum land in the same bucket.
    return id.hashCode();
  }

  public String toString() {
    return id+(service ? " (service)" : "");
  }

  public MicroAgentID getMicroAgentID() {
    return id;
  }

  public long getChecksum() {
    return checksum;
  }

  public boolean isService() {
    return service;
  }
}
