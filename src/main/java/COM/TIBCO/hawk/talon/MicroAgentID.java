/*
 * Identifies one instance of a micro-agent on an agent by name, display name, instance, checksum,
 * service flag and owning agent, all set once in the constructor. equals compares every field
 * except displayName, while hashCode mixes only name and instance, so equal IDs always hash alike
 * and IDs that differ only in checksum, service or agent share a hash.
 */
package COM.TIBCO.hawk.talon;

/**
 *	A <b>MicroAgentID</b> identifies one instance of a micro-agent of an <code>Agent</code>.
 */
public class MicroAgentID implements java.io.Serializable
{
	private String name;
	private String displayName;
	private String instance;
	private long checksum;
	private boolean service;
	private Agent agent;

	public String toString ()
	{
		return "MicroAgentID{name=" + name + ", displayName=" + displayName + ", instance=" + instance +
			   ", checksum=" + checksum + ", agent=" + agent + "}";
	}

	/**
	 * XOR of the two string hashes; like equals, which also calls agent.equals, it needs those
	 * fields non-null.
	 */
	public int hashCode ()
	{
		return name.hashCode() ^ instance.hashCode();
	}

	public boolean equals (Object element)
	{
		if (! (element instanceof MicroAgentID))
		{
			return false;
		}
		MicroAgentID id = (MicroAgentID) element;

		return name.equals (id.name) && instance.equals (id.instance) && checksum == id.checksum &&
			   service == id.service && agent.equals (id.agent);
	}

	public MicroAgentID (String ename, String edisplayName, String einstance,
						 long echecksum, boolean eservice, Agent eagent)
	{
		name = ename;
		displayName = edisplayName;
		instance = einstance;
		checksum = echecksum;
		service = eservice;
		agent = eagent;
	}

	public String getName()
	{
		return name;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public String getInstance()
	{
		return instance;
	}

	public long getChecksum()
	{
		return checksum;
	}

	public boolean isService()
	{
		return service;
	}

	public Agent getAgent()
	{
		return agent;
	}
}
