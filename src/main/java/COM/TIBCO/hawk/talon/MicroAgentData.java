package COM.TIBCO.hawk.talon;

/**
 *	<b>MicroAgentData</b> is the answer of a micro-agent: its data (or
 *	the <code>MicroAgentException</code> it failed with) and where it comes from.
 */
public class MicroAgentData implements java.io.Serializable
{
	private MicroAgentID source;
	/**
	 * Either the micro-agent's data or the MicroAgentException it failed with.
	 */
	private Object data;

	public String toString ()
	{
		// Needs a non-null source; the constructor stores whatever it is given.
		return "MicroAgentData{source=" + source.getName() + ":" + source.getInstance() + ", data=" + data + "}";
	}

	public MicroAgentData (MicroAgentID esource, Object edata)
	{
		source = esource;
		data = edata;
	}

	public MicroAgentID getSource()
	{
		return source;
	}

	public Object getData()
	{
		return data;
	}
}
