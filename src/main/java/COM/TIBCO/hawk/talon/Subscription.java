package COM.TIBCO.hawk.talon;

/**
 *	A <b>Subscription</b> delivers a method's data to its handler at the subscription's interval until cancelled.
 */
public interface Subscription
{
	/**
	 * After cancel the handler is not given more data.
	 */
	void cancel ();
}
