package COM.TIBCO.hawk.talon;

/**
 *	An <b>Agent</b> contains an immutable set of identifiers (name, dns, hawkdomain, and timestamp)
 *	that uniquely identify an agent to the outside world.
 */
public class Agent implements java.io.Serializable
{
	static final long serialVersionUID = -1633036362111952641L;

	private String name;
	private String dns;
	private String hawkDomain;
	private long starttime;
	private int hash;

	public String toString ()
	{
		StringBuffer buffer = new StringBuffer();

		buffer.append ("Agent{");
		buffer.append ("name=" + name);
		buffer.append (", dns=" + dns);
		buffer.append (", hawkDomain=" + hawkDomain);
		buffer.append (", starttime=" + starttime);
		buffer.append ("}");

		return buffer.toString();
	}

	public int hashCode()
	{
		return hash;
	}

	public boolean equals (Object element)
	{
		if (! (element instanceof Agent))
		{
			return false;
		}
		Agent agent = (Agent) element;

		// The start time is compared first because it is the cheapest check.
		if (starttime != agent.starttime)
		{
			return false;
		}

		if (! name.equals (agent.name))
		{
			return false;
		}

		if (! dns.equals (agent.dns))
		{
			return false;
		}

		if (! hawkDomain.equals (agent.hawkDomain))
		{
			return false;
		}


		return true;
	}

	/**
	 * Null identifiers are replaced by empty strings.
	 */
	public Agent (String ename, String edns, String edomain,  long estarttime)
	{
		name = ename;
		dns = edns;
		hawkDomain = edomain;
		starttime = estarttime;

		// Nulls become empty strings here, which lets equals call name, dns and hawkDomain methods
		// without null checks.
		if (name == null)
		{
			name = "";
		}

		if (dns == null)
		{
			dns = "";
		}

		if (hawkDomain == null)
		{
			hawkDomain = "";
		}

		// Folds the 64-bit start time into 32 bits by XORing its low and high halves, so
		// 0x100000002 hashes to 1 ^ 2 = 3. The hash depends only on starttime, which equals also
		// compares, so equal agents always share a hash.
		hash = ( (int) starttime) ^ ( (int) (starttime >> 32));
	}

	/**
	 * Get the startTime used to uniqully identify the Agent.
	 */
	public long getStartTime()
	{
		return starttime;
	}

	/**
	 * Get the hawkDomainName used to uniqully identify the Agent.
	 */
	public String getHawkDomain()
	{
		return hawkDomain;
	}

	/**
	 * Get the dns used to uniqully identify the Agent.
	 */
	public String getDns()
	{
		return dns;
	}

	/**
	 * Get the name used to uniqully identify the Agent.
	 */
	public String getName()
	{
		return name;
	}
}
