/*
 * Describes one rulebase loaded on an agent: its name, checksum, state and the ids of its
 * outstanding alerts. fromTibrvMsg accepts either a serialized object in "sdata" or separate
 * fields, where every "id" field adds one alert id. Equality covers all four values, including the
 * order of the alert ids, while the hash uses only the name.
 */
package COM.TIBCO.hawk.console.nest.shared;

import COM.TIBCO.hawk.util.serialize.Serialization;

import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgField;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;

/**
 * A loaded rulebase of an agent: name, checksum, state (1 to 4, 0 unknown) and outstanding alert ids.
 */
public class RuleBaseStatus implements Serializable {

  private String name;
  private long checksum;
  private int state;
  private long[] alertIDs;

  public RuleBaseStatus(String name, long checksum, int state, long[] alertIDs) {
    this.name=name;
    this.checksum=checksum;
    this.state=state;
    // A null list becomes an empty array, so equals, toString and getAlertIDs never see null.
    this.alertIDs=(alertIDs==null) ? new long[0] : alertIDs;
    // A rulebase without a name is rejected; equals and hashCode rely on it being non-null.
    if ((name==null)||(name.equals(""))) throw new IllegalArgumentException("name may not be null or empty");
  }

  /**
   * Create from a TibrvMsg: the serialized form, or the fields name, ch, state, and one id per alert.
   */
  public static RuleBaseStatus fromTibrvMsg(TibrvMsg tm)
      throws IOException, ClassNotFoundException, TibrvException {
    TibrvMsgField f=tm.getField("sdata");
    // The serialized form takes precedence; the field form is read only when there is no "sdata".
    if (f!=null) return (RuleBaseStatus)Serialization.deserialize((byte[])f.data,true);
    // Each "id" field found while scanning grows the array by one, in message order: id fields 5,
    // 9 and 2 give {5, 9, 2}. No id fields give an empty array.
    long[] ids=new long[0];
    for (int i=0;i<tm.getNumFields();i++) {
      f=tm.getFieldByIndex(i);
      if ("id".equals(f.name)) {
        ids=Arrays.copyOf(ids, ids.length+1);
        ids[ids.length-1]=((Long)f.data).longValue();
      }
    }
    // The casts need "ch" as Long and "state" as Integer.
    return new RuleBaseStatus((String)tm.get("name"), ((Long)tm.get("ch")).longValue(),
      ((Integer)tm.get("state")).intValue(), ids);
  }

  public boolean equals(Object obj) {
    if (!(obj instanceof RuleBaseStatus)) return false;
    RuleBaseStatus other=(RuleBaseStatus)obj;
    // Arrays.equals depends on order, so alert ids {1, 2} and {2, 1} make two statuses unequal.
    return name.equals(other.name) && checksum==other.checksum && state==other.state
      && Arrays.equals(alertIDs, other.alertIDs);
  }

  public int hashCode() {
    // The name alone, which is consistent with equals because equal statuses have equal names.
    return name.hashCode();
  }

  public String toString() {
    return name+" state:"+state+" alerts:"+Arrays.toString(alertIDs);
  }

  public String getName() {
    return name;
  }

  public long getChecksum() {
    return checksum;
  }

  public int getState() {
    return state;
  }

  public long[] getAlertIDs() {
    return alertIDs;
  }
}
