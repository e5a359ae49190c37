/*
 * Describes a micro-agent by name, display name, description and its method descriptors, all
 * stored as given. The methods array is not replaced when null, so toString works only with a
 * non-null array, since Arrays.asList throws on null.
 */
package COM.TIBCO.hawk.talon;

/**
 *	A <b>MicroAgentDescriptor</b> describes a micro-agent and its methods.
 */
public class MicroAgentDescriptor implements java.io.Serializable
{
	private String name;
	private String displayName;
	private String description;
	private MethodDescriptor[] methods;

	public String toString ()
	{
		return "MicroAgentDescriptor{name=" + name + ", methods=" + java.util.Arrays.asList (methods) + "}";
	}

	public MicroAgentDescriptor (String ename, String edisplayName, String edescription,
								 MethodDescriptor[] emethods)
	{
		name = ename;
		displayName = edisplayName;
		description = edescription;
		methods = emethods;
	}

	public String getName()
	{
		return name;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public String getDescription()
	{
		return description;
	}

	public MethodDescriptor[] getMethodDescriptors()
	{
		return methods;
	}
}
