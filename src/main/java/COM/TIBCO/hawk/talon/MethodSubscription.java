/*
 * Adds a repeat interval in milliseconds to an invocation: the superclass checks the name and
 * arguments first, then any interval of zero or less is refused. toString appends the interval,
 * e.g. ping[]/5000ms.
 */
package COM.TIBCO.hawk.talon;

/**
 *	A <b>MethodSubscription</b> is a method invocation repeated every <code>interval</code> milliseconds.
 */
public class MethodSubscription extends MethodInvocation
{
	private long interval;

	public String toString ()
	{
		return super.toString() + "/" + interval + "ms";
	}

	public MethodSubscription (String emethodName, DataElement[] earguments, long einterval)
	{
		super (emethodName, earguments);
		if (einterval <= 0)
		{
			throw new IllegalArgumentException ("interval must be positive");
		}
		interval = einterval;
	}

	public long getInterval()
	{
		return interval;
	}
}
