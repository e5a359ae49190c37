package COM.TIBCO.hawk.talon;

/**
 *	A <b>SubscriptionHandler</b> receives the data (or the failures) of a <code>Subscription</code>.
 */
public interface SubscriptionHandler
{
	void onData (Subscription s, MicroAgentData data);

	/**
	 * Failures come here instead of onData; the subscription is passed so one handler can tell
	 * several apart.
	 */
	void onError (Subscription s, MicroAgentException e);
}
