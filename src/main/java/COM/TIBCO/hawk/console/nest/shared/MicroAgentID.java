/*
 * Serializable micro-agent identity with a required name and an optional display name and
 * instance. Equality covers all three fields, while the hash uses the name alone.
 */
package COM.TIBCO.hawk.console.nest.shared;

import java.io.Serializable;

/**
 * Identifies a micro-agent of an agent as the console sees it.
 */
public class MicroAgentID implements Serializable {

  private String name;
  private String displayName;
  private String instance;

  public MicroAgentID(String name, String displayName, String instance) {
    this.name=name;
    this.displayName=displayName;
    this.instance=instance;
    if ((name==null)||(name.equals(""))) throw new IllegalArgumentException("name may not be null or empty");
  }

  public boolean equals(Object obj) {
    if (!(obj instanceof MicroAgentID)) return false;
    MicroAgentID other=(MicroAgentID)obj;
    // String.valueOf turns null into "null", so two null display names or instances compare equal
    // without a NullPointerException.
    return name.equals(other.name) && String.valueOf(displayName).equals(String.valueOf(other.displayName))
      && String.valueOf(instance).equals(String.valueOf(other.instance));
  }

  public int hashCode() {
    // Equal ids share a name, so hashing the name keeps hashCode consistent with equals.
    return name.hashCode();
  }

  public String toString() {
    return name+":"+instance;
  }

  public String getName() {
    return name;
  }

  public String getDisplayName() {
    return displayName;
  }

  public String getInstance() {
    return instance;
  }
}
