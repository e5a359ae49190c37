/*
 * Serializable alert as it travels in a RuleBaseEventMsg, bundling the alert data with the status
 * of its rulebase and the isLast and isOneTimeAlert flags. alertSent sets the sent flag, which
 * isRetransmission and toString then report.
 */
package COM.TIBCO.hawk.console.nest.shared;

import java.io.Serializable;
import java.util.Properties;

/**
 * An alert of a rulebase as sent to the consoles. Once sent, the agent's
 * copy is marked so that its retransmissions say so.
 */
public class Alert implements Serializable {

  private String text;
  private int state;
  private long alertID;
  private long time;
  private Properties descriptor;
  private RuleBaseStatus ruleBase;
  private boolean isLast;
  private boolean isOneTimeAlert;
  /**
   * Set only by alertSent; nothing resets it.
   */
  private boolean sent;

  public Alert(String text, int state, long alertID, long time, Properties descriptor,
    RuleBaseStatus ruleBase, boolean isLast, boolean isOneTimeAlert) {
    this.text=text;
    this.state=state;
    this.alertID=alertID;
    this.time=time;
    this.descriptor=descriptor;
    this.ruleBase=ruleBase;
    this.isLast=isLast;
    this.isOneTimeAlert=isOneTimeAlert;
  }

  public void alertSent() {
    sent=true;
  }

  public boolean isRetransmission() {
    return sent;
  }

  /**
   * Needs a non-null ruleBase, and appends "(retransmitted)" once alertSent has been called.
   */
  public String toString() {
    return "alert "+alertID+" state:"+state+" \""+text+"\" rulebase:"+ruleBase.getName()+" "+descriptor
      +(sent ? " (retransmitted)" : "");
  }

  public String getText() {
    return text;
  }

  public int getState() {
    return state;
  }

  public long getAlertID() {
    return alertID;
  }

  public long getTime() {
    return time;
  }

  public Properties getDescriptor() {
    return descriptor;
  }

  public RuleBaseStatus getRuleBaseStatus() {
    return ruleBase;
  }

  public boolean isLast() {
    return isLast;
  }

  public boolean isOneTimeAlert() {
    return isOneTimeAlert;
  }
}
