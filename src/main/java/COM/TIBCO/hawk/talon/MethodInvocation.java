/*
 * Names a micro-agent method to call and its argument values. The constructor refuses a null or
 * empty name with IllegalArgumentException and turns null arguments into an empty array, so
 * toString of a call to ping with no arguments gives ping[].
 */
package COM.TIBCO.hawk.talon;

/**
 *	A <b>MethodInvocation</b> names a method of a micro-agent and its arguments.
 */
public class MethodInvocation implements java.io.Serializable
{
	private String methodName;
	private DataElement[] arguments;

	public String toString ()
	{
		return methodName + java.util.Arrays.asList (arguments);
	}

	public MethodInvocation (String emethodName, DataElement[] earguments)
	{
		if ( (emethodName == null) || emethodName.equals (""))
		{
			throw new IllegalArgumentException ("method name may not be null or empty string");
		}
		methodName = emethodName;
		arguments = (earguments == null) ? new DataElement[0] : earguments;
	}

	public String getMethodName()
	{
		return methodName;
	}

	public DataElement[] getArguments()
	{
		return arguments;
	}
}
