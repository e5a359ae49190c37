package COM.TIBCO.hawk.console.nest.shared;

/**
 * A request that got no answer in time.
 */
public class TimedOutException extends Exception {

  /**
   * Carries only a message; no cause is chained.
   */
  public TimedOutException(String msg) {
    super(msg);
  }
}
