/*
 * Holds the fixed description of one agent: its instance ID, cluster, inbox, raw IP and group op
 * ID bytes, a three-part version, and OS name, version and architecture. It is sent as serialized
 * bytes under "sdata" together with its class name. fromTibrvMsg also accepts a "data" submessage
 * of short keys and decodes the nested instance ID through AgentInstanceID.fromTibrvMsg. The
 * constructor rejects every null reference, and equals compares all eleven fields, the byte arrays
 * by content.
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
 * This class contains static information about an Agent
 */
public class AgentStaticInfo implements Serializable {

  private AgentInstanceID ai;
  private String cluster;
  private String inbox;
  private byte[] ip;
  private byte[] groupOpID;
  private int majorVersion;
  private int minorVersion;
  private int updateVersion;
  private String osName;
  private String osVersion;
  private String osArch;

  public TibrvMsg toTibrvMsg() throws IOException, TibrvException {
    TibrvMsg tm = new TibrvMsg();
    tm.add("sdata", Serialization.serialize(this,false));
    tm.add("classname", this.getClass().getName());
    return tm;
  }

  public static AgentStaticInfo
      fromTibrvMsg(TibrvMsg tm)
      throws OptionalDataException, IOException, ClassNotFoundException, TibrvException {

    TibrvMsgField f=tm.getField("classname");
    if (f==null) {
      throw new IllegalArgumentException("msg doesn't contain classname field");
    }

    // The cached Class supplies the expected name. A classname naming another type, or a
    // non-String value, fails before the payload is touched.
    if (!(agentStaticInfoClass != null ? agentStaticInfoClass : (agentStaticInfoClass = classForName("COM.TIBCO.hawk.console.nest.shared.AgentStaticInfo"))).getName().equals(f.data)) {
      throw new IllegalArgumentException("incorrect classname: " + f.data);
    }

    f=tm.getField("sdata");
    if (f!=null) {
      AgentStaticInfo asi=(AgentStaticInfo)Serialization.deserialize((byte[])f.data,true);
      return asi;
    }

    // In the fallback layout each short key maps to one constructor argument in order. The version
    // keys must hold Integer values, or the casts throw ClassCastException.
    TibrvMsg ddata=(TibrvMsg)tm.get("data");

    return new AgentStaticInfo(
        AgentInstanceID.fromTibrvMsg((TibrvMsg)ddata.get("ai")),
        (String)ddata.get("cluster"),
        (String)ddata.get("inbox"),
        (byte[])ddata.get("ip"),
        (byte[])ddata.get("gid"),
        ((Integer)ddata.get("mav")).intValue(),
        ((Integer)ddata.get("miv")).intValue(),
        ((Integer)ddata.get("uv")).intValue(),
        (String)ddata.get("osn"),
        (String)ddata.get("osv"),
        (String)ddata.get("osa"));
  }

  /**
   * The three version ints are not checked, so any value, including negatives, is accepted. Empty
   * strings and zero-length arrays also pass.
   */
  private void checkParams() {
    if (ai==null) throw new IllegalArgumentException("ai may not be null");
    if (cluster==null) throw new IllegalArgumentException("cluster may not be null");
    if (inbox==null) throw new IllegalArgumentException("inbox may not be null");
    if (osName==null) throw new IllegalArgumentException("osName may not be null");
    if (osVersion==null) throw new IllegalArgumentException("osVersion may not be null");
    if (osArch==null) throw new IllegalArgumentException("osArch may not be null");
    if (ip==null) throw new IllegalArgumentException("ip may not be null");
    if (groupOpID==null) throw new IllegalArgumentException("grouOpID may not be null");
  }

  public AgentStaticInfo(AgentInstanceID ai, String cluster, String inbox,
    byte[] ip, byte[] groupOpID, int majorVersion, int minorVersion, int updateVersion,
    String osName, String osVersion, String osArch)
  {
    this.ai=ai;
    this.cluster=cluster;
    this.inbox=inbox;
    this.ip=ip;
    this.groupOpID=groupOpID;
    this.majorVersion=majorVersion;
    this.minorVersion=minorVersion;
    this.updateVersion=updateVersion;
    this.osName=osName;
    this.osVersion=osVersion;
    this.osArch=osArch;
    checkParams();
  }

  public boolean equals(Object obj) {
    if (!(obj instanceof AgentStaticInfo)) return false;
    AgentStaticInfo other=(AgentStaticInfo)obj;

    if (!ai.equals(other.ai)) return false;
    if (!cluster.equals(other.cluster)) return false;
    if (!inbox.equals(other.inbox)) return false;
    if (!osName.equals(other.osName)) return false;
    if (!osVersion.equals(other.osVersion)) return false;
    if (!osArch.equals(other.osArch)) return false;
    if (majorVersion != other.majorVersion) return false;
    if (minorVersion != other.minorVersion) return false;
    if (updateVersion != other.updateVersion) return false;

    // Byte arrays are compared by length and then element by element, because equals on an array
    // only compares references. For example, two separate 4-byte copies of the same address count
    // as equal.
    if (ip.length!=other.ip.length) return false;
    for (int i=0;i<ip.length;i++) {
      if (ip[i]!=other.ip[i]) return false;
    }

    if (groupOpID.length!=other.groupOpID.length) return false;
    for (int i=0;i<groupOpID.length;i++) {
      if (groupOpID[i]!=other.groupOpID[i]) return false;
    }
    return true;
  }

  /**
   * Only inbox feeds the hash, which agrees with equals because equal objects always have equal
   * inbox strings.
   */
  public int hashCode() {
    return inbox.hashCode();
  }

  public String getOsArch() {
    return osArch;
  }

  public String getOsVersion() {
    return osVersion;
  }

  public String getOsName() {
    return osName;
  }

  public int getUpdateVersion() {
    return updateVersion;
  }

  public int getMinorVersion() {
    return minorVersion;
  }

  public int getMajorVersion() {
    return majorVersion;
  }

  public byte[] getGroupOpID() {
    return groupOpID;
  }

  public byte[] getRawIP() {
    return ip;
  }

  public String getInbox() {
    return inbox;
  }

  public String getCluster() {
    return cluster;
  }

  public AgentInstanceID getAgentInstanceID() {
    return ai;
  }

  static Class agentStaticInfoClass;
  /**
   * Called through agentStaticInfoClass so the lookup happens once per loaded class. A missing
   * class surfaces as NoClassDefFoundError rather than a checked exception.
   */
  static Class
      classForName(String classname) {
    try {
      return Class.forName(classname);
    } catch(ClassNotFoundException ncdfe) {
      throw new NoClassDefFoundError(ncdfe.getMessage());
    }
  }

}
