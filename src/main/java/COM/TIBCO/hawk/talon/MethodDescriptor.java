/*
 * Describes one micro-agent method by name, text, impact code, argument descriptors and return
 * descriptor, all set once in the constructor with no setters. The getters return the stored
 * arrays and objects themselves.
 */
package COM.TIBCO.hawk.talon;

/**
 *	A <b>MethodDescriptor</b> describes a method of a micro-agent: its impact
 *	(IMPACT_INFO, IMPACT_ACTION or IMPACT_ACTION_INFO), arguments and returned data.
 */
public class MethodDescriptor implements java.io.Serializable
{
	/**
	 * Impact codes run 0 to 2, but the constructor stores any int without checking it.
	 */
	public static final int IMPACT_INFO = 0;
	public static final int IMPACT_ACTION = 1;
	public static final int IMPACT_ACTION_INFO = 2;

	private String name;
	private String description;
	private int impact;
	private DataDescriptor[] arguments;
	private DataDescriptor returns;

	public String toString ()
	{
		return "MethodDescriptor{name=" + name + ", impact=" + impact + ", arguments=" +
			   java.util.Arrays.asList (arguments) + ", returns=" + returns + "}";
	}

	public MethodDescriptor (String ename, String edescription, int eimpact,
							 DataDescriptor[] earguments, DataDescriptor ereturns)
	{
		name = ename;
		description = edescription;
		impact = eimpact;
		// A null argument list becomes an empty array, so getArgumentDescriptors never returns
		// null and Arrays.asList in toString never receives null.
		arguments = (earguments == null) ? new DataDescriptor[0] : earguments;
		returns = ereturns;
	}

	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return description;
	}

	public int getImpact()
	{
		return impact;
	}

	public DataDescriptor[] getArgumentDescriptors()
	{
		return arguments;
	}

	public DataDescriptor getReturnDescriptor()
	{
		return returns;
	}
}
