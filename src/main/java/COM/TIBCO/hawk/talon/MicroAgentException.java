package COM.TIBCO.hawk.talon;

/**
 *	A <b>MicroAgentException</b> reports a failure of a micro-agent or of the access to it.
 */
public class MicroAgentException extends Exception
{
	public MicroAgentException (String message)
	{
		super (message);
	}
}
