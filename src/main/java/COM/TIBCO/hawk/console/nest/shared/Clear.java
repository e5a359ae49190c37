/*
 * Serializable clearing of an alert for the consoles, carrying the alert id, a type, the reason
 * and the same isLast and isOneTimeAlert flags as Alert.
 */
package COM.TIBCO.hawk.console.nest.shared;

import java.io.Serializable;

/**
 * The clearing of an alert as sent to the consoles.
 */
public class Clear implements Serializable {

  private long alertID;
  private int type;
  private String reason;
  private boolean isLast;
  private boolean isOneTimeAlert;

  public Clear(long alertID, int type, String reason, boolean isLast, boolean isOneTimeAlert) {
    this.alertID=alertID;
    this.type=type;
    this.reason=reason;
    this.isLast=isLast;
    this.isOneTimeAlert=isOneTimeAlert;
  }

  /**
   * Shows only the id and reason; the type and flags are left out.
   */
  public String toString() {
    return "clear "+alertID+" \""+reason+"\"";
  }

  public long getAlertID() {
    return alertID;
  }

  public int getType() {
    return type;
  }

  public String getReason() {
    return reason;
  }

  public boolean isLast() {
    return isLast;
  }

  public boolean isOneTimeAlert() {
    return isOneTimeAlert;
  }
}
